/*
 * MealEntry is a CalendarFX entry that carries a Meal as its user object, along with an observable
 * body text and a set of transactional change flags. Every constructor calls initialize, which
 * empties the body, applies the meal's minimum duration and clears the flags. Static factories
 * build entries for a stored meal, for a user's click on the calendar, and for hidden or daily
 * aggregate slots. Query methods read the shared meal calendar to collect meals for one day, for a
 * date range or for the current selection. Body edits raise ENTRY_BODY_CHANGED on the owning
 * calendar.
 */
package org.prisavel.cuttingboard.model.calendar;

import com.calendarfx.model.Calendar;
import com.calendarfx.model.CalendarEvent;
import com.calendarfx.model.Entry;
import com.calendarfx.model.Interval;
import com.calendarfx.view.DateControl;
import com.calendarfx.view.VirtualGrid;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.scene.control.Alert;

import org.controlsfx.control.PropertySheet;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.io.database.DbGraphIf;
import org.prisavel.cuttingboard.model.meal.Meal;
import org.prisavel.cuttingboard.ui.ControllerCalendar;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MealEntry
        extends Entry<Meal>
{
    /**
     * Resolves to MealEntry itself, so the logger and the title below are named after this class.
     */
    private static final Class<?>   clazz       = MethodHandles.lookup().lookupClass();
    final          static Logger    logger      = LoggerFactory.getLogger(clazz);

    /**
     * Serves as the property-sheet category for the Body item and as the title of the alert raised
     * by isHomogeneous.
     */
    private static final String title = clazz.getSimpleName();


    /**
     * Body property whose setter never stores null: a null value is logged and the previous text
     * is kept. The first non-null value is stored without any event. A later value that differs
     * from the current one is stored and announced. An equal value is ignored completely.
     */
    private final StringProperty body = new SimpleStringProperty(this, "body")
    {
        @Override
        public void set(String newBody)
        {
            // We never want the body to be null!
            if (newBody != null)
            {
                String oldBody = get();
                // Old body is null only during the setBody("") call in initialize, so construction
                // never fires a change event.
                if (oldBody == null)
                {
                    super.set(newBody);
                }
                else if (!oldBody.equals(newBody))
                {
                    super.set(newBody);
                    // An entry not yet added to a calendar still takes the new text but has
                    // nowhere to send the event.
                    Calendar<?> calendar = getCalendar();
                    if (calendar != null)
                    {
                        // The event is fired only after super.set, so listeners that read getBody
                        // already see the new text.
                        calendar.fireEvent(new CalendarEvent(
                                MealCalendarEvent.ENTRY_BODY_CHANGED, calendar, MealEntry.this,
                                newBody));
                    }
                }
            }
            else
            {
                if (logger.isErrorEnabled())
                {
                    logger.error(
                            MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"),
                                    "newBody"));
                }
            }
        }
    };

    // Transactional attributes ..START.
    String request;
    /**
     * Umbrella flag: each specific flag setter raises it on TRUE, but setting a flag to false
     * never lowers it; only resetChanged clears it.
     */
    Boolean changed;
    Boolean calendarChanged;
    Boolean fullDayChanged;
    Boolean locationChanged;
    Boolean minimumDurationChanged;
    Boolean startTimeChanged;
    Boolean recurrenceChanged;
    /**
     * Becomes true only through the click-driven createMealEntry factory; initialize sets it to
     * false.
     */
    Boolean newlyMinted;
    // Transactional attributes ..END.


    public MealEntry() { initialize(); }

    /**
     * Private, so a descriptor-only entry is built only by this class's static factories.
     */
    private MealEntry(String descriptor) { super(descriptor); initialize(); }

    public MealEntry(String descriptor, String id) { super(descriptor, id); initialize(); }

    public MealEntry(String descriptor, Interval interval) { super(descriptor, interval); initialize(); }

    public MealEntry(String descriptor, Interval interval, String id) { super(descriptor, interval, id); initialize(); }

    // getters and setters ............. START.
    public String getRequest() { return request; }
    public void setRequest(String value) { this.request = value; }
    /**
     * Runs from every constructor before any caller can attach the entry to a calendar, so setting
     * the body here triggers no event.
     */
    protected void initialize()
    {
        setBody("");
        setMinimumDuration(Meal.fixedDuration_c);

        // Clears only the request; newlyMinted is reset separately on the next line because
        // resetChanged does not touch it.
        setRequest(null);
        resetChanged();
        newlyMinted = false;
    }
    public Boolean isChanged() { return changed; }
    public void setChanged(Boolean value) { this.changed = value; }
    public Boolean isCalendarChanged() { return calendarChanged; }
    /**
     * Only a TRUE value also sets changed; FALSE or null updates this flag alone and leaves
     * changed as it was. The same pattern is repeated in the setters below.
     */
    public void setCalendarChanged(Boolean value) { this.calendarChanged = value; if (value==Boolean.TRUE) setChanged(Boolean.TRUE); }
    public Boolean isFullDayChanged() { return fullDayChanged; }
    public void setFullDayChanged(Boolean value) { this.fullDayChanged = value; if (value==Boolean.TRUE) setChanged(Boolean.TRUE); }
    public Boolean isLocationChanged() { return locationChanged; }
    public void setLocationChanged(Boolean value) { this.locationChanged = value; if (value==Boolean.TRUE) setChanged(Boolean.TRUE); }
    public Boolean isMinimumDurationChanged() { return minimumDurationChanged; }
    public void setMinimumDurationChanged(Boolean value) { this.minimumDurationChanged = value;  if (value==Boolean.TRUE) setChanged(Boolean.TRUE); }
    public Boolean isStartTimeChanged() { return startTimeChanged; }
    public void setStartTimeChanged(Boolean value) { this.startTimeChanged = value; if (value==Boolean.TRUE) setChanged(Boolean.TRUE); }
    public Boolean isRecurrenceChanged() { return recurrenceChanged; }
    public void setRecurrenceChanged(Boolean value) { this.recurrenceChanged = value; if (value==Boolean.TRUE) setChanged(Boolean.TRUE); }
    /**
     * Clears changed and all six specific flags together; request and newlyMinted are left as they
     * are.
     */
    public void resetChanged()
    {
        changed = false;
        calendarChanged = false;
        fullDayChanged = false;
        locationChanged = false;
        minimumDurationChanged = false;
        startTimeChanged = false;
        recurrenceChanged = false;
    }
    public Boolean isNewlyMinted() { return newlyMinted; }
    public void setNewlyMinted(Boolean value) { this.newlyMinted = value; }
    // getters and setters ............. END.


    public MealEntry getRoot()
    {
        MealEntry root = this;

        // A true recurrence property means this entry is a generated copy, so the root is its
        // recurrence source. A non-recurring entry is its own root.
        Boolean clone = recurrenceProperty().get();
        if (clone)
        {
            Entry<Meal> em = recurrenceSourceProperty().get();
            if (em instanceof MealEntry me) {
                root = me;
                // Moves the meal up to the source when only the copy holds it, so later callers of
                // getRoot find the meal on the root.
                if (this.getUserObject() != null && root.getUserObject() == null)
                    root.setUserObject(this.getUserObject());
            }
            else
            {
                // When the source is not a MealEntry, the error is logged and the copy itself is
                // returned as the root.
                if (logger.isErrorEnabled())
                    logger.error("Progenitor (class = {}) is not an instance of MealEntry as expected. Returning clone entry instead.", em.getClass().getSimpleName());
            }
        }
        return root;
    }

    /**
     * Aggregate status comes only from the calendar holding this entry; an entry in no calendar
     * counts as not aggregate.
     */
    public Boolean isAggregate()
    {
        Boolean isAggregate = false;
        // Determine if the represented meal is an aggregate:
        Calendar<?> calendar = this.getCalendar();
        if (calendar != null)
        {
            isAggregate = AppCalendar.isAggregateCalendar(calendar);
        }
        return isAggregate;
    }

    /**
     * Looks up entries in the shared meal calendar, not in this entry's own calendar, for this
     * entry's start date only. The LinkedHashSet keeps first-seen order and stores a meal only
     * once even when several entries carry it.
     */
    public Collection<Meal> getDaysMeals()
    {
        Collection<Meal> meals = new LinkedHashSet<>(Arrays.asList());
        LocalDate startDate = getStartDate();
        ZoneId zoneId = getZoneId();
        Calendar<?> calendar = AppCalendar.getMealCalendar();
        Map<LocalDate, List<Entry<?>>> entryMap = calendar.findEntries(startDate, startDate, zoneId);
        if (logger.isTraceEnabled())
            logger.trace("entryMap: size = {}, entrySet = {}", entryMap.size(), entryMap.entrySet());
        entryMap.values().forEach(l -> l.stream().
            filter(e -> e instanceof MealEntry).
            map(e -> e.getUserObject()).
            filter(o -> o != null && o instanceof Meal).
            forEach(o -> (meals).add((Meal) o)));
        return meals;
    }

    /**
     * Precedence: the entry's own meal first; if it has none and the entry sits in an aggregate
     * calendar, that day's meals; otherwise an error is logged and the list is empty.
     */
    public Collection<Meal> getRepresentedMeals()
    {
        Collection<Meal> ms = new LinkedList<>();
        Meal meal = getUserObject();
        if (meal != null)
        {
            ms.add(meal);
        }
        else if (this.isAggregate())
        {
            ms.addAll(this.getDaysMeals());
        }
        else
        {
            if (logger.isErrorEnabled())
                logger.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "meal"));
        }
        return ms;
    }

    /**
     * Appends to and returns the caller's collection, so that collection is changed in place; a
     * null argument gets a fresh list instead.
     */
    public Collection<Meal> getRepresentedMeals(Collection<Meal> meals)
    {
        Collection<Meal> ms = meals == null ? new LinkedList<>() : meals;
        ms.addAll(this.getRepresentedMeals());
        return ms;
    }

    /**
     * Returns the selected meals that also appear on non-aggregate meal entries between the two
     * dates. The result is a list, so a meal shown on three days is returned three times. Either
     * date being null gives an empty list.
     */
    public Collection<Meal> getSelectedMeals(LocalDate startDate, LocalDate endDate)
    {
        Collection<Meal> meals = new LinkedList<>(Arrays.asList());
        if (startDate != null && endDate != null)
        {
            // The selection is collected into a set, so the membership test below depends on Meal
            // equality.
            Collection<Meal> selections = ControllerCalendar.getController().getSelected().stream().
                    map(e -> e.getUserObject()).
                    filter(o -> o != null && o instanceof Meal).
                    collect(Collectors.toSet());
            Calendar<?> calendar = AppCalendar.getMealCalendar();
            Map<LocalDate, List<Entry<?>>> allEntries = calendar.findEntries(startDate, endDate, getZoneId());
            // Show only the selected meals included in the allEntries.
            allEntries.values().forEach(l -> l.stream().
                filter(e -> e instanceof MealEntry).
                filter(e -> !((MealEntry) e).isAggregate()).
                map(e -> e.getUserObject()).
                filter(o -> o != null && o instanceof Meal).
                map(o -> (Meal) o).
                filter(m -> selections.contains(m)).
                forEach(m -> meals.add(m)));
            if (logger.isDebugEnabled())
                logger.debug("Entries:\n  all: size = {}, collection = {},\n  selected: size = {}, collection = {}\n  meals: size = {}, collection = {}",
                    allEntries.size(), allEntries.entrySet(),
                    selections.size(), selections,
                    meals.size(), meals);
        }
        return meals;
    }

    /**
     * Like getSelectedMeals, but it keeps every meal-bearing MealEntry in the range, with neither
     * the selection filter nor the aggregate filter, and it also keeps duplicates.
     */
    public Collection<Meal> getAggregatedMeals(LocalDate startDate, LocalDate endDate)
    {
        Collection<Meal> meals = new LinkedList<>(Arrays.asList());
        if (startDate != null && endDate != null)
        {
            Calendar<?> calendar = AppCalendar.getMealCalendar();
            Map<LocalDate, List<Entry<?>>> allEntries = calendar.findEntries(startDate, endDate, getZoneId());
            allEntries.values().forEach(
                l -> l.stream().
                    filter(e -> e instanceof MealEntry).
                    map(e -> e.getUserObject()).
                    filter(o -> o != null && o instanceof Meal).
                    forEach(o -> meals.add((Meal) o)));
            if (logger.isTraceEnabled())
                logger.trace("meals.size = {}, allEntries: size = {}, collection = {}",
                        meals.size(), allEntries.size(), allEntries.entrySet());
        }
        return meals;
    }

    /**
     * Compares the calendar of each given entry with this entry's calendar. A single mismatch
     * gives false and one informational alert. An empty set gives true with no alert.
     */
    public Boolean isHomogeneous(ObservableSet<Entry<?>> entries)
    {
        Boolean isHomogeneous = true;
        // Make certain that the aggregates/representative meals are the same calendar:
        Calendar<?> calendar = this.getCalendar();
        for (Entry<?> e : entries) {
            if (!calendar.equals(e.getCalendar())) isHomogeneous = false;
        }
        if (!isHomogeneous)
        {
            String msg = MessageFormat.format(TextI18n.getString("Controller.INCOMPATIBLE_SELECTIONS"), "Aggregate vs Meal entries");
            UiUtility.issueUserAlert(msg, title, "Incompatible Items", Alert.AlertType.INFORMATION);
        }
        return isHomogeneous;
    }

    // body
    public final StringProperty bodyProperty() { return body; }
    /**
     * Routes through the property's overridden set, so null rejection and event firing also apply
     * here.
     */
    public final void setBody(String body) { bodyProperty().set(body); }
    public final String getBody() { return bodyProperty().get(); }
    /**
     * The new entry shares this entry's Meal object, not a copy, and inherits all seven change
     * flags. Its body, request and newlyMinted keep the defaults set by initialize.
     */
    @Override
    public MealEntry createRecurrence()
    {
        MealEntry mEntry = new MealEntry();
        Meal newMeal = this.getUserObject();
        mEntry.setUserObject(newMeal);
        mEntry.changed =				changed;
        mEntry.calendarChanged =		calendarChanged;
        mEntry.fullDayChanged =			fullDayChanged;
        mEntry.locationChanged =	    locationChanged;
        mEntry.minimumDurationChanged =	minimumDurationChanged;
        mEntry.startTimeChanged =       startTimeChanged;
        mEntry.recurrenceChanged =      recurrenceChanged;
        return mEntry;
    }

    /**
     * Adds one editable Body row to the inherited property items, placed under this class's title
     * as its category.
     */
    @Override
    public ObservableList<PropertySheet.Item> getPropertySheetItems()
    {
        ObservableList<PropertySheet.Item> items = super.getPropertySheetItems();
        items.add(new PropertySheet.Item()
        {
            @Override
            public Optional<ObservableValue<?>> getObservableValue()
            {
                return Optional.of(MealEntry.this.bodyProperty());
            }

            @Override
            public Class<?> getType()
            {
                return String.class;
            }

            @Override
            public String getCategory()
            {
                return title;
            }

            @Override
            public String getName()
            {
                return "Body";
            }

            @Override
            public String getDescription()
            {
                return "Body";
            }

            @Override
            public Object getValue()
            {
                return getBody();
            }

            // Edits from the sheet go through setBody, so clearing the value to null is logged and
            // the old text stays.
            @Override
            public void setValue(Object value)
            {
                setBody((String)value);
            }
        });
        return items;
    }

    /**
     * Builds a fixed 01:00 to 01:15 slot on the given date and gives it the aggregate minimum
     * duration. It has no meal and no body text.
     */
    public static MealEntry createHiddenAggregateMealEntry(LocalDate forDate)
    {
        MealEntry mealEntry = null;
        Interval interval = new Interval(forDate, LocalTime.of(1, 0), forDate, LocalTime.of(1, 15));
        String descriptor = "Hidden Aggregate" + ProvisionIf.getDateQualifier(interval.getStartZonedDateTime());
        mealEntry = new MealEntry(descriptor);
        mealEntry.setInterval(interval);
        mealEntry.setMinimumDuration(AggregateCalendar.aggregateDuration_c);
        return mealEntry;
    }

    /**
     * Uses the interval defined by AggregateCalendar, so the position of the daily summary is
     * controlled there.
     */
    public static MealEntry createDayAggregateMealEntry(LocalDate forDate)
    {
        MealEntry mealEntry = null;
        Interval interval = AggregateCalendar.getAggregateInterval(forDate);
        String descriptor = "Daily Nutrition Summary" + ProvisionIf.getDateQualifier(interval.getStartZonedDateTime());
        mealEntry = new MealEntry(descriptor);
        mealEntry.setInterval(interval);
        mealEntry.setMinimumDuration(AggregateCalendar.aggregateDuration_c);
        return mealEntry;
    }

    /**
     * Builds a one-hour slot at the meal's start time on forDate, in the meal's zone. For example,
     * a 23:30 start runs until 00:30 on the next day because the hour is added to the full
     * date-time. Returns null when the meal's calendar name is "Aggregate", compared
     * case-insensitively.
     */
    public static MealEntry createMealEntry(Meal sourceMeal, LocalDate forDate)
    {
        MealEntry mealEntry = null;
        Interval interval = new Interval(forDate.atTime(sourceMeal.getLocalStartTime()),
            forDate.atTime(sourceMeal.getLocalStartTime()).plusHours(1), sourceMeal.getZoneId());
        if (!sourceMeal.getCalendarName().equalsIgnoreCase("Aggregate"))
        {
            mealEntry = new MealEntry(sourceMeal.getDescriptor());
            if (mealEntry != null)
            {
                mealEntry.setInterval(interval);
                mealEntry.setUserObject(sourceMeal);
                mealEntry.setBody(sourceMeal.getNutritionMetricSummary());
                // Copies the meal's recurrence rule, so the calendar can expand this single entry
                // into repeated occurrences.
                mealEntry.setRecurrenceRule(sourceMeal.getRecurrenceRule());
            }
        }
        return mealEntry;
    }

    /**
     * Returns null when the target calendar is an aggregate calendar; every other path returns a
     * newly minted entry.
     */
    public static MealEntry createMealEntry(DateControl.CreateEntryParameter param, String entityName)
    {
        MealEntry mealEntry = null;
        Interval interval = null;
        // No new creations into the aggregate calendar:
        if (!AppCalendar.isAggregateCalendar(param.getCalendar()))
        {
            // Snap our ZonedDateTime to the nearest grid time:
            ZonedDateTime time = param.getZonedDateTime();
            DateControl  control = param.getDateControl();
            DayOfWeek firstDayOfWeek = control.getFirstDayOfWeek();
            VirtualGrid grid = control.getVirtualGrid();
            ZonedDateTime lowerTime = grid.adjustTime(time, false, firstDayOfWeek);
            ZonedDateTime upperTime = grid.adjustTime(time, true, firstDayOfWeek);
            // Lower time wins only when it is strictly closer. Example: if the grid gives 10:00
            // and 10:15 for a click at 10:05, the distances are 5 and 10 minutes, 5 minus 10 is
            // negative, so 10:00 is used. A click at exactly 10:07:30 is a tie and goes to 10:15.
            if (Duration.between(time, lowerTime).abs().minus(
                    Duration.between(time, upperTime).abs()).isNegative())
            {
                time = lowerTime;
            }
            else
            {
                time = upperTime;
            }
            String descriptor;
            // With no entity name, a default-titled meal is made at the snapped time. If a Meal
            // with that title already exists in the database, the title is rebuilt once from the
            // current date-time, and that second title is not checked.
            if (entityName == null)
            {
                descriptor = MessageFormat.format(
                        TextI18n.getString("DateControl.DEFAULT_ENTRY_TITLE"),
                        ProvisionIf.getDateTimeQualifier(time));
                if (DbGraphIf.exists(Meal.class, descriptor))
                {
                    descriptor = MessageFormat.format(
                            TextI18n.getString("DateControl.DEFAULT_ENTRY_TITLE"),
                            ProvisionIf.getCurrentDateTimeQualifier());
                }
                mealEntry = new MealEntry(descriptor);
                // Start date and time are set before the end, because the end values below are
                // derived from the stored start.
                mealEntry.changeStartDate(time.toLocalDate());
                mealEntry.changeStartTime(time.toLocalTime());
                // The end date comes from the start date-time plus one hour, so a 23:30 start ends
                // on the next day. The end time is then 00:30, because LocalTime addition wraps
                // past midnight.
                mealEntry.changeEndDate(mealEntry.getStartAsLocalDateTime().plusHours(1).toLocalDate());
                mealEntry.changeEndTime(mealEntry.getStartTime().plusHours(1));
                // The zone is taken from the snapped time, so the entry matches the zone of the
                // clicked cell.
                mealEntry.setZoneId(time.getZone());
            }
            else
            {
                // With an entity name, the snapped time is used only for its date: the descriptor
                // qualifier and the aggregate interval both come from that date.
                descriptor = entityName + ProvisionIf.getDateQualifier(time);
                mealEntry = new MealEntry(descriptor);
                LocalDate localDate = time.toLocalDate();
                interval = AggregateCalendar.getAggregateInterval(localDate);
                mealEntry.setInterval(interval);
            }
            // Marks both branches as newly created, so callers can tell them apart from entries
            // loaded from stored meals.
            mealEntry.setNewlyMinted(true);
        }
        return mealEntry;
    }


    public static void updateMealEntry(MealEntry mealEntry)
    {
    }


}
