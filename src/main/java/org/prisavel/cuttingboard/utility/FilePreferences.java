package org.prisavel.cuttingboard.utility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Preferences kept in one Properties file ({@link FilePreferencesFactory#getPreferencesFile()}) instead of the
 * platform store. Each value is stored under the name {@code <node path>//<key>}, where the node path is the
 * node's absolute path ("" for the root node); a node path never holds "//", so keys may hold anything.
 * Every change is written through to the file.
 */
public class FilePreferences extends AbstractPreferences {
	// ************************ STATIC ************************
	@SuppressWarnings("unchecked")
	public static final Class<FilePreferences> class_c = (Class<FilePreferences>) MethodHandles.lookup().lookupClass();
	public static final String title_c = class_c.getSimpleName();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);
	private static final String keySeparator_c = "//";
	private static final Object fileLock_c = new Object();
	
	// ************************ MEMBERS ************************
	private final Map<String, String> values = new TreeMap<>();
	private final Map<String, FilePreferences> children = new TreeMap<>();
	private boolean removed = false;
	
	// ************************ CONSTRUCTORS ************************
	/**
	 * @param parent the parent node, null for the root node
	 * @param name the node name, "" for the root node
	 */
	public FilePreferences(AbstractPreferences parent, String name) {
		super(parent, name);
		try { load(); } 
		catch (BackingStoreException e) { if (logger_c.isErrorEnabled()) logger_c.error("Unable to load preferences node {}: {}", absolutePath(), e.getMessage()); }
	}
	
	// ************************ SPI ************************
	@Override
	protected void putSpi(String key, String value) {
		values.put(key, value);
		try { flush(); } 
		catch (BackingStoreException e) { if (logger_c.isErrorEnabled()) logger_c.error("Unable to store preference {}: {}", key, e.getMessage()); }
	}
	
	@Override
	protected String getSpi(String key) { return values.get(key); }
	
	@Override
	protected void removeSpi(String key) {
		values.remove(key);
		try { flush(); } 
		catch (BackingStoreException e) { if (logger_c.isErrorEnabled()) logger_c.error("Unable to remove preference {}: {}", key, e.getMessage()); }
	}
	
	@Override
	protected void removeNodeSpi() throws BackingStoreException {
		removed = true;
		flushSpi();
	}
	
	@Override
	protected String[] keysSpi() throws BackingStoreException { return values.keySet().toArray(new String[0]); }
	
	/** The names of the children in the cache and in the file. */
	@Override
	protected String[] childrenNamesSpi() throws BackingStoreException {
		TreeSet<String> names = new TreeSet<>(children.keySet());
		String prefix = nodePath() + "/";
		for (String propertyName : readFile().stringPropertyNames()) {
			String path = pathOf(propertyName);
			if (path != null && path.startsWith(prefix)) {
				String rest = path.substring(prefix.length());
				int slash = rest.indexOf('/');
				names.add(slash < 0 ? rest : rest.substring(0, slash));
			}
		}
		names.remove("");
		return names.toArray(new String[0]);
	}
	
	@Override
	protected AbstractPreferences childSpi(String name) {
		FilePreferences child = children.get(name);
		if (child == null || child.removed) {
			child = new FilePreferences(this, name);
			children.put(name, child);
		}
		return child;
	}
	
	@Override
	protected void syncSpi() throws BackingStoreException {
		if (!isRemoved()) load();
	}
	
	/** Replaces this node's entries in the file with its current values (none once removed). */
	@Override
	protected void flushSpi() throws BackingStoreException {
		synchronized (fileLock_c) {
			Properties p = readFile();
			String path = nodePath();
			for (String propertyName : p.stringPropertyNames()) if (path.equals(pathOf(propertyName))) p.remove(propertyName);
			if (!removed) values.forEach((key, value) -> p.setProperty(path + keySeparator_c + key, value));
			File file = FilePreferencesFactory.getPreferencesFile();
			try {
				File dir = file.getParentFile();
				if (dir != null && !dir.exists()) dir.mkdirs();
				try (OutputStream os = Files.newOutputStream(file.toPath())) { p.store(os, FilePreferences.title_c); }
			} catch (IOException e) { throw new BackingStoreException(e); }
		}
	}
	
	// ************************ HELPERS ************************
	/** This node's absolute path, "" for the root node. */
	private String nodePath() { return parent() == null ? "" : absolutePath(); }
	
	/** The node path of a stored name, or null when it is not one of ours. */
	private static String pathOf(String propertyName) {
		int i = propertyName.indexOf(keySeparator_c);
		return i < 0 ? null : propertyName.substring(0, i);
	}
	
	private static Properties readFile() throws BackingStoreException {
		Properties p = new Properties();
		File file = FilePreferencesFactory.getPreferencesFile();
		synchronized (fileLock_c) {
			if (file.exists()) {
				try (InputStream is = Files.newInputStream(file.toPath())) { p.load(is); } 
				catch (IOException e) { throw new BackingStoreException(e); }
			}
		}
		return p;
	}
	
	/** Reads this node's values from the file. */
	private void load() throws BackingStoreException {
		Properties p = readFile();
		String path = nodePath();
		values.clear();
		for (String propertyName : p.stringPropertyNames()) {
			if (path.equals(pathOf(propertyName))) values.put(propertyName.substring(path.length() + keySeparator_c.length()), p.getProperty(propertyName));
		}
	}
}
