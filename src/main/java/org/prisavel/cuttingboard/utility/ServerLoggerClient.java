/*
 * Sends one action name to a remote PHP script as a form-encoded HTTP POST and reports whether the
 * exchange finished without an I/O error. The target URL is built from the download URL held by
 * the shared Preference instance. Any reply lines are read only so that they can be logged at
 * debug level.
 */
package org.prisavel.cuttingboard.utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.invoke.MethodHandles;
import java.net.HttpURLConnection;
import java.net.URL;

import org.prisavel.cuttingboard.Preference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to perform remote logging of events.
 */
public class ServerLoggerClient {
    //
    // class variables
    //
    @SuppressWarnings("unchecked")
    public static final Class<UpdateClient> class_c = (Class<UpdateClient>) MethodHandles.lookup().lookupClass();
    private static final Logger logger = LoggerFactory.getLogger(class_c);
    public static final String title_c = class_c.getSimpleName();

    /**
     * Static method for logging application events to a remote site.
     *
     * @return boolean :: True = success
     */
    public static boolean logAction(String action) {
        boolean success = false;
        Preference p = Preference.getInstance();
        // For a download URL D, the target becomes D/cbL/cbL.php.
        String urlText = new StringBuffer(p.getDownloadUrl()).append("/").append("cbL").append("/").append("cbL.php").toString();
        HttpURLConnection connection = null;

        try {
            URL destinationUrl = Utility.toUrl(urlText);

            if (destinationUrl != null) {
                connection = (HttpURLConnection) destinationUrl.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                String postData = "action=" + action;

                try (OutputStream os = connection.getOutputStream()) {
                    // getBytes encodes the form body with the platform default charset.
                    os.write(postData.getBytes());
                    os.flush();

                    if (logger.isDebugEnabled()) {
                        logger.debug("Action sent to {}: {}", urlText, postData);
                    }
                }

                // getInputStream throws IOException for HTTP error statuses, so a 4xx or 5xx reply
                // sends control to the catch block and the method returns false.
                try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                    String responseLine = null;

                    while ((responseLine = in.readLine()) != null) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Received from {}: {}", urlText, responseLine);
                        }
                    }
                }
            }

            success = true;
        } catch (IOException e) {
            Utility.logException(e);
        } finally {
            if (connection != null) {
                // This runs on both success and failure, after the try-with-resources blocks have
                // closed their streams.
                connection.disconnect();
            }
        }

        return success;
    }
}
