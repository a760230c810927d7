/*
 * Supplies the java.util.prefs root node and the file that backs it. Both systemRoot and userRoot
 * return one lazily created root node per factory instance, so system and user preferences share
 * storage. The file location is resolved once per class from a system property whose key is the
 * package name reported by ProvisionIf, falling back to .fileprefs in the user's home directory.
 */
package org.prisavel.cuttingboard.utility;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

import org.apache.commons.lang3.SystemUtils;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilePreferencesFactory implements PreferencesFactory {
    //
    // class variables
    //
    private static final Class<?> thisClass = MethodHandles.lookup().lookupClass();
    public static final String className_c = thisClass.getSimpleName();
    private static final Logger logger = LoggerFactory.getLogger(thisClass);
    //
    // instance variables
    //
    private Preferences rootPreferences;
    //
    // system property to specify the preferences file
    //
    private static final String SYSTEM_PROPERTY_FILE = ProvisionIf.getPackageName();
    private static File preferencesFile;

    public FilePreferencesFactory() {
    }

    @Override
    public Preferences systemRoot() {
        return userRoot();
    }

    @Override
    public Preferences userRoot() {
        if (rootPreferences == null) {
            logger.debug("Instantiating root preferences");
            rootPreferences = new FilePreferences(null, "");
        }
        return rootPreferences;
    }

    /*
     * Returns the file referenced for the preferences file
     */
    static File getPreferencesFile() {
        // The path is resolved only on first use, so later changes to the system property are
        // ignored for the life of the class.
        if (preferencesFile == null) {
            preferencesFile = new File(getPreferencesFileName()).getAbsoluteFile();
            if (logger.isDebugEnabled()) {
                logger.debug("Preferences file is {}", preferencesFile);
            }
        }

        return preferencesFile;
    }

    static String getPreferencesFileName() {
        String prefsFileName = System.getProperty(SYSTEM_PROPERTY_FILE);
        // An empty property value counts as unset, so setting the key to "" still yields the
        // home-directory default.
        if (prefsFileName == null || prefsFileName.length() == 0) {
            prefsFileName = SystemUtils.USER_HOME + File.separator + ".fileprefs";
        }

        return prefsFileName;
    }
}
