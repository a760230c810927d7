/*
 * Keeps a shared table of HTTP status codes and their reason phrases, and pushes connection and
 * socket timeouts into the global Unirest configuration. The constructor fills the table, then
 * reads both timeouts in seconds from Preference and passes them to setTimeouts. setTimeouts
 * converts them to milliseconds, stores them and applies each one to Unirest only when it fits in
 * an int. The table and the timeouts are static, so every subclass instance shares them.
 * OutcomeEnum maps outcome strings back to constants through a lookup built once in its static
 * block.
 */
package org.prisavel.cuttingboard.io.network;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import kong.unirest.core.Unirest;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.Preference;

public class WebIf
{
    public enum OutcomeEnum
    {
        CANCELLED("cancelled"),
        COMPLETED("completed"),
        FAILED("failed"),
        TIMEOUT("timeout");

        private String value;
        /**
         * Filled by the static block after all constants exist; the lookup is exact and
         * case-sensitive, so from("failed") gives FAILED but from("FAILED") gives null.
         */
        private static Map<String, OutcomeEnum> nameMap = new HashMap<>();

        static
        {
            for (OutcomeEnum e : OutcomeEnum.values())
            {
                nameMap.put(e.getValue(), e);
            }
        }

        OutcomeEnum(String v)
        {
            value = v;
        }

        public String getValue()
        {
            return value;
        }

        /**
         * Returns null for null, empty or whitespace-only input, and for any text that matches no
         * constant.
         */
        public static OutcomeEnum from(String outcome)
        {
            return Strings.isBlank(outcome) ? null : nameMap.get(outcome);
        }

        @Override
        public String toString()
        {
            return String.valueOf(value);
        }
    }

    public static final int ok_c = 200;
    public static final String okText_c = "OK";
    public static final int requestTimeout_c = 408;
    public static final int serviceUnavailable_c = 503;

    /**
     * Keyed by numeric code in ascending order and shared by all instances; getResponse returns
     * null for a code never added, such as 418.
     */
    private static final Map<Integer, String> responseCodeMap = new TreeMap<>();

    private static long connectionTimeoutInMs;
    private static long socketTimeoutInMs;

    protected WebIf()
    {
        initializeStatus();

        Preference preference = Preference.getInstance();
        setTimeouts(preference.getConnectionTimeout(), preference.getSocketTimeout());
    }

    /**
     * Runs on every construction; each put replaces the text stored under the same code, so
     * repeated runs leave the table the same size.
     */
    protected void initializeStatus()
    {
        // CHECKSTYLE IGNORE MagicNumberCheck FOR NEXT 74 LINES
        addResponse(100, "Continue");
        addResponse(101, "Switching Protocols");
        addResponse(102, "Processing");
        addResponse(ok_c, okText_c);
        addResponse(201, "Created");
        addResponse(202, "Accepted");
        addResponse(203, "Non-Authoritative Information");
        addResponse(204, "No Content");
        addResponse(205, "Reset Content");
        addResponse(206, "Partial Content");
        addResponse(207, "Multi-Status");
        addResponse(300, "Multiple Choices");
        addResponse(301, "Moved Permanently");
        addResponse(302, "Moved Temporarily or Found");
        addResponse(303, "See Other");
        addResponse(304, "Not Modified");
        addResponse(305, "Use Proxy");
        addResponse(307, "Temporary Redirect");
        addResponse(308, "Permanent Redirect");
        addResponse(400, "Bad Request");
        addResponse(401, "Unauthorized");
        addResponse(402, "Payment Required");
        addResponse(403, "Forbidden");
        addResponse(404, "Not Found");
        addResponse(405, "Method Not Allowed");
        addResponse(406, "Not Acceptable");
        addResponse(407, "Proxy Authentication Required");
        addResponse(requestTimeout_c, "Request Timeout"); // CHECKSTYLE IGNORE MagicNumberCheck FOR NEXT LINE
        addResponse(409, "Conflict");
        addResponse(410, "Gone");
        addResponse(411, "Length Required");
        addResponse(412, "Precondition Failed");
        addResponse(413, "Request Entity Too Large");
        addResponse(414, "Request-URI Too Long");
        addResponse(415, "Unsupported Media Type");
        addResponse(416, "Requested Range Not Satisfiable");
        addResponse(417, "Expectation Failed");
        addResponse(419, "Insufficient Space on Resource");
        addResponse(420, "Method Failure");
        addResponse(423, "Locked");
        addResponse(424, "Failed Dependency");
        addResponse(425, "Too Early");
        addResponse(426, "Upgrade Required");
        addResponse(428, "Precondition Required");
        addResponse(429, "Too Many Requests");
        addResponse(431, "Request Header Fields Too Large");
        addResponse(451, "Unavailable For Legal Reasons");

        addResponse(500, "Internal Server Error");
        addResponse(501, "Not Implemented");
        addResponse(502, "Bad Gateway");
        addResponse(serviceUnavailable_c, "Service Unavailable");
        addResponse(504, "Gateway Timeout");
        addResponse(505, "HTTP Version Not Supported");
        addResponse(506, "Varient Also Negotiates");
        addResponse(507, "Insufficient Storage");
        addResponse(508, "Loop Detected");
        addResponse(510, "Not Extended");
        addResponse(511, "Network Authentication Required");
    }

    /**
     * Returns the text previously stored for the code, or null; no caller shown uses the result.
     */
    private static String addResponse(Integer code, String text)
    {
        return responseCodeMap.put(code,text);
    }

    public static String getResponse(Integer code)
    {
        return responseCodeMap.get(code);
    }

    /**
     * Inputs are in seconds: 30 becomes 30000 ms. TimeUnit saturates instead of overflowing, so a
     * huge input is stored as Long.MAX_VALUE. Any value above Integer.MAX_VALUE ms (more than
     * 2147483 seconds) is stored here but never reaches Unirest.
     */
    public static void setTimeouts(long connectionTimeout, long socketTimeout)
    {
        connectionTimeoutInMs = TimeUnit.SECONDS.toMillis(connectionTimeout);
        socketTimeoutInMs = TimeUnit.SECONDS.toMillis(socketTimeout);

        if (connectionTimeoutInMs <= Integer.MAX_VALUE)
        {
            // The reset happens only when the connect timeout actually changes, so calling this
            // with unchanged values keeps the running client.
            if (Unirest.config().isRunning() && Unirest.config().getConnectionTimeout() != (int)connectionTimeoutInMs) Unirest.config().reset(false); // release the built client, keeping the settings, so the connect timeout may change
            Unirest.config().connectTimeout((int)connectionTimeoutInMs);
        }

        if (socketTimeoutInMs <= Integer.MAX_VALUE)
        {
            Unirest.config().requestTimeout((int)socketTimeoutInMs);
        }
    }

    /**
     * Reports the stored value even when it was too large to be applied to Unirest.
     */
    public static long getConnectionTimeoutInMs()
    {
        return connectionTimeoutInMs;
    }

    public static long getSocketTimeoutInMs()
    {
        return socketTimeoutInMs;
    }
}
