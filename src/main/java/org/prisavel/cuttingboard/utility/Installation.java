package org.prisavel.cuttingboard.utility;

import java.lang.invoke.MethodHandles;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to identify how the package was installed for possible limitations and/or impacts. Installation types include:
 * <p><ul>
 * <li>System</li>
 * <li>User</li>
 * <li>Unknown</li>
 * </ul></p>
 */
public class Installation {
    //
    // class variables
    //
    @SuppressWarnings("unchecked")
    public static final Class<UpdateClient> class_c = (Class<UpdateClient>) MethodHandles.lookup().lookupClass();
    private static final Logger logger = LoggerFactory.getLogger(class_c);

    //
    // supporting enums
    //
    public static enum TypeEnum {
        /**
         * get() looks up by constant name (e.g. "System_c"), not by descriptor ("System"); unknown
         * names return null.
         */
        System_c("System"),
        User_c("User"),
        Unknown_c("Unknown");

        private String descriptor;
        private static final Map<String, TypeEnum> enumMap;

        static {
            // Filled in a static block because enum constants are built before other static
            // fields, and the constructor cannot reach the map.
            enumMap = new HashMap<>();
            for (TypeEnum t : TypeEnum.values()) {
                enumMap.put(t.name(), t);
            }
        }

        TypeEnum(String descriptor) {
            this.descriptor = descriptor;
        }

        public String getDescriptor() {
            return descriptor;
        }

        public static TypeEnum get(String name) {
            return enumMap.get(name);
        }
    }

    //
    // class variables
    //
    static String directory = "";

    //
    // hidden constructor
    //
    Installation() {
    }

    //
    // getters / setters
    //
    static String getDirectory() {
        // Empty until getLocation has succeeded at least once.
        return directory;
    }

    static void setDirectory(String d) {
        directory = d;
    }

    /**
     * Static method that returns the location of the running code and records its parent directory.
     *
     * @return {@link Path} :: location of the code, or null if it could not be determined
     */
    public static Path getLocation() {
        Path path = null;
        // The code source is the jar file or classes directory this class was loaded from.
        URL location = Installation.class.getProtectionDomain().getCodeSource().getLocation();

        try {
            path = Paths.get(location.toURI());
            // Side effect: every successful call overwrites directory with the location's parent.
            directory = path.getParent().toString();
        } catch (URISyntaxException e) {
            // On a malformed URI the result is null and directory keeps its previous value.
            Utility.logException(e);
        }

        return path;
    }

    /**
     * Static method that attempts to determine the installation type: System, User-based, or Unknown.
     *
     * @return {@link TypeEnum}
     */
    public static TypeEnum getInstallationType() {
        TypeEnum t = TypeEnum.Unknown_c;

        // Windows is decided by the registry alone. OSes that are neither Windows nor Unix stay
        // Unknown.
        if (SystemUtils.IS_OS_WINDOWS) {
            t = InstallationMsi.isMsiInstall() ? TypeEnum.System_c : TypeEnum.User_c;
        } else if (SystemUtils.IS_OS_UNIX) {
            t = getInstallationType(getLocation());
        }

        return t;
    }

    /**
     * Static method that attempts to determine the installation type: System, User-based, or Unknown.
     *
     * @param path :: path to check
     * @return {@link TypeEnum}
     */
    public static TypeEnum getInstallationType(Path path) {
        TypeEnum t = TypeEnum.Unknown_c;

        // A null path, meaning the location is unknown, always yields Unknown.
        if (path != null) {
            // Lower-cased, so "/USR/..." and "/Opt/..." also count as system locations.
            String pathStr = path.toString().toLowerCase();

            if (SystemUtils.IS_OS_WINDOWS) {
                t = InstallationMsi.isMsiInstall() ? TypeEnum.System_c : TypeEnum.User_c;
            } else if (SystemUtils.IS_OS_UNIX) {
                // E.g. "/usr/share/cb/cb.jar" gives System and "/home/u/cb/cb.jar" gives User. A
                // bare "/usr" without the trailing slash gives User.
                t = (!pathStr.startsWith("/usr/") && !pathStr.startsWith("/opt/")) ? TypeEnum.User_c : TypeEnum.System_c;
            }
        }

        if (logger.isDebugEnabled()) {
            // directory reflects the last getLocation call and may be empty.
            logger.debug("typeEnum = {} for path = {}, directory = {}", t, path, getDirectory());
        }

        return t;
    }
}
