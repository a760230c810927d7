package org.prisavel.cuttingboard.utility;

import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.WinReg;
import com.sun.jna.ptr.IntByReference;

import java.lang.invoke.MethodHandles;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.SystemUtils;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects an MSI installation by looking for a vendor key with a product sub-key under SOFTWARE in
 * the current-user and local-machine hives.
 */
public class InstallationMsi {
    //
    // class variables
    //
    public static final Class<?> class_c = MethodHandles.lookup().lookupClass();
    public static final String managedObject_c = class_c.getSimpleName();
    private static final Logger logger = LoggerFactory.getLogger(class_c);
    //
    // windows specific
    //
    private static final int keyRead = 131097;
    private static final String softwareKeyName = "SOFTWARE";
    private static final int successCode = 0;

    /**
     * Static method that checks, on a Windows based system, if support registry entries exist pertaining to the existence of an MSI-based installation.
     *
     * @return boolean :: True = MSI-based installation detected
     */
    public static boolean isMsiInstall() {
        // Returns before any native registry call on other platforms.
        if (!SystemUtils.IS_OS_WINDOWS) {
            return false;
        }
        String vendorName = ProvisionIf.getVendorName();
        String productName = ProvisionIf.getApplicationName();

        if (logger.isTraceEnabled()) {
            logger.trace("Searching HKEY_LOCAL_MACHINE and HKEY_CURRENT_USER for signs of MSI installation: vendorName = {}, productName = {}", vendorName, productName);
        }

        // Both hives are always queried; the user result does not short-circuit the machine
        // lookup.
        boolean foundInUser = doesRegistryKeyExist(WinReg.HKEY_CURRENT_USER, vendorName, productName);
        boolean foundInMachine = doesRegistryKeyExist(WinReg.HKEY_LOCAL_MACHINE, vendorName, productName);

        if (logger.isTraceEnabled()) {
            logger.trace("foundInMachine = {}, foundInUser = {}", foundInMachine, foundInUser);
        }

        return (foundInUser || foundInMachine);
    }

    /**
     * Checks whether the given registry key exists or not
     *
     * @param hive        the WinReg.HKEY to work on
     * @param vendorName  name of the vendor as known in Windows registry
     * @param productName name of product as known in Windows registry
     * @return true if the registry key value exists, and false if not
     */
    private static boolean doesRegistryKeyExist(WinReg.HKEY hive, String vendorName, String productName) {
        // A set, so adding "SOFTWARE" again for a 64-bit JVM leaves one entry. A 32-bit JVM on
        // 64-bit Windows also searches WOW6432Node, the 32-bit registry view.
        Set<String> subKeys = new HashSet<>(Arrays.asList(softwareKeyName));

        if (is64BitWindows() && !is64BitJava()) {
            subKeys.add(softwareKeyName + "\\WOW6432Node");
        } else if (is64BitJava()) {
            subKeys.add(softwareKeyName);
        }

        for (String subKey : subKeys) {
            WinReg.HKEYByReference rHKeyResult = new WinReg.HKEYByReference();
            // A non-zero code means the key is missing or unreadable. That sub-key is skipped and
            // only traced.
            int rc = Advapi32.INSTANCE.RegOpenKeyEx(hive, subKey, 0, keyRead, rHKeyResult);

            if (rc == successCode) {
                WinReg.HKEY hKey = rHKeyResult.getValue();

                // Enumeration errors are logged and the next sub-key is tried. The handle is
                // closed on every path, including the early true.
                try {
                    if (isEntryMatched(hKey, vendorName, productName)) {
                        return true;
                    }
                } catch (Exception e) {
                    Utility.logException(e);
                } finally {
                    Advapi32.INSTANCE.RegCloseKey(hKey);
                }
            } else {
                if (logger.isTraceEnabled()) {
                    logger.trace("RegOpenKeyEx: rc = {}, subKey = {}", rc, subKey);
                }
            }
        }

        return false;
    }

    /**
     * Static method that considers whether the given key name is relevant or not.
     *
     * @param hKey        :: registry key
     * @param vendorName  :: name of vendor
     * @param productName :: name of product
     */
    private static boolean isEntryMatched(WinReg.HKEY hKey, String vendorName, String productName) throws Exception {
        // Enumeration index, advanced on every call. The loop ends at the first non-success code,
        // which includes running past the last sub-key.
        int i = 0;
        // buffer size for sub-key names; longer names are skipped
        int MAX_SUB_KEY_NAME_LEN = 256;
        char[] subKeyNameCharacters = new char[MAX_SUB_KEY_NAME_LEN];
        IntByReference pSubKeyNameSize = new IntByReference(MAX_SUB_KEY_NAME_LEN);

        while (true) {
            // In/out parameter: the API overwrites it with the returned name length, so it is
            // reset to the buffer size before each call.
            pSubKeyNameSize.setValue(subKeyNameCharacters.length);

            int rc = Advapi32.INSTANCE.RegEnumKeyEx(hKey, i++, subKeyNameCharacters, pSubKeyNameSize, null, null, null, null);

            if (rc == successCode) {
                int subKeyNameSize = pSubKeyNameSize.getValue();

                if (subKeyNameSize < MAX_SUB_KEY_NAME_LEN) {
                    String subKeyName = String.valueOf(subKeyNameCharacters, 0, subKeyNameSize);

                    // Vendor match ignores case, as registry key names do.
                    if (vendorName.equalsIgnoreCase(subKeyName)) {
                        if (logger.isTraceEnabled()) {
                            logger.trace("Found registry entry for vendorName = {}, implying an MSI installation", vendorName);
                        }

                        WinReg.HKEYByReference rVendorKeyResult = new WinReg.HKEYByReference();
                        rc = Advapi32.INSTANCE.RegOpenKeyEx(hKey, subKeyName, 0, keyRead, rVendorKeyResult);

                        if (rc == successCode) {
                            WinReg.HKEY vendorKey = rVendorKeyResult.getValue();
                            WinReg.HKEY productKey = null;

                            try {
                                WinReg.HKEYByReference rProductKeyResult = new WinReg.HKEYByReference();
                                // The product key only has to open; no values under it are read.
                                rc = Advapi32.INSTANCE.RegOpenKeyEx(vendorKey, productName, 0, keyRead, rProductKeyResult);

                                if (rc == successCode) {
                                    productKey = rProductKeyResult.getValue();

                                    if (logger.isTraceEnabled()) {
                                        logger.trace("Found registry entry for productName = {}, implying an MSI installation", productName);
                                    }

                                    return true;
                                } else {
                                    if (logger.isTraceEnabled()) {
                                        logger.trace("RegOpenKeyEx: rc = {}, name = {}", rc, productName);
                                    }
                                }
                            } finally {
                                // Both handles are closed even when returning true from inside the
                                // try.
                                Advapi32.INSTANCE.RegCloseKey(vendorKey);

                                if (productKey != null) {
                                    Advapi32.INSTANCE.RegCloseKey(productKey);
                                }
                            }
                        } else {
                            if (logger.isTraceEnabled()) {
                                logger.trace("RegOpenKeyEx: rc = {}, name = {}", rc, subKeyName);
                            }
                        }
                    }
                } else {
                    if (logger.isTraceEnabled()) {
                        logger.trace("RegOpenKeyEx: rc = {}, sub-key name maximum size, {}, reached for = {}", rc, MAX_SUB_KEY_NAME_LEN, subKeyNameCharacters);
                    }
                }
            } else {
                break;
            }
        }

        return false;
    }

    /**
     * Checks if the operating system is a 64-bit OS
     *
     * @return true if a 64-bit OS and false if not
     */
    private static boolean is64BitWindows() {
        // This variable is set for 32- and 64-bit processes alike on 64-bit Windows, so it reports
        // the OS, not the JVM.
        return System.getenv("ProgramFiles(x86)") != null;
    }

    /**
     * Checks if java is running in 64-bit mode
     *
     * @return true if 64-bit java and false if not
     */
    private static boolean is64BitJava() {
        // Reports the JVM's architecture, e.g. "amd64" gives true and "x86" gives false.
        return System.getProperty("os.arch").contains("64");
    }
}
