/*
 * Models one scheduled meal as a graph-database vertex. Its scheduling values are stored as vertex
 * properties, its servings as indexed parts, and a possessed NutritionSummary holds the serving
 * nutrition summed up. Edits go through a MealData request: createDataRequest copies the vertex
 * into the request, and save copies the request back, validates, persists and fires MEAL_ADDED or
 * MEAL_CHANGED. A static descriptor-keyed map tracks the meals built by the create methods, and
 * decouple removes them from it. The singleton instance imports meals from XML with a StAX parser,
 * exports them to XML with a generated DTD, and renders PDF tables. attach and createMeal move
 * meals to and from calendar entries.
 */
package org.prisavel.cuttingboard.model.meal;

import com.calendarfx.model.Calendar;
import com.calendarfx.model.Interval;
import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;
import com.syncleus.ferma.ClassInitializer;
import com.syncleus.ferma.annotations.GraphElement;

import impl.com.calendarfx.view.util.Util;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

import net.fortuna.ical4j.model.Recur;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.util.Strings;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.prisavel.cuttingboard.Preference;
import org.prisavel.cuttingboard.Provision;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.contexts.Aggregate;
import org.prisavel.cuttingboard.contexts.ExportContext;
import org.prisavel.cuttingboard.contexts.NutrientMetric;
import org.prisavel.cuttingboard.contexts.requests.MealData;
import org.prisavel.cuttingboard.contexts.requests.NutritionSummaryData;
import org.prisavel.cuttingboard.contexts.requests.ServingData;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.event.Lighthouse;
import org.prisavel.cuttingboard.interfaces.configuration.DataRequestIf;
import org.prisavel.cuttingboard.interfaces.configuration.MealCoIf;
import org.prisavel.cuttingboard.interfaces.operation.Edible;
import org.prisavel.cuttingboard.interfaces.operation.Exportable;
import org.prisavel.cuttingboard.interfaces.operation.Pdfable;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.interfaces.operation.SingletonIf;
import org.prisavel.cuttingboard.io.database.DbClassInitializer;
import org.prisavel.cuttingboard.io.database.DbGraphIf;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.io.formats.xml.XmlAbled;
import org.prisavel.cuttingboard.io.formats.xml.XmlExportable;
import org.prisavel.cuttingboard.io.formats.xml.XmlImportable;
import org.prisavel.cuttingboard.model.calendar.AppCalendar;
import org.prisavel.cuttingboard.model.calendar.MealEntry;
import org.prisavel.cuttingboard.model.nutrition.NutritionSummary;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vandeseer.easytable.structure.Table;

@GraphElement
public final class Meal extends DbVertex implements MealCoIf, Pdfable, SingletonIf, XmlAbled {
    /**
     * Per-import problem counter, read back through getErrors. importEssenseXml sets it to 0 at
     * each meal start tag and checks it at the matching end tag to decide whether to build the
     * meal. incrementErrors unboxes it, so setErrors or an import must set it first.
     */
    private Integer importErrors;

    /**
     * lookupClass() resolves to Meal.class. title_c ("Meal") and managedName_c come from it, and
     * class_c is also the type key for the DB queries in getAll, getCount and the batch-update
     * calls.
     */
    public static final Class<Meal> class_c = (Class<Meal>) MethodHandles.lookup().lookupClass();
    public static final String title_c = class_c.getSimpleName();
    public static final String managedName_c = class_c.getName();
    private static final Logger logger_c = LoggerFactory.getLogger(class_c);

    /**
     * DbVertex.create runs this initializer for every new Meal vertex. It sets the defaults: a
     * descriptor of "Meal" plus the current date-time qualifier (shared with a new
     * NutritionSummary), calendar "Meal", an empty location, a start of now, not full-day, a
     * 3599-second minimum duration, and LocalDate.MAX as the recurrence end, meaning no end.
     */
    private static final ClassInitializer<Meal> dbInitializer_c = new DbClassInitializer<Meal>(Meal.class) {
        @Override
        public void initalize(final Meal meal) {
            final String descriptor = title_c + ProvisionIf.getCurrentDateTimeQualifier();
            // The summary is attached before setDescriptor is called. The overridden setDescriptor
            // copies the name into the summary and logs an error and returns false when there is
            // none.
            meal.setNutritionSummary(NutritionSummary.create(descriptor));
            meal.setDescriptor(descriptor);
            meal.setCalendarName("Meal");
            meal.setLocation("");
            final ZonedDateTime zdt = ZonedDateTime.now();
            meal.setStartTime(zdt.toInstant());
            meal.setFullDay(false);
            meal.setMinimumDuration(fixedDuration_c);
            meal.setRecurrenceEnd(LocalDate.MAX);
        }
    };

    @Override
    public String getTitle() {
        return title_c;
    }

    @Override
    public Logger getLogger() {
        return logger_c;
    }

    @Override
    public Boolean isValid(final Boolean notify) {
        return MealCoIf.super.isValid(notify);
    }

    @Override
    public Integer getErrors() {
        return importErrors;
    }

    @Override
    public void setErrors(final Integer i) {
        importErrors = i;
    }

    @Override
    public void incrementErrors() {
        importErrors++;
    }

    @Override
    public void untether() {
        // Clears the lazy holder, so getInstance returns null afterwards. Nothing in this class
        // builds the singleton again.
        SingletonSupport.singleInstance = null;
    }

    private static Set<Meal> unfulfilledMeals = new LinkedHashSet<>(Arrays.asList());

    /**
     * Holder idiom: singleInstance is built when SingletonSupport is first loaded, which is the
     * first call to getInstance or untether. It is made with new Meal() rather than
     * DbVertex.create, so dbInitializer_c does not run for it. Callers use it for importer
     * registration and default descriptors.
     */
    private static class SingletonSupport {
        private static Meal singleInstance = new Meal();
    }

    public static Meal getInstance() {
        return SingletonSupport.singleInstance;
    }

    /**
     * Keeps the NutritionSummary descriptor in step with the meal's. It returns true only when the
     * vertex accepts the new descriptor and the summary also accepts it. When the vertex rejects
     * it, the summary is left untouched.
     */
    @Override
    public Boolean setDescriptor(String descriptor) {
        final Boolean success = super.setDescriptor(descriptor);
        if (success) {
            final NutritionSummary ns = getNutritionSummary();
            if (ns != null) {
                // Passes the value as stored by the vertex, not the raw argument, so both names
                // match whatever super.setDescriptor kept.
                return ns.setDescriptor(getDescriptor());
            } else {
                if (logger_c.isErrorEnabled()) {
                    logger_c.error("Unable to retrieve NutritionSummary to apply new descriptor, {}", descriptor);
                }
                return false;
            }
        }
        return success;
    }

    /**
     * Builds a vertex with the initializer defaults. Unlike the public overloads, it does not
     * register the meal in the static meals map.
     */
    private static Meal create() {
        return DbVertex.create(dbInitializer_c);
    }

    /**
     * A null or blank descriptor keeps the generated default. The meal is then registered under
     * its final descriptor, and an earlier map entry with the same key is replaced.
     */
    public static Meal create(final String descriptor) {
        final Meal m = create();
        if (Strings.isNotBlank(descriptor)) {
            m.setDescriptor(descriptor);
        }
        addMeal(m);
        return m;
    }

    /**
     * Builds a meal with one empty serving through createMeal, then binds the given request to it.
     * It stamps the vertex hash into the request and copies the scheduling, nutrition and servings
     * back, so the request mirrors the new vertex. A blank request descriptor yields the generated
     * default.
     */
    public static Meal create(final MealData dr) {
        final Meal m = createMeal(dr.getDescriptor());
        m.setDataRequest(dr);
        dr.setHash(m.hashCode());
        m.refreshDataRequestScheduling();
        dr.getNutritionSummaryData().copyFrom(m.getNutritionSummary());
        dr.setServings(m.getServings().values());
        // createMeal already registered this meal under the same descriptor, so this put stores
        // the same key and value again.
        addMeal(m);
        return m;
    }

    /**
     * Import-side builder. A null argument keeps the initializer default, except recurrenceRule,
     * which is always written, so null or blank clears it. Servings become parts without supplier
     * links. The summary is then overwritten with the sum computed from those servings.
     */
    private static Meal create(final String descriptor, final String calendarName, final String location,
                               final Instant startTime, final Boolean fullDay,
                               final Duration minimumDuration, final String recurrenceRule,
                               final LocalDate recurrenceEnd,
                               final Map<Integer, Serving> servings, final NutritionSummary mealNs) {
        final Meal m = create(descriptor);
        if (calendarName != null) {
            m.setCalendarName(calendarName);
        }
        if (location != null) {
            m.setLocation(location);
        }
        if (startTime != null) {
            m.setStartTime(startTime);
        }
        if (fullDay != null) {
            m.setFullDay(fullDay);
        }
        if (minimumDuration != null) {
            m.setMinimumDuration(minimumDuration);
        }
        m.setRecurrenceRule(recurrenceRule);
        if (recurrenceEnd != null) {
            m.setRecurrenceEnd(recurrenceEnd);
        }
        if (servings != null) {
            m.addServings(servings);
        }
        // The summary created by the initializer is reused and filled from calculateNutrition,
        // which returns a summed record even when some serving's nutrition is unknown.
        final NutritionSummary emptyNs = m.getNutritionSummary();
        final NutritionSummaryData nsd = m.calculateNutrition();
        if (nsd != null) {
            emptyNs.copyFrom(nsd);
        }
        return m;
    }

    /**
     * Falls back to createDataRequest, which builds and binds a new request, so this method
     * returns a request even when none was bound before.
     */
    @Override
    public <D extends DataRequestIf> D getDataRequest() {
        MealData dr = (MealData) super.getDataRequest();
        if (dr == null) {
            dr = createDataRequest();
        }
        return (D) dr;
    }

    /**
     * Instantiates a data request record and copies the content of the Meal MO into it.
     *
     * @return MealData The data request record.
     */
    @Override
    public MealData createDataRequest() {
        final MealData dr = new MealData();
        setDataRequest(dr);
        dr.setMoClass(class_c);
        // The vertex hash ties the request to this vertex. discard uses the same hashCode to
        // remove the vertex.
        dr.setHash(hashCode());
        final String descriptor = getDescriptor();
        // Old and current descriptor start out equal. Later edits change only the current one.
        dr.setOldDescriptor(descriptor);
        dr.setDescriptor(descriptor);
        refreshDataRequestScheduling();
        dr.getNutritionSummaryData().copyFrom(getNutritionSummary());
        dr.setServings(getServings().values());
        return dr;
    }

    /**
     * Builds a request with no vertex bound and no hash set. A blank or null descriptor is
     * replaced by the singleton's default descriptor.
     */
    public static MealData createDataRequest(final String descriptor) {
        final MealData dr = new MealData();
        dr.setMoClass(class_c);
        final String d = Strings.isBlank(descriptor) ? getInstance().getDefaultDescriptor() : descriptor;
        dr.setOldDescriptor(d);
        dr.setDescriptor(d);
        return dr;
    }

    /**
     * Copies only the seven scheduling values from the vertex into the bound request, creating the
     * request if needed. Descriptor, servings and nutrition are left as they are.
     */
    public MealData refreshDataRequestScheduling() {
        final MealData dr = getDataRequest();
        dr.setCalendarName(getCalendarName());
        dr.setLocation(getLocation());
        dr.setInstant(getStartTime());
        dr.setFullDay(isFullDay());
        dr.setMinimumDuration(getMinimumDuration());
        dr.setRecurrenceRule(getRecurrenceRule());
        dr.setRecurrenceEnd(getRecurrenceEnd());
        return dr;
    }

    /**
     * The summary is a possession of the vertex. It is null once discardNutritionSummary or
     * decouple has removed it.
     */
    public NutritionSummary getNutritionSummary() {
        return getPossession(NutritionSummary.class);
    }

    public void setNutritionSummary(final NutritionSummary nutritionSummary) {
        addPossession(nutritionSummary);
    }

    /**
     * Returns true only when a summary existed and remove() was called on it. With no summary it
     * does nothing and returns false.
     */
    public Boolean discardNutritionSummary() {
        Boolean success = false;
        final NutritionSummary ns = getNutritionSummary();
        if (ns != null) {
            ns.remove();
            success = true;
        }
        return success;
    }

    /**
     * Keyed by serving descriptor in part-index order. When two servings share a descriptor, the
     * later one replaces the earlier, so this map can hold fewer entries than
     * getServingCollection.
     */
    public Map<String, Serving> getServings() {
        final Map<String, Serving> servings = new LinkedHashMap<>();
        getPartsByIndex(Serving.class).forEach(s -> servings.put(s.getDescriptor(), s));
        return servings;
    }

    /**
     * Every serving part in index order, duplicates included. The loops and counts below walk this
     * list.
     */
    public Collection<Serving> getServingCollection() {
        final List<Serving> servings = new LinkedList<>();
        getPartsByIndex(Serving.class).forEach(s -> servings.add(s));
        return servings;
    }

    public List<String> getServingsDisplayable() {
        final List<String> displayable = new LinkedList<>();
        getPartsByIndex(Serving.class).forEach(s -> displayable.add(s.toText()));
        return displayable;
    }

    /**
     * Discards every current serving first, then attaches the given ones as parts keyed by their
     * oid. The map keys are ignored, and no supplier link to the meal's summary is made.
     */
    public void setServings(final Map<String, Serving> servings) {
        discardServings();
        for (final Map.Entry<String, Serving> e : servings.entrySet()) {
            final Serving serving = e.getValue();
            addPart(serving, serving.getOid());
        }
    }

    /**
     * Used by save to rebuild the servings from the request data. A ServingData that
     * Serving.create turns into null is logged and skipped, and the rest are still attached.
     */
    private void updateServings(final Map<String, ServingData> sData) {
        discardServings();
        for (final Map.Entry<String, ServingData> e : sData.entrySet()) {
            final Serving serving = Serving.create(e.getValue());
            if (serving != null) {
                addPart(serving, serving.getOid());
            } else {
                if (logger_c.isErrorEnabled()) {
                    logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "serving"));
                }
            }
        }
    }

    /**
     * Each current serving is discarded through discardSource. Each old serving is then re-added
     * through addServing, which also links it as a nutrition supplier.
     */
    public void restoreServings(final Collection<Serving> oldServings) {
        clearServings();
        oldServings.forEach(s -> addServing(s));
    }

    /**
     * The serving is added as a part before the supplier link is made, so the count in addSource's
     * debug log already includes it.
     */
    private Serving addServing(final Serving serving) {
        addPart(serving, serving.getOid());
        addSource(serving);
        return serving;
    }

    /**
     * The serving itself is discarded, not just unlinked. The result is true in every case.
     */
    public Boolean removeServing(final Serving serving) {
        discardSource(serving);
        return true;
    }

    /**
     * Link the given servings to this meal by adding them as parts.
     *
     * @param servings A map of any number of servings to be added to this meal.
     */
    private void addServings(final Map<Integer,Serving> servings) {
        for (final Serving serving : servings.values()) {
            if (serving != null) {
                addPart(serving, serving.getOid());
            } else {
                if (logger_c.isErrorEnabled()) {
                    logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "serving"));
                }
            }
        }
    }

    /**
     * Goes through discardSource, which adds a debug log after each removal. discardServings calls
     * discard directly.
     */
    private void clearServings() {
        getServingCollection().forEach(s -> discardSource(s));
    }

    private void discardServings() {
        getServingCollection().forEach(s -> s.discard(Boolean.TRUE));
    }

    /**
     * Linear scan that keeps the last serving whose descriptor matches, or null if none does. A
     * null descriptor throws NullPointerException at the equals call.
     */
    public Serving getServing(final String descriptor) {
        Serving serving = null;
        for (final Serving s : getServingCollection()) {
            if (descriptor.equals(s.getDescriptor())) {
                serving = s;
            }
        }
        return serving;
    }

    @Override
    public Integer getServingsCount() {
        return getServingCollection().size();
    }

    /**
     * Counts direct servings for which isValidServing holds. Servings that fail the check are
     * skipped, not counted as errors.
     */
    public Integer getValidServingCount() {
        Integer servingCount = 0;
        for (final Serving s : getServingCollection()) {
            if (s.isValidServing()) {
                servingCount++;
            }
        }
        return servingCount;
    }

    public Integer getEmptyServingCount() {
        Integer emptyServingCount = 0;
        for (final Serving s : getServingCollection()) {
            if (s.isEmptyServing()) {
                emptyServingCount++;
            }
        }
        return emptyServingCount;
    }

    /**
     * Unlike the single counters above, it adds up the three figures each serving reports through
     * getMetaCounts, so one serving may add more than one to a total.
     */
    public Serving.ServingMetaCounts getServingMetaCounts() {
        Integer servingCount = 0;
        Integer validServingCount = 0;
        Integer emptyServingCount = 0;
        for (final Serving s : getServingCollection()) {
            Serving.ServingMetaCounts c = s.getMetaCounts();
            servingCount += c.servingCount();
            validServingCount += c.validCount();
            emptyServingCount += c.emptyCount();
        }
        return new Serving.ServingMetaCounts(servingCount, validServingCount, emptyServingCount);
    }

    /**
     * Joins user descriptors with ", " in index order, for example "Toast, Eggs". With no servings
     * it returns an empty string.
     */
    public String getServingUserDescriptors() {
        String servingDescriptors = "";
        Boolean first = true;
        for (final Serving s : getServingCollection()) {
            final String descriptor = s.getUserDescriptor();
            if (first) {
                servingDescriptors += descriptor;
                first = false;
            } else {
                servingDescriptors += ", " + descriptor;
            }
        }
        return servingDescriptors;
    }

    // Meals Container
    private static Map<String, Meal> meals = new TreeMap<>();

    public static Map<String, Meal> getMeals() {
        return meals;
    }

    /**
     * Replaces the container wholesale. Later addMeal and removeMeal calls act on the given map.
     */
    public static void setMeals(final Map<String, Meal> ms) {
        meals = ms;
    }

    /**
     * Returns the meal previously stored under that descriptor, or null. A null meal or descriptor
     * throws NullPointerException.
     */
    private static Meal addMeal(Meal meal) {
        Objects.requireNonNull(meal);
        final String d = meal.getDescriptor();
        Objects.requireNonNull(d);
        return meals.put(d, meal);
    }

    /**
     * Map.remove(key, value) removes the entry only when the descriptor maps to this exact
     * instance. Another meal under the same key is left in place.
     */
    private static Boolean removeMeal(Meal meal) {
        Objects.requireNonNull(meal);
        final String d = meal.getDescriptor();
        Objects.requireNonNull(d);
        return meals.remove(d, meal);
    }

    /**
     * Does nothing if any argument is null. It re-keys the map entry and renames the meal's
     * summary, but does not call setDescriptor on the meal itself. The meal must have a summary.
     */
    public static void renameMeal(final String oldName, final String newName, final Meal meal) {
        if (oldName != null && newName != null && meal != null) {
            final Meal old = meals.remove(oldName);
            meal.getNutritionSummary().setDescriptor(newName);
            meals.put(newName, meal);
        }
    }

    public static void clearMeals() {
        meals.clear();
    }

    /**
     * A null descriptor throws NullPointerException instead of returning null.
     */
    public static Meal getMeal(final String descriptor) {
        Objects.requireNonNull(descriptor);
        return meals.get(descriptor);
    }

    public static Integer getNumberOfMeals() {
        return meals.size();
    }

    /**
     * Live views backed by the map, so later changes to the registry show through them.
     */
    public static Collection<Meal> getMealValues() {
        return meals.values();
    }

    public static Collection<String> getMealKeys() {
        return meals.keySet();
    }

    /**
     * Reads from the database through getAll, not from the static map.
     */
    public static Collection<String> getMealDescriptors() {
        return getAll().stream().map(e -> e.getDescriptor()).collect(Collectors.toList());
    }

    public static Collection<String> getMealUserDescriptors() {
        return getAll().stream().map(e -> e.getUserDescriptor()).collect(Collectors.toList());
    }

    public String getCalendarName() {
        return (String) getProperty("calendarName");
    }

    public void setCalendarName(final String calendarName) {
        setProperty("calendarName", calendarName);
    }

    public String getLocation() {
        return (String) getProperty("location");
    }

    public void setLocation(final String location) {
        setProperty("location", location);
    }

    public String getNutritionMetricSummary() {
        return getNutritionMetricSummary(1.0f, "Nutrition: ");
    }

    /**
     * getDataRequest creates a request when none is bound, so the text comes from the request's
     * nutrition data. That data reflects unsaved edits, and a newly created request holds a copy
     * of the stored summary.
     */
    private String getNutritionMetricSummary(final Float factor, final String prefix) {
        String summaryText = null;
        final MealData dr = getDataRequest();
        if (dr == null) {
            summaryText = getNutritionSummary().getSummaryDisplay(factor, prefix);
        } else {
            summaryText = dr.getNutritionSummaryData().getSummaryDisplay(factor, prefix);
        }
        return summaryText;
    }

    /**
     * Passing null starts a new aggregate. Passing an existing one lets several meals add their
     * servings' metrics into the same totals.
     */
    public Aggregate<NutrientMetric> compileNutritionMetrics(Aggregate<NutrientMetric> existingAggregate) {
        Aggregate<NutrientMetric> aggregate = existingAggregate;
        if (aggregate == null) {
            aggregate = NutrientMetric.createAggregate();
        }
        for (final Serving serving : getServingCollection()) {
            serving.compileNutritionMetrics(aggregate);
        }
        return aggregate;
    }

    @Override
    public Instant getStartTime() {
        return (Instant) getProperty("startTime");
    }

    public void setStartTime(final Instant instant) {
        setProperty("startTime", instant);
    }

    public String getStartTimePresentable(final Boolean descriptorRequested) {
        // With the flag set the text reads "StartTime: " followed by the local date-time.
        // generatePdf passes false and adds its own label.
        StringBuffer sb = new StringBuffer(descriptorRequested ? "StartTime: " : "");
        sb.append(ProvisionIf.getLocalDateTime(getStartTime()));
        return sb.toString();
    }

    /**
     * Start-time conversions use the system default zone, so the same stored instant can give a
     * different local date on another machine.
     */
    public LocalDate getLocalStartDate() {
        return getStartTime().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * The end is the start plus the minimum duration. With the default 3599 seconds, a 23:30 start
     * ends at 00:29:59, so the end date is the next day.
     */
    public LocalDate getLocalEndDate() {
        return getStartTime().plusSeconds(getMinimumDuration().getSeconds()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public LocalTime getLocalStartTime() {
        return getStartTime().atZone(ZoneId.systemDefault()).toLocalTime();
    }

    @Override
    public String getLocalStartTimestamp() {
        return ProvisionIf.getDateTimeQualifier(getStartTime());
    }

    @Override
    public ZoneId getZoneId() {
        return ZoneId.systemDefault();
    }

    public Boolean isFullDay() {
        return (Boolean) getProperty("fullDay");
    }

    public void setFullDay(final Boolean isFullDay) {
        setProperty("fullDay", isFullDay);
    }

    public Duration getMinimumDuration() {
        return (Duration) getProperty("minimumDuration");
    }

    public void setMinimumDuration(final Duration duration) {
        setProperty("minimumDuration", duration);
    }

    /**
     * Returns "Full-day", or the ISO-8601 form of the duration (3599 seconds gives "PT59M59S"), or
     * "" when no duration is stored.
     */
    public String getReadableDuration() {
        String text = "";
        if (isFullDay()) {
            text = "Full-day";
        } else {
            Duration d;
            if ((d = getMinimumDuration()) != null) {
                text = d.toString();
            }
        }
        return text;
    }

    /**
     * A meal is recurring exactly when its rule is non-blank. getRecurrenceRule maps a missing
     * property to "".
     */
    public Boolean isRecurring() {
        return Strings.isNotBlank(getRecurrenceRule());
    }

    @Override
    public String getRecurrenceRule() {
        final String rRule = (String) getProperty("recurrenceRule");
        return rRule == null ? "" : rRule;
    }

    public String getReadableRecurrenceRule() {
        String text = "";
        if (isRecurring()) {
            // CalendarFX renders the RFC 2445 rule as readable text, relative to the local start
            // date.
            text = Util.convertRFC2445ToText(getRecurrenceRule(), getLocalStartDate());
        }
        return text;
    }

    public String getRecurrenceRulePresentable(final Boolean descriptorRequested) {
        StringBuffer sb = new StringBuffer(descriptorRequested ? "RecurrenceRule: " : "");
        sb.append(getReadableRecurrenceRule());
        return sb.toString();
    }

    /**
     * Sets the meal's recurrence rule.
     *
     * @param rule A recurrence as an RFC 2445 (recur) compliant string.
     */
    public void setRecurrenceRule(final String rule) {
        if (Strings.isBlank(rule)) {
            Utility.getGrandCallerMethodName();
        }
        setProperty("recurrenceRule", rule);
    }

    public LocalDate getRecurrenceEnd() {
        return (LocalDate) getProperty("recurrenceEnd");
    }

    public void setRecurrenceEnd(final LocalDate recurrenceEnd) {
        setProperty("recurrenceEnd", recurrenceEnd);
    }

    /**
     * Returns the count of the meal's recurrence rule.
     *
     * @return The rule's count, or 1 if the meal is not recurring.
     */
    public Integer getRecurrenceCount() {
        Integer recurrences = 1;
        try {
            if (isRecurring()) {
                final RRule rule = new RRule("RRULE:" + getRecurrenceRule());
                recurrences = rule.getCount();
            }
        } catch (final ParseException e) {
            Utility.logException(e);
        }
        return recurrences;
    }

    public Frequency getRecurrenceFrequency() {
        final Frequency frequency = Utility.getRecurrenceFrequency(getRecurrenceRule());
        return frequency;
    }

    public ChronoUnit getRecurrenceChronoUnit() {
        final ChronoUnit chronoUnit = Utility.getRecurrenceChronoUnit(getRecurrenceRule());
        return chronoUnit;
    }

    /**
     * 3599 seconds is one second short of an hour, so an entry starting at 10:00 ends at 10:59:59
     * and stays inside its start hour.
     */
    public static final Long fixedDurationInSeconds_c = 60 * 60 - 1L; // 59:59
    public static final Duration fixedDuration_c = Duration.ofSeconds(fixedDurationInSeconds_c);

    /**
     * Pulls the calendar entry's values into this meal. The title goes through setDescriptor, so
     * the summary is renamed too. It also writes back into the entry: the entry's body is set to
     * the meal's nutrition text.
     */
    private void copyFrom(final MealEntry entry) {
        Objects.requireNonNull(entry);
        setDescriptor(entry.getTitle());
        setLocation(entry.getLocation());
        entry.setBody(getNutritionMetricSummary());
        setStartTime(entry.getStartAsZonedDateTime().toInstant());
        setFullDay(entry.isFullDay());
        setMinimumDuration(entry.getMinimumDuration());
        setRecurrenceRule(entry.getRecurrenceRule());
        setCalendarName(entry.getCalendar().getName());
    }

    /**
     * Pushes the meal's values into the entry. The interval end is always start plus 3599 seconds,
     * whatever the stored minimum duration, so a 12:00 start spans 12:00 to 12:59:59 in the system
     * zone.
     */
    private void copyTo(final MealEntry entry) {
        Objects.requireNonNull(entry);
        entry.setLocation(getLocation());
        entry.setFullDay(isFullDay());
        entry.setMinimumDuration(getMinimumDuration());
        entry.setRecurrenceRule(getRecurrenceRule());

        final ZoneId zoneId = ZoneId.systemDefault();
        final ZonedDateTime sZdt = getStartTime().atZone(zoneId);
        final ZonedDateTime eZdt = sZdt.plusSeconds(fixedDurationInSeconds_c);
        entry.setInterval(new Interval(sZdt, eZdt));
        entry.setTitle(getDescriptor());
    }

    /**
     * Diagnostic one-line dump. Utility.out handles the date and time parts, which are null when
     * no start time is stored.
     */
    public String stringify() {
        final ZoneId zoneId = ZoneId.systemDefault();
        ZonedDateTime zdt = null;
        LocalDate startDate = null;
        LocalTime startTime = null;
        final Instant instant = getStartTime();
        if (instant != null) {
            zdt = instant.atZone(zoneId);
            startDate = zdt.toLocalDate();
            startTime = zdt.toLocalTime();
        }
        return "Meal (" + getDescriptor() + " nutritionSummary=" + getNutritionSummary().toString() + " servings=" + getServingCollection().toString() + ") " +
                "[calendar=" + getCalendarName() + "; " +
                "location=" + getLocation() + "; " +
                "startDateTime=" + Utility.out(startDate) + "," + Utility.out(startTime) + "; " +
                "zoneId=" + Utility.out(zoneId) + "; " +
                "fullDay=" + isFullDay() + "; " +
                "minimumDuration=" + getMinimumDuration() + "; " +
                "recurrenceRule=" + getRecurrenceRule() + "; " +
                "recurrenceEnd=" + getRecurrenceEnd() + "]";
    }

    /**
     * Meals on an aggregate calendar stand for a whole day's totals, not a single meal.
     */
    public Boolean isDayAggregator() {
        return AppCalendar.isAggregateCalendar(getCalendarName());
    }

    /**
     * Get a String announcing the nutrition counts for every given Meal.
     *
     * @return String The nutritional summary string of a Day's aggregated Meals.
     */
    public static String getAggregatedNutritionForDaysMeals(final LocalDate date, final Collection<Meal> meals) {
        final NutritionSummaryData dayAggregatedNs = new NutritionSummaryData();
        if (meals != null) {
            for (final Meal meal : meals) {
                /* Only sum nutritionSummary from single meals as aggregator meals will double count. */
                if (!meal.isDayAggregator()){
                    dayAggregatedNs.add(meal.getNutritionSummary());
                }
            }
        }
        String nsDisplayString = dayAggregatedNs.getSummaryDisplay();
        return nsDisplayString;
    }

    /**
     * Tie the nutrition summary of the given serving to the nutrition summary of this meal as a supplier.
     *
     * @param serving The meal serving asserting as a supplier of this meal.
     */
    private void addSource(final Serving serving) {
        // Registers the serving's summary as a supplier of the meal's summary, which is how the
        // meal's nutrition is linked to its servings.
        getNutritionSummary().addSupplier(serving.getNutritionSummary());
        if (logger_c.isDebugEnabled()) {
            logger_c.debug("Found {} sources while addSource for serving, {}, currentCalories = {}",
                    getServingsCount(), serving.getDescriptor(), serving.getNutritionSummary().getCalories());
        }
    }

    /**
     * Discard the given serving so it no longer supplies this meal.
     *
     * @param serving The meal serving disclaiming as a supplier of this meal.
     */
    private void discardSource(final Serving serving) {
        // Discards the serving vertex itself, not only the supplier link.
        serving.discard(Boolean.TRUE);
        if (logger_c.isDebugEnabled()) {
            logger_c.debug("Found {} sources after serving removal", getServingsCount());
        }
    }

    @Override
    public Boolean save() {
        Boolean success = false;

        // Residency is read before super.save, which decides between MEAL_CHANGED for an existing
        // meal and MEAL_ADDED for a new one.
        final Boolean resident = isResident();

        final MealData dr = getDataRequest();
        if (dr != null) {
            // setDescriptor runs first so the summary is renamed before the other fields are
            // copied.
            setDescriptor(dr.getDescriptor());
            setCalendarName(dr.getCalendarName());
            setLocation(dr.getLocation());
            setStartTime(dr.getInstant());
            setFullDay(dr.isFullDay());
            setMinimumDuration(dr.getMinimumDuration());
            setRecurrenceRule(dr.getRecurrenceRule());
            setRecurrenceEnd(dr.getRecurrenceEnd());
            final NutritionSummary ns = getNutritionSummary();
            if (ns != null) {
                ns.copyFrom(dr.getNutritionSummaryData());
            }
            // The servings are rebuilt from the request data after the summary is copied,
            // replacing every existing serving.
            updateServings(dr.getServingMap());
        }

        final Boolean isValid = isValid();
        if (isValid) {
            success = super.save();
            if (success) {
                if (resident) {
                    ControllerIf.fireEvent(AppEvent.MEAL_CHANGED, new ArrayList<>(Arrays.asList(this)));
                } else {
                    ControllerIf.fireEvent(AppEvent.MEAL_ADDED, new ArrayList<>(Arrays.asList(this)));
                }
            } else {
                final String msg = MessageFormat.format(TextI18n.getString("ControllerCuttingBoard.UNABLE_TO_SAVE"), title_c, getDescriptor());
                UiUtility.issueUserAlert(msg, title_c, "Unable to save", Alert.AlertType.ERROR);
                logger_c.error(msg);
            }
        }
        return success;
    }

    /**
     * Points each serving at this meal's summary as its consumer. decoupleNutrition clears that
     * pointer by passing null.
     */
    public void coupleNutrition() {
        for (final Serving s : getServingCollection()) {
            s.updateConsumerNutritionSummary(getNutritionSummary());
        }
    }

    public void decoupleNutrition() {
        for (final Serving s : getServingCollection()) {
            s.updateConsumerNutritionSummary(null);
        }
    }

    /**
     * Marks the request changed, except for day-aggregator meals, which skip that step.
     * MEAL_CHANGED is fired in both cases.
     */
    public void updateData() {
        final List<Meal> meals = new ArrayList<>(Arrays.asList(this));
        if (!isDayAggregator()) {
            getDataRequest().setChanged(true);
        }
        ControllerIf.fireEvent(AppEvent.MEAL_CHANGED, meals);
    }

    /**
     * Marks the bound request for deletion, then replaces it with a fresh snapshot that is also
     * marked, and sends that snapshot with MEAL_REMOVED. Aggregator meals and meals that no longer
     * exist are not touched. The result is true in every case and does not report how the queued
     * removal ends.
     */
    public Boolean destroy() {
        Boolean discarded = true;
        if (exists() && !isDayAggregator()) { // Meal is instantiated, not a day aggregator.
            MealData dr;
            dr = getDataRequest();
            if (dr != null) {
                dr.setMarkedForDeletion(Boolean.TRUE);
            }
            if ((dr = createDataRequest()) != null) {
                dr.setMarkedForDeletion(Boolean.TRUE);
            }
            final Collection<MealData> ms = new ArrayList<>(Arrays.asList(dr));
            ControllerIf.fireEvent(AppEvent.MEAL_REMOVED, ms);
            /* Defer the removal to the FX application thread */
            Platform.runLater(() -> {
                if (exists()) {
                    decouple();
                    if (!discard(Boolean.FALSE)) {
                        logger_c.error("Failure to remove {}, {}", title_c, getDescriptor());
                    }
                    commit();
                }
            });
        }
        return discarded;
    }

    /**
     * Fills a new entry through copyTo and stores this meal as its user object, so code holding
     * the entry can reach the meal. The calendar must not be null.
     */
    public MealEntry attach(final Calendar<?> calendar) {
        Objects.requireNonNull(calendar);
        final MealEntry mealEntry = new MealEntry();
        copyTo(mealEntry);
        mealEntry.setUserObject(this);
        calendar.addEntry(mealEntry);
        return mealEntry;
    }

    /**
     * Creates a meal with the default descriptor and one empty serving, overwrites it from the
     * entry, and links the entry back to the meal.
     */
    public static Meal createMeal(final MealEntry mealEntry) {
        Objects.requireNonNull(mealEntry);
        final Meal meal = createMeal((String) null);
        meal.copyFrom(mealEntry);
        mealEntry.setUserObject(meal);
        return meal;
    }

    /**
     * Registers the meal and gives it one empty serving, linked as a part and as a nutrition
     * supplier.
     */
    public static Meal createMeal(final String descriptor) {
        final Meal meal = Meal.create(descriptor);
        meal.addServing(Serving.create());
        return meal;
    }

    @Override
    public Boolean discard(final Boolean notify) {
        decouple();
        final String descriptor = getDescriptor();
        final Boolean success = DbGraphIf.getInstance().removeVertex(hashCode());
        if (success) {
            ResourceManager.postDiscarded(title_c, descriptor);
        }
        return success;
    }

    /**
     * Servings go first and the map entry next, while the descriptor is still readable for
     * removeMeal. The summary is discarded last.
     */
    public void decouple() {
        discardServings(); // Remove all servings
        removeMeal(this); // Remove from the meals container

        final NutritionSummary nutritionSummary = getNutritionSummary();
        if (nutritionSummary != null) {
            nutritionSummary.discard();
        }
    }

    /**
     * Sum the nutrition of every serving; warns when the nutrition of a serving is unknown.
     */
    private NutritionSummaryData calculateNutrition() {
        final NutritionSummaryData mealNsd = new NutritionSummaryData();
        Boolean unknown = false;

        final Iterator<Serving> it = getServingCollection().iterator();
        while (!unknown && it.hasNext()) {
            final Serving s = it.next();
            final NutritionSummaryData servingNsd = s.calculateNutrition();
            if (servingNsd == null) {
                unknown = true;
            } else {
                mealNsd.add(servingNsd);
            }
        }
        if (unknown) {
            final String msg = MessageFormat.format(TextI18n.getString("ControllerMeal.NUTRITION_MISSING_ITEM"), getDescriptor());
            ResourceManager.postStatusWarn(msg);
        }
        return mealNsd;
    }

    /**
     * Refreshes the stored summary from the servings, then mirrors it into the request so both
     * show the same numbers.
     */
    public void recalculateNutrition() {
        final NutritionSummary mealNs = getNutritionSummary();
        final NutritionSummaryData newNsd = calculateNutrition();
        if (newNsd == null) {
            mealNs.reset();
        } else {
            mealNs.copyFrom(newNsd);
        }
        final MealData dr = getDataRequest();
        if (dr != null) {
            dr.getNutritionSummaryData().copyFrom(mealNs);
        }
    }

    /**
     * The lookups below query the database by class, independent of the static meals map.
     */
    public static Meal get(final String descriptor) {
        return get(class_c, descriptor);
    }

    public static List<Meal> getAll() {
        return getAll(class_c);
    }

    public static List<Meal> getAll(final LocalDate startDate, final LocalDate endDate) {
        return getAll(class_c, startDate, endDate);
    }

    public static List<Meal> getAllResident() {
        return getAllResident(class_c);
    }

    public static List<String> getAllResidentDescriptors() {
        return getAllResident(class_c).stream().map(m -> m.getDescriptor()).collect(Collectors.toList());
    }

    public static Long getCount() {
        return getDbCount(class_c);
    }

    /**
     * Return a list of meals that contains at least some token from the queryWords set.
     *
     * @param queryWords Words looked up, case-insensitively, in the Meal descriptors.
     * @param matchAll   If true, all queryWords must be contained in the Meal descriptor. Otherwise, any single token match is allowed.
     * @return The matching meals; all meals when no words are given and matchAll is false.
     */
    public static List<Meal> getMeals(final Set<String> queryWords, final Boolean matchAll, final LocalDate startDate, final LocalDate endDate) {
        List<Meal> matchedMeals = new LinkedList<>();
        // A date bound on either side switches to the date-filtered query.
        final boolean isTimeQualified = (startDate != null || endDate != null);
        if (queryWords.size() > 0) {
            final Set<String> queryTokens = new HashSet<>();
            queryWords.forEach(w -> {
                queryTokens.add(w.toUpperCase());
            });
            Integer numMatches;
            Integer numTokens = queryTokens.size();
            final List<Meal> meals = isTimeQualified ? getAll(startDate, endDate) : getAll();
            for (final Meal m : meals) {
                numMatches = 0;
                final String descriptor = m.getDescriptor().toUpperCase();
                for (final String token : queryTokens) {
                    if (descriptor.contains(token)) {
                        numMatches++;
                    }
                }
                if ((matchAll && numMatches == numTokens) || (!matchAll && numMatches > 0)) {
                    matchedMeals.add(m);
                }
            }
        } else if (!matchAll) {
            matchedMeals = isTimeQualified ? getAll(startDate, endDate) : getAll();
        }
        return matchedMeals;
    }

    // XmlAbled

    private final static String xmlTagMealsDocType_c = ProvisionIf.getMealsXmlDocType();
    /**
     * Built on first use by getXmlDtd and then reused.
     */
    private static String xmlDtd = null;

    /**
     * Registers the singleton as the importer for the meals document type, so provisioning sends
     * that XML here.
     */
    public void registerXmlParser() {
        final Provision provision = Provision.getInstance();
        provision.addImporter(xmlTagMealsDocType_c, Meal.getInstance());
    }

    @Override
    public String getProvisioningXmlFilename() {
        return ProvisionIf.getXmlProvisionDirectory() + ProvisionIf.getMealsFilename("");
    }

    public List<Meal> importMealsXml(final String fileName) {
        List<Meal> meals = new ArrayList<>();
        // Validate the filename extension and read the meals
        final String extention = FilenameUtils.getExtension(fileName);
        // Only files with the application's XML extension are read. Other files yield an empty
        // list and no event.
        if (extention.equals(ProvisionIf.getAppXmlFilenameExtension())) {
            final List<? extends XmlImportable> ios = importXml(fileName);
            if (ios.size() > 0) {
                meals = ios.stream().map(e -> ((Meal)e)).collect(Collectors.toList());
                ControllerIf.fireEvent(AppEvent.MEALS_CHANGED, meals);
            }
        }
        if (logger_c.isDebugEnabled()) {
            meals.forEach(m -> logger_c.debug("XML import complete for recipe (title = {})", m.getDescriptor()));
        }
        return meals;
    }

    /**
     * After the XmlAbled default parse, each imported meal is saved between startBatchUpdates and
     * stopBatchUpdates for this class. MEALS_CHANGED is then fired once for the whole list.
     */
    @Override
    public List<? extends XmlImportable> importXml(final String fileName) {

        List<? extends XmlImportable> ios = XmlAbled.super.importXml(fileName);

        if (ios.size() > 0) {
            List<Meal> meals = ios.stream().map(e -> ((Meal)e)).collect(Collectors.toList());
            // Save imported meals in the database
            final Lighthouse lh = Lighthouse.getInstance();
            lh.startBatchUpdates(class_c);
            meals.forEach(m -> m.save());
            lh.stopBatchUpdates(class_c);
            ControllerIf.fireEvent(AppEvent.MEALS_CHANGED, meals);
        }

        return ios;
    }

    @SuppressWarnings("Duplicates")
    @Override
    public List<? extends XmlImportable> importEssenseXml(final InputStream is) {

        final List<Meal> meals = new ArrayList<>();

        /* Declare local resources */

        Integer version = null;
        Boolean newMeal = false;
        XMLEvent xmlEvent = null;
        Attribute mealIdAttr = null;
        Integer mId = 0;
        String str = null;
        String tag = null;

        // Per-meal parse state. It is reset at each meal start tag so that values from one meal
        // cannot carry over into the next.
        Meal meal = null;
        String descriptor = null;
        String calendarName = null;
        String location = null;
        Instant startTime = null;
        Boolean fullDay = null;
        Duration minimumDuration = null;
        String recurrenceRule = null;
        LocalDate recurrenceEnd = null;
        Map<Integer,Serving> servings = null;
        NutritionSummary ns = null;

        XMLInputFactory factory;
        XMLEventReader eventReader;

        // Set Properties for the factory object
        factory = XMLInputFactory.newInstance();
        // Coalescing merges adjacent character data into one event, so a single nextEvent after a
        // start tag returns the whole text value.
        factory.setProperty(XMLInputFactory.IS_COALESCING, true);
        // Entity references to outside resources are not resolved while parsing.
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        try {
            /* Create the event Reader from the given InputStream object. */
            eventReader = factory.createXMLEventReader(is);
            readLoop:
            while (eventReader.hasNext()) {
                xmlEvent = eventReader.nextEvent();
                switch (xmlEvent.getEventType()) {
                    case XMLStreamConstants.START_ELEMENT:
                        tag = XmlImportable.readStartTag(xmlEvent);
                        // The document type is matched ignoring case. Child tags below are matched
                        // exactly.
                        if (tag.equalsIgnoreCase(xmlTagMealsDocType_c)) {
                            logParseStarted(xmlTagMealsDocType_c);
                            while (eventReader.hasNext()) {
                                xmlEvent = eventReader.nextEvent();
                                if (xmlEvent.isStartElement()) {
                                    tag = XmlImportable.readStartTag(xmlEvent);
                                    // Get nutrition unit names
                                    if (tag.equals("nsUnitNames")) {
                                        NutritionSummary.parseUnitNamesXML(this, eventReader);
                                        // Parse a meal entry
                                    } else if (tag.equals("meal")) {
                                        newMeal = false;
                                        // Errors are counted per meal, so one bad meal does not
                                        // block the meals after it.
                                        importErrors = 0;
                                        meal = null;

                                        descriptor = null;
                                        calendarName = null;
                                        location = null;
                                        startTime = null;
                                        fullDay = null;
                                        minimumDuration = null;
                                        recurrenceRule = null;
                                        recurrenceEnd = null;
                                        servings = null;
                                        ns = null;

                                        // The id attribute is used only to label log and error
                                        // messages. A meal without one is reported as -1.
                                        mealIdAttr = xmlEvent.asStartElement().getAttributeByName(new QName("id"));
                                        if (mealIdAttr != null) {
                                            mId = Integer.parseInt(mealIdAttr.getValue());
                                        } else {
                                            mId = -1;
                                        }
                                    } else if (tag.equals("descriptor")) {
                                        // An empty descriptor element leaves descriptor null, and
                                        // the meal is later reported as unspecified. newMeal is
                                        // set only when no stored meal has this descriptor, so
                                        // duplicates are logged and skipped at the closing tag.
                                        xmlEvent = eventReader.nextEvent();
                                        if (!xmlEvent.isEndElement()) {
                                            descriptor = XmlImportable.read(xmlEvent, "");
                                            if (Meal.get(descriptor) == null) {
                                                newMeal = true;
                                            } else {
                                                logDuplicateDetected(title_c, mId, descriptor);
                                            }
                                        }
                                    } else if (tag.equals("calendarName")) {
                                        calendarName = XmlImportable.read(eventReader);
                                    } else if (tag.equals("location")) {
                                        location = XmlImportable.read(eventReader);
                                    } else if (tag.equals("startTime")) {
                                        // The text must be an ISO instant in UTC. A parse failure
                                        // is only logged here. The missing start time is then
                                        // reported as an import error when the meal closes.
                                        str = null;
                                        xmlEvent = eventReader.nextEvent();
                                        if (!xmlEvent.isEndElement()) {
                                            str = xmlEvent.toString().strip();
                                        }
                                        if (str != null) {
                                            try {
                                                startTime = Instant.parse(str);
                                            } catch (final DateTimeParseException e) {
                                                logger_c.error("{} XML tag for mealId, {}, is improper format (valid UTC example: 2007-12-03T10:15:30.00Z)", "startTime", mId);
                                            }
                                        }
                                    } else if (tag.equals("fullDay")) {
                                        fullDay = XmlImportable.read(eventReader, Boolean.FALSE);
                                    } else if (tag.equals("minimumDuration")) {
                                        str = null;
                                        xmlEvent = eventReader.nextEvent();
                                        if (!xmlEvent.isEndElement()) {
                                            str = xmlEvent.toString().strip();
                                        }
                                        if (str != null) {
                                            try {
                                                // Expects an ISO-8601 duration such as PT59M59S. A
                                                // failure is reported through
                                                // pegImportErrorCustomized.
                                                minimumDuration = Duration.parse(str);
                                            } catch (final DateTimeParseException e) {
                                                pegImportErrorCustomized(logger_c, "{} XML tag for mealId, {}, is improper format (valid ISO-8601 format: PnDTnHnMn.nS)", "minimumDuration", mId);
                                            }
                                        }
                                    } else if (tag.equals("recurrenceRule")) {
                                        str = null;
                                        xmlEvent = eventReader.nextEvent();
                                        if (!xmlEvent.isEndElement()) {
                                            str = xmlEvent.toString().strip();
                                        }
                                        // The rule can be checked only when startTime was parsed
                                        // earlier in the same meal element, so startTime must come
                                        // before recurrenceRule. The rule is kept only when
                                        // CalendarFX turns it into text other than the marker
                                        // string tested here.
                                        if (str != null && startTime != null) {
                                            try {
                                                final LocalDate startTimeLocal = startTime.atZone(ZoneId.systemDefault()).toLocalDate();
                                                String humanVersion = Util.convertRFC2445ToText(str, startTimeLocal);
                                                if (humanVersion != null &&
                                                        !"Util.INVALID_RULE".equals(humanVersion) &&
                                                        !str.isBlank()) {
                                                      recurrenceRule = str;
                                                }
                                            } catch (final IllegalArgumentException | DateTimeParseException e) {
                                                pegImportErrorCustomized(logger_c, "{} XML tag for mealId, {}, is improper format (valid RFC 2445 example: FREQ=DAILY;COUNT=3;INTERVAL=0)", "recurrenceRule", mId);
                                            }
                                        } else {
                                            pegImportErrorCustomized(logger_c, MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL2"),"recurrenceRule","startTime") + " for mealId, " + mId.toString());
                                        }
                                    } else if (tag.equals("servings")){
                                        // Serving parsing uses the version and meal descriptor
                                        // read so far, so version and descriptor must come before
                                        // servings in the file.
                                        servings = Serving.parseXML(this, version, eventReader, descriptor);
                                    } else if (tag.equals("nutritionSummary")) {
                                        ns = NutritionSummary.parseQuantitiesXML(this, eventReader);
                                    } else if (tag.equals("version")) {
                                        version = importVersion(eventReader);
                                    }
                                } else if (xmlEvent.isEndElement()) {
                                    tag = XmlImportable.readEndTag(xmlEvent);
                                    // Only meals marked new get built. The descriptor must be
                                    // non-blank, absent from the in-memory map, and accompanied by
                                    // a start time.
                                    if (tag.equals("meal") && newMeal) {
                                        if (Strings.isNotBlank(descriptor)) {
                                            if (Meal.getMeal(descriptor) == null) {
                                                if (startTime != null) {
                                                    if (Strings.isNotBlank(recurrenceRule)) {
                                                        final LocalDate startDate = startTime.atZone(ZoneId.systemDefault()).toLocalDate();
                                                        // ical4j parses the rule, with any leading "RRULE:"
                                                        // removed. Its UNTIL date becomes the recurrence
                                                        // end, or LocalDate.MAX when there is none. A start
                                                        // date after that end, such as an UNTIL one day
                                                        // before the start, is reported.
                                                        Recur<LocalDate> recur = new Recur<>(recurrenceRule.replaceFirst("^RRULE:", ""));
                                                        recurrenceEnd = Objects.requireNonNullElse(recur.getUntil(), LocalDate.MAX);
                                                        if (startDate.isAfter(recurrenceEnd)) {
                                                            pegImportErrorCustomized(logger_c, "{} {}: start time, {}, incorrectly falls after end date, {}, given recurrence rule = {}", "meal", mId, startTime, recurrenceEnd, recurrenceRule);
                                                        }
                                                    }
                                                } else {
                                                    pegImportErrorCustomized(logger_c, "{} {}: unspecified {}, {}", "meal", mId, "startTime", Utility.out(startTime));
                                                }

                                                // The meal is built only when no errors were
                                                // counted. It is marked resident, so the save made
                                                // by importXml fires MEAL_CHANGED rather than
                                                // MEAL_ADDED.
                                                if (getErrors() == 0) {
                                                    meal = Meal.create(descriptor, calendarName, location, startTime, fullDay,
                                                            minimumDuration, recurrenceRule, recurrenceEnd,
                                                            servings, ns);
                                                    meal.setErrors(importErrors);
                                                    meal.setResident(true);
                                                    meals.add(meal);
                                                } else if (logger_c.isErrorEnabled()) {
                                                    logger_c.error("{} {}: {} error(s) detected, {}", "meal", mId, getErrors(), descriptor);
                                                }
                                            } else {
                                                pegImportErrorCustomized(logger_c, "{} {}: duplicate {} detected, {}", "meal", mId, "descriptor", descriptor);
                                            }
                                        } else {
                                            pegImportErrorCustomized(logger_c, "{} {}: {} is unspecified", "meal", mId, "descriptor", Utility.out(descriptor));
                                        }
                                        // The servings and summary parsed for a rejected meal are
                                        // discarded, because no meal will own them.
                                        if (getErrors() > 0) {
                                            if (servings != null) {servings.values().forEach(s -> s.discard(Boolean.TRUE));}
                                            if (ns != null) {ns.discard();}
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case XMLStreamConstants.END_ELEMENT:
                        tag = XmlImportable.readEndTag(xmlEvent);
                        if (tag.equalsIgnoreCase(xmlTagMealsDocType_c)) {
                            logParseFinished(xmlTagMealsDocType_c);
                            break readLoop;
                        }
                }
            }
        } catch (final XMLStreamException e) {
            Utility.logException(e);
        }
        // After parsing, every meal in unfulfilledMeals has its error count incremented.
        unfulfilledMeals.forEach(r -> r.incrementErrors());
        return meals;
    }

    @Override
    public Exportable.ExportStatus exportAll(final String fileName) throws Exception {
        return exportAll(fileName, NutritionSummary::exportXmlUnits);
    }

    @Override
    public Exportable.ExportStatus exportAll(final Collection<? extends XmlExportable> exportables, final String fileName) {
        return exportAll(exportables, fileName, NutritionSummary::exportXmlUnits);
    }

    @Override
    public void exportEssenceXml() throws Exception {
        createStartElementWithAttribute("", "", "meal", "id", getNextObjectId().toString(), noTab_c, oneEol_c);
        {
            createNode("descriptor", getDescriptor());

            String calendarName = getCalendarName();
            if (Strings.isNotBlank(calendarName)) {
                createNode("calendarName", calendarName);
            }

            String location = getLocation();
            if (Strings.isNotBlank(location)) {
                createNode("location", location);
            }

            Instant instant = getStartTime();
            if (instant != null) {
                createNode("startTime", instant.toString());
            }

            final Boolean fullDay = isFullDay();
            if (fullDay != null) {
                createNode("fullDay", fullDay.toString());
            }

            Duration duration = getMinimumDuration();
            if (duration != null) {
                createNode("minimumDuration", duration.toString());
            }

            String rRule = getRecurrenceRule();
            if (Strings.isNotBlank(rRule)) {
                createNode("recurrenceRule", rRule);
            }

            createStartElement("", "", "servings", oneTab_c, oneEol_c);
            {
                for (final Serving s : getServingCollection()) {
                    s.xmlExportEssence(this);
                }
            }
            createEndElement("", "", "servings", oneTab_c, oneEol_c);

            final NutritionSummary ns = getNutritionSummary();
            if (ns != null) {
                ns.xmlExportEssence(this);
            }
        }
        createEndElement("", "", "meal", noTab_c, oneEol_c);
    }

    @Override
    public String getImportFilename(final String qualifier) {
        return ProvisionIf.getMealsFilename(qualifier);
    }


    /**
     * Static state shared by every Meal instance: the export file name and the id counter used in
     * exported meal tags.
     */
    private static String exportFilename = "";private static Integer objectId = 0;

    @Override
    public String getExportFilename() {
        return exportFilename;
    }

    @Override
    public void setExportFilename(final String filename) {
        exportFilename = filename;
    }

    @Override
    public String getExportAllFilename(final String qualifier) {
        final Provision p = Provision.getInstance();
        return p.getExportDirectory() + ProvisionIf.getMealsFilename(qualifier);
    }

    @Override
    public String getXmlDtd() {
        // Built once on first request and reused for later exports.
        if (xmlDtd == null) {
            xmlDtd = createXmlDtd();
        }
        return xmlDtd;
    }

    @Override
    public String getXmlComment() {
        return "\n" +
                "  The unit names specified in this XML file for a nutrition data must not be changed.\n" +
                "  They are provided only to indicate what unit is required for the quantity value of a given nutrient.\n" +
                "";
    }

    @Override
    public String getClassElementName() {
        return xmlTagMealsDocType_c;
    }

    @Override
    public Integer getNextObjectId() {
        return objectId++;
    }

    @Override
    public void setObjectId(final Integer id) {
        objectId = id;
    }

    /**
     * Shared writer that the XML export helpers write through. It must be set before
     * exportEssenceXml runs.
     */
    private static XMLEventWriter xmlEventWriter = null;

    @Override
    public XMLEventWriter getXMLEventWriter() {
        return xmlEventWriter;
    }

    @Override
    public void setXMLEventWriter(final XMLEventWriter writer) {
        xmlEventWriter = writer;
    }

    /**
     * One context shared by all Meal instances. It carries the font and the current Y position
     * from one PDF section to the next.
     */
    private static ExportContext exportContext = ExportContext.create();

    @Override
    public ExportContext getExportContext() {
        return exportContext;
    }

    //******************************************************************************
    // PDFable
    //******************************************************************************

    static final List<TableColumn> tableColumns_c = new ArrayList<>(Arrays.asList(
            new TableColumn("Id", 0.05f),
            new TableColumn("Descriptor", 0.34f),
            new TableColumn("Quantity", 0.1f),
            new TableColumn("Unit", 0.1f),
            new TableColumn("Edible", 0.34f),
            new TableColumn("Type", 0.07f)
    ));

    /**
     * Draws a one-column metadata table, then the servings table below it, separated by a spacer.
     * drawTable returns the next Y position or null. A null result makes the method return false
     * and leaves the context's Y unchanged.
     */
    @Override
    public Boolean generatePdf(final PDDocument pdDocument, final PDRectangle mediaBox,
                               final PDPageContentStream cs) {
        Boolean success = Boolean.TRUE;
        final ExportContext eContext = getExportContext();
        final Preference preference = Preference.getInstance();
        eContext.initializeFont(preference.getOutputFont());
        final Boolean printAll = preference.isOutputAllData();
        final Float endOfSectionSpacer = Pdfable.getEndOfSectionSpacer(eContext.getFontRegular());
        String text = "";
        Float startX = lrMargin_c;
        Float startY = eContext.getY();
        final Table.TableBuilder tb = createTableManagedObject(getDescriptor(), 1);
        // The presentable getters are called with false, and the label is added here so it is not
        // printed twice.
        if (!(text = getStartTimePresentable(false)).isEmpty()) {
            tb.addRow(createRow("StartTime: " + text));
        }
        if (!(text = getReadableDuration()).isEmpty()) {
            tb.addRow(createRow("Duration: " + text));
        }
        if (!(text = getRecurrenceRulePresentable(false)).isEmpty()) {
            tb.addRow(createRow("RecurrenceRule: " + text));
        }
        // The nutrition row is printed only when the preference asks for all data.
        if (printAll && !(text = getNutritionMetricSummary(1.0f, null)).isEmpty()) {
            tb.addRow(createRow("Nutrition: " + text));
        }
        final Table metaTable = tb.build();
        startY = drawTable(pdDocument, mediaBox, cs, metaTable, startX, startY, tbMargin_c);
        if (startY != null) {
            /* Table for servings */ {
                final Table.TableBuilder sTb = createTable(null, "Servings: ", tableColumns_c);
                for (final Serving s : getServingCollection()) {
                    final Edible e = s.getEdible();
                    // A serving without an edible still gets a row, with placeholder text in the
                    // Edible column.
                    final String eDescriptor = e != null ? e.getDescriptor() : "It is a void";
                    sTb.addRow(createRow(s.getOid().toString(), s.getUserDescriptor(), s.getQuantity().toString()
                            , s.getUnitName(), eDescriptor, s.getEdibleType()));
                }
                final Table servingsTable = sTb.build();
                startY = drawTable(pdDocument, mediaBox, cs, servingsTable, startX, (startY - endOfSectionSpacer), tbMargin_c);
            }
        }
        if (startY == null) {
            success = Boolean.FALSE;
        } else {
            eContext.setY(startY);
        }
        return success;
    }


    /* Constants for describing the XML DOCTYPE Meal Entity element structure  */
    static final QualifiedItem appMealItems_c[] = {
            new QualifiedItem("version", null)
            , new QualifiedItem("nsUnitNames", "?")
            , new QualifiedItem("meal", "*")
    };
    /**
     * The second argument is a DTD occurrence marker: null means exactly one, "?" optional, "*"
     * zero or more, "+" one or more.
     */
    static final QualifiedItem nsUnitNameItems_c[] = {
            new QualifiedItem("descriptor", null)
            , new QualifiedItem("unitName", null)
    };
    /**
     * This order is the child order of a meal element. exportEssenceXml writes in this order, and
     * the parser needs startTime before recurrenceRule and descriptor before servings.
     */
    static final QualifiedItem mealItems_c[] = {
            new QualifiedItem("descriptor", null)
            , new QualifiedItem("calendarName", null)
            , new QualifiedItem("location", "*")
            , new QualifiedItem("startTime", null)
            , new QualifiedItem("fullDay", "*")
            , new QualifiedItem("minimumDuration", "*")
            , new QualifiedItem("recurrenceRule", "*")
            , new QualifiedItem("servings", "*")
            , new QualifiedItem("nutritionSummary", "?")
    };
    static final QualifiedItem servingItems_c[] = {
            new QualifiedItem("descriptor", null)
            , new QualifiedItem("portion", null)
            , new QualifiedItem("(recipeDescriptor|foodDescriptor)", "?")
    };
    static final QualifiedItem nutritionSummaryItems_c[] = {
            new QualifiedItem("descriptor", null)
            , new QualifiedItem("nsQuantities", "+")
    };
    static final QualifiedItem[] nsQuantityItems_c = {
            new QualifiedItem("descriptor", null)
            , new QualifiedItem("quantity", null)
    };

    /**
     * Builds the DTD text from the root declaration down. Group elements with their children come
     * first, then the leaf items, then meal and serving through appendItemWidToDtd (exported meal
     * tags carry an id attribute). The doctype close ends the text.
     */
    public static String createXmlDtd() {

        StringBuffer sb = XmlExportable.createXmlDtdAppMo(xmlTagMealsDocType_c, appMealItems_c);
        XmlExportable.appendGroupToDtd (sb, "nsUnitNames", "nsUnitName");
        XmlExportable.appendGroupQualifiedItemsToDtd(sb, "nsUnitName", nsUnitNameItems_c);
        XmlExportable.appendGroupQualifiedItemsToDtd(sb, "meal", mealItems_c);
        XmlExportable.appendGroupToDtd (sb, "servings", "serving");
        XmlExportable.appendGroupQualifiedItemsToDtd(sb, "serving", servingItems_c);
        XmlExportable.appendGroupQualifiedItemsToDtd(sb, "nutritionSummary", nutritionSummaryItems_c);
        XmlExportable.appendGroupToDtd (sb, "nsQuantities", "nsQuantity");
        XmlExportable.appendGroupQualifiedItemsToDtd(sb, "nsQuantity", nsQuantityItems_c);
        XmlExportable.appendGroupQualifiedItemsToDtd(sb, "portion", amountItems_c);

        XmlExportable.appendItemToDtd(sb, "descriptor");
        XmlExportable.appendItemToDtd(sb, "calendarName");
        XmlExportable.appendItemToDtd(sb, "location");
        XmlExportable.appendItemToDtd(sb, "startTime");
        XmlExportable.appendItemToDtd(sb, "fullDay");
        XmlExportable.appendItemToDtd(sb, "minimumDuration");
        XmlExportable.appendItemToDtd(sb, "recurrenceRule");
        XmlExportable.appendItemToDtd(sb, "recipeDescriptor");
        XmlExportable.appendItemToDtd(sb, "foodDescriptor");
        XmlExportable.appendItemToDtd(sb, "quantity");
        XmlExportable.appendItemToDtd(sb, "unitName");
        XmlExportable.appendItemToDtd(sb, "calories");
        XmlExportable.appendItemToDtd(sb, "totalFat");
        XmlExportable.appendItemToDtd(sb, "cholesterol");
        XmlExportable.appendItemToDtd(sb, "sodium");
        XmlExportable.appendItemToDtd(sb, "totalCarbohydrate");
        XmlExportable.appendItemToDtd(sb, "protein");
        XmlExportable.appendItemWidToDtd(sb, "meal");
        XmlExportable.appendItemWidToDtd(sb, "serving");

        sb.append(dtdDoctypeClose_c);
        return sb.toString();
    }
}
