package org.prisavel.cuttingboard.io.network;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.type.CollectionType;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.net.SocketTimeoutException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.event.EventType;
import javafx.scene.control.ProgressBar;

import kong.unirest.core.Callback;
import kong.unirest.core.GetRequest;
import kong.unirest.core.Headers;
import kong.unirest.core.HttpRequestWithBody;
import kong.unirest.core.HttpResponse;
import kong.unirest.core.ObjectMapper;
import kong.unirest.core.Unirest;
import kong.unirest.core.UnirestException;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.Preference;
import org.prisavel.cuttingboard.Provision;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.io.network.fdc.Fdc;
import org.prisavel.cuttingboard.io.network.fdc.model.data.FoodItem;
import org.prisavel.cuttingboard.io.network.fdc.model.messages.FdcIdsResponse;
import org.prisavel.cuttingboard.io.network.fdc.model.messages.NutritionResponse;
import org.prisavel.cuttingboard.io.network.fdc.model.messages.Outcome;
import org.prisavel.cuttingboard.io.network.fdc.model.messages.PagedResponse;
import org.prisavel.cuttingboard.io.network.fdc.model.messages.Response;
import org.prisavel.cuttingboard.io.network.fdc.model.messages.SearchResponse;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.Lit;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implement a unirest-java web service client specifically for the FoodData Central (FDC) web service.
 * 
 * <p>This web service is used to search, by various methods, for information about food.
 */
public class WebFdc extends WebIf {
   private static final Class<?> class_c = MethodHandles.lookup().lookupClass();
   private static final Logger logger_c = LoggerFactory.getLogger(class_c);
   /**
    * Upper-cased once so that isTimeout can compare exception names without regard to case.
    */
   private static final String timeoutExceptionNameUc_c = TimeoutException.class.getSimpleName().toUpperCase();
   private static final String socketTimeoutExceptionNameUc_c = SocketTimeoutException.class.getSimpleName().toUpperCase();
   private final String headerParameterAccept_c = "accept";
   private final String headerParameterMediaTypeAppJson_c = "application/json";
   private final String headerParameterContentType_c = "Content-Type";
   private final String headerParameterApiKey_c = "api_key";
   private final String headerParameterQuery_c = "query";

   private ObjectMapper mapper;

   /**
    * The result of isTimeout: whether the failure was a timeout, and the short text that followed
    * the exception name in the message.
    */
   protected record Failure(Boolean timeout, String cause) {}

   WebFdc() {
      mapper = createObjectMapper();
      // This is global Unirest configuration, so every asObjectAsync call in the process
      // deserializes through this mapper. That is how replies become the momento's Response
      // subclass.
      Unirest.config().setObjectMapper(mapper); // sets the default mapper for Unirest

      if (logger_c.isDebugEnabled()) {
         logger_c.debug("Initialized ...");
      }
   }
   
   //#region Singleton
   private static class SingletonSupport {
      /**
       * Holder idiom: the instance is created when getInstance is first called, and class
       * initialization makes sure only one is ever built.
       */
      private static final WebFdc singleInstance = new WebFdc();
   }

   public static WebFdc getInstance() {
      return SingletonSupport.singleInstance;
   }
   //#endregion

   //#region Object mapper
   /**
    * @return An ObjectMapper specifically tailored for FoodData Central data.
    */
   protected ObjectMapper createObjectMapper() {
      return new ObjectMapper() {
         private com.fasterxml.jackson.databind.ObjectMapper jacksonObjectMapper;
         {
               jacksonObjectMapper = new com.fasterxml.jackson.databind.ObjectMapper();
         }

         public <T> T readValue(String messageData, Class<T> targetClass) {
            // Unknown fields in a reply are ignored rather than failing the parse. The settings
            // are reapplied on every call.
            jacksonObjectMapper.getFactory().configure(JsonParser.Feature.INCLUDE_SOURCE_IN_LOCATION, true);
            jacksonObjectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            T object = null;
            try {
               if (messageData != null) {
                  if (logger_c.isDebugEnabled()) {
                     logger_c.debug("{}Response message data[{}] = {}", Lit.eol_c, targetClass.getSimpleName(), messageData);
                  }

                  if (messageData.isBlank()) {
                     if (logger_c.isWarnEnabled()) {
                        logger_c.warn("{}Response message data[{}] is blank", Lit.eol_c, targetClass.getSimpleName());
                     }
                     
                     // report the blank response as a failed request
                     UnirestException e = new UnirestException("MismatchedInputException: No content to map due to end-of-input");
                     // No object is built, so this method returns null. The owner learns of the
                     // failure here, and handleCompletedRequest later sees a null body and only
                     // logs it.
                     Response momento = (Response.class.isAssignableFrom(targetClass)) ? Response.getMomento((Class<? extends Response>) targetClass) : null;
                     Class<? extends Response> momentoClass = (momento != null) ? momento.getClass() : null;
                     handleFailedRequest(momentoClass, e);
                  } else if (messageData.stripLeading().toLowerCase().matches("(?s)<(!doctype html|html).*")) { // response is a web page
                     String title = WebScrape.getInstance().scrape(messageData);

                     if (logger_c.isWarnEnabled()) {
                        logger_c.warn("{}Response message data[{}] is HTML = {}", Lit.eol_c, targetClass.getSimpleName(), messageData);
                     }

                     // report the HTML response as a failed request
                     UnirestException e = new UnirestException("MismatchedInputException: No content to map, HTML document received: " + title);
                     Response momento = (Response.class.isAssignableFrom(targetClass)) ? Response.getMomento((Class<? extends Response>) targetClass) : null;
                     Class<? extends Response> momentoClass = (momento != null) ? momento.getClass() : null;
                     handleFailedRequest(momentoClass, e);
                  } else {
                     if (FdcIdsResponse.class.equals(targetClass)) {
                        // This reply is a bare JSON array of food items rather than an object, so
                        // it is read as List<FoodItem> and wrapped.
                        CollectionType collectionType = jacksonObjectMapper.getTypeFactory().constructCollectionType(List.class, FoodItem.class);
                        List<FoodItem> foodItems = jacksonObjectMapper.readValue(messageData, collectionType); // custom parsing

                        // The wrapped result takes the query data of the current momento, as
                        // handleCompletedRequest does again for every reply.
                        object = (T) (new FdcIdsResponse(foodItems)).copy(Response.getMomento(FdcIdsResponse.class));
                     } else if (NutritionResponse.class.equals(targetClass)) {
                        final FoodItem foodItem = jacksonObjectMapper.readValue(messageData, FoodItem.class); // custom parsing

                        object = (T) (new NutritionResponse(foodItem)).copy(Response.getMomento(NutritionResponse.class));
                     } else {
                        object = jacksonObjectMapper.readValue(messageData, targetClass); // standard parsing
                     }
                  }
               } else {
                  if (logger_c.isWarnEnabled()) {
                     logger_c.warn(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "value"));
                  }
               }

               // Null for null, blank or HTML input. A parsed object otherwise.
               return object;
            } catch (IOException e) {
               if (logger_c.isDebugEnabled()) {
                  logger_c.debug("{}Response message data[{}] = {}", Lit.eol_c, targetClass, messageData);
               }

               Platform.runLater(() -> { Utility.logException(e); });
               // Wrapped as unchecked because this interface method declares no checked exception.
               // The log call is queued on the FX thread.
               throw new RuntimeException(e);

            }
         }
            
         public String writeValue(Object value) {
            try {
               if (logger_c.isDebugEnabled()) {
                  // value must not be null: getClass is called before serializing.
                  logger_c.debug("{}Request message data[{}] = {}", Lit.eol_c, value.getClass().getSimpleName(), value);
               }

               return jacksonObjectMapper.writeValueAsString(value);
            } catch (JsonProcessingException e) {
               Platform.runLater(() -> { Utility.logException(e); });
               throw new RuntimeException(e);

            }
         }
      };
   }  
   //#endregion

   //#region Timeout tracker
   /**
    * Manage a timeout that occurred during the async execution of a web query:
    * a) Mark the query series as stopped
    * b) Update the outcome data with the appropriate timeout status, http code and message
    * c) Notify the query originator of the callback outcome.
    */
   private Consumer<Response> queryTimeoutHandler = new Consumer<Response>() {
      @Override
      public void accept(Response momento) {
         // The outcome is changed and the owner notified on the FX thread, whatever thread reports
         // the timeout.
         Platform.runLater(() -> {
            if (momento != null) {
               momento.setIsSeriesStopped(true);

               Outcome outcome = momento.getOutcome();
               outcome.setStatus(requestTimeout_c);
               outcome.setError(getResponse(requestTimeout_c));
               outcome.setMessage("Response not received");
               notifyOwner(momento, OutcomeEnum.TIMEOUT);
            }
         });
      }
   };
   //#endregion

   //#region Service methods

   public Boolean getFoodByFdcId(NutritionResponse momento, ProgressBar progressBar) {
      Provision p = Provision.getInstance();
      // The id is appended with no separator, so the configured food URL must already end with
      // one.
      momento.setEndpointUrl(p.getFdcFoodUrl() + momento.getRequestedFdcId().toString());
      if (logger_c.isDebugEnabled()) {
         logger_c.debug(getNetworkRequestLogText(momento, null));
      }

      // Nothing is sent unless the tracker starts. The result is then false and the momento is
      // left with its endpoint set.
      Boolean success = momento.startProgressTracker(progressBar, queryTimeoutHandler, getSocketTimeoutInMs());
      if (success) {
         sendFoodGetRequest(momento);
      }

      return success;
   }

   public Boolean getFoodsByFdcId(FdcIdsResponse momento, ProgressBar progressBar) {
      momento.setEndpointUrl(Provision.getInstance().getFdcFoodsUrl());
      if (logger_c.isDebugEnabled()) {
         logger_c.debug(getNetworkRequestLogText(momento, null));
      }

      Boolean success = momento.startProgressTracker(progressBar, queryTimeoutHandler, getSocketTimeoutInMs());
      if (success) {
         sendFoodsGetRequest(momento);
      }

      return success;
   }

   public Boolean getFoods(SearchResponse momento, ProgressBar progressBar) {
      Boolean success = false;
      LinkedList<Response.QueryTagRecord> tags = momento.getQueryBodyTags();
      // With no tags nothing is sent and false is returned.
      if (tags.size() > 0) {
         ObjectNode bodyNode = produceObjectNode(momento);
         if (bodyNode != null) {
            // Each tag becomes a top-level body field. A later tag with the same field name
            // replaces the earlier value.
            tags.forEach(tag -> bodyNode.put(tag.apiFieldName(), tag.value()));

            momento.setEndpointUrl(Provision.getInstance().getFdcFoodsSearchUrl());
            if (logger_c.isDebugEnabled()) {
               logger_c.debug(getNetworkRequestLogText(momento, bodyNode));
            }
    
            success = momento.startProgressTracker(progressBar, queryTimeoutHandler, getSocketTimeoutInMs());
            if (success) {
               sendSearchPostRequest(momento, bodyNode);
            }
         } else {
            if (logger_c.isErrorEnabled()) {
               logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "bodyNode"));
            }
         }
      } else {
         if (logger_c.isWarnEnabled()) {
            logger_c.warn("No food tags available for query");
         }
      }

      return success;
   }

   /*
    * The body tags are joined into a single "query" field value, each tag written as "name:value",
    * or as the bare value when the tag has no field name.
    */
   public Boolean getFoodsByComponent(SearchResponse momento, ProgressBar progressBar) {
      Boolean success = false;

      ObjectNode bodyNode = produceObjectNode(momento);
      if (bodyNode != null) {
         StringBuffer key = new StringBuffer();
         key.append(Fdc.apiFieldQuery_c);
         StringBuffer value = new StringBuffer();
         // Tags ("", "apple") and ("color", "red") give the query "apple color:red". A mutable
         // buffer is used because the lambda cannot reassign a local.
         momento.getQueryBodyTags().forEach(tag -> { 
            if (value.length() > 0) {
               value.append(" ");
            }
            String fieldName = tag.apiFieldName();
            String fieldValue = tag.value();
            if (Strings.isBlank(fieldName)) {
               value.append(fieldValue);
            } else {
               value.append(fieldName).append(":").append(fieldValue);
            }
         });
         // With no tags the query field is left out, but unlike getFoods the request is still
         // sent.
         if (value.length() > 0) {
            bodyNode.put(key.toString(), value.toString());
         }

         momento.setEndpointUrl(Provision.getInstance().getFdcFoodsSearchUrl());
         if (logger_c.isDebugEnabled()) {
            logger_c.debug(getNetworkRequestLogText(momento, bodyNode));
         }
 
         success = momento.startProgressTracker(progressBar, queryTimeoutHandler, getSocketTimeoutInMs());
         if (success) {
            sendSearchPostRequest(momento, bodyNode);
         }
      } else {
         if (logger_c.isErrorEnabled()) {
            logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "bodyNode"));
         }
      }

      return success;
   }

   public <R extends Response> void sendFoodGetRequest(NutritionResponse momento) {
      GetRequest getRequest = createGetRequest(momento.getEndpointUrl());
      // The runtime class of the momento is both the type the mapper builds and the key the
      // callbacks use to look up the momento again.
      Class<R> responseClass = (Class<R>) momento.getClass();
      Callback<R> callback = createCallback(responseClass);
      getRequest.asObjectAsync(responseClass, callback);
   }

   private <R extends Response> void sendFoodsGetRequest(FdcIdsResponse momento) {
      GetRequest getRequest = createGetRequest(momento.getEndpointUrl());
      momento.getQueryHeaderTags().forEach(tag -> { 
         String fieldName = tag.apiFieldName();
         String value = tag.value();
         getRequest.queryString(fieldName, value);
         // Every tag goes out as a query parameter. Only the ids tag is also recorded on the
         // momento.
         if (Fdc.fieldFdcIds_c.equals(fieldName)) {
            momento.setRequestedFdcIds(value);
         }
      });
      if (logger_c.isDebugEnabled()) {
         logger_c.debug("header parameters = {}", momento.getQueryHeaderTags());
      }

      Class<R> responseClass = (Class<R>) momento.getClass();
      Callback<R> callback = createCallback(responseClass);
      getRequest.asObjectAsync(responseClass, callback);
   }

   private <R extends Response> void sendSearchPostRequest(SearchResponse momento, ObjectNode bodyNode) {
      HttpRequestWithBody postRequest = createPostRequest(momento.getEndpointUrl());
      momento.getQueryHeaderTags().forEach(tag -> postRequest.queryString(tag.apiFieldName(), tag.value()));

      Class<R> responseClass = (Class<R>) momento.getClass();
      Callback<R> callback = createCallback(responseClass);
      // The body is serialized by the mapper's writeValue.
      postRequest.body(bodyNode).asObjectAsync(responseClass, callback);
   }

   /**
    * @return A GetRequest populated with the headers and API key required by the FDC web service.
    */
   private GetRequest createGetRequest(String endpointUrl) {
      Preference p = Preference.getInstance();
      // The API key travels as a query parameter named api_key, not as a header.
      return Unirest.get(endpointUrl)
         .header(headerParameterAccept_c, headerParameterMediaTypeAppJson_c)
         .header(headerParameterContentType_c, headerParameterMediaTypeAppJson_c)
         .queryString(headerParameterApiKey_c, p.getFdcApiKey());
   }

   /**
    * @return A POST request populated with the headers and API key required by the FDC web service.
    */
   private HttpRequestWithBody createPostRequest(String endpointUrl) {
      Preference p = Preference.getInstance();
      return Unirest.post(endpointUrl)
         .header(headerParameterAccept_c, headerParameterMediaTypeAppJson_c)
         .header(headerParameterContentType_c, headerParameterMediaTypeAppJson_c)
         .queryString(headerParameterApiKey_c, p.getFdcApiKey());
   }   

   /**
    * @return A Callback that handles responses from the FDC web service.
    */
   private <R extends Response> Callback<R> createCallback(Class<R> responseClass) {
      return new Callback<R>() {
         @Override
         public void failed(UnirestException e) {
            // Handlers receive the class, not the instance. The momento is looked up when the
            // callback runs.
            handleFailedRequest(responseClass, e);
         }

         @Override
         public void completed(HttpResponse<R> response) {
            // A completed reply whose body failed to parse is treated as a failure, not as a
            // completion.
            if (response != null && response.getParsingError().isPresent()) { // the body could not be parsed into the response class
               handleFailedRequest(responseClass, response.getParsingError().get());
            } else {
               handleCompletedRequest(response);
            }
         }

         @Override
         public void cancelled() {
            handleCancelledRequest(responseClass);
         }
      };
   }
   //#endregion

   //#region Response management
   /**
    * Perform post-callback processing for a completed web service transaction:
    * a) Extract and parse the transaction response status, and message, if any
    * b) Extract the ratelimit data from the transaction headers
    * c) Extract and parse data from the transaction
    * d) Perform any subsequent processing related to the retrieved data
    */
   private <R extends Response> void handleCompletedRequest(HttpResponse<R> httpResponse) {
      if (httpResponse != null && httpResponse.getBody() != null) { // no body: a blank or HTML reply, already reported as failed
         // Initialize locals
         Boolean done = false; // assume the request is not complete because more data will be retrieved

         // Get the response, extracting status, status text and headers
         Integer status = httpResponse.getStatus();
         String statusText = httpResponse.getStatusText();
         // Rate-limit values are written onto the parsed body before the outcome is filled in.
         getHeaderStatistics(httpResponse);

         // Get the server response along with the outcome, update the outcome with the status and text values before populating other outcome data
         R serverResponse = httpResponse.getBody();
         Outcome outcome = serverResponse.getOutcome();
         // The status text replaces the error only when it is not blank.
         outcome.setStatus(status);
         if (Strings.isNotBlank(statusText)) {
            outcome.setError(statusText);
         }
 
         // Extract the data received in the server response and assess the outcome
         R momento = Response.getMomento(serverResponse);
         // When no momento is found, the reply is dropped without notifying anyone.
         if (momento != null) {
            serverResponse.copy(momento); // maintain the query data

            if (status.intValue() == ok_c) { // is it a good response?
               // Stays 0 for paged replies that are not SearchResponse.
               Integer retrievedCount = 0;
               if (serverResponse instanceof SearchResponse sResponse) {
                  retrievedCount = sResponse.getNumFoods();
               }

               if (serverResponse instanceof PagedResponse pResponse) { 
                  PagedResponse pMomento = (PagedResponse) momento;
                  done = pResponse.isDone(retrievedCount, pMomento);
                  // When more pages remain, this page is fired at once and the next is requested
                  // on the FX thread. notifyOwner is not called, so the momento stays live for the
                  // next page.
                  if (pMomento.getShowAllHits() && !done) {
                     // report this page of results before requesting the next one
                     fireResponseEvent(AppEvent.PRODUCT_RESPONSE_RECEIVED, serverResponse);

                     // subsequent handling for the pending request
                     if (momento instanceof SearchResponse sMomento) {
                        Platform.runLater(() -> { sMomento.applyPagedCallback(null); });
                     }
                  }
               } else if (serverResponse instanceof FdcIdsResponse ||
                          serverResponse instanceof NutritionResponse  
                         ) {
                  done = true;
               } else {
                  // done stays false here, so the owner is never notified and the momento is not
                  // discarded.
                  if (logger_c.isErrorEnabled()) {
                     logger_c.error("No subsequent processing logic exists for the received message, {}, and so it is dropped", serverResponse.getClass().getSimpleName());
                  }
               }
            } else {
               // A non-OK status still ends the series and is reported as COMPLETED. The owner
               // tells it apart by the outcome status.
               done = true;
               if (logger_c.isWarnEnabled()) {
                  logger_c.warn("HTTP foods response completed: status = <{},{}>; outcome = {}", status, statusText, outcome.toString());
               }
            }

            if (done) {
               // Stored so that notifyOwner fires the reply's data instead of the momento.
               momento.setServerResponse(serverResponse);

               // Notify the originator of the outcome of the operation
               Platform.runLater(() -> {
                  notifyOwner(momento, OutcomeEnum.COMPLETED);
               });
            }
         }
      } else {
         if (logger_c.isWarnEnabled()) {
            logger_c.warn(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "response"));
         }
      }
   }

   /**
    * Perform post-callback processing for a failed web service transaction:
    * a) extract the failure cause from the thrown exception
    * b) update momento outcome with the failure cause and prepare outcome data from the cause of the error
    * c) notify originator of the callback outcome.
    */
   private <R extends Response> void handleFailedRequest(Class<R> momentoClass, UnirestException e) {
      R momento = Response.getMomento(momentoClass);
      if (momento != null) {
         momento.setIsSeriesStopped(true);

         // A timeout maps to requestTimeout_c with the short cause. Anything else maps to
         // serviceUnavailable_c with the full exception message.
         Failure failure = isTimeout(e);
         Boolean timeout = failure.timeout();
         Outcome outcome = momento.getOutcome();
         if (timeout) {
            outcome.setStatus(requestTimeout_c);
            outcome.setError(getResponse(requestTimeout_c));
         } else {
            outcome.setStatus(serviceUnavailable_c);
            outcome.setError(getResponse(serviceUnavailable_c));
         }
         outcome.setMessage(timeout ? failure.cause() : e.getMessage());
         // Unlike the timeout and completion paths, this call is not wrapped in Platform.runLater.
         // It runs on whichever thread reported the failure.
         notifyOwner(momento, OutcomeEnum.FAILED);
      }
   }

   /**
    * Perform post-callback processing for a cancelled web service transaction:
    * a) update momento outcome with the implied service outage
    * b) notify originator of the callback outcome
    */
   public <R extends Response> void handleCancelledRequest(Class<R> momentoClass) {
      // Look up the current momento for the given class rather than relying on a held reference.
      R momento = Response.getMomento(momentoClass);

      // The argument is an R instance, so this resolves to the instance overload, not back to this
      // method.
      handleCancelledRequest(momento);
   }

   /**
    * Perform post-callback processing for a cancelled web service transaction:
    * a) update momento outcome with the implied service outage
    * b) notify originator of the callback outcome
    */
   public <R extends Response> void handleCancelledRequest(R momento) {
      if (momento != null) {
         momento.setIsSeriesStopped(true);

         Outcome outcome = momento.getOutcome();
         outcome.setStatus(serviceUnavailable_c);
         outcome.setError(getResponse(serviceUnavailable_c));
         notifyOwner(momento, OutcomeEnum.CANCELLED);
      }
   }
   //#endregion

   //#region Utility methods

   /**
    * Notify the originator of the outcome event.
    * 
    * @param momento The momento object, as of the time of the completion, timeout, error or cancellation.
    * @param e The type of outcome that resulted in the notification.
    */
   private void notifyOwner(Response momento, OutcomeEnum e) {
      if (momento != null) {
         // Initialize locals
         EventType<AppEvent> event = null;

         // Fire a network-related event
         boolean logError = (logger_c.isErrorEnabled() && !OutcomeEnum.COMPLETED.equals(e));
         String className = momento.getClass().getSimpleName();
         if (momento instanceof NutritionResponse nrResponse) {
            // Only CANCELLED maps to a cancelled event. TIMEOUT and FAILED fire the received
            // event, and the owner tells them apart by the outcome.
            event = (OutcomeEnum.CANCELLED.equals(e)) ? AppEvent.NUTRITION_RESPONSE_CANCELLED : AppEvent.NUTRITION_RESPONSE_RECEIVED;
            if (logError) {
               logger_c.error("HTTP {} {}: fdcId = {}, dataType = {}", className, e.getValue(), nrResponse.getFdcId(), nrResponse.getDataType());
            }
         } else {
            event = (OutcomeEnum.CANCELLED.equals(e)) ? AppEvent.PRODUCT_RESPONSE_CANCELLED : AppEvent.PRODUCT_RESPONSE_RECEIVED;
            if (logError) {
               logger_c.error("HTTP {} {}", className, e.getValue());
            }
         }
         // A completed series delivers the stored server response. Otherwise the momento itself is
         // delivered, carrying the failure outcome.
         Response serverResponse = OutcomeEnum.COMPLETED.equals(e) ? momento.getServerResponse() : null;
         fireResponseEvent(event, (serverResponse != null) ? serverResponse : momento);

         // Discard is queued on the FX thread, so it runs after the event has been fired.
         resetQuery(momento);
      }
   }

   /**
    * Build the request body holding the food data type flags and the paging fields.
    * 
    * @param momento The search response, containing flags used to build out the associated food data types
    * 
    * @return The object node for the request body, or null if the search criteria contain no data types.
    */
   public static ObjectNode produceObjectNode(SearchResponse momento) {
      ObjectNode node = null;
      // Null when the criteria list no data types. Both search callers then log an error and send
      // nothing.
      if (!momento.getFoodSearchCriteria().getDataType().isEmpty()) {
         ObjectNode dataTypesNode = JsonNodeFactory.instance.objectNode();
         // Flags are sent as the strings "true" or "false", not as JSON booleans.
         dataTypesNode.put("Foundation", momento.isIncludeFdcFoundationData().toString());
         dataTypesNode.put("Survey (FNDDS)", momento.isIncludeFdcSurveyFnddsData().toString());
         dataTypesNode.put("Branded", momento.isIncludeFdcBrandedData().toString());
         dataTypesNode.put("SR Legacy", momento.isIncludeFdcSrLegacyData().toString());

         node = JsonNodeFactory.instance.objectNode();
         node.set("includeDataTypes", dataTypesNode);
         node.put("requireAllWords", momento.getRequireAllWords());
         // The page number is sent as a string. The page size is always the fixed maximum.
         node.put("pageNumber", momento.getPageNumber().toString());
         node.put("pageSize", Fdc.maxPageSize_c);
      }

      return node;
   }

   /**
    * Fire a network-related event
    * 
    * @param event The event type to fire.
    * @param response The response delivered with the event.
    */
   private void fireResponseEvent(EventType<AppEvent> event, Response response) {
      // A new single-element list is passed for each event.
      ControllerIf.fireEvent(event, new ArrayList<Response>(Arrays.asList(response)));
   }

   /**
    * Clean up the query.
    */
   private void resetQuery(Response momento) {
      // Discard the data still held within the momento
      Platform.runLater(() -> {
         if (momento != null) {
            momento.discard();
         }
      }); 
   }

   /**
    * If available, capture the total number of queries permitted and how many remain. 
    */
   private <R extends Response> void getHeaderStatistics(HttpResponse<R> httpResponse) {
      R serverResponse = httpResponse.getBody();
      Headers headers = httpResponse.getHeaders();

      // get the request rate limit
      String rateLimit = headers.getFirst("x-ratelimit-limit");
      if (Strings.isNotBlank(rateLimit)) {
         // A value that cannot be parsed is stored as -1. An absent or blank header leaves the
         // field untouched.
         serverResponse.setRequestRateLimit(Utility.parseInteger(rateLimit, -1));
      }

      // get the request rate limit remaining (how many queries are left before exceeding the limit)
      String ratelimitRemaining = headers.getFirst("x-ratelimit-remaining");
      if (Strings.isNotBlank(ratelimitRemaining)) {
         serverResponse.setRequestRateLimitRemaining(Utility.parseInteger(ratelimitRemaining, -1));
      }
   }

   private String getNetworkRequestLogText(Response momento, ObjectNode bodyNode) {
      return MessageFormat.format(
         TextI18n.getString("Io.NETWORK.REQUEST.DATA"), 
         momento.getRequestId(), 
         momento.getOwnerClassName(), 
         momento.getEndpointUrl(), 
         (bodyNode != null) ? bodyNode.toString() : "none"
      );
   }
   //#endregion

   //#region Timeout support methods
   /**
    * Extract the failure cause from the thrown exception - which may relate to a timeout, or may be for some other reason.
    */
   private Failure isTimeout(UnirestException e) {
      Boolean timeout = false;
      String causeText = "";

      // The message is expected as "<exception class>: <description>"
      String[] words = String.valueOf(e.getMessage()).split(":");
      // With no colon the result is no timeout with an empty cause. For "A: b: c" only "b" is kept
      // as the cause.
      if (words.length >= 2) {
         // Only the last dotted part of the name is compared, so the package prefix does not
         // matter.
         String rootException = Utility.getLastDotted(words[0]).toUpperCase(); // what error was thrown
         causeText = words[1].strip(); // brief description of the failure

         if (rootException.equals(timeoutExceptionNameUc_c) || rootException.equals(socketTimeoutExceptionNameUc_c)) {
            timeout = true;
         }
      }

      return new Failure(timeout, causeText);
   }
   //#endregion
}
