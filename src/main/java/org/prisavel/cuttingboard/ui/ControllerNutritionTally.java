/*
 * Runs a JavaFX window that totals the nutrition of a set of meals over a date range and shows it
 * as per-day averages in a label-style grid. The static launch builds a window name from the
 * parameters. It then either brings an open window of that name forward or creates a stage and
 * paints it through updateData before showing it. After that, meal and preference events from the
 * Lighthouse hub add, repaint or remove meals, each time replacing the parameter record and
 * repainting the whole grid. A static stock shared by all instances handles window placement, and
 * close unregisters the window, its stock entry and its event handlers.
 */
package org.prisavel.cuttingboard.ui;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.fxml.FXML;
import javafx.geometry.HPos;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.contexts.Aggregate;
import org.prisavel.cuttingboard.contexts.DailyNutrition;
import org.prisavel.cuttingboard.contexts.NutrientMetric;
import org.prisavel.cuttingboard.contexts.WorkOrder;
import org.prisavel.cuttingboard.contexts.requests.MealData;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.event.AppEventEnum;
import org.prisavel.cuttingboard.event.Lighthouse;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.interfaces.property.Named;
import org.prisavel.cuttingboard.model.meal.Meal;
import org.prisavel.cuttingboard.ui.artifact.Stock;
import org.prisavel.cuttingboard.ui.interfaces.ControllerEventReceiverIf;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.ui.interfaces.ControllerNutritionIf;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.Lit;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.prisavel.cuttingboard.utility.measure.FoodUnitReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance per open tally window; userData holds the meals and range currently shown, and each
 * add or remove replaces it with a new record.
 */
public class ControllerNutritionTally implements ControllerEventReceiverIf, ControllerNutritionIf {
    //region ENTITY

    static final String managedObject_c = "Nutrition Tally";
    /**
     * Base row height in pixels; the footnote row is three of these tall, so 60 pixels.
     */
    private static final Integer rowHeight = 20;
    /**
     * Grid index of the last row laid out in the FXML; rows after it are built at runtime, and
     * each dynamic paint shrinks the grid back to it.
     */
    private static final Integer fixedLastRowIndex = 24;
    /**
     * Immutable input for one window. daysIncluded is the divisor for per-day averages, meals are
     * the meals summed, and descriptor is matched against the day, week and month spans in
     * addData. All components also feed the window's instance name.
     */
    public record NutritionTallyParameters(String descriptor, LocalDate start, LocalDate end, Long daysIncluded, Collection<Meal> meals){};
    /**
     * Parameters currently painted; set through setUserData and replaced by a new record when
     * meals are added or removed.
     */
    private NutritionTallyParameters userData;
    /**
     * The class is looked up at load time so the logger and window title refer to this controller
     * class.
     */
    private static final Class<?> controllerClass = MethodHandles.lookup().lookupClass();
    private static final Logger logger = LoggerFactory.getLogger(controllerClass);
    @Override
    public Logger getLogger() {
        return logger;
    }
    @Override
    public Parent getRoot() {return nutritionTallyPane;}
    private static final String title = UiUtility.getTitleFromUiClassName( controllerClass );
    /**
     * Row index of the last runtime-added nutrient row; the footnote is placed just after it.
     */
    Integer nutrientLastRowId = fixedLastRowIndex;
    /**
     * Extra pixel offset added to the stock's cascade offset when placing a new window.
     */
    public static final Double nutritionTallyFirstPanelOffset_c = 150.0;
    /**
     * Shared by all tally windows: maps each instance name to its parameters and supplies the
     * cascade offset and last-stage tracking that launch and close use.
     */
    protected static Stock<Named,NutritionTallyParameters,Object> stock = new Stock<>();

    // endregion

    //region FXML

    @FXML private Parent nutritionTallyPane;
    @FXML private ImageView helpImage;
    @FXML private ScrollPane scrollPane;
    @FXML private GridPane gridPane;
    @FXML private Label warningsLabel;
    @FXML private Label descriptorLabel;

    @FXML private Label caloriesLabel;
    @FXML private Label totalFat;
    @FXML private Label totalFatAmount;
    @FXML private TextFlow totalFatPDV;
    @FXML private Label saturatedFat;
    @FXML private Label saturatedFatAmount;
    @FXML private TextFlow saturatedFatPDV;
    @FXML private Label transFat;
    @FXML private Label transFatAmount;
    @FXML private TextFlow transFatPDV;
    @FXML private Label polyunsaturatedFat;
    @FXML private Label polyunsaturatedFatAmount;
    @FXML private TextFlow polyunsaturatedFatPDV;
    @FXML private Label monounsaturatedFat;
    @FXML private Label monounsaturatedFatAmount;
    @FXML private TextFlow monounsaturatedFatPDV;
    @FXML private Label unsaturatedFat;
    @FXML private Label unsaturatedFatAmount;
    @FXML private TextFlow unsaturatedFatPDV;
    @FXML private Label cholesterol;
    @FXML private Label cholesterolAmount;
    @FXML private TextFlow cholesterolPDV;

    @FXML private Label sodium;
    @FXML private Label sodiumAmount;
    @FXML private TextFlow sodiumPDV;
    @FXML private Label totalCarbohydrate;
    @FXML private Label totalCarbohydrateAmount;
    @FXML private TextFlow totalCarbohydratePDV;
    @FXML private Label dietaryFiber;
    @FXML private Label dietaryFiberAmount;
    @FXML private TextFlow dietaryFiberPDV;
    @FXML private Label totalSugars;
    @FXML private Label totalSugarsAmount;
    @FXML private TextFlow totalSugarsPDV;
    @FXML private Label addedSugars;
    @FXML private Label addedSugarsAmount;
    @FXML private TextFlow addedSugarsPDV;
    @FXML private Label protein;
    @FXML private Label proteinAmount;
    @FXML private TextFlow proteinPDV;
    @FXML private VBox nutrientsVbox;

    @Override
    public void setUserData(Object data) {
        // The cast throws ClassCastException for anything other than a NutritionTallyParameters.
        userData = (NutritionTallyParameters)data;
    }

    private static String createInstanceName(NutritionTallyParameters parameters){
        // Joins resource name, descriptor, start, end, day count, meal count and the record's
        // hashCode with colons. The language derives a record's hashCode from all its components,
        // so equal parameters yield the same name and launch reuses that window.
        StringBuffer sb = new StringBuffer(resourceName());
        sb.append(":");
        sb.append(parameters.descriptor);
        sb.append(":");
        sb.append(parameters.start());
        sb.append(":");
        sb.append(parameters.end());
        sb.append(":");
        sb.append(parameters.daysIncluded());
        sb.append(":");
        sb.append(String.valueOf(parameters.meals().size()));
        sb.append(":");
        sb.append(String.valueOf(parameters.hashCode()));
        return sb.toString();
    }

    @FXML
    public void initialize(){
        // Setup runs later on the JavaFX application thread, so event handlers are registered and
        // the help image is loaded only after this method has returned.
        Platform.runLater(()->{
            if(logger.isDebugEnabled()){
                logger.debug("Initializing ...");
            }
            addEventHandlers();
            warningsLabel.setStyle( " -fx-text-fill: rgb(205,92,92); ");
            // The question-mark icon is read from the classpath under the file name ProvisionIf
            // supplies; clicking it goes to the help handler.
            helpImage.setImage( new Image( getClass().getClassLoader().getResourceAsStream( ProvisionIf.getQuestionMarkImageFileName())));
            helpImage.setOnMouseClicked(e->processMouseClickOnHelp(e));

        });
    }
    /**
     * Looks up the named nutrient and, when more than one day is covered, divides its total by the
     * day count before handing the per-day Amount to the Amount-based overload. For example, 90 g
     * of fat over 3 days is passed on as 30 g. A missing nutrient is logged and passed on as a
     * null amount, and that overload's result is returned.
     */
    private Boolean setDailyValueProperties(Aggregate<NutrientMetric> aggregate, Long dayCount, String nutrientName, Label amountLabel, String nutrientDvName, TextFlow pdvTextFlow, Boolean zeroOut, Boolean hideUndefined, Boolean measScale, Integer numSignificantDigits){
        NutrientMetric nMetric = null;
        Amount amount = null;
        if( (nMetric = aggregate.get(nutrientName)) != null){
            amount = nMetric.getAmount();
        }else{
            if(logger.isDebugEnabled()){
                logger.debug("Nutrient not present in nutrition: {}", nutrientName);
            }
        }
        if( amount != null && dayCount > 1){
            amount = amount.divideBy(dayCount);
        }
        Boolean success = setDailyValueProperties(amount, amountLabel, nutrientDvName, pdvTextFlow, zeroOut, hideUndefined, measScale, numSignificantDigits);
        return success;
    }
    @Override
    public void addEventHandlers(){
        Lighthouse lh = Lighthouse.getInstance();
        lh.addEventHandler(AppEvent.DATABASE_EVENT_TYPE, this::processEvent );
        lh.addEventHandler(AppEvent.MEAL_EVENT_TYPE, this::processEvent );
        lh.addEventHandler(AppEvent.PREFERENCES_CHANGED_DAILY_VALUES, this::processEvent );
    }
    @Override
    public void removeEventHandlers(){
        Lighthouse lh = Lighthouse.getInstance();
        lh.removeEventHandler(AppEvent.DATABASE_EVENT_TYPE, this::processEvent );
        lh.removeEventHandler(AppEvent.MEAL_EVENT_TYPE, this::processEvent );
        lh.removeEventHandler(AppEvent.PREFERENCES_CHANGED_DAILY_VALUES, this::processEvent );
    }
    @Override
    public void processEvent(AppEvent e){
        // A null collection causes the event to be ignored entirely, even a preference change.
        EventType<? extends Event> eventType = e.getEventType();
        Collection<?> ms = e.getCollection();
        if(ms != null){
            if(logger.isDebugEnabled()){
                logger.debug("Processing {} with collection size = {}", eventType, String.valueOf(ms.size()));
            }
            // The pane must already be in a shown scene, since the stage is taken from its window
            // in order to raise it.
            Stage stage = (Stage) nutritionTallyPane.getScene().getWindow();
            AppEventEnum type = AppEventEnum.get(eventType.getName());
            // A daily-value preference change repaints the current parameters whatever the
            // collection holds.
            if(type == AppEventEnum.PreferencesChangedDailyValues_c){
                updateData(userData);
                stage.toFront();
            }
            else{
                for (Object o : ms) {
                    // MealData entries are resolved to the stored Meal by descriptor, so both
                    // kinds go through the same switch.
                    if(o instanceof MealData md){ o = Meal.get(md.getDescriptor()); }
                    if(o instanceof Meal m){
                        if (m != null) {
                            switch (type){
                                case MealAdded_c:
                                    // An added meal is taken only if it is not already listed, and
                                    // addData also checks the span and date range; the window is
                                    // raised only when the meal was actually added.
                                    if(!userData.meals().contains(m)){
                                        if(addData(m)){
                                            stage.toFront();
                                        }
                                    }
                                    break;
                                case MealChanged_c:
                                case MealsChanged_c:
                                case MealProposal_c:
                                    // Changes and proposals only concern windows that already
                                    // contain the meal, as decided by the meal's equals through
                                    // contains.
                                    if(userData.meals().contains(m)){
                                        if(updateData(m)){
                                            stage.toFront();
                                        }
                                    }
                                    break;
                                case MealRemoved_c:
                                    if(userData.meals().contains(m)){
                                        // Removing the last meal closes this window from inside
                                        // removeData.
                                        removeData(m);
                                    }
                                    break;
                                default:
                                    if (logger.isDebugEnabled()) {
                                        logger.debug(MessageFormat.format(TextI18n.getString("Event.UNHANDLED_FOR"), eventType, m.getClass().getSimpleName(), m.getDescriptor()));
                                    }
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }
    @Override
    public <M> Boolean addData(M m) {
        Boolean success = Boolean.FALSE;
        // The cast assumes a Meal; any other type throws ClassCastException.
        Meal meal = (Meal)m;
        NutritionTallyParameters p = userData;
        String action = p.descriptor;
        // Only the day, week and month spans accept new meals; any other descriptor leaves the
        // data unchanged and returns false.
        if("for the day".equals(action) || "for the week".equals(action) || "for the month".equals(action)){
            LocalDate sd = p.start();
            LocalDate ed = p.end();
            LocalDate md = meal.getLocalStartDate();
            // The range is inclusive at both ends, so a meal starting on the start or end date is
            // added; a meal outside it is ignored and false is returned.
            if(md.isBefore(sd) || md.isAfter(ed)) {
            }else{
                // The meals are copied into a new list and a new record is built with the same
                // daysIncluded, so additions do not change the per-day divisor.
                Collection<Meal> meals = new LinkedList<>(p.meals());
                meals.add(meal);
                userData = new NutritionTallyParameters(action, sd, ed, p.daysIncluded, meals );
                updateData(userData);
                success = Boolean.TRUE;
            }
        }
        return success;
    }
    @Override
    public <M> Boolean updateData(M m) {
        Boolean success = Boolean.FALSE;
        NutritionTallyParameters p = userData;
        // Repaints the whole tally from userData only when the argument is one of its meals; the
        // argument is not used beyond that check.
        if(p.meals().contains(m)){
            updateData(userData);
            success = Boolean.TRUE;
        }
        return success;
    }
    @Override
    public <M> Boolean removeData(M m) {
        Boolean success = Boolean.FALSE;
        Meal meal = (Meal)m;
        NutritionTallyParameters p = userData;
        // Works on a copy so the previous record's collection is left as it was; true is returned
        // whenever the meal was present, including when the window closes.
        if(p.meals().contains(m)){
            Collection<Meal> meals = new LinkedList<>( p.meals());
            meals.remove(meal);
            if(meals.size() > 0) {
                userData = new NutritionTallyParameters(p.descriptor(), p.start(), p.end(), p.daysIncluded(), meals);
                updateData(userData);
            }else{
                // With no meals left to tally, the window closes instead of painting an empty
                // label.
                close(new ActionEvent());
            }
            success = Boolean.TRUE;
        }
        return success;
    }
    @Override
    public Boolean updateData(WorkOrder workOrder) {
        // Work orders are accepted without any repaint.
        return Boolean.TRUE;
    }

    public void updateData(NutritionTallyParameters parameters) {
        Collection<Meal> meals = parameters.meals();
        // Null or empty meals only log a warning and leave the window as it was.
        if(meals != null && !meals.isEmpty()) {
            Integer mealCount = meals.size();
            Long dayCount = parameters.daysIncluded();
            // Builds the description: for example, 5 meals over 2 days read "5 meals across 2 days
            // are averaged", while a count of 1 selects the singular "day is".
            StringBuffer sb = new StringBuffer("The type of aggregated meal nutrition is: ");
            sb.append(parameters.descriptor());
            sb.append(".");
            sb.append(" Meals range from ").append(parameters.start()).append(" to ").append(parameters.end()).append(".");
            sb.append(" ");
            sb.append(mealCount.toString());
            sb.append(" meals across ");
            sb.append(dayCount);
            if(dayCount == 1l){
                sb.append(" day is");
            }else{
                sb.append(" days are");
            }
            sb.append(" averaged to achieve per day amounts.");
            sb.append(" ");
            // Distinct meal descriptors, sorted alphabetically by the TreeSet, are listed one per
            // line with no separator after the last.
            TreeSet<String> descriptors = new TreeSet<>(meals.stream().map(m->m.getDescriptor()).collect(Collectors.toSet()));
            int descriptorCount = descriptors.size();
            if(descriptorCount > 0) {
                sb.append(" Included meals:\n");
                int count = 0;
                for (String descriptor : descriptors) {
                    sb.append(descriptor);
                    if(++count < descriptorCount){
                        sb.append(Lit.eol_c);
                    }
                }
            }
            descriptorLabel.setText(sb.toString());
            // Sums the meals into per-day nutrition; its aggregate feeds the fixed rows and its
            // data list feeds the dynamic rows.
            DailyNutrition dn = DailyNutrition.create(meals, dayCount);
            Aggregate<NutrientMetric> dnAggregate = dn.getAggregate();
            List<DailyNutrition.DailyNutrientData> dnData = dn.getNutritionData();
            // With no nutrient data the fixed and dynamic rows keep their previous contents, but
            // the footnote is still painted.
            if(!dnData.isEmpty()) {
                // A red "E" flags that some meal has empty servings; otherwise the warning is
                // cleared.
                if(dn.hasEmptyServings()){
                    warningsLabel.setText("E");
                }else{
                    warningsLabel.setText("");
                }
                paintCalories(dnAggregate, dayCount);
                paintNutritionCommon(dnAggregate, dayCount);
                paintNutritionDynamic(dnData);
            }
            // The footnote goes after the last dynamic row, and then the stage resizes to fit the
            // new grid.
            paintFootNote();
            ((Stage)nutritionTallyPane.getScene().getWindow()).sizeToScene();
        }else {
            if(logger.isWarnEnabled()){
                logger.warn(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "recipe"));
            }
        }
    }
    private void paintCalories(Aggregate<NutrientMetric> dnAggregate, Long dayCount) {
        NutrientMetric nMetric = null;
        Float atwaterCalories = null;
        // Atwater specific factors are preferred, then Atwater general factors; separately, plain
        // kcal is preferred over kJ converted by kJoulePerKCalorie_c.
        if( (nMetric = dnAggregate.get("Energy (Atwater Specific Factors)")) != null) {
            atwaterCalories = nMetric.getAmount().getFloatValue();
        }else if( (nMetric = dnAggregate.get("Energy (Atwater General Factors)")) != null) {
            atwaterCalories = nMetric.getAmount().getFloatValue();
        }
        Float calories = null;
        if( (nMetric = dnAggregate.get("Energy (KCAL)")) != null) {
            calories = nMetric.getAmount().getFloatValue();
        }else if( (nMetric = dnAggregate.get("Energy (KJ)")) != null) {
            calories = nMetric.getAmount().getFloatValue()/ FoodUnitReference.kJoulePerKCalorie_c;
        }
        // An Atwater value, when present, always replaces the kcal or kJ value; otherwise the kcal
        // or kJ value is used.
        if(calories == null){
            calories = atwaterCalories;
        }else if(atwaterCalories != null){
            calories = atwaterCalories;
        }
        String caloriesPerServingText = "0";
        // The total is divided by the day count, and Utility.roundingFactor_c is added before
        // intValue truncates it. For example, 4200 kcal over 3 days gives 1400 before that step.
        // With no energy nutrient the label shows 0.
        if(calories != null){
            calories = calories/dayCount;
            calories += Utility.roundingFactor_c;
            caloriesPerServingText = String.valueOf(calories.intValue());
        }
        caloriesLabel.setText(caloriesPerServingText);
    }
    private void paintNutritionCommon(Aggregate<NutrientMetric> dnAggregate, Long dayCount) {
        // Each row takes the first nutrient name the aggregate contains, so sources that name fat,
        // carbohydrate, fiber or sugars differently still fill the same row.
        String nutrientDescriptor = dnAggregate.isPresent("Total lipid (fat)")? "Total lipid (fat)":"Total fat (NLEA)";
        setDailyValueProperties(dnAggregate, dayCount, nutrientDescriptor, totalFatAmount, "Fat", totalFatPDV, true, true, false, Utility.threeSigDigs_c );
        setDailyValueProperties(dnAggregate, dayCount, "Fatty acids, total saturated", saturatedFatAmount, "Saturated Fat", saturatedFatPDV, true, true, false, Utility.threeSigDigs_c );
        // Trans fat and total sugars pass a null daily-value name, while polyunsaturated,
        // monounsaturated and unsaturated fats are all measured against the Fat daily value.
        setDailyValueProperties(dnAggregate, dayCount, "Fatty acids, total trans", transFatAmount, null, transFatPDV, true, true, false, Utility.threeSigDigs_c );
        setDailyValueProperties(dnAggregate, dayCount, "Fatty acids, total polyunsaturated", polyunsaturatedFatAmount, "Fat", polyunsaturatedFatPDV, true, true, false, Utility.threeSigDigs_c );
        setDailyValueProperties(dnAggregate, dayCount, "Fatty acids, total monounsaturated", monounsaturatedFatAmount, "Fat", monounsaturatedFatPDV, true, true, false, Utility.threeSigDigs_c );
        setDailyValueProperties(dnAggregate, dayCount, "Fatty acids, total unsaturated", unsaturatedFatAmount, "Fat", unsaturatedFatPDV, true, true, false, Utility.threeSigDigs_c );
        setDailyValueProperties(dnAggregate, dayCount, "Cholesterol", cholesterolAmount, "Cholesterol", cholesterolPDV, true, true, false, Utility.threeSigDigs_c );
        setDailyValueProperties(dnAggregate, dayCount, "Sodium, Na", sodiumAmount, "Sodium", sodiumPDV, true, true, false, Utility.threeSigDigs_c );

        // Falls through by difference, by summation and Carbohydrates to Carbohydrate, which is
        // used even when absent and then gives a null amount.
        nutrientDescriptor = dnAggregate.isPresent("Carbohydrate, by difference")?"Carbohydrate, by difference":(dnAggregate.isPresent("Carbohydrate, by summation")?"Carbohydrate, by summation":(dnAggregate.isPresent("Carbohydrates")?"Carbohydrates":"Carbohydrate"));
        setDailyValueProperties(dnAggregate, dayCount, nutrientDescriptor, totalCarbohydrateAmount, "Carbohydrate", totalCarbohydratePDV, true, true, false, Utility.threeSigDigs_c );

        nutrientDescriptor = dnAggregate.isPresent("Fiber, total dietary")?"Fiber, total dietary":"Total dietary fiber (AOAC 2011.25)";
        setDailyValueProperties(dnAggregate, dayCount, nutrientDescriptor, dietaryFiberAmount, "Fiber", dietaryFiberPDV, true, true, false, Utility.threeSigDigs_c );

        nutrientDescriptor = dnAggregate.isPresent("Sugars, total including NLEA")?"Sugars, total including NLEA":"Sugars, Total";
        setDailyValueProperties(dnAggregate, dayCount, nutrientDescriptor, totalSugarsAmount, null, totalSugarsPDV, true, true, false, Utility.threeSigDigs_c );
        setDailyValueProperties(dnAggregate, dayCount, "Sugars, added", addedSugarsAmount, "Added Sugars", addedSugarsPDV, true, true, false, Utility.threeSigDigs_c );

        setDailyValueProperties(dnAggregate, dayCount, "Protein", proteinAmount, "Protein",proteinPDV, true, true, false, Utility.threeSigDigs_c );
    }
    private void paintNutritionDynamic(List<DailyNutrition.DailyNutrientData> dnData) {
        // Drop the rows added by a previous paint, keeping the fixed rows
        int lastRowIndex = gridPane.getRowConstraints().size() - 1;
        // Working from the highest index down, removes the children placed in that row and its
        // constraint until only rows 0 to 24 remain. For example, 30 constraints drop rows 29 to
        // 25. This relies on row indices matching constraint positions.
        while (lastRowIndex > fixedLastRowIndex) {
            Integer lastRow = lastRowIndex;
            gridPane.getChildren().removeIf(node -> lastRow.equals(GridPane.getRowIndex(node)));
            gridPane.getRowConstraints().remove(lastRowIndex--);
        }
        // Resets the footnote anchor so this paint counts rows from the fixed block again.
        if(nutrientLastRowId != fixedLastRowIndex){
            nutrientLastRowId = fixedLastRowIndex;
        }
        RowConstraints rc = null;
        // Each nutrient gets one new row, starting at index 25.
        Integer newRowId = fixedLastRowIndex + 1;
        for(DailyNutrition.DailyNutrientData d : dnData) {
            String nutrientName = d.descriptor();
            String amountText = d.amountText();
            String newRowIdAsString = newRowId.toString();
            // The constructor text is a placeholder immediately replaced by setText; long names
            // are cut at 250 pixels with an ellipsis.
            Label nutrientNameLabel = new Label("nutrientRow" + newRowIdAsString);
            nutrientNameLabel.setMaxWidth(250d);
            nutrientNameLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
            nutrientNameLabel.setText(nutrientName);
            GridPane.setMargin(nutrientNameLabel, nameLayoutInset_c);
            nutrientNameLabel.setLayoutX(100);
            nutrientNameLabel.setLayoutY(18);
            // Name, amount and percent daily value share column 0 of the same row and are told
            // apart only by alignment and margins: the name sits left, the other two sit right.
            gridPane.add(nutrientNameLabel, 0, newRowId);

            Label nutrientAmountLabel = new Label("nutrientAmount" + newRowIdAsString);
            nutrientAmountLabel.setText(amountText);
            GridPane.setHalignment(nutrientAmountLabel, HPos.RIGHT);
            GridPane.setMargin(nutrientAmountLabel, amountLayoutInset_c);
            nutrientNameLabel.setLayoutX(32);
            nutrientNameLabel.setLayoutY(18);
            gridPane.add(nutrientAmountLabel, 0, newRowId);

            TextFlow pTextFlow = new TextFlow();
            pTextFlow.getChildren().add(d.pdvText());
            pTextFlow.setTextAlignment(TextAlignment.RIGHT);
            GridPane.setHalignment(pTextFlow, HPos.RIGHT);
            gridPane.add(pTextFlow, 0, newRowId);

            // A size of -1.0 is JavaFX's USE_COMPUTED_SIZE, so the row sizes to its content.
            rc = new RowConstraints();
            rc.setVgrow(Priority.ALWAYS);
            rc.setMinHeight(-1.0);
            rc.setMaxHeight(-1.0);
            rc.setPrefHeight(-1.0);
            gridPane.getRowConstraints().add(rc);

            // Records the last filled row so paintFootNote can append after it.
            nutrientLastRowId = newRowId;
            newRowId++;
        }
    }
    private void paintFootNote() {
        // Appends two rows after nutrientLastRowId: a separator row sized to its content, then a
        // wrapping footnote row of at least 60 pixels. For example, with dynamic rows 25 to 27
        // they land on 28 and 29.
        Separator separator = new Separator();
        GridPane.setMargin(separator, separatorInset_c);
        RowConstraints rc = new RowConstraints();
        rc.setVgrow(Priority.ALWAYS);
        rc.setMinHeight(-1.0);
        rc.setMaxHeight(-1.0);
        rc.setPrefHeight(-1.0);
        gridPane.getRowConstraints().add(rc);
        // nutrientLastRowId advances to the separator row; only paintNutritionDynamic resets it.
        nutrientLastRowId++;
        Integer separatorRowId = nutrientLastRowId;
        gridPane.add(separator, 0, separatorRowId);
        Label footNoteLabel = new Label("footNote");
        footNoteLabel.setText("* The % Daily Value (DV) tells you how much a nutrient in a serving of food contributes to your daily diet. The default daily values for your population group are available in the Dietary Reference Panel");
        footNoteLabel.setWrapText(true);
        footNoteLabel.setTextAlignment(TextAlignment.JUSTIFY);
        GridPane.setMargin(footNoteLabel, nameLayoutInset_c);
        rc = new RowConstraints();
        rc.setVgrow(Priority.ALWAYS);
        rc.setMinHeight(rowHeight*3);
        rc.setMaxHeight(-1.0);
        rc.setPrefHeight(rowHeight*3);
        gridPane.getRowConstraints().add(rc);
        Integer footNoteRowId = separatorRowId + 1;
        gridPane.add(footNoteLabel, 0, footNoteRowId);

    }
    //endregion
    //region CONTROLLER
    @Override
    public String getHelpReference(){
        // Anchor within the help content that help opens.
        return "#Nutrition Tally Panel";
    }
    @Override
    public String getResourceName() {
        return resourceName();
    }

    //endregion

    //region STATIC INTERFACE METHODS
    @Override
    @FXML
    public void help(ActionEvent event) {
        ControllerHelp.launch(getHelpReference());
    }
    @Override
    @FXML
    public void close(Event event) {
        try {
            // The event is consumed before closing, and any exception from closing is logged
            // instead of propagated.
            event.consume();
            close();
        } catch (Exception e) {
            Utility.logException(e);
        }
    }
    @Override
    public void close() {
        // The window and stock entry are removed only when an instance name is known; handlers are
        // removed and the stage is closed in every case.
        String instanceName = getInstanceName();
        if (Strings.isNotBlank(instanceName)) {
            ResourceManager.removeWindow(instanceName);
            stock.removeArtifact(instanceName);
        }
        removeEventHandlers();
        // Once the last tally window is gone, the stock's last-stage state is reset for the next
        // launch.
        if (stock.artifactCount() == 0) {
            stock.resetLast();
        }
        closeStage();
    }
    static String resourceName(){
        return ProvisionIf.getNutritionTallyResourceName();
    }
    public static void launch(NutritionTallyParameters parameters) {
        // Null or empty meals open nothing.
        Collection<Meal> ms = parameters.meals();
        if(ms != null && !ms.isEmpty()) {
            String instanceName = createInstanceName(parameters);
            // A window for identical parameters is brought forward instead of opening a second
            // copy.
            if (!ResourceManager.isWindowActive(instanceName)) {
                stock.addArtifact(instanceName, null, parameters);
                Integer instanceCount = stock.artifactCount();
                // With n windows registered, the new one is offset by the stock's offset for n
                // plus 150 pixels.
                Double offset = stock.getOffset(instanceCount) + nutritionTallyFirstPanelOffset_c;
                Stage stage = ControllerIf.create(controllerClass, title, resourceName(), instanceName, null, parameters, offset);
                ControllerNutritionTally controller = (ControllerNutritionTally) stage.getUserData();
                // Painting before show lets sizeToScene fit the stage to the filled grid; after
                // show the stage is recorded as the last one placed.
                controller.updateData(parameters);
                stage.show();
                stock.snapLast(instanceCount, stage);
            } else {
                ControllerIf.toFront(instanceName);
            }
        }
    }
    static ControllerNutritionTally getController(NutritionTallyParameters p){
        // Finds the window only when the parameters rebuild the same instance name, which includes
        // the record's hashCode.
        return (ControllerNutritionTally)ControllerIf.getController( createInstanceName(p));
    }
    //endregion


}
