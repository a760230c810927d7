/*
 * Builds and refreshes a JavaFX statistics panel that counts the application's database vertices,
 * links, reference data, keywords, property keys, relations and indices, and shows each count in a
 * four-column GridPane. initialize and refresh both queue displayMetrics on the FX thread through
 * Platform.runLater, so the queries and painting run after the current event completes.
 * displayMetrics walks a single rowId counter down the grid and hands each line to one of the
 * paintRow overloads. Every cell's Label is cached in gridLabels, so the first pass creates and
 * places labels and later passes only replace their text. The static launch and getController
 * methods open, focus or look up the single window registered under the statistics resource name.
 */
package org.prisavel.cuttingboard.ui;

import java.lang.invoke.MethodHandles;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.prisavel.cuttingboard.Preference;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.contexts.Group;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.io.database.DbGraphIf;
import org.prisavel.cuttingboard.io.database.link.ComposedOf;
import org.prisavel.cuttingboard.io.database.link.DbLink;
import org.prisavel.cuttingboard.io.database.link.Feeds;
import org.prisavel.cuttingboard.io.database.link.Member;
import org.prisavel.cuttingboard.io.database.link.Owns;
import org.prisavel.cuttingboard.io.database.link.Replaces;
import org.prisavel.cuttingboard.io.database.link.TaggedWith;
import org.prisavel.cuttingboard.io.database.link.Uses;
import org.prisavel.cuttingboard.io.database.link.Variant;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.model.cooking.CookingReference;
import org.prisavel.cuttingboard.model.diet.DietaryReference;
import org.prisavel.cuttingboard.model.diet.DriAminoAcids;
import org.prisavel.cuttingboard.model.diet.DriCalories;
import org.prisavel.cuttingboard.model.diet.DriContainer;
import org.prisavel.cuttingboard.model.diet.DriMacroNutrients;
import org.prisavel.cuttingboard.model.diet.DriMinerals;
import org.prisavel.cuttingboard.model.diet.DriVitamins;
import org.prisavel.cuttingboard.model.diet.Population;
import org.prisavel.cuttingboard.model.keywords.FoodUnit;
import org.prisavel.cuttingboard.model.keywords.Keyword;
import org.prisavel.cuttingboard.model.meal.Meal;
import org.prisavel.cuttingboard.model.meal.Serving;
import org.prisavel.cuttingboard.model.nutrition.NutrientReference;
import org.prisavel.cuttingboard.model.nutrition.Nutrition;
import org.prisavel.cuttingboard.model.nutrition.NutritionSummary;
import org.prisavel.cuttingboard.model.profiles.ConversionProfile;
import org.prisavel.cuttingboard.model.profiles.NutritionProfile;
import org.prisavel.cuttingboard.model.recipe.Ingredient;
import org.prisavel.cuttingboard.model.recipe.Recipe;
import org.prisavel.cuttingboard.model.recipe.Substitute;
import org.prisavel.cuttingboard.model.supplemental.Note;
import org.prisavel.cuttingboard.model.supplemental.Quote;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.Inflector;
import org.prisavel.cuttingboard.utility.language.LanguageReference;
import org.prisavel.cuttingboard.utility.measure.FoodUnitReference;
import org.prisavel.cuttingboard.utility.measure.MeasurementReference;
import org.kordamp.ikonli.fontawesome.FontAwesome;
import org.kordamp.ikonli.fontawesome.FontAwesomeIkonHandler;
import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Panel controller registered with ResourceManager under resourceName(); launch reuses the open
 * window instead of creating a second one.
 */
public final class ControllerStatistics implements ControllerIf {
    /**
     * MethodHandles.lookup().lookupClass() yields this enclosing class, so the logger and title
     * below are derived from it without a class literal.
     */
    private static final Class<?> class_c = MethodHandles.lookup().lookupClass();
    private static final Logger logger_c = LoggerFactory.getLogger(class_c);
    private static final String title_c = UiUtility.getTitleFromUiClassName(class_c);
    private static final String managedObject_c = "Statistics";

    /**
     * Descriptor labels get 3 pixels of left padding and count labels 3 pixels of right padding,
     * so right-aligned counts and left-aligned names do not touch across adjacent columns.
     */
    static final Insets nameLayoutInset_c = new Insets(0, 0, 0, 3);
    static final Insets amountLayoutInset_c = new Insets(0, 3, 0, 0);

    private String userData;

    /**
     * These bounds size the label cache, so every rowId painted must stay in 0..59 and every colId
     * in 0..3, or indexing gridLabels throws ArrayIndexOutOfBoundsException.
     */
    int maxRowCount_c = 60;
    int maxColumnCount_c = 4;
    /**
     * Cache of the label placed in each grid cell; a null entry means the cell has not been
     * painted yet, which is how the paint methods choose between creating and updating a label.
     */
    Label[][] gridLabels = new Label[maxRowCount_c][maxColumnCount_c];

    @Override
    public Logger getLogger() {
        return logger_c;
    }
    @Override
    public Parent getRoot() {
        return statisticsPane;
    }

    @FXML
    private Parent statisticsPane;
    @FXML
    private ScrollPane scrollPane;
    @FXML
    private GridPane gridPane;
    @FXML
    private HBox bottomControlBox;
    @FXML
    private Button refreshButton;
    @FXML
    private ImageView helpImage;

    public ControllerStatistics() {
        this.userData = null;
    }

    /**
     * The cast means any non-null argument that is not a String fails with ClassCastException;
     * null is stored as is.
     */
    @Override
    public void setUserData(Object data) {
        userData = (String)data;
    }

    /**
     * Initializes the controller class.
     */
    @FXML
    public void initialize() {
        if(logger_c.isDebugEnabled())
            logger_c.debug( "initializing ..." );

        // Set buttons and initial states.
        refreshButton.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.REPEAT.getDescription())));
        refreshButton.setTooltip(new Tooltip("Refresh Statistics"));
        refreshButton.setStyle(" -fx-background-color: ivory; ");
        // The help icon is loaded from the classpath through this class's loader, using the file
        // name supplied by ProvisionIf.
        helpImage.setImage(new Image(getClass().getClassLoader().getResourceAsStream(ProvisionIf.getQuestionMarkImageFileName())));
        helpImage.setOnMouseClicked(e -> processMouseClickOnHelp(e));

        // The first fill is queued rather than run inline, so it happens after FXML loading has
        // finished wiring the grid.
        displayMetricsLater();
    }

    /**
     * Both the initial load and the refresh button go through here, so every repaint runs later on
     * the JavaFX application thread.
     */
    private void displayMetricsLater() {
        Platform.runLater(() -> displayMetrics() );
    }

    /**
     * Queries each entity type's count and paints it in a fixed top-to-bottom order; every section
     * advances rowId with pre-increment so each paint call gets the next free row, and the total
     * row count must stay within maxRowCount_c.
     */
    private void displayMetrics() {
        Preference preference = Preference.getInstance();
        Inflector i = Inflector.getInstance();
        Integer rowId = 0;

        // Artifacts
        paintRow(rowId, "Location of application's artifacts:");
        paintRow(++rowId, "  " + preference.getArtifactDirectory());
        paintRowEmpty(++rowId);

        // Framework counts
        Integer controllerCount = ResourceManager.controllerCount();
        paintRowHeader(++rowId, "Framework elements", controllerCount);
        paintRow(++rowId, 0, "UI panels", controllerCount);
        paintRowEmpty(++rowId);

        // All vertices in Graph
        Integer vertexCount = DbGraphIf.getAllVertices().size();
        // Header rows span all four columns; this one reads like "Vertices (<vertex title>) in
        // database: 123".
        paintRowHeader(++rowId, "Vertices", DbVertex.title_c, vertexCount);
        // Core count
        Integer dbGraphIfCount = DbGraphIf.getAll().size();
        Integer recipeCount = Recipe.getAll().size();
        Integer ingredientCount = Ingredient.getAll().size();
        Integer substituteCount = Substitute.getAll().size();
        Integer mealCount = Meal.getAll().size();
        Integer servingCount = Serving.getAll().size();
        Integer nutritionCount = Nutrition.getAll().size();
        Integer nutritionSummaryCount = NutritionSummary.getAll().size();
        Integer conversionProfileCount = ConversionProfile.getAll().size();
        Integer nutritionProfileCount = NutritionProfile.getAll().size();
        Integer noteCount = Note.getAll().size();
        Integer quoteCount = Quote.getAll().size();
        // The core total is the plain sum of the twelve counts painted beneath it, two per row.
        Integer coreEntityCount = dbGraphIfCount + recipeCount + ingredientCount + substituteCount +
                mealCount + servingCount + nutritionCount + nutritionSummaryCount +
                conversionProfileCount + nutritionProfileCount + noteCount + quoteCount;
        // Paint
        paintRowExtended(++rowId, "Core entities", coreEntityCount);
        paintRow(++rowId, DbGraphIf.title_c, dbGraphIfCount, Recipe.title_c, recipeCount);
        paintRow(++rowId, Ingredient.title_c, ingredientCount, Substitute.title_c, substituteCount);
        paintRow(++rowId, Meal.title_c, mealCount, Serving.title_c, servingCount);
        paintRow(++rowId, Nutrition.title_c, nutritionCount, NutritionSummary.title_c, nutritionSummaryCount);
        paintRow(++rowId, ConversionProfile.title_c, conversionProfileCount, NutritionProfile.title_c, nutritionProfileCount);
        paintRow(++rowId, Note.title_c, noteCount, Quote.title_c, quoteCount);

        // CookingReference
        int crCount = CookingReference.getAll().size();
        int rfCount = 0;
        int yfCount = 0;
        // The reference instance is consulted only when at least one CookingReference exists;
        // otherwise both factor counts stay 0 and the section total equals crCount.
        if(crCount > 0) {
            CookingReference cr = CookingReference.getInstance();
            rfCount = cr.getRetentionFactorCount();
            yfCount = cr.getYieldFactorCount();
        }
        // Rows marked with "*" count items that are not graph vertices, as the footnote row at the
        // bottom explains; they are still added into the section total.
        int crEntityCount = crCount + rfCount + yfCount;
        paintRowExtended(++rowId, "Cooking Reference entities", crEntityCount);
        paintRow(++rowId, "Reference", crCount, "RetentionFactors *", rfCount);
        paintRow(++rowId, 0, "YieldFactors *", yfCount);

        // DietaryReference
        int drCount = DietaryReference.getAll().size();
        int driContainerCount = DriContainer.getAll().size();
        int driMacroNutrientCount = DriMacroNutrients.getAll().size();
        int driCalorieCount = DriCalories.getAll().size();
        int driMineralCount = DriMinerals.getAll().size();
        int driVitaminCount = DriVitamins.getAll().size();
        int driAminoAcidCount = DriAminoAcids.getAll().size();
        int populationCount = Population.getAll().size();
        int driEntityCount = drCount + driContainerCount + driMacroNutrientCount + driCalorieCount + driMineralCount +
                driVitaminCount + driAminoAcidCount + populationCount;
        // Paint
        paintRowExtended(++rowId, "Dietary Reference Intake entities", driEntityCount);
        paintRow(++rowId, "Reference", drCount, "Container", driContainerCount);
        paintRow(++rowId, "Macronutrient", driMacroNutrientCount, "Calorie", driCalorieCount);
        paintRow(++rowId, "Mineral", driMineralCount, "Vitamin", driVitaminCount);
        paintRow(++rowId, "AminoAcid", driAminoAcidCount, "Population", populationCount);

        // FoodUnitReference
        int furCount = FoodUnitReference.getAll().size();
        // Unlike the cooking section, the variant count is read from the instance without first
        // checking that furCount is non-zero.
        int fuVarientCount = FoodUnitReference.getInstance().getVarientCount();
        int fuEntityCount = furCount + fuVarientCount;
        // Paint
        paintRowExtended(++rowId, "FoodUnit Reference entities", fuEntityCount);
        paintRow(++rowId, "Reference", furCount, FoodUnit.title_c + " variants *", fuVarientCount);

        // LanguageReference
        List<LanguageReference> lrs = LanguageReference.getAll();
        int lrCount = lrs.size();
        // Only the first LanguageReference supplies the uncountable word count; with none stored
        // the count is 0, so the total is just lrCount.
        LanguageReference lr = (lrCount == 0) ? null : lrs.get(0);
        Integer numUncounted = (lr == null) ? 0 : lr.getUncountableWords().size();
        int lrEntityCount = lrCount + numUncounted;
        // Paint
        paintRowExtended(++rowId, "Language Reference entities", lrEntityCount);
        paintRow(++rowId, "Reference", lrCount, "Uncounted *", numUncounted);

        // MeasurementReference
        List<MeasurementReference> mrs = MeasurementReference.getAll();
        int mrCount = mrs.size();
        MeasurementReference mr = (mrCount == 0) ? null : mrs.get(0);
        // Same pattern as the language section: parts come from the first MeasurementReference
        // only, or 0 when none exists.
        Integer nonDbVertexCount = (mr == null) ? 0 : mr.getPartCount();
        int mrEntityCount = mrCount + nonDbVertexCount;
        // Paint
        paintRowExtended(++rowId, "Measurement Reference entities", mrEntityCount);
        paintRow(++rowId, "Reference", mrCount, "Parts *", nonDbVertexCount);

        // NutrientReference
        int nrCount = NutrientReference.getAll().size();
        int groupCount = Group.getAll().size();
        int nrEntityCount = nrCount + groupCount;
        // Paint
        paintRowExtended(++rowId, "Nutrient Reference entities", nrEntityCount);
        paintRow(++rowId, "Reference", nrCount, "Group", groupCount);

        // Keywords
        List<Keyword.DbKeywordMetric> metricsList = Keyword.getKeywordMetricsFromDb();
        // The first metric holds the overall keyword total and is taken out of the list, so only
        // the per-descriptor breakdown remains for pairing below.
        Keyword.DbKeywordMetric totalMetric = metricsList.remove(0);
        // Total keyword count
        paintRow(++rowId, 0, i.pluralize(Keyword.title_c), totalMetric.count());
        // Pivot the distribution
        String descriptorLeft = "";
        Long countLeft = 0L;
        int metricCount = 0;
        for(Keyword.DbKeywordMetric m : metricsList) {
            // An odd metricCount means a left entry is pending, so this metric completes the row
            // in columns 2 and 3.
            if((metricCount & 1) != 0) {
                // right column
                paintRow(++rowId, descriptorLeft, countLeft, m.descriptor(), m.count());
                ++metricCount;
            } else {
                // left column
                descriptorLeft = m.descriptor();
                countLeft = m.count();
                ++metricCount;
                // When the list size is odd the last metric has no partner and is painted alone in
                // columns 0 and 1; for example with metrics A, B, C the rows are A|B and then C.
                if(metricCount == metricsList.size()) {
                    paintRow(++rowId, 0, descriptorLeft, countLeft);
                    break;
                }
            }
        }
        // Per-keyword text is gathered only for the debug log at the end and stays empty when
        // DEBUG is off.
        LinkedList<String> keywordsText = new LinkedList<>();
        // The following we don't need unless DEBUG is turned on.
        if(logger_c.isDebugEnabled()) metricsList.forEach(m -> {StringBuffer sb = new StringBuffer(); keywordsText.add(sb.append(m.descriptor()).append(" = ").append(m.count()).toString());});

        paintRowEmpty(++rowId);

        // Links
        Integer composedCount = ComposedOf.getAll().size();
        Integer feedCount = Feeds.getAll().size();
        Integer memberCount = Member.getAll().size();
        Integer ownsCount = Owns.getAll().size();
        Integer replacesCount = Replaces.getAll().size();
        Integer taggedWithCount = TaggedWith.getAll().size();
        Integer usesCount = Uses.getAll().size();
        Integer variantCount = Variant.getAll().size();
        // Paint
        paintRowHeader(++rowId, "Links", DbLink.managedObject_c, DbGraphIf.getAllLinks().size());
        paintRow(++rowId, ComposedOf.managedObject_c, composedCount, Feeds.managedObject_c, feedCount);
        paintRow(++rowId, Member.managedObject_c, memberCount, Owns.managedObject_c, ownsCount);
        paintRow(++rowId, Replaces.managedObject_c, replacesCount, TaggedWith.managedObject_c, taggedWithCount);
        paintRow(++rowId, Uses.managedObject_c, usesCount, Variant.managedObject_c, variantCount);

        paintRowEmpty(++rowId);

        // Property keys
        Integer propertyKeyCount = DbGraphIf.getProperyKeyMetaData().size();
        paintRowHeader(++rowId, "Property Keys in database", propertyKeyCount);

        paintRowEmpty(++rowId);

        // Relations
        Integer relationsCount = DbGraphIf.getRelationMetaData().size();
        paintRowHeader(++rowId, "Relations", "Link + Property", relationsCount);

        paintRowEmpty(++rowId);

        // Indicies
        List<DbGraphIf.DbManagedMetric> indicies = DbGraphIf.getIndexMetaData();
        // The header shows the total number of indices; the rows below break that total down by
        // each index entry's className.
        paintRowHeader(++rowId, "Indices in database", indicies.size());

        // Orientate the distribution to columns 0 <-> 2
        LinkedList<String> indiciesText = new LinkedList<>();
        ListIterator<DbGraphIf.DbManagedMetric> it = indicies.listIterator();
        // Groups consecutive entries with the same className into runs and places the runs
        // alternately in the left and right column pairs; only adjacent entries merge, so a
        // className that reappears later starts a new run.
        if(it.hasNext()) {
            DbGraphIf.DbManagedMetric current = null;
            boolean leftCol = true;
            // left column init
            descriptorLeft = "";
            countLeft = 0L;
            Long count = 1L;
            DbGraphIf.DbManagedMetric start = it.next();
            String indexType = start.className();
            // Example with className sequence X, X, Y, Z, Z, Z: X reaches count 2, Y moves X into
            // the pending left slot, Z paints the row X 2 | Y 1, and the loop ends with run Z at
            // count 3 still open.
            while(it.hasNext()) {
                current = it.next();
                // A change of className closes the current run, and its count is either parked as
                // the pending left entry or painted with that pending entry as a full row.
                if(!indexType.equals(current.className())) {
                    if(leftCol) {
                        // just switch columns
                        descriptorLeft = indexType;
                        countLeft = count;
                    } else {
                        // right column
                        paintRow(++rowId, descriptorLeft, countLeft, indexType, count);
                        StringBuffer sb = new StringBuffer();
                        indiciesText.add(sb.append(descriptorLeft).append(" = ").append(countLeft).append(", ").append(indexType).append(" = ").append(count).toString());
                    }
                    // Each closed run flips the target column, and the next run restarts at 1
                    // because it already contains current.
                    leftCol = !leftCol;
                    // right column init
                    count = 1L;
                    start = current;
                    indexType = current.className();
                } else {
                    ++count;
                }
            }
            // Force to proper column for current occurance
            Integer colId = leftCol ? 0 : 2;
            ++rowId;
            // a pending left column entry shares the row
            if(!leftCol)
                paintRow(rowId, 0, descriptorLeft, countLeft);
            paintRow(rowId, colId, indexType, count);
            StringBuffer sb = new StringBuffer();
            indiciesText.add(sb.append(indexType).append(" = ").append(count).toString());
        }

        paintRowEmpty(++rowId);

        // Footnote for the rows whose labels end in "*".
        paintRow(++rowId, "* - not a DbVertex");

        // Build the log message only when DEBUG is turned on.
        if(logger_c.isDebugEnabled()) logger_c.debug(
                "Statistic counts:\n" +
                        "controller = {}, dbGraphIf = {}, recipe = {}, ingredient = {}, substitute = {}, meal = {}, serving = {}, nutrition = {},\n" +
                        "nutritionSummary = {}, conversionProfile = {}, nutritionProfile = {}, note = {}, quote = {}, cr = {}, rf = {}, yf = {},\n" +
                        "dr = {}, driContainer = {}, driMacroNutrient = {}, driCalorie = {}, driMineral = {}, driVitamin = {}, driAminoAcid = {}, population = {},\n" +
                        "fur = {}, fuVarient = {}, lr = {}, uncounted = {}, mr = {}, nonDbVertex = {}, nr = {}, group = {}, keywords = {},\n" +
                        "composed = {}, feed = {}, member = {}, owns = {}, replaces = {}, taggedWith = {}, uses = {}, propertyKey = {}, relations = {}, indicies = {},\n" +
                        "last row ID = {}",
                controllerCount, dbGraphIfCount, recipeCount, ingredientCount, substituteCount, mealCount, servingCount, nutritionCount,
                nutritionSummaryCount, conversionProfileCount, nutritionProfileCount, noteCount, quoteCount, crCount, rfCount, yfCount,
                drCount, driContainerCount, driMacroNutrientCount, driCalorieCount, driMineralCount, driVitaminCount, driAminoAcidCount, populationCount,
                furCount, fuVarientCount, lrCount, numUncounted, mrCount, nonDbVertexCount, nrCount, groupCount, keywordsText,
                composedCount, feedCount, memberCount, ownsCount, replacesCount, taggedWithCount, usesCount, propertyKeyCount, relationsCount, indiciesText,
                rowId);
    }

    /**
     * Records the new label in the cache before adding it to the grid; the paint methods rely on
     * this entry to update the same label on the next refresh instead of stacking another one on
     * top.
     */
    private Label addLabelToGrid(Integer rowId, Integer columnId, String text) {
        Label label = new Label(text);
        gridLabels[rowId][columnId] = label;
        gridPane.add(label, columnId, rowId);
        return label;
    }

    /**
     * This paints to column 0, spanning max columns
     *
     * @param rowId
     * @param descriptor
     * @param count
     */
    private void paintRowHeader(Integer rowId, String descriptor, Integer count) {
        // Produces text like "Framework elements: 42"; the four-column span is applied only when
        // the label is first created, and later refreshes just replace the text.
        String text = descriptor + ": " + count.toString();
        Label label = gridLabels[rowId][0];
        if(label == null) {
            label = addLabelToGrid(rowId, 0, text);
            GridPane.setColumnSpan(label, maxColumnCount_c);
        } else
            label.setText(text);
    }

    /**
     * This paints to column 0, spanning max columns
     *
     * @param rowId
     * @param descriptor
     * @param subDescriptor
     * @param count
     */
    private void paintRowHeader(Integer rowId, String descriptor, String subDescriptor, Integer count) {
        // count is auto-unboxed for %d, so a null count would fail here.
        String text = String.format("%s (%s) in database: %d", descriptor, subDescriptor, count);
        Label label = gridLabels[rowId][0];
        if(label == null) {
            label = addLabelToGrid(rowId, 0, text);
            GridPane.setColumnSpan(label, maxColumnCount_c);
        } else
            label.setText(text);
        ++rowId;
    }

    /**
     * This paints to column 0
     *
     * @param rowId
     */
    private void paintRowEmpty(Integer rowId) {
        // Writes an empty string into column 0, which keeps a spacer row in the grid and blanks
        // that cell's text on every refresh.
        paintRow(rowId, "");
    }

    /**
     * This paints to column 0, spanning max columns
     *
     * @param rowId
     * @param descriptor
     */
    private void paintRow(Integer rowId, String descriptor) {
        // Full-width text row in column 0; the span is set once at creation and stays on the
        // cached label.
        Label label = gridLabels[rowId][0];
        if(label == null) {
            label = addLabelToGrid(rowId, 0, descriptor);
            GridPane.setColumnSpan(label, maxColumnCount_c);
        } else
            label.setText(descriptor);
    }

    /**
     * This paints to the specified column ID
     * @param rowId
     * @param colId
     * @param count
     * @return
     */
    private Label paintRow(Integer rowId, Integer colId, Number count) {
        // Count cells are right-aligned with the amount inset so numbers line up at the right edge
        // of their column; count may be any Number, such as the Integer sizes or the Long keyword
        // and index counts.
        String text = count.toString();
        Label countLabel = gridLabels[rowId][colId];
        if(countLabel == null) {
            countLabel = addLabelToGrid(rowId, colId, text);
            GridPane.setMargin(countLabel, amountLayoutInset_c);
            GridPane.setHalignment(countLabel, HPos.RIGHT);
        } else
            countLabel.setText(text);
        return countLabel;
    }

    /**
     * This paints to the specified column ID
     * @param rowId
     * @param colId
     * @param descriptor
     * @return
     */
    private Label paintRow(Integer rowId, Integer colId, String descriptor) {
        // Descriptor cells are left-aligned by default and get the name inset; no span is set
        // here, so the descriptor occupies one column unless a caller widens it.
        Label descriptorLabel = gridLabels[rowId][colId];
        if(descriptorLabel == null) {
            descriptorLabel = addLabelToGrid(rowId, colId, descriptor);
            GridPane.setMargin(descriptorLabel, nameLayoutInset_c);
        } else
            descriptorLabel.setText(descriptor);
        return descriptorLabel;
    }

    /**
     * Count in column 0 with its descriptor in column 1 widened to span the remaining three
     * columns, used for section subtotals whose labels are longer than one cell.
     */
    private void paintRowExtended(Integer rowId, String descriptor, Number count) {
        paintRow(rowId, 0, count);
        Label label = paintRow(rowId, 1, descriptor);
        GridPane.setColumnSpan(label, maxColumnCount_c-1);
    }

    /**
     * Writes one count/descriptor pair, count at colId and descriptor at colId + 1, so colId must
     * be 0 or 2 for the pair to fit within the four columns.
     */
    private void paintRow(Integer rowId, Integer colId, String descriptor, Number count) {
        // count will be painted right aligned in the current colId
        paintRow(rowId, colId, count);
        // descriptor will be painted left aligned for next column - relative to the current colId
        paintRow(rowId, colId+1, descriptor);
    }

    /**
     * Special cased as a convenience to push to col sets to columns 0 <-> 2
     *
     * @param rowId
     * @param descriptorA
     * @param countA
     * @param descriptorB
     * @param countB
     */
    private void paintRow(Integer rowId, String descriptorA, Number countA, String descriptorB, Number countB) {
        // Column 0
        paintRow(rowId, 0, descriptorA, countA);
        // Column 2
        paintRow(rowId, 2, descriptorB, countB);
    }

    /**
     * Runs when the refresh button is pressed; because displayMetricsLater only queues work, this
     * catch covers only the scheduling, not exceptions thrown later while painting.
     */
    @FXML
    private void refresh(ActionEvent event) {
        try {
            displayMetricsLater();
        } catch(Exception e) {
            Utility.logException(e);
        }
    }

    @Override
    @FXML
    public void close(final Event event) {
        // The close event is consumed before the window is closed through the no-argument close.
        try {
            event.consume();
            close();
        } catch(Exception e) {
            Utility.logException(e);
        }
    }

    @Override
    public String getHelpReference() {
        return "#Statistics Panel";
    }
    @Override
    public String getResourceName() {
        return resourceName();
    }
    @Override
    @FXML
    public void help(ActionEvent event) {
        ControllerHelp.launch(getHelpReference());
    }
    /**
     * Unregisters the window from ResourceManager before closing the stage, so a later launch sees
     * it as inactive and builds a fresh panel.
     */
    @Override
    public void close() {
        String instanceName = getInstanceName();
        ResourceManager.removeWindow(instanceName);
        closeStage();
    }

    static String resourceName() {
        return ProvisionIf.getStatisticsResourceName();
    }

    /**
     * Opens at most one statistics window: it creates and shows a stage with the statistics
     * stylesheet when none is registered as active, and otherwise brings the existing one to the
     * front.
     */
    public static void launch() {
        String resourceName_c = resourceName();
        if(!ResourceManager.isWindowActive(resourceName_c)) {
            Stage stage = ControllerIf.create(
                    class_c, title_c, resourceName_c,
                    null, ProvisionIf.getStatisticsCssResourceName(),
                    null, null
            );
            stage.show();
        } else
            ControllerIf.toFront(resourceName_c);
    }

    /**
     * Looks up the controller registered under the statistics resource name and casts it, so the
     * entry registered there must be a ControllerStatistics or a ClassCastException follows.
     */
    public static ControllerStatistics getController() {
        return (ControllerStatistics)ControllerIf.getController(resourceName());
    }
}
