/*
 * Shows a nutrition facts panel for one food or recipe, with one window per edible descriptor.
 * launch builds the window, registers an artifact for it in the shared static stock and queues
 * updateData on the FX thread; setUserData must run before the deferred block of initialize, which
 * reads isRecipe to choose the yield row: a plain label for recipes, an amount editor for foods.
 * update works out a multiplier and hands it to paintNutrition, which fills the fixed FXML rows
 * through setDailyValueProperties. Each nutrient shown there is removed from the artifact's
 * entries, so the entries left over are painted as dynamic rows below the fixed ones, followed by
 * a separator and a foot note. Lighthouse events repaint the window or close it, and close removes
 * the window, its artifact and its event handlers.
 */
package org.prisavel.cuttingboard.ui;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.fxml.FXML;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

import javax.measure.Quantity;
import javax.measure.Unit;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.contexts.WorkOrder;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.event.AppEventEnum;
import org.prisavel.cuttingboard.event.Lighthouse;
import org.prisavel.cuttingboard.interfaces.configuration.NutritionCoIf;
import org.prisavel.cuttingboard.interfaces.configuration.RecipeCoIf;
import org.prisavel.cuttingboard.interfaces.operation.Nutritious;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.model.nutrition.Nutrition;
import org.prisavel.cuttingboard.model.profiles.ConversionProfile;
import org.prisavel.cuttingboard.ui.artifact.Stock;
import org.prisavel.cuttingboard.ui.definitions.ControllerAmountDef;
import org.prisavel.cuttingboard.ui.interfaces.ControllerEventReceiverIf;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.ui.interfaces.ControllerNutritionIf;
import org.prisavel.cuttingboard.ui.utility.ManagedIdEnum;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.Utility.DescribedAmount;
import org.prisavel.cuttingboard.utility.language.Inflector;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.prisavel.cuttingboard.utility.measure.AmountFactory;
import org.prisavel.cuttingboard.utility.measure.UnitHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.units.indriya.unit.Units;

/**
 * Controller for the fxml, nutritionFacts, which shows the nutrition facts of a {@link Nutritious} food or recipe.
 *
 * <p>This controller is registered for the {@link #resourceName()} as the controller for that instance.</p>
 * <ul>
 *     <li>{@link ControllerIf} -- this adds a standard external interface
 *     <li>{@link ControllerNutritionIf}
 * </ul>
 */
public final class ControllerNutritionFacts implements ControllerEventReceiverIf, ControllerNutritionIf {
    /**
     * The class is resolved at runtime and feeds the logger, the window title and
     * ControllerIf.create in launch.
     */
    private final static Class<?>   controllerClass                = MethodHandles.lookup().lookupClass();
    private final static Logger     logger                     = LoggerFactory.getLogger(controllerClass);
    private final static String     title                      = UiUtility.getTitleFromUiClassName(controllerClass);
    final static         String     managedObject_c            = "Nutrition Facts";
    private final static Integer    rowHeight                  = 20;
    /**
     * Rows 0 to 24 are the fixed layout from the FXML. paintNutritionDynamic drops every grid
     * child whose row index is above this value before repainting, so rows from 25 on hold only
     * the dynamic nutrient rows, the separator and the foot note.
     */
    private final static Integer    lastRowIndex               = 24;
    /**
     * First row for dynamic nutrients: 24 + 1 = 25.
     */
    private final static Integer    nutrientMinimumRowId       = lastRowIndex + 1;
    final static         String     recipeYields_c             = "Recipe yields";
    public  final static String     yieldLabel_c               = "yieldLabel";
    /**
     * Added to the stock's per-window offset in launch, so even the first window is shifted by
     * 100.
     */
    public  final static Double     nutritionFactsFirstPanelOffset_c = 100D;


    /**
     * Shared by every window of this controller and keyed by instance name. Its artifact count
     * drives the cascade offset in launch, and resetLast once the count falls to zero in close.
     */
    protected static Stock<Nutritious, String, DescribedAmount> stock = new Stock<>();


    @Override public Logger getLogger() {return logger;}
    @Override public Parent getRoot() {return nutritionFactsPane;}

    /**
     * Stays null until setUserData runs; the deferred block of initialize and update both unbox
     * it.
     */
    Boolean isRecipe = null;

    private             Nutritious                            userData;
    /**
     * Holds this window's nutrient entries while painting, and its id records the last row used by
     * dynamic nutrients.
     */
    Stock.Artifact<Nutritious, String, DescribedAmount> artifact = null;
    /**
     * For a food these start from its yield and then follow the amount editor; update computes a
     * food multiplier only when both are non-null.
     */
    Float lastSelectedQuantity = null;
    String lastSelectedUnitName = null;
    /**
     * Exists only for foods; recipes leave it null, which also turns processQuantityChange into a
     * no-op.
     */
    ControllerAmountDef                                   amountController = null;

    @Override
    public void setUserData(Object data) {
        // Any object that is not Nutritious fails the cast here.
        userData = (Nutritious) data;
        // Whether the edible is a recipe is decided by whether its runtime class implements
        // RecipeCoIf.
        isRecipe = RecipeCoIf.class.isAssignableFrom(userData.getClass());
        if (!isRecipe) {
            lastSelectedQuantity = userData.getYieldAsFloat();
            lastSelectedUnitName = userData.getYieldUnitName();
        }
    }

    /**
     * Can be called more than once: after the first call the field is null and the close is
     * skipped. removeData and close both call it.
     */
    private void reset() {
        if (amountController != null) {
            amountController.close();
            amountController = null;
        }
    }

    @FXML private Parent                   nutritionFactsPane;

    @FXML private ImageView                helpImage;

    @FXML private ScrollPane               scrollPane;
    @FXML private GridPane                 gridPane;
    @FXML private Separator                baseSeparator1;
    @FXML private Label                    edibleLabel;
    @FXML private Label                    conversionsLabel;
    @FXML private Separator baseSeparator4;
    @FXML private Label yieldDescriptorLabel;
    @FXML private Label yieldLabel;
    @FXML private Label sizeDescriptorLabel;
    @FXML private Label sizeLabel;
    @FXML private Separator                baseSeparator8;
    @FXML private Label caloriesLabel;
    @FXML private Separator                commonSeparator;
    @FXML private Label totalFat;
    @FXML private Label totalFatAmount;
    @FXML private TextFlow                 totalFatPDV;
    @FXML private Label saturatedFat;
    @FXML private Label saturatedFatAmount;
    @FXML private TextFlow                 saturatedFatPDV;
    @FXML private Label transFat;
    @FXML private Label transFatAmount;
    @FXML private TextFlow                 transFatPDV;
    @FXML private Label polyunsaturatedFat;
    @FXML private Label polyunsaturatedFatAmount;
    @FXML private TextFlow                 polyunsaturatedFatPDV;
    @FXML private Label monounsaturatedFat;
    @FXML private Label monounsaturatedFatAmount;
    @FXML private TextFlow                 monounsaturatedFatPDV;
    @FXML private Label cholesterol;
    @FXML private Label cholesterolAmount;
    @FXML private TextFlow                 cholesterolPDV;
    @FXML private Label sodium;
    @FXML private Label sodiumAmount;
    @FXML private TextFlow                 sodiumPDV;
    @FXML private Label totalCarbohydrate;
    @FXML private Label totalCarbohydrateAmount;
    @FXML private TextFlow                 totalCarbohydratePDV;
    @FXML private Label dietaryFiber;
    @FXML private Label dietaryFiberAmount;
    @FXML private TextFlow                 dietaryFiberPDV;
    @FXML private Label totalSugars;
    @FXML private Label totalSugarsAmount;
    @FXML private TextFlow                 totalSugarsPDV;
    @FXML private Label addedSugars;
    @FXML private Label addedSugarsAmount;
    @FXML private TextFlow                 addedSugarsPDV;
    @FXML private Label protein;
    @FXML private Label proteinAmount;
    @FXML private TextFlow                 proteinPDV;
    @FXML private Separator                extendedSeparator;
    @FXML private VBox                     nutrientsVbox;

    @FXML public void initialize() {
        // The work is deferred to the FX thread, and it reads isRecipe, so setUserData must have
        // run before this block executes.
        Platform.runLater( () -> {
            if (getLogger().isDebugEnabled()) {
                getLogger().debug("Initializing ...");
            }
            edibleLabel.setWrapText(true);

            // The yield control is added to column 0 of the same row as its descriptor label, so
            // that row's index is read from the FXML node.
            Integer yieldRowIndex = GridPane.getRowIndex(yieldDescriptorLabel);
            if (isRecipe) {
                yieldDescriptorLabel.setText("Servings Per Recipe Yield");

                // The recipe path replaces the injected yieldLabel with a new right-aligned label
                // in that cell; paintNutrition later writes the serving count into it.
                yieldLabel = new Label();
                yieldLabel.setId(ControllerNutritionFacts.yieldLabel_c);
                yieldLabel.setFont(Font.font("System", FontPosture.REGULAR, 14.0));
                GridPane.setHalignment(yieldLabel, HPos.RIGHT);
                GridPane.setMargin(yieldLabel, new Insets(0.0, 5.0, 0.0, 0.0));
                gridPane.add(yieldLabel, 0, yieldRowIndex);

                sizeDescriptorLabel.setText("Serving Size");
            } else {
                yieldDescriptorLabel.setText("Desired Amount");

                // The food path adds an amount editor whose callback, processAmountChange,
                // receives both the quantity and the unit name.
                amountController = ControllerAmountDef.create(title + ".Unit", ManagedIdEnum.foodUnitId_c, this::processAmountChange, true);
                AnchorPane amountDefPane = amountController.getAmountDefPane();
                GridPane.setHalignment(amountDefPane, HPos.RIGHT);
                // The 135-pixel left inset keeps the editor to the right of the descriptor text
                // that shares the cell.
                GridPane.setMargin(amountDefPane, new Insets(0.0, 0.0, 0.0, 135.0));

                TextField quantityField = amountController.getQuantityField();
                // Typing and focus changes in the quantity field go to the shared text-input and
                // focus handlers.
                quantityField.setOnKeyPressed(event -> processTextInputControl(event));
                quantityField.focusedProperty().addListener(this::processFocusChange);

                gridPane.add(amountDefPane, 0, yieldRowIndex);
                sizeDescriptorLabel.setText("Sample Size");
            }
            // Subscribes to Lighthouse events; close removes these subscriptions again.
            addEventHandlers();

            // The help icon is loaded from the classpath, and clicking it opens help through
            // processMouseClickOnHelp.
            helpImage.setImage(new Image(getClass().getClassLoader().getResourceAsStream(ProvisionIf.getQuestionMarkImageFileName())));
            helpImage.setOnMouseClicked(e -> processMouseClickOnHelp(e));
        });
    }

    /**
     * Shows the nutrient amount, scaled by the multiplier, together with its percent daily value, and removes
     * the nutrient from the artifact's entries when it was shown.
     */
    private <Q extends Quantity<Q>> Boolean setDailyValueProperties(final Stock.Artifact<Nutritious, String, DescribedAmount>artifact,
                                                                    final Float multiplier,
                                                                    final String nutrientName,
                                                                    final Label amountLabel,
                                                                    final String nutrientDvName,
                                                                    final TextFlow pdvTextFlow,
                                                                    Boolean zeroOut,
                                                                    final Boolean hideUndefined,
                                                                    final Boolean measScale,
                                                                    final Integer numSignificantDigits
    ){
        // The nutrition comes from the artifact's managed edible; an empty Nutrition stands in
        // when it has none, so the lookup below has an object to call.
        NutritionCoIf nutrition = artifact.getManaged().getNutrition();
        if(nutrition == null) {
            nutrition = new org.prisavel.cuttingboard.model.nutrition.Nutrition();
        }
        // An absent nutrient leaves the amount null, and null is passed on unscaled. Otherwise the
        // amount is scaled: 8 g of fat with a multiplier of 0.25 becomes 2 g.
        Amount amount = nutrition.getNutrientAmount(nutrientName);
        if(amount != null) {
            amount = amount.multiplyBy(multiplier);
        }
        // The interface overload does the formatting of the amount label and the percent daily
        // value; only its result decides the removal below.
        final Boolean success = this.setDailyValueProperties(amount, amountLabel, nutrientDvName, pdvTextFlow, zeroOut, hideUndefined, measScale, numSignificantDigits);

        /*
         * Remove each shown nutrient from the artifact so that the remainder
         * holds the nutrients that are painted in the dynamic rows.
         */
        if(success) {
            // Matching is by descriptor alone, so every entry with this nutrient name is removed.
            Predicate<DescribedAmount> predicate = e -> e.descriptor().equals(nutrientName);
            artifact.removeEntry(predicate);
        }

        return success;
    }
    @Override
    public void addEventHandlers() {
        // All three event types go to the same processEvent, which tells them apart by name.
        Lighthouse lh = Lighthouse.getInstance();
        lh.addEventHandler(AppEvent.DATABASE_EVENT_TYPE, this::processEvent);
        lh.addEventHandler(AppEvent.RECIPE_EVENT_TYPE, this::processEvent);
        lh.addEventHandler(AppEvent.PREFERENCES_CHANGED_DAILY_VALUES, this::processEvent);
    }

    @Override
    public void removeEventHandlers() {
        Lighthouse lh = Lighthouse.getInstance();
        lh.removeEventHandler(AppEvent.DATABASE_EVENT_TYPE, this::processEvent);
        lh.removeEventHandler(AppEvent.RECIPE_EVENT_TYPE, this::processEvent);
        lh.removeEventHandler(AppEvent.PREFERENCES_CHANGED_DAILY_VALUES, this::processEvent);
    }

    /**
     * The quantity combo box reports its selected text through this function.
     */
    @Override public Function<String, Boolean> getProcessTicSelectionMethod() {return this::processQuantityChange;}

    /**
     * Selection of a quantity in the quantity combo box
     */
    private Boolean processQuantityChange(String selectedQuantitytext) {
        Boolean success = Boolean.FALSE;

        // Only foods have the amount editor, so for a recipe this returns FALSE without any
        // change.
        if (amountController != null) {
            Float selectedQuantity = Utility.toFloat(selectedQuantitytext);
            // Parseable text such as "2.5" becomes the new quantity and triggers a repaint with
            // the unit left as it was.
            if (selectedQuantity != null) {
                lastSelectedQuantity = selectedQuantity;
                success = updateData(userData);
            } else {
                // Unparseable text is replaced by the serving size, or by "quantity?" when the
                // serving size is null, and this still counts as success.
                Float quantity = userData.getServingSizeAsFloat();
                String quantityText = quantity != null ? quantity.toString() : "quantity?";
                amountController.getQuantityField().setText(quantityText);
                success = true;
            }
        }
        return success;
    }

    /**
     * Selection of a quantity or unit
     */
    private Boolean processAmountChange(final Float selectedQuantity, final String selectedUnitName) {
        // A partial selection, with only the quantity or only the unit set, is ignored. Either way
        // the method returns true.
        if(selectedQuantity != null && selectedUnitName != null) {
            lastSelectedQuantity = selectedQuantity;
            lastSelectedUnitName = selectedUnitName;
            updateData(userData);
        }
        return true;
    }

    @Override
    public void processEvent(AppEvent e) {
        EventType<? extends Event> eventType = e.getEventType();
        Collection<?> collection = e.getCollection();
        // Events without a collection are ignored, including preference changes.
        if (collection != null) {
            if (logger.isDebugEnabled()) {logger.debug("Processing {} with collection size = {}", eventType, String.valueOf(collection.size()));}

            // The window is taken from the pane's scene so it can be raised after a repaint.
            Stage stage = (Stage) nutritionFactsPane.getScene().getWindow();
            AppEventEnum type = AppEventEnum.get(eventType.getName());
            // A daily-value preference change repaints this window whatever the collection holds,
            // since percentages depend on those values.
            if (type == AppEventEnum.PreferencesChangedDailyValues_c) {
                updateData(userData);
                stage.toFront();
            } else {
                for (Object o : collection) {
                    if (o instanceof Nutritious) {
                        Nutritious edible = (Nutritious) o;
                        // Only entries equal to this window's edible are acted on, so other
                        // windows' edibles pass through untouched.
                        if (userData.equals(edible)) {
                            switch (type) {
                                case FoodChanged_c:
                                case FoodsChanged_c:
                                case RecipeChanged_c:
                                case RecipesChanged_c: {
                                    // The window is raised only when the repaint reports success.
                                    if (updateData(edible)) {
                                        stage.toFront();
                                    }
                                    break;
                                }
                                case FoodRemoved_c:
                                case RecipeRemoved_c: {
                                    // Removing the edible closes this window through removeData.
                                    removeData(edible);
                                    break;
                                }
                                default: {
                                    if (getLogger().isDebugEnabled()) {
                                        getLogger().debug(MessageFormat.format(TextI18n.getString("Event.UNHANDLED_FOR"), eventType, edible.getClass().getSimpleName(), edible.getDescriptor()));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adding data is not handled here and always reports success.
     */
    @Override public <M> Boolean addData(M data) {return Boolean.TRUE;}

    /**
     * Null or non-Nutritious data logs a warning and returns FALSE without repainting.
     */
    @Override public <M> Boolean updateData(M data) {
        Boolean success = Boolean.FALSE;
        if (data instanceof Nutritious) {
            Nutritious edible = (Nutritious) data;
            success = update(edible);
        } else if (getLogger().isWarnEnabled()) {
            getLogger().warn(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "edible"));
        }
        return success;
    }

    /**
     * The label prefix follows isRecipe. The artifact is looked up by instance name and created
     * only when missing, so the one registered by launch is reused.
     */
    private <Q extends Quantity<Q>> Boolean update(Nutritious edible) {
        Boolean success = Boolean.FALSE;

        String descriptor = edible.getDescriptor();
        edibleLabel.setText( (isRecipe ? "Recipe: " : "Food: ") + descriptor);

        String instanceName = getInstanceName(edible);
        artifact = stock.getArtifact(instanceName);
        if (artifact == null) {
            artifact = stock.addArtifact(instanceName, edible, descriptor);
        }

        // A missing nutrition is replaced by an empty one, so paintNutrition always receives an
        // object from here.
        NutritionCoIf nutrition = edible.getNutrition();
        if(nutrition == null) {
            nutrition = new Nutrition();
        }

        // The size label's styling is switched by whether the edible's portion is convertible.
        if (edible.isPortionConvertable()) {
            ControllerIf.fgFlameOff(sizeLabel);
        } else {
            ControllerIf.fgFlameOn(sizeLabel);
        }
        initializeConversionsLabel(edible.getConversionProfile());

        Amount servingSize = edible.getServingSize();
        String servingSizeText = edible.getServingSizePresentable(false, null,null);
        String yieldAmountText = null;
        // -1 marks "no multiplier". It stays in place for a food that has no desired quantity or
        // unit, and paintCalories checks for it.
        Float multiplier = -1F;
        if (isRecipe) {
            Float servingCount = edible.getServingCount();
            // A recipe is shown per serving: 4 servings give a multiplier of 1/4 = 0.25, and the
            // yield text shows the count 4 as a unitless amount.
            multiplier = 1F/servingCount;
            Amount servingAmount = AmountFactory.createAmount(servingCount, "Unitless");
            yieldAmountText = Nutritious.toText(servingAmount, "", null, null, null);
        } else if (lastSelectedQuantity != null && lastSelectedUnitName != null){
            // For a food, the multiplier is whatever getServingCount returns for the desired
            // amount measured against the serving size, and the desired amount is also rendered as
            // the yield text.
            Amount desiredAmount = AmountFactory.createAmount(lastSelectedQuantity, lastSelectedUnitName);
            yieldAmountText = Nutritious.toText(desiredAmount, "",null, null, null);
            multiplier =  edible.getServingCount(desiredAmount, servingSize);
        }

        success = paintNutrition(nutrition, multiplier,servingSize, servingSizeText, yieldAmountText, artifact);
        return success;
    }

    /**
     * Shows the equivalent amounts of the conversion profile.
     */
    private void initializeConversionsLabel(ConversionProfile conversionProfile) {
        conversionsLabel.setWrapText(true);
        conversionsLabel.setText( (conversionProfile == null ? "Conversion: none" : "Conversion: " +conversionProfile.getEquivalentAmountsText()));
    }

    /**
     * Paints the yield and size rows, calories, fixed nutrient rows, dynamic rows and the foot
     * note, then resizes the window. Returns TRUE only when nutrition is non-null.
     */
    private <Q extends Quantity<Q>> Boolean paintNutrition(final NutritionCoIf nutrition, final Float multiplier, final Amount servingSize, String servingSizeText, final String yieldAmountText, final Stock.Artifact<Nutritious, String, DescribedAmount> artifact) {
        Boolean success = Boolean.FALSE;

        Float servingSizeInMetricQuantity = -1F;
        String metricUnitAbbrText = "";
        if (nutrition != null) {
            String yieldText = (yieldAmountText == null ? "" : yieldAmountText);
            if(isRecipe) {
                yieldLabel.setText(" " +yieldText);
            } else {
                // For a food, the yield text is split at its first space: "2 cups" puts "2" in the
                // quantity field and selects the unit "cup" after singularizing. Text with no
                // space sets only the quantity and clears the unit selection.
                int index = yieldText.indexOf(" ");
                if (index >= 0) {
                    amountController.setQuantityText( yieldText.substring(0, index) );
                    String unitName = Inflector.getInstance().singularize( yieldText.substring(index + 1) );
                    amountController.selectUnitName(unitName);
                } else {
                    amountController.setQuantityText( yieldText );
                    amountController.clearUnitNameSelection();
                }

            }
            // The serving size gets a metric equivalent, in grams when it is mass-compatible and
            // otherwise in milliliters. When neither applies, the value stays -1 and no suffix is
            // added.
            Unit<Q> gram         = (Unit<Q>) Units.GRAM;
            Unit<Q> milliliter = UnitHelper.getUnit("Milliliter");
            if (servingSize.isCompatible(gram)) {
                servingSizeInMetricQuantity = servingSize.convertTo(gram);
                metricUnitAbbrText = gram.toString();
            } else if (servingSize.isCompatible(milliliter)) {
                servingSizeInMetricQuantity = servingSize.convertTo(milliliter);
                metricUnitAbbrText = milliliter.toString();
            }
            if (servingSizeInMetricQuantity >= 0F) {
                // A serving text of "3.5 ounces" converting to 99.22 grams becomes "3.5 ounces
                // (99.22 g)", with two decimals and two spaces before the parenthesis.
                servingSizeText = String.format("%s  (%.2f %s)", servingSizeText, servingSizeInMetricQuantity, metricUnitAbbrText);
            }

            sizeLabel.setText(servingSizeText);

            paintCalories(nutrition, multiplier);

            /*------------------------------------------------*/
            // Instantiate the backing store for the dynamic table.
            /*------------------------------------------------*/
            artifact.setEntries(nutrition.getNutrientAmounts());

            // Must run after setEntries: each nutrient the fixed rows show is removed from the
            // entries, so the dynamic pass below paints only what is left.
            paintNutritionCommon(nutrition, multiplier, artifact);

            paintNutritionDynamic(multiplier, artifact);

            success = Boolean.TRUE;
        }
        // Painted even when nutrition is null; it places itself from the artifact's id.
        paintFootNote();

        Stage stage = (Stage) nutritionFactsPane.getScene().getWindow();
        // The window is resized because the number of dynamic rows changes from one edible or
        // amount to another.
        stage.sizeToScene();

        return success;
    }

    private void paintCalories(NutritionCoIf nutrition, Float multiplier) {
        // When calories are null the label shows "0".
        String caloriesPerServingText = "0";
        Float calories = nutrition.calculateCalories();
        if (calories != null) {
            // -1 calories combined with the -1 "no multiplier" marker is shown as 0.
            if (calories == -1F && multiplier == -1F) {
                calories = 0F;
            } else {
                // Otherwise calories are scaled and the rounding factor is added before intValue
                // truncates toward zero. For example, 250 calories at a multiplier of 0.5 gives
                // 125 plus the factor.
                calories = calories * multiplier;
                calories = calories + Utility.roundingFactor_c;
            }
            caloriesPerServingText = String.valueOf(calories.intValue());
        }
        caloriesLabel.setText(caloriesPerServingText);
    }

    /**
     * Fills the fixed FXML rows. Where a nutrient has alternative descriptors, the first one
     * present wins, and the last alternative is used when none is present. Fixed rows pass zeroOut
     * and hideUndefined as true and measScale as false.
     */
    private <Q extends Quantity<Q>> void paintNutritionCommon(final NutritionCoIf nutrition, final Float multiplier, final Stock.Artifact<Nutritious, String, DescribedAmount> artifact) {
        /*------------------------------------------------*/
        // Javafx identifier prepopulated above in the Scene builder gui
        /*------------------------------------------------*/

        String nutrientDescriptor;
        /*-------------
         * Total Fat
         *-------------*/
        nutrientDescriptor = nutrition.isNutrientPresent("Total lipid (fat)") ? "Total lipid (fat)" : "Total fat (NLEA)";
        setDailyValueProperties(artifact, multiplier, nutrientDescriptor, totalFatAmount, "Fat", totalFatPDV, true,true,false, Utility.threeSigDigs_c);

        /*-------------
         * Saturated Fat
         *-------------*/
        setDailyValueProperties(artifact, multiplier, "Fatty acids, total saturated", saturatedFatAmount, "Saturated Fat", saturatedFatPDV, true,true,false, Utility.threeSigDigs_c);

        /*-------------
         * Trans Fat
         *-------------*/
        setDailyValueProperties(artifact, multiplier, "Fatty acids, total trans", transFatAmount, "Fat", transFatPDV, true,true,false, Utility.threeSigDigs_c);

        /*-------------
         * Polyunsaturated Fat
         * note: When an unsaturated fat amount is present, this row shows it and the monounsaturated row is hidden
         *-------------*/
        Amount ufAmount = nutrition.getNutrientAmount("Fatty acids, total unsaturated");
        // When unsaturated fat is present and positive, the polyunsaturated row is relabelled to
        // show it and the monounsaturated row is hidden. Otherwise both polyunsaturated and
        // monounsaturated are shown.
        boolean monoVisability;
        if (ufAmount != null && ufAmount.getFloatValue() > 0f) {
            polyunsaturatedFat.setText("Unsaturated Fat");
            setDailyValueProperties(artifact, multiplier, "Fatty acids, total unsaturated", polyunsaturatedFatAmount, "Fat", polyunsaturatedFatPDV, true,true,false, Utility.threeSigDigs_c);
            monoVisability = false;
        } else {
            polyunsaturatedFat.setText("Polyunsaturated Fat");
            setDailyValueProperties(artifact, multiplier, "Fatty acids, total polyunsaturated", polyunsaturatedFatAmount, "Fat", polyunsaturatedFatPDV, true,true,false, Utility.threeSigDigs_c);

            /* Mono set*/
            setDailyValueProperties(artifact, multiplier, "Fatty acids, total monounsaturated", monounsaturatedFatAmount, "Fat", monounsaturatedFatPDV, true,true,false, Utility.threeSigDigs_c);
            monoVisability = true;
        }
        // All three monounsaturated nodes are toggled together so the row disappears as a whole.
        monounsaturatedFat.setVisible(monoVisability);
        monounsaturatedFatAmount.setVisible(monoVisability);
        monounsaturatedFatPDV.setVisible(monoVisability);

        /*-------------
         * Cholesterol
         *-------------*/
        setDailyValueProperties(artifact, multiplier, "Cholesterol", cholesterolAmount, "Cholesterol", cholesterolPDV, true,true,false, Utility.threeSigDigs_c);

        /*-------------
         * Sodium
         *-------------*/
        setDailyValueProperties(artifact, multiplier, "Sodium, Na", sodiumAmount, "Sodium", sodiumPDV, true,true,false, Utility.threeSigDigs_c);

        /*-------------
         * Total Carbohydrate
         *-------------*/
        nutrientDescriptor = nutrition.isNutrientPresent("Carbohydrate, by difference") ?
                "Carbohydrate, by difference" :
                nutrition.isNutrientPresent("Carbohydrate, by summation") ?
                        "Carbohydrate, by summation" :
                        nutrition.isNutrientPresent("Carbohydrates") ?
                                "Carbohydrates" :
                                "Carbohydrate";
        // Data with only "Carbohydrates" fails the first two checks and uses that name; data with
        // none of the three falls back to "Carbohydrate".
        setDailyValueProperties(artifact, multiplier, nutrientDescriptor, totalCarbohydrateAmount, "Carbohydrate", totalCarbohydratePDV, true,true,false, Utility.threeSigDigs_c);

        /*-------------
         * Dietary Fiber
         *-------------*/
        nutrientDescriptor = nutrition.isNutrientPresent("Fiber, total dietary") ? "Fiber, total dietary" : "Total dietary fiber (AOAC 2011.25)";
        setDailyValueProperties(artifact, multiplier, nutrientDescriptor, dietaryFiberAmount, "Fiber", dietaryFiberPDV, true,true,false, Utility.threeSigDigs_c);

        /*-------------
         * Total Sugars
         *-------------*/
        nutrientDescriptor = nutrition.isNutrientPresent("Sugars, total including NLEA") ? "Sugars, total including NLEA" :
                nutrition.isNutrientPresent("Sugars, Total") ?
                        "Sugars, Total" :
                        nutrition.isNutrientPresent("Total Sugars") ?
                                "Total Sugars" :
                                "Sugars, Total NLEA";
        // Total sugars pass a null daily-value name.
        setDailyValueProperties(artifact, multiplier, nutrientDescriptor, totalSugarsAmount, null, totalSugarsPDV, true,true,false, Utility.threeSigDigs_c);

        /*-------------
         * Added Sugars
         *-------------*/
        setDailyValueProperties(artifact, multiplier, "Sugars, added", addedSugarsAmount, "Added Sugars", addedSugarsPDV, true,true,false, Utility.threeSigDigs_c);

        /*-------------
         * Protein
         *-------------*/
        setDailyValueProperties(artifact, multiplier, "Protein", proteinAmount, "Protein", proteinPDV, true,true,false, Utility.threeSigDigs_c);

    }

    /**
     * Rebuilds the rows below the fixed layout from the artifact's remaining entries, one row per
     * positive nutrient, and records the last row used.
     */
    private <Q extends Quantity<Q>> void paintNutritionDynamic(final Float multiplier, final Stock.Artifact<Nutritious, String, DescribedAmount> artifact){
        /*------------------------------------------------*/
        // Dynamic grid pane content
        /*------------------------------------------------*/
        Amount amount = null;
        // Removes the previous dynamic rows, separator and foot note before anything is added, so
        // repeated repaints do not stack rows.
        gridPane.getChildren().removeIf( node -> GridPane.getRowIndex(node) > lastRowIndex);
        Integer newRowId = nutrientMinimumRowId;
        Integer nutrientLastRowId = nutrientMinimumRowId -1;
        // The entries are iterated over a copy, because setDailyValueProperties removes entries
        // from the artifact inside the loop. The LinkedHashSet keeps their order.
        Set<DescribedAmount> entries = new LinkedHashSet<>(artifact.getEntries());
        Iterator<DescribedAmount> it = entries.iterator();
        while(it.hasNext()) {
            DescribedAmount da = it.next();
            String nutrientName = da.descriptor();
            amount = da.amount();
            Float quantity = amount.getFloatValue();
            // Zero quantities are skipped and negative ones are logged; neither uses up a row.
            if (quantity > 0F) {
                /*---------*/
                // Painting on the fly
                /*---------*/
                String newRowIdAsString = newRowId.toString();
                Label nutrientNameLabel = new Label("nutrientRow"+newRowIdAsString);
                nutrientNameLabel.setMaxWidth(250);
                nutrientNameLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
                nutrientNameLabel.setText(nutrientName);
                GridPane.setMargin(nutrientNameLabel, nameLayoutInset_c);
                nutrientNameLabel.setLayoutX(100);
                nutrientNameLabel.setLayoutY(18);
                // The name, amount and percent nodes all go into column 0 of the same row and are
                // kept apart by alignment and margins.
                gridPane.add(nutrientNameLabel, 0, newRowId);


                Label nutrientAmountLabel = new Label("nutrientAmount"+newRowIdAsString);
                GridPane.setHalignment(nutrientAmountLabel, HPos.RIGHT);
                GridPane.setMargin(nutrientAmountLabel, amountLayoutInset_c);
                gridPane.add(nutrientAmountLabel, 0, newRowId);


                TextFlow nutrientPDVTF = new TextFlow();

                // Dynamic rows use the nutrient name as the daily-value name too. They pass
                // zeroOut as false and measScale as true, unlike the fixed rows.
                setDailyValueProperties(artifact, multiplier, nutrientName, nutrientAmountLabel, nutrientName, nutrientPDVTF, false, true,true, Utility.threeSigDigs_c);

                gridPane.add(nutrientPDVTF, 0, newRowId);


                // Three painted nutrients take rows 25, 26 and 27 and leave 27 here.
                nutrientLastRowId = newRowId;
                newRowId += 1;
            } else if(quantity < 0F){
                if(getLogger().isErrorEnabled()) {
                    getLogger().error("Nutrient, {}, has negative quantity: {}", nutrientName, amount);
                }
            }
        }

        // With no dynamic rows the id is 24, so the foot note still lands just below the fixed
        // layout.
        artifact.setId(nutrientLastRowId);
    }

    private void paintFootNote() {
        /*------------------------------------------------*/
        // Final separation
        /*------------------------------------------------*/
        Separator separator = new Separator();
        GridPane.setMargin(separator, separatorInset_c);
        // The separator goes one row below the last dynamic row and the foot note one row below
        // that: 28 and 29 in the three-nutrient case.
        Integer separatorRowId = artifact.getId()+1;
        gridPane.add(separator, 0, separatorRowId);

        /*------------------------------------------------*/
        // Explanation
        /*------------------------------------------------*/
        Label footNoteLabel = new Label("footNote");
        footNoteLabel.setText("* The % Daily Value (DV) tells you how much a nutrient in a serving of food contributes to your daily diet. " +
                "The default daily values for your population group are available in the Dietary Reference Panel");
        footNoteLabel.setWrapText(true);
        footNoteLabel.setTextAlignment(TextAlignment.JUSTIFY);

        GridPane.setMargin(footNoteLabel, nameLayoutInset_c);
        Integer footNoteRowId = separatorRowId +1;
        gridPane.add(footNoteLabel, 0, footNoteRowId);
    }

    @Override
    public <M> Boolean removeData(M data) {
        Boolean success = Boolean.FALSE;
        if (data instanceof Nutritious) {
            String instanceName = getInstanceName();
            Stock.Artifact<Nutritious, String, DescribedAmount> existingArtifact = stock.getArtifact(instanceName);
            if (existingArtifact != null) {
                reset();
                close();
                success = Boolean.TRUE;
            }
        }
        return success;
    }

    /**
     * Work orders are not handled here and always report success.
     */
    @Override public Boolean updateData(WorkOrder workOrder) {return Boolean.TRUE;}

    @Override public String getHelpReference() {
        return "#Nutrition Facts Panel";
    }
    @Override public String getResourceName() {
        return resourceName();
    }

    @Override @FXML public void help(ActionEvent event) {
        ControllerHelp.launch(getHelpReference());
    }

    @Override @FXML public void close(Event event) {
        try{
            // The event is consumed so it does not propagate further, and any exception during
            // closing is logged rather than rethrown.
            event.consume();
            close();
        }catch(Exception e) {
            Utility.logException(e);
        }
    }

    /**
     * Unregisters the window and drops its artifact (skipped when the instance name is blank),
     * removes the event handlers, resets the stock once no artifacts remain, closes the amount
     * editor and finally closes the stage.
     */
    @Override public void close() {
        String instanceName = getInstanceName();
        if(Strings.isNotBlank(instanceName)) {
            ResourceManager.removeWindow(instanceName);
            stock.removeArtifact(instanceName);
        }
        // Each window's controller registered its own handlers
        removeEventHandlers();
        if (stock.artifactCount() == 0) {
            stock.resetLast();
        }
        reset();
        closeStage();
    }

    /*---------------------*/
    // static
    /*---------------------*/
    public static String getInstanceName(Nutritious edible) {return ControllerIf.createInstanceName(resourceName(), (edible == null ? null : edible.getDescriptor()));}
    static String resourceName() {
        return ProvisionIf.getNutritionFactsResourceName();
    }

    /**
     * A null edible does nothing. An edible whose window is already active only brings that window
     * to the front.
     */
    static void launch(final Nutritious edible) {
        if (edible != null) {
            String instanceName = getInstanceName(edible);
            if (!ResourceManager.isWindowActive(instanceName)) {
                Integer instanceCount = stock.artifactCount() + 1;
                // The offset uses the count the new window will have, plus the fixed 100, so each
                // new window cascades from the last one.
                Double offset = stock.getOffset(instanceCount) + nutritionFactsFirstPanelOffset_c;
                Stage stage = ControllerIf.create(controllerClass, title, resourceName(), instanceName, null, edible, offset);
                ControllerNutritionFacts controller = (ControllerNutritionFacts) ResourceManager.getController(instanceName);
                // The controller's artifact is set from the stock, or created here when the stock
                // has none for this name.
                controller.artifact = stock.getArtifact(instanceName);
                if(controller.artifact == null) {
                    controller.artifact = stock.addArtifact(instanceName, edible, edible.getDescriptor());
                }
                // The paint is queued on the FX thread; it runs after any FX work queued before
                // it, such as the deferred block of initialize when that was queued first.
                Platform.runLater(() -> controller.updateData(edible));

                stage.show();
                // The stage is recorded under its count once it is showing.
                stock.snapLast(instanceCount, stage);
            } else {
                ControllerIf.toFront(instanceName);
            }
        }
    }
    /**
     * Finds the controller of the window whose instance name is derived from this edible.
     */
    public static ControllerNutritionFacts getController(final Nutritious edible) {
        String instanceName = getInstanceName(edible);
        return (ControllerNutritionFacts) ControllerIf.getController(instanceName);
    }
}
