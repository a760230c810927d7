/*
 * Turns a web page or a saved HTML file into the text of its schema.org Recipe JSON-LD block, and
 * reports failures through WorkOutcome or an application event. One lazily created instance holds
 * the chosen charset, the last URL scraped and an optional ProgressTracker. A caller may start the
 * tracker with a progress bar before calling scrape(URL); the tracker is given
 * scrapeTimeoutHandler, which reports a 408 failure on the JavaFX thread. handleException cancels
 * the tracker before reporting. In developer mode scrape(URL) caches the page as an .html file
 * under the per-import folder, parses it through scrape(File) and writes the extracted JSON beside
 * it. Otherwise it parses straight from the connection.
 */
package org.prisavel.cuttingboard.io.network;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.scene.control.ProgressBar;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.Preference;
import org.prisavel.cuttingboard.Provision;
import org.prisavel.cuttingboard.contexts.WorkOutcome;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.io.network.schema.Schema;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.search.RegExp;
import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Safelist;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebScrape extends WebIf
{
    /**
     * lookupClass yields this class, so the logger is named without writing the class literal.
     */
    private static final Class<?> class_c = MethodHandles.lookup().lookupClass();
    private static final Logger logger_c  = LoggerFactory.getLogger(class_c);

    /**
     * Upper bound for the progress tracker; startScrapeProgressTracker uses the smaller of this
     * and the socket timeout.
     */
    private long scrapeTimeoutInMs;
    private URL scrapeUrl;
    /**
     * Volatile because these fields are set on the calling thread but read and cleared inside
     * Platform.runLater on the JavaFX thread.
     */
    private volatile ProgressTracker scrapeProgressTask;
    private volatile Consumer<Object> scrapeTimeoutHandler;

    // default is null or will be set to 'Auto-detect'
    private Charset charset = null;

    /**
     * The WebIf constructor runs first, so the status table and Unirest timeouts are ready before
     * any scrape.
     */
    WebScrape()
    {
        this.scrapeTimeoutInMs = 30000;
        this.scrapeUrl = null;

        this.scrapeProgressTask = null;
        this.scrapeTimeoutHandler = createConsumer();

        logger_c.debug("Initialized ...");
    }

    public static WebScrape getInstance()
    {
        return SingletonSupport.singleInstance;
    }

    /**
     * The holder class is initialised on the first getInstance call, and JVM class initialisation
     * creates the instance exactly once.
     */
    private static class SingletonSupport
    {
        private static final WebScrape singleInstance = new WebScrape();
    }

    /**
     * Ignores its argument. It posts work to the JavaFX thread that cancels and clears any
     * tracker, then fires WORK_FAILURE_EVENT_TYPE with a single WorkOutcome. That outcome carries
     * 408, its reason phrase "Request Timeout" and the last URL, or null if no URL has been
     * scraped.
     */
    private Consumer<Object> createConsumer()
    {
        return new Consumer<Object>()
        {
            @Override
            public void accept(Object unusedValue)
            {
                Platform.runLater(() ->
                {
                    if (scrapeProgressTask != null)
                    {
                        scrapeProgressTask.cancel(true);

                        // allow the cancellation to take effect
                        try
                        {
                            Thread.sleep(1);
                        }
                        catch (InterruptedException e0)
                        {}

                        if (logger_c.isDebugEnabled())
                        {
                            logger_c.debug("Scrape request: duration: {} ms; status: {}", scrapeProgressTask.getActualDurationInMs(), scrapeProgressTask.getMessage());
                        }
                    }

                    // Cleared even when already null, so a later discardScrapeProgressTask finds
                    // nothing left to cancel.
                    scrapeProgressTask = null;

                    WorkOutcome wo = new WorkOutcome(
                        WebScrape.getInstance(),
                                "Controller.SCRAPE_URL_FAILURE",
                                requestTimeout_c,
                                getResponse(requestTimeout_c),
                                scrapeUrl != null ? scrapeUrl.toString() : null);

                    ControllerIf.fireEvent(AppEvent.WORK_FAILURE_EVENT_TYPE, new ArrayList<>(Arrays.asList(wo)));
                });
            }
        };
    }

    public Charset getCharset()
    {
        return charset;
    }

    /**
     * Pairs with setCharset(String): "Auto-detect" maps back to null, and any other display name
     * is looked up with Charset.forName.
     */
    public String getCharsetDisplayName()
    {
        return charset == null ? "Auto-detect" : charset.displayName();
    }

    public void setCharset(Charset c)
    {
        charset = c;
    }

    /**
     * Charset.forName throws for a name it cannot resolve, so only names such as those from
     * getCharsets should be passed.
     */
    public void setCharset(String displayName)
    {
        if ("Auto-detect".equals(displayName)) charset = null; // Jsoup auto-detect
        else charset = Charset.forName(displayName);
    }

    /**
     * "Auto-detect" comes first, followed by the display names of five charsets; every entry
     * round-trips through setCharset(String). A new mutable list is built on each call.
     */
    public static List<String> getCharsets()
    {
        return new LinkedList<>(Arrays.asList("Auto-detect", StandardCharsets.ISO_8859_1.displayName(),
            StandardCharsets.US_ASCII.displayName(), StandardCharsets.UTF_8.displayName(), StandardCharsets.UTF_16.displayName(),
            Charset.forName("UTF-32").displayName()));
    }

    /**
     * A null URL returns null without reporting any failure. An I/O error is reported through
     * handleException. In the non-developer branch, a page with no recipe schema is reported
     * through handleFailure.
     */
    public String scrape(URL url)
    {
        String schemaText = null;
        boolean exceptionHandled = false;

        if (url != null)
        {
            scrapeUrl = url;

            Provision provision = Provision.getInstance();
            Preference preference = Preference.getInstance();

            if (preference.isDeveloper())
            {
                String[] tokens = url.getHost().split("\\.");
                Integer count = tokens.length;
                String basename = count == 2 ? tokens[0] : count >= 3 ? tokens[1] : "Default";
                String[] pathTokens = url.getPath().split("/");
                String path = pathTokens.length > 0 ? pathTokens[pathTokens.length - 1] : "";
                path = FilenameUtils.removeExtension(path);

                if (logger_c.isDebugEnabled())
                {
                    logger_c.debug("url.getHost = {}, count = {}, basename = {}, path = {}", url.getHost(), count, basename, path);
                }

                String qualifiedBasename = new StringBuffer(basename).append("_").append(path).toString();
                String siteHtmlFileName = new StringBuffer(qualifiedBasename).append(".").append("html").toString();

                // NOW FORCEFULLY DELETE IT
                if ("Default".equals(basename))
                {
                    Utility.deleteFileForcefully(provision.getFqPerImportOnHost(siteHtmlFileName));
                }

                String siteHtmlFileNameFq = provision.getFqPerImportOnHost(siteHtmlFileName);

                String sitejsonFileName = new StringBuffer(qualifiedBasename).append(".").append("json").toString();
                String jsonFileNameFq = provision.getFqPerImportOnHost(sitejsonFileName);

                File cachedHtmlFile = new File(siteHtmlFileNameFq);

                // An existing cached file is reused with no network access; only a missing file
                // triggers a fetch.
                if (!cachedHtmlFile.exists())
                {
                    try
                    {
                        Document document = Jsoup.connect(url.toString()).get();

                        if (document != null)
                        {
                            String html = document.html();

                            if (Strings.isNotBlank(html))
                            {
                                FileOutputStream fOs = new FileOutputStream(cachedHtmlFile);
                                fOs.write(html.getBytes()); // writes out html as raw bytes
                                fOs.flush();
                                fOs.close();
                            }
                        }
                        else
                        {
                            if (logger_c.isTraceEnabled())
                            {
                                logger_c.trace("document = {}", document);
                            }
                        }
                    }
                    catch (IOException e)
                    {
                        // After a fetch error no file has been written, so the cached-file check
                        // below finds nothing to parse.
                        handleException(e, url, cachedHtmlFile);
                        exceptionHandled = true;
                    }
                }

                // Empty files are skipped; scrape(File) reports its own failure when it finds no
                // schema.
                if (cachedHtmlFile.exists() && cachedHtmlFile.length() > 0L)
                {
                    schemaText = scrape(cachedHtmlFile);

                    if (Strings.isNotBlank(schemaText))
                    {
                        Utility.writeFileOnce(jsonFileNameFq, schemaText);
                    }
                }
            }
            else
            {
                try
                {
                    Document document = Jsoup.connect(url.toString()).get();

                    if (logger_c.isTraceEnabled())
                    {
                        logger_c.trace("url = {}, url.ef = {}, detected document.charset = {}, prescribed charset = {}", url.toString(), url.toExternalForm(),document.charset(), charset);
                    }

                    if (charset != null)
                    {
                        document.charset(charset);
                    }

                    schemaText = extractSchema(document);
                }
                catch (IOException e)
                {
                    handleException(e, url, null);
                    exceptionHandled = true;
                }

                // Reports "schema not found" only when no exception was already reported, so this
                // branch sends at most one failure per call.
                if (Strings.isBlank(schemaText) && !exceptionHandled)
                {
                    handleFailure(url);
                }
            }
        }

        return schemaText;
    }

    /**
     * With no charset set, Jsoup detects the encoding from the file; otherwise it decodes with the
     * chosen charset's name. A null file skips parsing and goes straight to handleFailure.
     */
    public String scrape(File file)
    {
        String schemaText = null;
        boolean exceptionHandled = false;

        if (file != null)
        {
            try
            {
                Document document = charset == null ? Jsoup.parse(file) : Jsoup.parse(file, charset.name());

                if (logger_c.isTraceEnabled())
                {
                    logger_c.trace("utilized document.charset = {}, prescribed charset = {}", document.charset(), charset);
                }

                schemaText = extractSchema(document);
            }
            catch (IOException e)
            {
                handleException(e, null, file);
                exceptionHandled = true;
            }
        }

        if (Strings.isBlank(schemaText) && !exceptionHandled)
        {
            handleFailure(file);
        }

        return schemaText;
    }

    /**
     * Parses the string as HTML and returns only the page title, not a schema.
     */
    public String scrape(String html)
    {
        Document document = Jsoup.parse(html);
        String title = document.title();

        return title;
    }

    /**
     * Finds recipe schema text in raw HTML with RegExp.parseRecipeSchema, scrubs it and writes it
     * to fqFileName. A blank body or no match returns null and writes nothing.
     */
    private String extractSchema(String htmlBody, String fqFileName)
    {
        String schemaText = null;

        if (Strings.isNotBlank(htmlBody))
        {
            String jsonRecipeSchemaText = RegExp.parseRecipeSchema(htmlBody);

            if (Strings.isNotBlank(jsonRecipeSchemaText))
            {
                schemaText = Schema.scrub(jsonRecipeSchemaText);
                Utility.writeFileOnce(fqFileName, schemaText);
            }
        }

        return schemaText;
    }

    public String extractSchema(Document document)
    {
        String recipeSchemaText = null;

        if (document != null)
        {
            Pattern contextPattern = Pattern.compile("\"@context\":\\s*\"https?://schema\\.org/?\",?");
            Pattern typePattern = Pattern.compile("\"@type\":\\s*\\[?\"Recipe\"\\]?\\s*,?");
            final String scriptTag_c = "script[type=application/ld+json]";

            Elements scripts = document.select(scriptTag_c);

            for (Element script : scripts)
            {
                String scriptHtml = script.html();

                Matcher contextMatcher = contextPattern.matcher(scriptHtml);
                Matcher typeMatcher = typePattern.matcher(scriptHtml);

                boolean contextFound = contextMatcher.find();
                boolean typeFound = typeMatcher.find();

                if (logger_c.isTraceEnabled())
                {
                    logger_c.trace("contextFound = {}, typeFound = {}", contextFound, typeFound);
                }

                if (contextFound && typeFound)
                {
                    if (logger_c.isDebugEnabled())
                    {
                        logger_c.debug("script schema      = {}", scriptHtml);
                    }

                    scriptHtml = Schema.scrub(scriptHtml);

                    if (logger_c.isDebugEnabled())
                    {
                        logger_c.debug("scrubbed schema    = {}", scriptHtml);
                    }

                    // strip any remaining HTML markup from the schema text
                    recipeSchemaText = Jsoup.clean(scriptHtml, Safelist.none());
                }
            }
        }

        return recipeSchemaText;
    }

    /**
     * Cancels and clears any running tracker first. An HttpStatusException supplies its code and
     * URL directly; for other exceptions the message is parsed by RegExp.parseHttpResponse. When
     * either gives a status, the reason phrase comes from the shared table, which is null for
     * codes it lacks. Otherwise the failure is reported as 404 with the exception message, naming
     * the URL, or the file when the URL is null.
     */
    public void handleException(Exception e, URL url, File file)
    {
        discardScrapeProgressTask();

        RegExp.HttpResponseData hrData = (e instanceof HttpStatusException hse) ? new RegExp.HttpResponseData(hse.getStatusCode(), hse.getUrl()) : RegExp.parseHttpResponse(e.getMessage());

        if (hrData != null)
        {
            Integer status = hrData.status();

            // forbidden responses are not logged
            if (HttpURLConnection.HTTP_FORBIDDEN != status)
            {
                Utility.logException(e);
            }

            WorkOutcome.handleFailure(WebScrape.getInstance(), "Controller.SCRAPE_URL_FAILURE", status, getResponse(hrData.status()), hrData.urlText());
        }
        else
        {
            Utility.logException(e);

            String messageId = null;
            String resourceName = null;

            if (url != null)
            {
                messageId = "Controller.SCRAPE_URL_FAILURE";
                resourceName = url.toString();
            }
            else if (file != null)
            {
                messageId = "Controller.SCRAPE_FILE_FAILURE";
                resourceName = Utility.getFileName(file);
            }

            WorkOutcome.handleFailure(WebScrape.getInstance(), messageId, HttpURLConnection.HTTP_NOT_FOUND, e.getMessage(), resourceName);
        }
    }

    /**
     * Used when a page was read but held no matching Recipe script; always reports 404 with a
     * fixed message.
     */
    public static void handleFailure(URL url)
    {
        WorkOutcome.handleFailure(
                WebScrape.getInstance(),
                "Controller.SCRAPE_URL_FAILURE",
                HttpURLConnection.HTTP_NOT_FOUND,
                "Unable to locate or parse the schema for recipe type",
                url.toString());
    }

    public static void handleFailure(File file)
    {
        WorkOutcome.handleFailure(
                WebScrape.getInstance(),
                "Controller.SCRAPE_FILE_FAILURE",
                HttpURLConnection.HTTP_NOT_FOUND,
                "Unable to locate or parse the schema for recipe type",
                Utility.getFileName(file));
    }

    /**
     * Starts a tracker only when a bar is given and the socket timeout is positive. Its duration
     * is the smaller limit: a 60 s socket timeout gives 30000 ms, and a 10 s one gives 10000 ms.
     */
    public void startScrapeProgressTracker(ProgressBar scrapeProgressBar)
    {
        long socketTimeoutInMs = getSocketTimeoutInMs();

        if (scrapeProgressBar != null && socketTimeoutInMs > 0L)
        {
            scrapeProgressTask = new ProgressTracker(scrapeProgressBar, Math.min(this.scrapeTimeoutInMs, socketTimeoutInMs), scrapeTimeoutHandler, null);
            scrapeProgressTask.start();

            if (logger_c.isDebugEnabled())
            {
                logger_c.debug("WebIf scrape progress bar activated: {}", ProvisionIf.getCurrentDateTimeLogger());
            }
        }
    }

    /**
     * Does nothing when no tracker is running, so it can be called after every scrape regardless
     * of outcome.
     */
    public void discardScrapeProgressTask()
    {
        if (scrapeProgressTask != null)
        {
            scrapeProgressTask.cancel(true);
            scrapeProgressTask = null;
        }
    }
}
