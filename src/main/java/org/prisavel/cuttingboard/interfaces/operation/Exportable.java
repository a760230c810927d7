/*
 * Exports one or more database-backed objects to a PDF or XML file. The static write takes the
 * format, file name and whether items share one document from preferences. It can let the user
 * pick a file through getSelectedFileName, then passes the collection to the PDF or XML writer.
 * Every step reports through an ExportStatus, and createStatus and compoundStatus fold per-item
 * results into one message.
 */
package org.prisavel.cuttingboard.interfaces.operation;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.Preference;
import org.prisavel.cuttingboard.Provision;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.io.database.vertex.DbVertexIf;
import org.prisavel.cuttingboard.io.formats.xml.XmlExportable;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.language.Inflector;
import org.prisavel.cuttingboard.utility.language.Lit;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.slf4j.Logger;

public interface Exportable extends DbVertexIf
{
    Logger getLogger();
    String getTitle();

    record ExportStatus (Boolean success, String message) {}

    /**
     * Exports only this object as a single consolidated document.
     */
    default ExportStatus write() {
        return write(new ArrayList<>(Arrays.asList(this)), true);
    }
    default SelectedFile getSelectedFileName() {
        return getSelectedFileName(createBaseName());
    }
    default SelectedFile getSelectedFileName(String initialFileName) {
        Collection<UiUtility.FormatEnum> formats = null;
        return getSelectedFileName(initialFileName, formats);
    }
    default SelectedFile getSelectedFileName(Collection<UiUtility.FormatEnum> formats) {
        return getSelectedFileName(createBaseName(), formats);
    }
    /**
     * A null status in the result means the choice is usable, and the format then comes from the
     * file's extension. A path without an extension, or no file at all, yields a failure status
     * and leaves the format at the preference default.
     */
    default SelectedFile getSelectedFileName(String initialFileName, Collection<UiUtility.FormatEnum> formats) {
        ExportStatus status = null;
        final Preference preference = Preference.getInstance();
        UiUtility.FormatEnum format = preference.getOutputDefaultFormat();
        final String className = getClass().getSimpleName();
        final File file = UiUtility.getUserSelectedExportFile(className, initialFileName, format, formats);
        final String fileName = (file != null) ? file.getAbsolutePath() : null;
        if (Strings.isNotBlank(fileName)) {
            final String fileNameExtension = FilenameUtils.getExtension(fileName);
            if (Strings.isNotBlank(fileNameExtension)) {
                format = UiUtility.FormatEnum.getEnum(fileNameExtension);
            } else {
                status = new ExportStatus(false, MessageFormat.format(TextI18n.getString("System.UNABLE_TO_FINISH"), fileName));
            }
        } else {
            status = new ExportStatus(false, MessageFormat.format(TextI18n.getString("Controller.EXPORT_FAILURE"), "File", className, getDescriptor()));
        }
        return new SelectedFile(fileName, format, status);
    }

    static ExportStatus write(Collection<? extends Exportable> exportables, Boolean isConsolidatedDocument) {
        Collection<UiUtility.FormatEnum> allowedFormats = null;
        return write(exportables, isConsolidatedDocument, allowedFormats);
    }
    /**
     * A null or empty collection fails with "nothing to export" and posts no note; in every other
     * case the final message is posted.
     */
    static ExportStatus write(Collection<? extends Exportable> exportables, Boolean isConsolidatedDocument, Collection<UiUtility.FormatEnum> allowedFormats) {
        ExportStatus status = null;
        int exportableCount = 0;
        if ((exportables != null) && ((exportableCount = exportables.size()) > 0)) {
            final Preference preference = Preference.getInstance();
            Boolean doOutputFileSelection = preference.isOutputFileSelection();
            UiUtility.FormatEnum format = preference.getOutputDefaultFormat();
            boolean isPdf = UiUtility.FormatEnum.PDF.equals(format);
            boolean isXml = UiUtility.FormatEnum.XML.equals(format);
            // One item is always consolidated. For several items, an explicit argument decides
            // first, then the PDF or XML preference for the default format; any other format means
            // separate documents.
            final Boolean doConsolidatedDocument =
                    (exportableCount == 1) ? true :
                        ((isConsolidatedDocument != null) ? isConsolidatedDocument :
                            (isPdf ? preference.isOutputConsolidatedPdfFile() :
                                (isXml ? preference.isOutputConsolidatedXmlFile() : false)))
                    ;
            final Exportable exportable = exportables.iterator().next();
            final String className = exportable.getClass().getSimpleName();
            // Several items sharing one document are named after the first item's pluralized class
            // name; otherwise the first item's own base name is used.
            final String baseName = ((exportableCount != 1) && doConsolidatedDocument) ? Inflector.getInstance().pluralize(className) : exportable.createBaseName();
            String fileName = getDefaultFileName(baseName, format.toString());
            if (doOutputFileSelection) {
                // A single item seeds the dialog with its own base name; several items seed it
                // with the full default path built above.
                final SelectedFile selectedFile = (exportableCount == 1) ? exportable.getSelectedFileName(allowedFormats) : exportable.getSelectedFileName(fileName, allowedFormats);
                // A failure from selection skips writing; on success the chosen name and format
                // replace the defaults and the PDF/XML flags are recomputed.
                if ((status = selectedFile.status()) == null) {
                    fileName = selectedFile.fileName();
                    format = selectedFile.format();
                    isPdf = UiUtility.FormatEnum.PDF.equals(format);
                    isXml = UiUtility.FormatEnum.XML.equals(format);
                }
            }
            if (status == null) {
                if (isPdf) {
                    status = Pdfable.write(exportables, fileName, doConsolidatedDocument);
                } else if (isXml) {
                    status = XmlExportable.write(exportables, fileName, doConsolidatedDocument);
                }
                // This is reached for formats other than PDF and XML, or when a writer returns no
                // status.
                if (status == null) {
                    status = new ExportStatus(false, MessageFormat.format(TextI18n.getString("ControllerCuttingBoard.UNABLE_TO_EXPORT_FORMAT"), className, format));
                }
            }
            ResourceManager.postStatusNote(status.message());
        } else {
            status = new ExportStatus(false, MessageFormat.format(TextI18n.getString("System.UNABLE_TO_FINISH"), "nothing to export"));
        }
        return status;
    }

    /**
     * No separator is inserted after the export directory; e.g. base name "Notes" with extension
     * "pdf" appends "Notes.pdf" directly to it.
     */
    static String getDefaultFileName(String baseName, String extension) {
        return new StringBuffer(Provision.getInstance().getExportDirectory()).append(baseName).append('.').append(extension).toString();
    }

    record SelectedFile (String fileName, UiUtility.FormatEnum format, ExportStatus status) {}

    /**
     * Removes one trailing period from the details buffer in place. An "s" is appended to the
     * class name unless exactly one item was exportable, so 2 of 3 items of class Note read as
     * "Notes".
     */
    static ExportStatus createStatus(Boolean compoundedSuccess, String className, long exportedCount, long exportableCount, StringBuffer sb) {
        // drop a trailing period
        final int endingIndex = sb.length()-1;
        if ((endingIndex >= 0) && (sb.charAt(endingIndex) == '.')) {
            sb.deleteCharAt(endingIndex);
        }
        final String message = MessageFormat.format(TextI18n.getString("Controller.EXPORTED_MULTIPLE"), exportedCount,exportableCount,className+((exportableCount == 1L) ? "" : "s"),sb.toString());
        return new ExportStatus(compoundedSuccess, message);
    }

    static Boolean compoundStatus(StringBuffer sb, Boolean successSoFar, ExportStatus status) {
        return compoundStatus(sb, successSoFar, status, Boolean.TRUE);
    }

    /**
     * Once any status fails, the compounded result stays false. A non-blank message is appended,
     * preceded by Lit.eol_c when newLine is true even if the buffer is still empty; the shorter
     * overload always passes true.
     */
    static Boolean compoundStatus(StringBuffer sb, Boolean successSoFar, ExportStatus status, Boolean newLine) {
        Boolean compoundedSuccess = successSoFar;
        if (! status.success()) {
            compoundedSuccess = Boolean.FALSE;
        }
        if (Strings.isNotBlank(status.message())) {
            if (newLine) sb.append(Lit.eol_c);
            sb.append(status.message());
        }
        return compoundedSuccess;
    }
}
