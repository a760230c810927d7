/*
 * Helpers for vertex types that export to files. They derive a file name from the descriptor,
 * either by asking the user through a file dialog or by building a path in the last export
 * directory. A static helper also fetches the object returned by a class's public static
 * getInstance method.
 */
package org.prisavel.cuttingboard.io.database.vertex;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Collection;

import org.prisavel.cuttingboard.Preference;
import org.prisavel.cuttingboard.Provision;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.Inflector;
import org.prisavel.cuttingboard.utility.language.TextI18n;

public interface DbVertexIf {
	
	String getDescriptor();
	
	default String createBaseName() {
		Provision p = Provision.getInstance();
		// Every match of the illegal-character pattern becomes an underscore; a null descriptor
		// throws NullPointerException here.
		return getDescriptor().replaceAll(p.getIllegalFilenameCharacters(), "_");
	}
	
	default String createFilename(final UiUtility.FormatEnum format) {
		String selectedFileName = null;
		Provision p = Provision.getInstance();
		String initialFileName =  createBaseName();
		// With file selection on, the result is the chosen file's canonical path, or null when no
		// file is chosen or the path cannot be resolved.
		if (Preference.getInstance().isOutputFileSelection()) {
			String className = getClass().getSimpleName();
			File selectedFile = UiUtility.getUserSelectedExportFile(className, initialFileName, format);
			if (selectedFile != null) {
				try {
					selectedFileName = selectedFile.getCanonicalPath();
				} catch (IOException | SecurityException e) {
					Utility.logExceptionAndPost(e, MessageFormat.format(TextI18n.getString("System.UNABLE_TO_FINISH"), initialFileName));
				}
			}
		}
		else {
			// No separator is inserted, so the export directory must already end with one; a
			// descriptor "Pie" then yields that directory, "Pie", a dot and the format's text.
			selectedFileName = new StringBuffer(p.getLastExportDirectory())
					.append(initialFileName)
					.append('.')
					.append(format)
					.toString();
		}
		return selectedFileName;
	}

	static String createFilename(final String fileName, final UiUtility.FormatEnum format) {
		return createFilename(fileName, format, null); 
		}
		
	/**
	 * Always opens the dialog, suggesting the sanitized name in plural form. formats may be null,
	 * as the two-argument overload passes.
	 */
	static String createFilename(final String fileName, final UiUtility.FormatEnum format, final Collection<UiUtility.FormatEnum> formats) {
		String selectedFileName = null;
		Inflector i = Inflector.getInstance();
		Provision p = Provision.getInstance();
		String initialFileName =  i.pluralize(fileName.replaceAll(p.getIllegalFilenameCharacters(), "_"));
		File selectedFile = UiUtility.getUserSelectedExportFile(fileName, initialFileName, format, formats);
		if (selectedFile != null) {
			try {
				selectedFileName = selectedFile.getCanonicalPath();
			} catch (IOException | SecurityException e) {
				Utility.logExceptionAndPost(e, MessageFormat.format(TextI18n.getString("System.UNABLE_TO_FINISH"), initialFileName));
			}
		}
		return selectedFileName;
	}

	@SuppressWarnings("unchecked")
	static <V extends DbVertexIf> V getInstance(final Class<? extends DbVertexIf> clazz) {
		V instance = null;
		Method method;
		try {
			// getMethod finds only public methods and throws rather than returning null when none
			// matches. Invoking with a null receiver suits a static method, and any failure is
			// logged and yields null.
			method = clazz.getMethod("getInstance");
			if (method != null) {
				instance = (V) method.invoke(null);
			}
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | InvocationTargetException ex) {
			Utility.logException(ex);
		}
		return instance;
	}

}
