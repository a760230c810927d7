package org.prisavel.cuttingboard.test;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.prisavel.cuttingboard.Provision;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.io.database.DbGraphIf;
import org.prisavel.cuttingboard.io.formats.xml.XmlAbled;
import org.prisavel.cuttingboard.io.formats.xml.XmlImportable;
import org.prisavel.cuttingboard.ui.ControllerCuttingBoard;
import org.prisavel.cuttingboard.utility.Utility;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Developer regression run (Tools > Test Regression): checks that everything the application
 * exports can be imported again.
 */
public final class Regression {
    @SuppressWarnings("unchecked")
    public static final Class<Regression> class_c = (Class<Regression>) MethodHandles.lookup().lookupClass();
    public static final String className_c = class_c.getName();
    public static final String title_c = class_c.getSimpleName();
    private static final Logger logger_c = LoggerFactory.getLogger(class_c);

    /** File name qualifier of the files exported by the regression run */
    public static final String qualifier_c = "_test";
    /** Allowance for coarse file system time stamps when finding the files of this run */
    private static final long timeStampAllowance_c = 2000L;

    private static class SingletonSupport {
        private static final Regression instance_c = new Regression();
    }

    public static Regression getInstance() {
        return SingletonSupport.instance_c;
    }

    private Regression() {
    }

    // methods

    public static void regress() {
        try {
            Regression test = getInstance();
            if (logger_c.isDebugEnabled()) logger_c.debug("TEST (REGRESSION) START");
            Boolean success = test.testExportImportRoundTrip();
            if (logger_c.isDebugEnabled()) logger_c.debug("TEST (REGRESSION) END: {}", success ? "passed" : "FAILED");
        }
        catch (Exception e) {
            Utility.logException(e);
        }
    }

    /**
     * Export all managed objects with the regression qualifier, then import each exported file
     * again with the importer registered for its document type. A file passes when its importer
     * exists and counts no import error. The database changes of the imports are rolled back.
     *
     * @return true when the export and every import passed
     * @throws Exception when a file can not be read
     */
    public Boolean testExportImportRoundTrip() throws Exception {
        Provision p = Provision.getInstance();
        long startTime = System.currentTimeMillis() - timeStampAllowance_c;
        Integer failures = 0;

        Boolean exported = ControllerCuttingBoard.exportAllMos(qualifier_c);
        if (!exported) {
            failures++;
            if (logger_c.isErrorEnabled()) logger_c.error("Export of all managed objects (qualifier {}) reported a failure", qualifier_c);
        }

        File[] candidates = new File(p.getExportDirectory()).listFiles();
        List<File> files = (candidates == null) ? List.of() : Arrays.stream(candidates)
                .filter(f -> f.isFile() && f.lastModified() >= startTime)
                .filter(f -> f.getName().contains(qualifier_c))
                .filter(f -> FilenameUtils.isExtension(f.getName(), ProvisionIf.getAppXmlFilenameExtension()))
                .sorted(Comparator.comparing(File::getName))
                .collect(Collectors.toList());
        if (files.isEmpty()) {
            failures++;
            if (logger_c.isErrorEnabled()) logger_c.error("No exported file found in {}", p.getExportDirectory());
        }

        try {
            for (File file : files) {
                String path = file.getCanonicalPath();
                String docType = XmlImportable.readDocumentType(path);
                XmlAbled importer = (docType != null) ? p.getImporter(docType) : null;
                if (importer == null) {
                    failures++;
                    if (logger_c.isErrorEnabled()) logger_c.error("{}: no importer for document type, {}", file.getName(), docType);
                }
                else {
                    XmlImportable.CountedImport counted = XmlImportable.importCounted(importer, path);
                    List<? extends XmlImportable> ios = counted.ios();
                    Integer errors = counted.errors();
                    if (errors != null && errors > 0) {
                        failures++;
                        if (logger_c.isErrorEnabled()) logger_c.error("{}: {} import error(s) for document type, {}", file.getName(), errors, docType);
                    }
                    else {
                        if (logger_c.isInfoEnabled()) logger_c.info("{}: document type {} imported again without error ({} object(s) returned)", file.getName(), docType, ios.size());
                    }
                }
            }
        }
        finally {
            // The regression leaves the database as it found it
            DbGraphIf.getInstance().rollbackTransaction();
        }

        String summary = title_c + ": " + files.size() + " exported file(s) checked, " + failures + " failure(s)";
        if (failures == 0) {
            ResourceManager.postStatusNote(summary);
        }
        else {
            ResourceManager.postStatusError(summary);
        }
        return failures == 0;
    }

}
