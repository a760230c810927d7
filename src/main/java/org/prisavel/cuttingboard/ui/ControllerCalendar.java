/*
 * Runs the meal-planning calendar window, built on CalendarFX. FXML initialization defers all
 * setup to the FX thread. That setup builds the view, shows every stored Meal, groups the app's
 * calendars under one source, starts a clock thread and registers handlers. Edits made in the
 * calendar reach processCalendarEvent, which turns new, removed or pop-over-edited entries into
 * Meal creation, saving or removal and refreshes the day aggregates. App-wide meal and database
 * events from Lighthouse reach processEvent, which hands them to addData, updateData or
 * removeData. The view references, the minion set of open pop-over panes and the style ordinal are
 * static and shared, and close() resets them.
 */
package org.prisavel.cuttingboard.ui;

import com.calendarfx.model.Calendar;
import com.calendarfx.model.CalendarEvent;
import com.calendarfx.model.CalendarSource;
import com.calendarfx.model.Entry;
import com.calendarfx.model.LoadEvent;
import com.calendarfx.view.AgendaView;
import com.calendarfx.view.AllDayView;
import com.calendarfx.view.CalendarView;
import com.calendarfx.view.DateControl;
import com.calendarfx.view.DayView;
import com.calendarfx.view.DetailedDayView;
import com.calendarfx.view.DetailedWeekView;
import com.calendarfx.view.EntryViewBase;
import com.calendarfx.view.MonthSheetView;
import com.calendarfx.view.MonthView;
import com.calendarfx.view.RequestEvent;
import com.calendarfx.view.TimeScaleView;
import com.calendarfx.view.WeekDayView;
import com.calendarfx.view.WeekTimeScaleView;
import com.calendarfx.view.WeekView;
import com.calendarfx.view.YearMonthView;
import com.calendarfx.view.YearView;
import com.calendarfx.view.page.DayPage;
import com.calendarfx.view.page.MonthPage;
import com.calendarfx.view.page.WeekPage;
import com.calendarfx.view.page.YearPage;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.Month;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.Set;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.apache.commons.lang3.SystemUtils;
import org.controlsfx.control.PopOver;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.contexts.WorkOrder;
import org.prisavel.cuttingboard.contexts.requests.MealData;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.event.AppEventEnum;
import org.prisavel.cuttingboard.event.Lighthouse;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.io.database.DbAbled;
import org.prisavel.cuttingboard.io.database.DbGraphIf;
import org.prisavel.cuttingboard.model.calendar.AppCalendar;
import org.prisavel.cuttingboard.model.calendar.CalendarEventEnum;
import org.prisavel.cuttingboard.model.calendar.MealCalendar;
import org.prisavel.cuttingboard.model.calendar.MealCalendarEvent;
import org.prisavel.cuttingboard.model.calendar.MealEntry;
import org.prisavel.cuttingboard.model.meal.Meal;
import org.prisavel.cuttingboard.ui.calendar.AppCalendarView;
import org.prisavel.cuttingboard.ui.calendar.MealEntryPopOverContentPane;
import org.prisavel.cuttingboard.ui.calendar.MealEntryView;
import org.prisavel.cuttingboard.ui.interfaces.ControllerEventReceiverIf;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static org.prisavel.cuttingboard.model.calendar.AppCalendar.addMealEntry;
import static org.prisavel.cuttingboard.model.calendar.AppCalendar.getAggregateCalendar;
import static org.prisavel.cuttingboard.model.calendar.AppCalendar.getCalendar;
import static org.prisavel.cuttingboard.model.calendar.AppCalendar.getCalendars;
import static org.prisavel.cuttingboard.model.calendar.AppCalendar.getMealCalendar;
import static org.prisavel.cuttingboard.model.calendar.AppCalendar.getMealEntry;
import static org.prisavel.cuttingboard.model.calendar.AppCalendar.getMealEntryCount;
import static org.prisavel.cuttingboard.model.calendar.AppCalendar.removeMealEntry;
import static org.prisavel.cuttingboard.utility.Utility.logException;

public class ControllerCalendar implements ControllerIf, ControllerEventReceiverIf {
    /**
     * The class is resolved at runtime through MethodHandles, so the logger and the window title
     * both follow this class without naming it in a literal.
     */
    private static final Class<?> class_c = MethodHandles.lookup().lookupClass();
    private static final Logger    logger_c = LoggerFactory.getLogger(class_c);
    /**
     * The stage title is derived from this class by UiUtility and is passed to ControllerIf.create
     * in launch().
     */
    private static final String     title_c = UiUtility.getTitleFromUiClassName(class_c);
    /**
     * Holds the simple name of the CalendarFX Calendar class, which is the string "Calendar".
     */
    static final String managedObject_c = Calendar.class.getSimpleName();

    /**
     * Counter behind getOrdinal, which uses post-increment: the first call returns 0 and the
     * second returns 1. resetOrdinal puts it back to 0 in close(), so a reopened window hands out
     * styles from the start again.
     */
    private static int          ordinal = 0;
    private static int getOrdinal() { return ordinal++; }
    private static int resetOrdinal() { ordinal = 0; return ordinal; }
    @Override
    public void setUserData(Object data) {
        // The argument is cast to String, so passing any other type throws ClassCastException.
        userData = ((String)data);
    }

    /**
     * A static set of helper objects shared by every controller instance; discardMinion and
     * hideMinions act only on MealEntryPopOverContentPane members. Being a HashSet, it keeps one
     * copy of an object added twice, and addMinion then returns false.
     */
    private static Set<Object> minions = new HashSet<>();
    public static Set<Object> getMinionSet() {
        return minions;
    }

    /**
     * Replaces the set reference itself, so later calls to add, remove, clear or count work on the
     * new set.
     */
    public static void setMinionSet(Set<Object> ms) { minions = ms; }
    public static void clearMinions() { minions.clear(); }
    public static Boolean addMinion(Object minion) {
        return minions.add(minion);
    }
    public static Boolean removeMinion(Object minion) {
        return minions.remove(minion);
    }
    /**
     * Returns a snapshot copy. This lets discardMinion call removeMinion on the live set while
     * looping, without a ConcurrentModificationException.
     */
    private static Collection<Object> getMinions() {
        Collection<Object> c = new ArrayList<>();
        minions.forEach(o -> { c.add(o); });
        return c;
    }
    public static Integer getMinionCount() {
        return minions.size();
    }

    /**
     * The view getters return the static references captured in the runLater block of
     * initialize(); they are null until that block has run.
     */
    public static DayView getDayView() {
        return dayView;
    }

    public static WeekView getWeekView() {
        return weekView;
    }

    public static MonthView getMonthView() {
        return monthView;
    }

    public static YearView getYearView() {
        return yearView;
    }

    @Override
    public Logger getLogger() { return logger_c; }

    @Override
    public Parent getRoot() { return calendarRootPane; }

    /**
     * Set to TRUE only as the last step of the deferred setup in initialize().
     */
    private Boolean         initialized = FALSE;
    private String userData;

    /**
     * Stored once so that the same handler object is added to the calendars and the view and later
     * removed from them.
     */
    private final EventHandler<CalendarEvent> calendarEventHandler = this::processCalendarEvent;

    private CalendarView    calendarView;
    /**
     * These are static so that findEntryView and the static getters work without an instance. Each
     * deferred initialize() overwrites them with its own view's parts.
     */
    private static DayView  dayView;
    private static WeekView  weekView;
    private static MonthView  monthView;
    private static YearView  yearView;

    @FXML
    private StackPane    calendarRootPane;

    @Override
    public Stage getStage() {
        return  (Stage) calendarRootPane.getScene().getWindow();
    }
    @Override
    public void toFront() {
        getStage().toFront();
    }

    @FXML
    public void initialize() {
        // The whole setup runs later on the FX thread, after this FXML callback has returned.
        // Because of that, the views and calendars are not ready when initialize() returns.
        Platform.runLater(() -> {
            if (logger_c.isDebugEnabled())
                logger_c.debug("Initializing ...");

            FileHandler fh = null;
            try {
                // Opens calendar.log in the user's home directory in append mode. The formatter
                // writes only the message text plus a newline. A failure to open the file is
                // logged, and setup goes on.
                fh = new FileHandler(SystemUtils.USER_HOME + File.separator + "calendar.log", true);
                fh.setFormatter(new Formatter() {
                    @Override
                    public String format(LogRecord record) {
                        return record.getMessage() + "\n";
                    }
                });
            } catch (SecurityException e) {
                Utility.logException(e);
            } catch (IOException e) {
                Utility.logException(e);
            }

            calendarView = new AppCalendarView();

            // Each entry the user creates in the view is built as a MealEntry, with a null entity
            // name.
            calendarView.setEntryFactory(p -> createMealEntry(p, null));
            calendarView.setEntryDetailsPopOverContentCallback(this::processPopOverContentCallback);

            DayPage dayPage = calendarView.getDayPage();
            AgendaView agendaView = dayPage.getAgendaView();
            // The agenda lists entries from 10 days before to 10 days after its date.
            agendaView.setLookAheadPeriodInDays(10);
            agendaView.setLookBackPeriodInDays(10);

            DetailedDayView detailedDayView = dayPage.getDetailedDayView();
            dayView = detailedDayView.getDayView();

            // Only the day view draws entries with MealEntryView; the week, month and year views
            // keep their default entry views.
            dayView.setEntryViewFactory(MealEntryView::createMealEntryView);

            WeekPage weekPage = calendarView.getWeekPage();
            DetailedWeekView detailedWeekView = weekPage.getDetailedWeekView();
            weekView = detailedWeekView.getWeekView();

            MonthPage monthPage = calendarView.getMonthPage();
            monthView = monthPage.getMonthView();

            YearPage yearPage = calendarView.getYearPage();
            yearView = yearPage.getYearView();

            // This must come before the meal loop and before initialize(calendarView), because
            // displayMeal needs the meal calendar and initialize iterates getCalendars().
            AppCalendar.createCalendars();

            // Each stored Meal is displayed. Each element is cast to Meal, so an element of
            // another type would throw ClassCastException.
            List<? extends DbAbled> entries = DbAbled.getAll(Meal.class);
            ListIterator<? extends DbAbled> it = entries.listIterator();
            while (it.hasNext()) {
                DbAbled dbAbled = it.next();
                Meal meal = (Meal) dbAbled;

                AppCalendar.getMealCalendar().displayMeal(meal);
            }

            // The stored meals were displayed before any calendar handler was attached here. As a
            // result, their entries do not pass through processCalendarEvent as new meals.
            initialize(calendarView);

            // The view is mounted only if a window is registered under this controller's resource
            // name. Otherwise the error is logged and the calendar is not shown.
            Parent root = ResourceManager.getWindow(getResourceName());
            if (root != null) {
                ((StackPane) root).getChildren().addAll(calendarView);
            } else
                logger_c.error("StackPane is null");

            // Every 15 seconds this thread posts today's date and the current time to the view on
            // the FX thread. The loop has no exit condition; an interruption is logged and the
            // loop continues.
            Thread updateTimeThread = new Thread("Calendar: Update Time Thread") {
                @Override
                public void run() {
                    //noinspection InfiniteLoopStatement
                    while (true) {
                        Platform.runLater(() -> {
                            calendarView.setToday(LocalDate.now());
                            calendarView.setTime(LocalTime.now());
                        });

                        try {
                            sleep(15000);
                        } catch (InterruptedException e) {
                            Utility.logException(e);
                        }
                    }
                }
            };
            updateTimeThread.setPriority(Thread.MIN_PRIORITY);
            // Being a daemon thread, it does not keep the JVM alive after the windows close.
            updateTimeThread.setDaemon(true);
            updateTimeThread.start();

            // Adds the view-level and Lighthouse handlers; the handlers on the individual
            // calendars were already added in initialize(calendarView).
            addEventHandlers();

            LocalDate lDate = calendarView.getToday();
            // A hidden aggregate entry is created for the view's current date. It is added to the
            // aggregate calendar first and marked hidden afterwards.
            MealEntry hiddenAggMe = MealEntry.createHiddenAggregateMealEntry(lDate);
            AppCalendar.getAggregateCalendar().addEntry(hiddenAggMe);
            hiddenAggMe.setHidden(TRUE);

            initialized = TRUE;
        });
    }

    /**
     * A callback that supply a custom view object that will be used in the pop over window to display details about
     * the given calendar entry.
     *
     * @param param   the callback parameter with references to the pop over object, the originating date control and the input entry
     * @return the pop over content pane, or null if the entry is not a meal entry or the selections are not homogeneous
     */
    private Node processPopOverContentCallback(DateControl.EntryDetailsPopOverContentParameter param) {
        MealEntryPopOverContentPane node = null;
        // Only a MealEntry gets a custom pane; for any other entry the method returns null.
        if (param.getEntry() instanceof MealEntry mEntry) {
            PopOver po = param.getPopOver();
            DateControl dc = param.getDateControl();
            ObservableSet<Entry<?>> entries = dc.getSelections();

            if (logger_c.isDebugEnabled()) {
                logger_c.debug("EntryDetailsPopOverContentParameter:\n popOver = {}\n dc = {}\n mEntry = {}\n entries = {}\n node = {}",
                        po, dc, mEntry, entries, param.getNode());
            }

            // The pane is built only when the entry reports the current selection as homogeneous;
            // otherwise null is returned for a MealEntry as well.
            if (mEntry.isHomogeneous(entries))
                node = new MealEntryPopOverContentPane(po, dc, mEntry, entries);

            // A newly minted entry gets its pop over closed again once it has been shown
            MealEntryPopOverContentPane node_c = node;  // "final" for use in lambda
            // Deferred so that it runs after this callback has returned. Clearing the newly-minted
            // flag makes the close happen once per entry. discardMinion then drops the pane from
            // the minion set and re-enables it.
            Platform.runLater(() -> {
                if (node_c != null && mEntry.isNewlyMinted()) {
                    mEntry.setNewlyMinted(FALSE);
                    node_c.getPopOver().hide();
                    ControllerCalendar.this.discardMinion(mEntry);
                }
            });
        }

        return node;
    }

    private void initialize(CalendarView calendarView) {
        Objects.requireNonNull(calendarView);

        // A single source named MealPlanning groups all the app calendars so that they show
        // together in the view.
        CalendarSource mealPlanningCalendarSource = new CalendarSource("MealPlanning");

        // The first calendar is renamed only if the source already holds one. The app calendars
        // are appended after this check, so the renaming does not touch them.
        if (mealPlanningCalendarSource.getCalendars().size() > 0)
            mealPlanningCalendarSource.getCalendars().get(0).setName("MealPlanningCalendar");

        for (AppCalendar<?> c : getCalendars()) {
            // Each calendar gets the next ordinal as its style index. With three calendars, for
            // example, they get styles 0, 1 and 2.
            c.setStyle(Calendar.Style.getStyle(getOrdinal()));

            // A handler is added on every calendar, so entry changes in any of them reach
            // processCalendarEvent.
            c.addEventHandler(calendarEventHandler);
            mealPlanningCalendarSource.getCalendars().add(c);
        }
        // setAll replaces any earlier sources, so the view shows only this one source.
        calendarView.getCalendarSources().setAll(mealPlanningCalendarSource);

        // The view asks this provider for the calendar that will own a newly created entry. It
        // returns the calendar registered under AppCalendar.defaultCalendarName. If that calendar
        // is missing, it logs an error and falls back to the first calendar of the first source;
        // if that also fails, it returns null.
        calendarView.setDefaultCalendarProvider(control -> {
            AppCalendar<?> defaultCalendar = getCalendar(AppCalendar.defaultCalendarName);

            if (defaultCalendar == null) {
                if (logger_c.isErrorEnabled()) {
                    logger_c.error("Retrieved default calendar is null and should not be");
                }

                List<CalendarSource> sources = calendarView.getCalendarSources();
                if (sources != null && !sources.isEmpty()) {
                    CalendarSource s = sources.get(0);

                    List<? extends Calendar> calendars = s.getCalendars();
                    if (calendars != null && !calendars.isEmpty())
                        return calendars.get(0);
                }
            }

            return defaultCalendar;
        });

        // Sets the requested time to now, which the day and week views use as their requested time
        // of day.
        calendarView.setRequestedTime(LocalTime.now());

    }

    /**
     * Routes every CalendarEvent raised on the view, and database and meal events from Lighthouse,
     * to this controller.
     */
    @Override
    public void addEventHandlers() {

        calendarView.addEventHandler(CalendarEvent.ANY, calendarEventHandler);

        Lighthouse lh = Lighthouse.getInstance();
        lh.addEventHandler(AppEvent.DATABASE_EVENT_TYPE, this::processEvent);
        lh.addEventHandler(AppEvent.MEAL_EVENT_TYPE, this::processEvent);
    }

    @Override
    public void removeEventHandlers() {
        // Must run while getCalendars() still lists the calendars, which is why close() calls it
        // before AppCalendar.clearCalendarMap.
        getCalendars().forEach(c -> c.removeEventHandler(calendarEventHandler));

        calendarView.removeEventHandler(CalendarEvent.ANY, calendarEventHandler);

        Lighthouse lh = Lighthouse.getInstance();
        lh.removeEventHandler(AppEvent.DATABASE_EVENT_TYPE, this::processEvent);
        lh.removeEventHandler(AppEvent.MEAL_EVENT_TYPE, this::processEvent);
    }

    @Override
    public void processEvent(AppEvent e) {
        EventType<? extends Event> eventType = e.getEventType();
        Collection<?> ms = e.getCollection();

        // The event is skipped when it carries no collection or has already been consumed.
        if (ms != null && !e.isConsumed()) {
            if (logger_c.isDebugEnabled())
                logger_c.debug("Processing {} with collection size = {}", eventType, String.valueOf(ms.size()));

            // The type is looked up by the event type's name. Add and update accept only Meal
            // elements, while removal accepts only MealData elements, so a plain Meal in a
            // MealRemoved_c collection is passed over here.
            AppEventEnum type = AppEventEnum.get(eventType.getName());
            switch (type) {
                case MealAdded_c, MealsChanged_c -> ms.stream().filter(m -> m instanceof Meal).forEach(m -> addData(m));
                case MealChanged_c, MealProposal_c -> ms.stream().filter(m -> m instanceof Meal).forEach(m -> updateData((Object) m));
                case MealRemoved_c -> ms.stream().filter(m -> m instanceof MealData).forEach(m -> removeData((Object) m));
                default -> {
                    if (logger_c.isDebugEnabled())
                        logger_c.debug(MessageFormat.format(TextI18n.getString("Event.UNHANDLED"), eventType));
                }
            }
        }
    }

    @Override
    public <M> Boolean addData(M m) {
        Boolean success = FALSE;

        // A non-Meal argument returns FALSE. For a meal that already has an entry, the title and
        // body are refreshed from the meal, and its day aggregates are created or updated.
        if (m instanceof Meal) {
            Meal meal = (Meal) m;
            if (meal != null) {
                MealEntry mealEntry = getMealEntry(meal);
                if (mealEntry != null) {
                    mealEntry.setTitle(meal.getDescriptor());
                    mealEntry.setBody(meal.getNutritionMetricSummary());
                    /*
                     * Find and update/create the corresponding aggregate entries
                     */
                    getAggregateCalendar().createDayAggregates(meal);
                    success = TRUE;
                } else {
                    if (logger_c.isDebugEnabled())
                        logger_c.debug("mealEntry is null for meal, {}", meal.getDescriptor());
                    // A meal that has no entry is displayed only if it has been saved; an unsaved
                    // meal leaves success at FALSE.
                    if (meal.isSaved()) {
                        getMealCalendar().displayMeal(meal);
                        success = TRUE;
                    }
                }
            }
        }

        return success;
    }

    @Override
    public <M> Boolean updateData(M m) {
        Boolean success = FALSE;

        if (m instanceof Meal) {
            Meal meal = (Meal) m;
            if (meal != null) {
                MealEntry mealEntry = getMealEntry(meal);
                if (mealEntry != null) {
                    // The pane open on this entry is released before the entry is rewritten, so it
                    // leaves the minion set and is re-enabled.
                    discardMinion(mealEntry);
                    mealEntry.setTitle(meal.getDescriptor());
                    mealEntry.setBody(meal.getNutritionMetricSummary());
                    /*
                     * Find and update/create the corresponding aggregate entries
                     */
                    getAggregateCalendar().updateDayAggregates(meal);
                    success = TRUE;
                } else {
                    if (logger_c.isDebugEnabled())
                        logger_c.debug("mealEntry is null for meal, {}", meal.getDescriptor());
                    if (meal.isSaved()) {
                        MealCalendar<?> mealCalendar = getMealCalendar();
                        if (mealCalendar != null)
                            mealCalendar.displayMeal(meal);
                        // A saved meal reports success even if no meal calendar exists to display
                        // it.
                        success = TRUE;
                    }
                }
            }
        }

        return success;
    }

    @Override
    public <M> Boolean removeData(M m) {
        Boolean success = FALSE;
        String descriptor = null;
        Class<?> clazz = null;

        // The MealData branch finds the entry by hash and the calendar by its stored name. The
        // method returns FALSE when that name matches no calendar.
        if (m instanceof MealData) {
            MealData meal = (MealData)m;
            if (meal != null) {
                descriptor = meal.getDescriptor();
                clazz = m.getClass();
                AppCalendar<?> calendar = getCalendar(meal.getCalendarName());
                if (calendar != null) {
                    MealEntry mealEntry = getMealEntry(meal.getHash());
                    if (mealEntry != null)
                        calendar.removeEntry(mealEntry);
                    // The aggregates are updated and the map entry is dropped even when no
                    // MealEntry was found for the hash.
                    getAggregateCalendar().updateDayAggregates(meal);
                    removeMealEntry(meal.getHash(), mealEntry);

                    success = TRUE;
                } else {
                    if (logger_c.isDebugEnabled())
                        logger_c.debug("calendar is null for mealData = {}", meal.getDescriptor());
                }
            }
        } else if (m instanceof Meal) {
            Meal meal = (Meal)m;
            if (meal != null) {
                descriptor = meal.getDescriptor();
                clazz = m.getClass();
                AppCalendar<?> calendar = getCalendar(meal.getCalendarName());
                if (calendar != null) {
                    MealEntry mealEntry = getMealEntry(meal);
                    if (mealEntry != null)
                        calendar.removeEntry(mealEntry);
                    getAggregateCalendar().updateDayAggregates(meal);
                    removeMealEntry(meal, mealEntry);
                    // Only the Meal branch calls decouple() on the meal after its entry has been
                    // removed.
                    meal.decouple();

                    success = TRUE;
                } else if (logger_c.isDebugEnabled())
                    logger_c.debug("calendar is null for meal = {}", meal.getDescriptor());
            }
        }
        // Logs the entry count left after the removal, for either branch or for neither.
        if (logger_c.isDebugEnabled())
            logger_c.debug("descriptor = {}, class = {}, mealEntryCount = {}", descriptor, clazz == null ? null : clazz.getSimpleName(), getMealEntryCount());

        return success;
    }

    @Override
    public Boolean updateData(WorkOrder wo) {
        // A work order update does nothing here and always reports TRUE.
        return TRUE;
    }

    public static EntryViewBase<?> findEntryView(Entry<?> entry) {
        // Searches only the static day view, so it fails if called before initialize() has set
        // that view.
        return dayView.findEntryView(entry);
    }

    @SuppressWarnings("unused")
    private void processLoadEvent(LoadEvent e) {
        // Consuming the event stops it from travelling further; afterwards only its source class
        // is logged.
        e.consume();

        if (logger_c.isDebugEnabled()) {
            logger_c.debug("Processing Event {source {}}: {}", e.getSource().getClass(), e.toString());
        }
    }

    @SuppressWarnings("unused")
    private void processRequestEvent(RequestEvent e) {
        // Consumes a RequestEvent, then logs it.
        e.consume();

        if (logger_c.isDebugEnabled()) {
            logger_c.debug("Processing Event: {}", e.toString());
        }
    }

    private Entry<?> createMealEntry(DateControl.CreateEntryParameter p, String entityName) {
        // Delegates to MealEntry; the view's entry factory calls this with a null entity name.
        Entry<?> entry = MealEntry.createMealEntry(p, entityName);

        return entry;
    }

    private void processCalendarEvent(CalendarEvent e) {
        @SuppressWarnings("unchecked")
        EventType<? extends CalendarEvent> eventType = (EventType<? extends CalendarEvent>) e.getEventType();
        AppCalendar<?> sourceCalendar = null, targetCalendar = null;
        Boolean isAggregateCalendar = FALSE, isMealCalendar = FALSE;
        Meal meal = null;
        MealData dr = null;

        // These flags record which app calendar raised the event. The AppCalendar helpers decide
        // whether it is the aggregate calendar or the meal calendar.
        if (e.getSource() instanceof Calendar) {
            //noinspection unchecked
            sourceCalendar = (AppCalendar<MealEntry>) e.getSource();
            isAggregateCalendar = AppCalendar.isAggregateCalendar(sourceCalendar);
            isMealCalendar = AppCalendar.isMealCalendar(sourceCalendar);
        }

        if (e.getTarget() instanceof AppCalendar)
            //noinspection unchecked
            targetCalendar = (AppCalendar<MealEntry>) e.getTarget();

        MealEntry entry = (MealEntry) e.getEntry();
        // By CalendarFX's Entry.getRoot, a recurrence copy yields the entry it was made from,
        // while any other entry yields itself. Every branch below therefore works on the series'
        // root.
        MealEntry rootEntry = entry.getRoot();
        // Location, body and user-object changes are left out of the debug log.
        if (logger_c.isDebugEnabled() &&
            eventType != CalendarEvent.ENTRY_LOCATION_CHANGED &&
            eventType != MealCalendarEvent.ENTRY_BODY_CHANGED &&
            eventType != CalendarEvent.ENTRY_USER_OBJECT_CHANGED)
            logger_c.debug("Processing Event {} for entry.title = {}, source = {}, target = {}", eventType, rootEntry.getTitle(),
                    Objects.isNull(sourceCalendar) ? "null" : sourceCalendar.getName(),
                    Objects.isNull(targetCalendar) ? "null" : targetCalendar.getName());

        switch(CalendarEventEnum.get(eventType)) {
            case bodyChangeEvent_c:
                e.consume();
                break;
            case calendarChangeEvent_c:
                // Existence is checked by title. If a Meal with the same title is already stored,
                // no new meal is created from the entry.
                Boolean exists = DbGraphIf.exists(Meal.class, rootEntry.getTitle());
                // An entry with no old calendar and a new calendar has just been added. In the
                // meal calendar it becomes a new Meal, which is registered in the entry map before
                // it is saved.
                if (e.getOldCalendar() == null && e.getCalendar() != null) {
                    // New entry
                    if (isMealCalendar) {
                        if (!exists) {
                            meal = Meal.createMeal(rootEntry);

                            addMealEntry(meal, rootEntry);
                            Boolean success = meal.save();
                            // The aggregates, the saved notice and the meal editor follow only a
                            // successful save. The meals list is opened whenever it is not active,
                            // even after a failed save.
                            if (success) {
                                getAggregateCalendar().createDayAggregates(meal);
                                ResourceManager.postSaved(Meal.title_c, meal.getDescriptor());
                                ControllerMeal.launch(meal);
                            }

                            if (!ControllerMeals.isActive())
                                ControllerMeals.launch();
                        }
                    } else if (isAggregateCalendar) {
                    }
                } else if (e.getOldCalendar() != null && e.getCalendar() == null) {
                    // Entry is being removed
                    meal = rootEntry.getUserObject();
                    if (meal != null) {
                        if (meal.exists()) {
                            removeData(meal);
                        }
                        if (MealCalendar.isMealPreserved(meal)) {
                            MealCalendar.removePreservedMeal(meal);
                        } else
                            meal.destroy();
                    }
                }
                // The event is consumed after either branch, so it does not reach handlers further
                // up.
                e.consume();
                break;
            case intervalChangeEvent_c:
                // Interval changes are passed on only for entries in the meal calendar.
                if (!e.isConsumed() && isMealCalendar)
                    getMealCalendar().processIntervalChange(rootEntry);
                e.consume();
                break;
            case fullDayChangeEvent_c:
                // Full-day and location changes are only flagged on the entry. The commit happens
                // when the pop-over closes.
                if (!e.isConsumed())
                    rootEntry.setFullDayChanged(TRUE);
                e.consume();
                break;
            case locationChangeEvent_c:
                if (!e.isConsumed())
                    rootEntry.setLocationChanged(TRUE);
                e.consume();
                break;
            case popOverClosedCalendarEvent_c:
                // Closing the pop-over is the point where flagged edits on a changed entry with a
                // Meal are copied into the meal's data request and saved. The original start, rule
                // and end are read before save() and then handed to the aggregate calendar.
                if (!e.isConsumed() && rootEntry.isChanged() && ((meal = rootEntry.getUserObject()) != null)) {
                    clearMinions();

                    if ((dr = (MealData)meal.getDataRequest()) == null)
                        dr = meal.createDataRequest();

                    /*
                     * Move to new calendar
                     */
                    if (rootEntry.isCalendarChanged())
                        dr.setCalendarName(rootEntry.getCalendar().getName());
                    if (rootEntry.isFullDayChanged())
                        dr.setFullDay(rootEntry.isFullDay());
                    if (rootEntry.isLocationChanged())
                        dr.setLocation(rootEntry.getLocation());
                    if (rootEntry.isMinimumDurationChanged())
                        dr.setMinimumDuration(rootEntry.getMinimumDuration());
                    Boolean startTimeChange = rootEntry.isStartTimeChanged();
                    Instant originalStart = dr.getOriginalInstant();
                    Boolean recurrenceChange = rootEntry.isRecurrenceChanged();
                    String originalRRule = dr.getOriginalRecurrenceRule();
                    LocalDate originalREnd = dr.getOriginalRecurrenceEnd();
                    Boolean success = meal.save();
                    // resetChanged runs only on a successful save. After a failed save the flags
                    // stay set, so the next pop-over close tries to commit again.
                    if (success) {
                        ResourceManager.postSaved(Meal.title_c, meal.getDescriptor());

                        rootEntry.resetChanged();

                        if (startTimeChange)
                            getAggregateCalendar().processIntervalChangeAggregates(rootEntry, originalStart);
                        // A recurrence change rebuilds the aggregates and then forces the open
                        // page to redraw.
                        if (recurrenceChange) {
                            getAggregateCalendar().processRecurrenceChangeAggregates(rootEntry, originalStart, originalRRule, originalREnd);
                            refreshSelectedPage();
                        }
                    }
                }
                e.consume();
                break;
            case recurrenceRuleChangeEvent_c:
                meal = rootEntry.getUserObject();
                // Recurrence rule changes go to the meal calendar unless the event has already
                // been consumed.
                if (!e.isConsumed())
                    getMealCalendar().processRecurrenceChange(rootEntry);
                e.consume();
                break;
            case titleChangeEvent_c:
                // A changed title reloads the agenda, which lists entries by title.
                if (!e.isConsumed())
                    calendarView.getDayPage().getAgendaView().refreshData();
                e.consume();
                break;
            case userObjectChangeEvent_c:
                e.consume();
                break;
            // Event types with no case are logged as warnings and are not consumed.
            default:
                if (logger_c.isWarnEnabled())
                    logger_c.warn("Unhandled event type = {}", eventType);
        }
    }

    private void refreshSelectedPage() {
        // Moving the date away and back again forces the selected page to redraw
        if (calendarView.getSelectedPage() == CalendarView.Page.DAY) {
            LocalDate ld = dayView.getDate();
            dayView.setDate(ld.plusDays(1L));
            Platform.runLater(() -> dayView.setDate(ld));
        } else if (calendarView.getSelectedPage() == CalendarView.Page.WEEK) {
            LocalDate ld = weekView.getDate();
            weekView.setDate(ld.plusDays(7L));
            Platform.runLater(() -> weekView.setDate(ld));
        }
    }

    public List<MealEntry> getSelected() {
        ObservableSet<Entry<?>> entries = null;
        // Selections come from the view that belongs to the open page. Any page other than day,
        // week or month yields an empty list.
        if (calendarView.getSelectedPage() == CalendarView.Page.DAY)
            entries = dayView.getSelections();
        else if (calendarView.getSelectedPage() == CalendarView.Page.WEEK)
            entries = weekView.getSelections();
        else if (calendarView.getSelectedPage() == CalendarView.Page.MONTH)
            entries = monthView.getSelections();

        List<MealEntry> selections;
        if (entries == null)
            selections = new LinkedList<>();
        else {
            // Selected entries that are not MealEntry objects are dropped.
            selections = entries.stream()
                    .filter(e -> (e instanceof MealEntry))
                    .map(e -> (MealEntry) e)
                    .collect(Collectors.toList());
        }

        return selections;
    }

    public void discardMinion(MealEntry entry) {
        // A null entry does nothing. Otherwise each pane whose entry equals the given one is
        // removed from the set and re-enabled; the loop runs over a copy, so removal is allowed.
        if (entry != null) {
            for (Object o : getMinions()) {
                if (o instanceof MealEntryPopOverContentPane) {
                    MealEntryPopOverContentPane po = (MealEntryPopOverContentPane) o;
                    if (po.getEntry() instanceof MealEntry) {
                        MealEntry poMealEntry = (MealEntry) po.getEntry();
                        if (entry.equals(poMealEntry)) {
                            removeMinion(o);
                            po.setDisable(false);
                        }
                    }
                }
            }
        }
    }

    public void hideMinions() {
        Collection<Object> minions = getMinions();

        // Each pane's pop-over is hidden at once with a zero duration. An exception from one pane
        // is logged, so the remaining panes are still hidden. The set itself is left as it is;
        // close() clears it afterwards.
        for(Object o : minions) {
            if (o instanceof MealEntryPopOverContentPane) {
                MealEntryPopOverContentPane po = (MealEntryPopOverContentPane) o;
                PopOver pop = po.getPopOver();
                try {
                    pop.hide(Duration.ZERO);
                } catch (Exception ex) {
                    logException(ex);
                }
            }
        }
    }

    @Override
    @FXML
    public void close(Event event) {
        try {
            // The event is consumed before closing, and any exception from close() is logged
            // rather than passed on.
            event.consume();
            close();
        } catch (Exception e) {
            logException(e);
        }
    }

    @Override
    public void close() {
        // Handlers come off first, while the calendars are still registered. Next the pop-overs
        // are hidden and the window is unregistered, and the stage is closed if it is showing.
        // Last, the shared static state is cleared so that a new window starts empty.
        removeEventHandlers();
        hideMinions();

        String instanceName = getInstanceName();
        ResourceManager.removeWindow(instanceName);
        if (getStage().isShowing())
            closeStage();

        clearMinions();
        MealCalendar.clearPreservedMeals();
        AppCalendar.clearCalendarMap();
        resetOrdinal();
        AppCalendar.clearMealEntryMap();
    }

    @Override
    public String getHelpReference() {
        return "#Calendar Panel";
    }

    @Override
    public String getResourceName() { return resourceName(); }
    @Override
    @FXML
    public void help(ActionEvent event) { ControllerHelp.launch(this.getHelpReference()); }

    /**
     * The resource name comes from ProvisionIf. launch() and getController() use it as the key for
     * this window.
     */
    static String resourceName() { return ProvisionIf.getCalendarResourceName(); }
    static void launch() {
        String resourceName_c = resourceName();
        // A new stage is created and shown only if no window is active under the resource name; it
        // is placed at the tiled vertical offset. Otherwise the existing controller's window is
        // brought to the front.
        if (!ResourceManager.isWindowActive(resourceName_c)) {
            Stage stage = ControllerIf.create(class_c, title_c, resourceName_c, null, null, null, stageTiledOffset_c);
            stage.setY(stageTiledOffset_c);
            stage.show();
        } else
            getController().toFront();
    }

    /**
     * Looks up the controller registered under this window's resource name and casts it to this
     * class.
     */
    public static ControllerCalendar getController() { return (ControllerCalendar) ControllerIf.getController(resourceName()); }

    public void displayMealEntries() {
        // Only logs the agenda's date and its look-back and look-ahead days; nothing is displayed.
        DayPage dayPage = calendarView.getDayPage();
        AgendaView agendaView = dayPage.getAgendaView();
        if (logger_c.isDebugEnabled())
            logger_c.debug("AgendaView: date = {}, lookBack={}, lookAhead={}", agendaView.getDate().toString()
                    , String.valueOf(agendaView.getLookBackPeriodInDays())
                    , String.valueOf(agendaView.getLookAheadPeriodInDays()));
    }

    @SuppressWarnings("unused")
    private void traceVisableArtifacts() {
        // Logs at debug level whether each page and its inner views are visible.
        DayPage dayPage = calendarView.getDayPage();
        WeekPage weekPage = calendarView.getWeekPage();
        MonthPage monthPage = calendarView.getMonthPage();
        YearPage yearPage = calendarView.getYearPage();

        if (logger_c.isDebugEnabled())
            logger_c.debug("isVisible: dayPage = {}, weekPage = {}, monthPage = {}, yearPage = {}"
                    , dayPage.isVisible(), weekPage.isVisible(), monthPage.isVisible(), yearPage.isVisible());

        YearMonthView yearMonthView = dayPage.getYearMonthView();
        // At this point yearView still refers to the static field, because the local variable of
        // that name is declared further down. The locals declared later shadow the static view
        // fields from their declaration onward.
        YearMonthView yearMonthView2 = yearView.getMonthView(Month.JANUARY);
        AgendaView agendaView = dayPage.getAgendaView();
        DetailedDayView detailedDayView = dayPage.getDetailedDayView();
        AllDayView allDayView = detailedDayView.getAllDayView();
        TimeScaleView timeScaleView = detailedDayView.getTimeScaleView();
        DayView dayView = detailedDayView.getDayView();

        if (logger_c.isDebugEnabled())
            logger_c.debug("isVisable: dayPage={}, yearMonthView={}, yearMonthView2={}, agendaView={}, detailedDayView={}, allDayView={}, timeScaleView={}, dayView={}"
                            , dayPage.isVisible(), yearMonthView.isVisible(), yearMonthView2.isVisible(), agendaView.isVisible(), detailedDayView.isVisible()
                            , allDayView.isVisible(), timeScaleView.isVisible(), dayView.isVisible());

        DetailedWeekView detailedWeekView = weekPage.getDetailedWeekView();
        AllDayView allDayView2 = detailedWeekView.getAllDayView();
        WeekTimeScaleView weekTimeScaleView = detailedWeekView.getTimeScaleView();
        WeekView weekView = detailedWeekView.getWeekView();
        ObservableList<WeekDayView> weekDayViews = weekView.getWeekDayViews();

        if (logger_c.isDebugEnabled())
            logger_c.debug("isVisable: weekPage={}, detailedWeekView={}, allDayView2={}, weekTimeScaleView={}, weekView={}, weekDayViews={}"
                    , weekPage.isVisible(), detailedWeekView.isVisible(), allDayView2.isVisible(), weekTimeScaleView.isVisible(), weekView.isVisible(), weekDayViews.toString());

        MonthView monthView = monthPage.getMonthView();
        if (logger_c.isDebugEnabled())
            logger_c.debug("isVisable: monthPage={}, monthView={}"
                    , monthPage.isVisible(), monthView.isVisible());

        MonthSheetView monthSheetView = yearPage.getMonthSheetView();
        YearView yearView = yearPage.getYearView();
        if (logger_c.isDebugEnabled())
            logger_c.debug("isVisable: yearPage={}, monthSheetView={}, yearView={}"
                    , yearPage.isVisible(), monthSheetView.isVisible(), yearView.isVisible());
    }

}
