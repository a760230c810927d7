/*
 * Turns schema.org JSON-LD recipe text into RecipeImpl objects. The shared instance from
 * getInstance builds its deserializer on a background thread in initialize, while a
 * ProgressTracker drives a progress bar and enforces a timeout. Success fires a work-complete
 * event and the timeout fires a work-failure event. Callers pass raw page text through scrub
 * before deserialize. Failures are reported through WorkOutcome.handleFailure rather than thrown,
 * and null is returned.
 */
package org.prisavel.cuttingboard.io.network.schema;

import com.weedow.schemaorg.commons.model.JsonLdNode;
import com.weedow.schemaorg.serializer.JsonLdException;
import com.weedow.schemaorg.serializer.deserialization.JsonLdDeserializer;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.control.ProgressBar;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.contexts.WorkOutcome;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.io.network.ProgressTracker;
import org.prisavel.cuttingboard.io.network.WebIf;
import org.prisavel.cuttingboard.io.network.WebScrape;
import org.prisavel.cuttingboard.io.network.schema.deserialize.AppJsonLdDeserializerImpl;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.search.RegExp;
import org.schema.model.impl.RecipeImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Schema {

    // Logger
    /**
	 * Get the class object for this class to aid in logging
	 */
    private static final Class<?> thisClass = MethodHandles.lookup().lookupClass();
    private static final Logger logger = LoggerFactory.getLogger(thisClass);

    // timeout in milliseconds
    private static final long initializationTimeoutInMs = 50000;
    // failure message addenda
    public static final String schemaUnableToDecode_c = "Unable to decode the schema for recipe type";
    public static final String schemaUnableToParse_c = "Unable to locate or parse the schema for recipe type";
    public static final String schemaInterpreterNotInitialized_c = "Schema interpreter is not yet initialized";
    public static final String schemaUnableToInterpret_c = "Unable to interpret a data item in the recipe type";

    /**
     * Set by initialize and the worker thread and read by callers; the timeout handler leaves both
     * flags unchanged.
     */
    boolean isInitializing;
    boolean isInitialized;
    /**
     * Null until the worker thread assigns it, and deserialize uses that null to tell that
     * initialization has not finished.
     */
    @SuppressWarnings("rawtypes")
    JsonLdDeserializer deserializer;

    /**
     * The holder creates the instance on the first getInstance call, and JVM class initialization
     * guarantees it is created only once.
     */
    private static class SingletonSupport {
		private static final Schema singleInstance = new Schema();
	}

    public static Schema getInstance() { return SingletonSupport.singleInstance; }

    public Schema() {
        super();
        this.isInitializing = false;
        this.isInitialized = false;
        this.deserializer = null;
        initializationProgressTask = null;
    }
    
    public Boolean isInitializing() {
        return this.isInitializing;
    }

    public Boolean isInitialized() {
        return this.isInitialized;
    }

    /**
	 * Tracks the deserializer initialization, which is performed on a separate thread and subject to timeout.
	 */
    private ProgressTracker initializationProgressTask = null;
    /**
     * Posts its work to the JavaFX application thread, where it cancels the tracker, logs its
     * duration and message, clears it and fires a failure event with the request-timeout code. The
     * worker thread is not stopped and may still finish later.
     */
    private Consumer<Integer> timeoutHandler = new Consumer<Integer>() {
		@Override
		public void accept(Integer r) {
			Platform.runLater(() -> { 
				if (initializationProgressTask != null) {
                    initializationProgressTask.cancel(true);
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {}
					if (logger.isDebugEnabled())
						logger.debug("Schema initialization: duration: {} ms; status: {}", initializationProgressTask.getActualDurationInMs(), initializationProgressTask.getMessage());
				}
				// Clearing the field makes the worker thread skip its own cancel if it finishes
				// after the timeout.
				initializationProgressTask = null;
				// report a timeout
				WorkOutcome wo = new WorkOutcome(Schema.getInstance(), "Controller.SCRAPE_URL_FAILURE", WebIf.requestTimeout_c, WebIf.getResponse(WebIf.requestTimeout_c));
				// Events always name the shared instance, even when this handler belongs to
				// another instance made with the public constructor.
				ControllerIf.fireEvent(AppEvent.WORK_FAILURE_EVENT_TYPE, new ArrayList<Object>(Arrays.asList(wo)));
			});
		}		
	};
    /**
     * With a null bar nothing happens: the flags stay false, the deserializer stays null, and
     * deserialize then reports status 420.
     */
    public void initialize(ProgressBar initializationProgressBar)
    {
        if (initializationProgressBar != null) {
            this.isInitializing = true;
            // use progress object to manage minimum duration and completion handling
            initializationProgressTask = new ProgressTracker<>(initializationProgressBar, initializationTimeoutInMs, timeoutHandler, null);
            /*
             * Create and start the thread that will handle the startup
             */
            initializationProgressTask.start();
            Runnable initRunner = new Runnable() {
                @Override
                public void run() {
                    HashMap<String, Class<?>> map = new HashMap<>();
                    // Maps the top-level "Recipe" type to RecipeImpl, so recipe documents
                    // deserialize into that class.
                    map.put("Recipe", RecipeImpl.class);
            
                    deserializer = new AppJsonLdDeserializerImpl(map);
                    // The flags are set only after the deserializer is assigned, so isInitialized
                    // true implies a usable deserializer.
                    isInitializing = false;
                    isInitialized = true;
                    // get rid of progress bar and fire completion event
                    if (initializationProgressTask != null) initializationProgressTask.cancel(true); // may be gone after a timeout
                    initializationProgressTask = null;
                    // Fired from the worker thread, even if a timeout already fired a failure
                    // event.
                    ControllerIf.fireEvent(AppEvent.WORK_COMPLETE_EVENT_TYPE, new ArrayList<Object>(Arrays.asList(Schema.getInstance())));
                }
    
            };
            Thread t = new Thread(initRunner);
            if (logger.isDebugEnabled())
                logger.debug("Schema deserializer initialization started: {}", ProvisionIf.getCurrentDateTimeLogger());

            t.start();
        }
    }

    /**
     * Returns a RecipeImpl only when the root node is a RecipeImpl or a subclass. Any other root
     * type, a null node or a JsonLdException is logged and reported as a decode failure with
     * status 404. Before initialization, the failure uses status 420, with the message chosen by
     * isUrl.
     */
    @SuppressWarnings("unchecked")
    public <T extends JsonLdNode> RecipeImpl deserialize(String jsonSchemaText, Boolean isUrl, String resourceName)
    {
        RecipeImpl recipeImpl = null;
        if (this.deserializer != null)
        {
            boolean success = false;
            try {
                JsonLdNode node = this.deserializer.deserialize(jsonSchemaText);
                if (node != null)
                {
                    if (RecipeImpl.class.isAssignableFrom(node.getClass()))
                    {
                        recipeImpl = (RecipeImpl)node;
                        success = true;
                    }
                    else
                    {
                        if (logger.isWarnEnabled())
                            logger.warn("Schema implementation class, {}, is the top-level type and may require application support", node.getClass());
                    }
                }
            } catch (JsonLdException e1) {
                Utility.logException(e1);
            }

            if (!success)
            {
                // This failure names the WebScrape instance and uses 404 whether or not the source
                // was a URL.
                WorkOutcome.handleFailure(WebScrape.getInstance(), "Controller.SCRAPE_DECODE_FAILURE", 404, Schema.schemaUnableToDecode_c, resourceName);
            }

        }
        else
            Schema.handleFailure(isUrl, 420, Schema.schemaInterpreterNotInitialized_c, resourceName);

        return recipeImpl;
    }

/** Data cleansing performed before deserialization.
 * Specifically:
 * 1. A single-element @type array, "@type":["Recipe"], is reduced to the plain value "@type": "Recipe"
 * 2. A top-level array or @graph document is reduced to its recipe schema
 * 3. nutritionInformation is normalized to NutritionInformation
 */
    public static String scrub(String jsonText) {
        // Blank or null input returns null without changes. For example,
        // {"@type":["Recipe"],"name":"Soup"} becomes {"@type": "Recipe","name":"Soup"}.
        String scrubbed = null;
        if (Strings.isNotBlank(jsonText)) {
            scrubbed = jsonText.replaceAll("\"@type\":\\s*\\[(\"Recipe\")\\]", "\"@type\": $1");
            // Matches text wrapped in square brackets, or text starting with an http or https
            // schema.org @context followed by an @graph array. When no recipe is found,
            // parseRecipeSchema returns null, which becomes an empty string, and the later steps
            // still run on it.
            if ((scrubbed.startsWith("[") && scrubbed.endsWith("]")) || RegExp.startsWith(scrubbed, "\\{\\s*\"@context\":\\s*\"https?://schema\\.org/?\",?\\s*\"@graph\":\\s*\\[")) {
                scrubbed = Objects.toString(RegExp.parseRecipeSchema(scrubbed), ""); // no recipe schema found: nothing to read
            }
            // Deserialization is case-sensitive
            scrubbed = scrubbed.replace("nutritionInformation", "NutritionInformation");
            // general cleansing of web text
            scrubbed = RegExp.webCleanse(scrubbed); 
        }
        return scrubbed;
    }

    /**
     * isUrl picks the URL or file message id, so it must not be null or unboxing throws.
     */
    public static void handleFailure(Boolean isUrl, Integer statusCode, String messageAddendum, String resourceName)
    {
        String messageId = isUrl ? "Controller.SCRAPE_URL_FAILURE" : "Controller.SCRAPE_FILE_FAILURE";

        WorkOutcome.handleFailure(Schema.getInstance(), messageId, statusCode, messageAddendum, resourceName);
    }

}
