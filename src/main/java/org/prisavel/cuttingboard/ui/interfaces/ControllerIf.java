/*
 * Provides the shared contract and default behaviour for the application's JavaFX window
 * controllers. Implementors supply a logger, root node, resource name, user data, close and help
 * handling. In return they get helpers for default-button highlighting, instance naming,
 * descriptor validation against the graph database, focus traversal, table column sizing,
 * transactions and table cell editing. The static create methods load an FXML layout and bind its
 * controller, then build an unshown stage and register it with ResourceManager under an instance
 * name stored in the root's properties; getInstanceName, getStage and the static lookups later
 * read that name back. Each cell edit handler writes an edited row value into the row's data
 * request and then calls moChanged so the controller can react. The style constants and flame
 * helpers swap whole inline CSS strings on nodes to signal state.
 */
package org.prisavel.cuttingboard.ui.interfaces;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.IndexRange;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.Callback;

import javax.measure.Unit;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.contexts.view.AmountLineIf;
import org.prisavel.cuttingboard.contexts.view.AnnotatedLineIf;
import org.prisavel.cuttingboard.contexts.view.AttributesLineIf;
import org.prisavel.cuttingboard.contexts.view.CookingStylesLineIf;
import org.prisavel.cuttingboard.contexts.view.EdibleLineIf;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.event.Lighthouse;
import org.prisavel.cuttingboard.interfaces.configuration.DataRequestIf;
import org.prisavel.cuttingboard.interfaces.operation.Edible;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.interfaces.property.AnnotatedIf;
import org.prisavel.cuttingboard.interfaces.property.AttributesIf;
import org.prisavel.cuttingboard.interfaces.property.CookingStylesIf;
import org.prisavel.cuttingboard.interfaces.property.EdibleCoIf;
import org.prisavel.cuttingboard.interfaces.property.QuantifiableIf;
import org.prisavel.cuttingboard.io.database.DbGraphIf;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.io.formats.xml.XmlImportable;
import org.prisavel.cuttingboard.model.keywords.Attribute;
import org.prisavel.cuttingboard.model.keywords.CookingStyle;
import org.prisavel.cuttingboard.model.keywords.Food;
import org.prisavel.cuttingboard.model.keywords.FoodUnit;
import org.prisavel.cuttingboard.model.keywords.Keyword;
import org.prisavel.cuttingboard.model.keywords.KeywordEnum;
import org.prisavel.cuttingboard.model.keywords.KeywordIf;
import org.prisavel.cuttingboard.model.recipe.Recipe;
import org.prisavel.cuttingboard.ui.utility.EditableTableCellNumeric;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.LanguageReference;
import org.prisavel.cuttingboard.utility.language.Lit;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.prisavel.cuttingboard.utility.measure.AmountFactory;
import org.prisavel.cuttingboard.utility.measure.UnitHelper;
import org.prisavel.cuttingboard.utility.search.RegExp;
import org.slf4j.Logger;

/**
 * Abstract methods must be implemented. The stub defaults defaultButtonProperty,
 * defaultButtonPreviousStyleProperty and moChanged log an error each time they run until a
 * controller overrides them, and update logs a warning instead. Constants declared here are
 * implicitly public static final and shared by every implementor.
 */
public interface ControllerIf extends AuthorityIf
{
    Logger getLogger();
    /**
     * getStage returns null when this is null, but getInstanceName and resizePanel dereference it
     * directly, so the layout must be loaded before those are used.
     */
    Parent getRoot();
    String getHelpReference();
    /**
     * Used both as the prefix in createInstanceName and as the lookup key in the default toFront,
     * which finds only a window registered under this bare name.
     */
    String getResourceName();
    void setUserData(Object userData);
    void close();
    /**
     * create installs this as the stage's close-request handler, so it runs when the user closes
     * the window from its decoration.
     */
    void close(javafx.event.Event event);
    /**
     * processMouseClickOnHelp passes null here, so implementations must accept a null event.
     */
    void help(ActionEvent event);

    Double lineHeight_c = 24.0d;
    Double screenEasement_c = 20.0d;
    Double stageTiledOffset_c = 25.0d;  // when stages are tiled (offset)
    /**
     * resizePanel adds this width to the computed stage width to leave room for a vertical scroll
     * bar.
     */
    Double vScrollBarWidth_c = 13.0d;
    Double prefFoodNoteHeight_c = 12.0d;
    Insets inset10_c = new Insets(10.0,10.0,10.0,10.0);

    double opacityTemporarilyDisabled_c = 0.25;
    double opacityFunctionalityEnabled_c = 1.0;

    String blackColor_c = "#000000";
    String whiteColor_c = "#FFFFFF";
    String warningColor_c = "#ed0505";
    String paleOrangeColor_c = "#ffe4c4";
    String yellowColor_c = "#fffacd";
    String mustardColor_c = "#ffdb58";
    String paleRedColor_c = "#fdbcb4";
    String defaultColor_c = whiteColor_c;

    /**
     * Empty inline style: bgFlameOff and bgFlame set it, and isBgFlameOff compares against it by
     * exact string equality, so a node carrying any other inline style does not count as off.
     */
    String noBackGroundColorStyle_c = "";
    String nominalBackGroundColorStyle_c = " -fx-background-color: ivory; ";
    String warningBackGroundColorStyle_c = " -fx-background-color: indianred; ";
    /**
     * enflame applies this string and isBgEnflamed tests for exact equality with it, so the two
     * stay in step only while both use this constant.
     */
    String dangerBackGroundColorStyle_c = " -fx-background-color: red; ";
    String consoleBackGroundColorStyle_c = " -fx-background-color: gainsboro; ";
    /**
     * bgFlameOn applies this exact string and isBgFlameOn compares with String.equals, so an
     * equivalent style spelled with different spacing is not recognised as on.
     */
    String goBackGroundColorStyle_c = " -fx-background-color: PaleGreen; ";
    String whiteBackGroundColorStyle_c = " -fx-background-color: white; ";
    String paleWhiteBackGroundColorStyle_c = " -fx-background-color: #FDFDFD; ";
    String whiteSmokeBackGroundColorStyle_c = " -fx-background-color: #F5F5F5; ";
    String snowBackGroundColorStyle_c = " -fx-background-color: snow; ";
    String ivoryBackGroundColorStyle_c = " -fx-background-color: ivory; ";
    String ghostwhiteBackGroundColorStyle_c = " -fx-background-color: ghostwhite; ";

    String textPopupStyle_c =
        "-fx-background-color: #fcf5e9; " +
        "-fx-border-color: #663300; " +
        "-fx-border-width: 1px; " +
        "-fx-padding: 5px; " +
        "-fx-text-fill: black;"
    ;

    String graphBackGroundColorStyle_c = " -fx-background-color: #f7f7f7; "
    ;
    String graphNodeBoundary1Style_c = " -fx-stroke-width: 1; "
    ;
    String graphNodeBoundary3Style_c = " -fx-stroke-width: 3; "
    ;
    String graphNodeBoundary5Style_c = " -fx-stroke-width: 5; "
    ;

    String noTextColorStyle_c = "";
    /**
     * fgFlameOff applies this when no default style is given, so validateDescriptor uses it to
     * mark accepted text.
     */
    String normalTextColorStyle_c = " -fx-text-fill: rgb(0,0,0); ";
    String goldTextColorStyle_c = " -fx-text-fill: rgb(218,162,0); ";
    String dangerTextColorStyle_c = " -fx-text-fill: rgb(255,0,0); ";
    /**
     * fgFlameOn applies this and isFgFlameOn compares against it. The static validateDescriptor
     * methods use it to mark text that was rejected.
     */
    String actionAvailableTextColorStyle_c = " -fx-text-fill: rgb(205,92,92); ";
    /**
     * Built through cssColor while the interface initialises; Color.BLUE has components 0, 0 and
     * 1, so this yields " -fx-fill: rgb(0, 0, 255);". It uses -fx-fill, the property Text shapes
     * read, rather than -fx-text-fill.
     */
    String titleTextColorStyle_c = " -fx-fill: " + cssColor(Color.BLUE) + ";";

    /**
     * Returned by the default validateDescriptor. When success is true, descriptor holds the
     * scrubbed name that may be stored. When it is false, descriptor holds a "Duplicate! Rename: "
     * message, so callers must check success before storing it.
     */
    public static record DescriptorValidationResult(Boolean success, String descriptor) {};

    String defCenterStyle_c = "-fx-alignment: CENTER;";
    String ambiguousTextColorStyle_c = "-fx-text-fill: grey;";
    /**
     * Combined styles are the parts joined by a single space, so the alignment rule and the text
     * colour rule both apply.
     */
    String centeredAmbiguousTextColorStyle_c = defCenterStyle_c + " " + ambiguousTextColorStyle_c;
    String centeredNormalTextColorStyle_c = defCenterStyle_c + " " + normalTextColorStyle_c;

    /**
     * Each prefix ends with a space, so any text appended to it stays separated.
     */
    String clearAllToolTip_c    = "Clear All ";
    String newToolTip_c         = "New ";
    String editToolTip_c        = "Edit ";
    String saveToolTip_c        = "Save ";
    String snapToolTip_c        = "Snap ";
    String undoToolTip_c        = "Undo ";
    String deleteToolTip_c      = "Delete ";
    String refreshToolTip_c     = "Refresh ";
    String resetToolTip_c       = "Reset ";
    String printToolTip_c       = "Print ";
    String viewToolTip_c        = "View ";
    String selectUnitPromptText_c = "Select Unit";
    String importToolTip_c = "Import ";
    String saveSelectedImportedToolTip_c = "Save Selected Imported ";

    /**
     * Tooltip objects are created once when the interface initialises and the same instance is
     * shared by every control that installs it.
     */
    Tooltip conversionsCopySyntaxTooltip_c = new Tooltip("Copy a pre-existing, equivalent amount collection from another conversion profile.");

    String navigateBackwardToolTip_c      = "Go Backward";
    String navigateForwardToolTip_c       = "Go Forward";
    String navigateHomeToolTip_c          = "Go To Starting Point";
    String searchBackwardToolTip_c        = "Search Backward";
    String searchForwardToolTip_c         = "Search Forward";
    String foodNutritionSourceToolTip_c   = "Food nutrition source may be: FoodData Central, a generic Nutrition Profile, or a Food's Nutrition Profile";
    Tooltip componentToolTip_c             = new Tooltip("A component may be: any nutrient");

    Tooltip categoryTooltip_c    = new Tooltip("Select a food category (optional).");
    Tooltip typeSyntaxTooltip_c        = new Tooltip("Select the type, or class, of the keyword.");
    Tooltip descriptorSyntaxTooltip_c  = new Tooltip("Specify a unique name or phrase (three words, at most, for food units.)");
    Tooltip pluralSyntaxTooltip_c      = new Tooltip("Only specify a plural if the keyword's plural form does not follow typical language rules. Explicitly specify \"uncounted\" if no plural form exists.");
    Tooltip categorySyntaxTooltip_c    = new Tooltip("Select a category (optional).");
    Tooltip varietiesSyntaxTooltip_c   = new Tooltip("Enter each variety separately.");

    Tooltip brandedDataTypeTooltip_c = new Tooltip("Includes those foods whose nutrient values are typically obtained from food label data provided by food brand owners.");
    Tooltip foundationDataTypeTooltip_c = new Tooltip("Includes those foods whose nutrient and food component values are derived primarily by chemical analysis.");
    Tooltip srLegacyDataTypeTooltip_c = new Tooltip("Includes those foods from the USDA National Nutrient Database for Standard Reference. Nutrient and food component values are derived from chemical analysis and calculation.");
    Tooltip surveyFnddsDataTypeTooltip_c = new Tooltip("Includes those foods whose consumption is measured by the What We Eat In America dietary survey component of the National Health and Nutrition Examination Survey (NHANES). Survey nutrient values are usually calculated from Branded and SR Legacy data.");

    Tooltip queryOnChangeTooltip_c = new Tooltip("When set (enabled), allows transmission of a foods query upon parameter value change.");
    Tooltip showAllHitsTooltip_c = new Tooltip("Shows complete list of all foods matching the criteria (not just the first set). Can be lengthy or time-consuming due to multiple request / response messages.");
    Tooltip descriptionFieldOnly_c = new Tooltip("When set (enabled), applies the specified words to only a food's description field (and not to any relevant field, as is the default).");

    String footNoteDv_c =
        "* The % Daily Value (DV) tells you how much a nutrient in a serving of food contributes to your daily diet." +
        " The default daily values for your population group are available in the Dietary Reference Panel";

    /**
     * Lines are joined with Lit.eol_c, and the literal spaces inside each line form the table
     * columns, so they must be kept when the text is edited.
     */
    String footNoteDvAlt_c =
        "*Percent Daily Values (DV) are based on a 2,000 calorie diet. Your daily values may be higher or lower depending on your calroie needs." +
        Lit.eol_c +
        "           Calories: 2,000 2,500" +
        Lit.eol_c +
        "Total Fat  Less than   65g   80g"+
        Lit.eol_c +
        "  Sat. Fat Less than   20g   25g"+
        Lit.eol_c +
        "Cholestrol Less than   300mg 300mg"+
        Lit.eol_c +
        "Sodium     Less than   2,400mg  2,400mg"+
        Lit.eol_c +
        "Total Carb.            300g  375g"+
        Lit.eol_c +
        "  Dietary Fiber        25g   30g";

    /**
     * These are single shared nodes. A JavaFX node can have only one parent, so each can be shown
     * in only one place at a time.
     */
    TextFlow unknownTextFlow_c = createTextFlow("unk", Color.RED);
    Text unknownText_c = createText("unk", Color.RED);

    /**
     * createInstanceName joins resource name and descriptor with this separator; for example
     * "Food.fxml" and "Apple" give "Food.fxml:Apple".
     */
    String instanceSeparator_c = ":";
    /**
     * Identity key that create uses to store the instance name in the root's properties map.
     * Because it is a unique Object, no string key can collide with it, and getInstanceName reads
     * the name back with it.
     */
    Object instanceNameKey_c = new Object();

    /**
     * Stub meant to be overridden. This default logs an error and returns null, which makes
     * defaultButtonPropertyExists false, getDefaultButton return null and setDefaultButton do
     * nothing.
     */
    default ObjectProperty<Button> defaultButtonProperty() {
        if (getLogger().isErrorEnabled()) {
            getLogger().error(TextI18n.getString("System.STUB_METHOD_CALL"));
        }
        return null;
    }
    /**
     * Calls defaultButtonProperty on every check, so with the stub each call logs again.
     * getDefaultButton calls the property method twice when it exists.
     */
    default boolean defaultButtonPropertyExists() {
        return defaultButtonProperty() != null;
    }
    default Button getDefaultButton() {
        return defaultButtonPropertyExists() ? defaultButtonProperty().get() : null;
    }
    default void setDefaultButton(Button button) {
        if (defaultButtonPropertyExists()) {
            defaultButtonProperty().set(button);
        }
    }

    /**
     * Holds the default button's style as it was before flameOn or enflame changed it. It has the
     * same stub behaviour as defaultButtonProperty.
     */
    default StringProperty defaultButtonPreviousStyleProperty() {
        if (getLogger().isErrorEnabled()) {
            getLogger().error(TextI18n.getString("System.STUB_METHOD_CALL"));
        }
        return null;
    }
    default boolean defaultButtonPreviousStylePropertyExists() {
        return defaultButtonPreviousStyleProperty() != null;
    }
    /**
     * Without the property, the style counts as blank here and as not "not blank" below, so the
     * two checks always stay complementary.
     */
    default boolean isDefaultButtonPreviousStyleBlank() {
        return defaultButtonPreviousStylePropertyExists() ? Strings.isBlank(defaultButtonPreviousStyleProperty().get()) : true;
    }
    default boolean isDefaultButtonPreviousStyleNotBlank() {
        return defaultButtonPreviousStylePropertyExists() ? Strings.isNotBlank(defaultButtonPreviousStyleProperty().get()) : false;
    }
    default String getDefaultButtonPreviousStyle() {
        return defaultButtonPreviousStylePropertyExists() ? defaultButtonPreviousStyleProperty().get() : null;
    }
    default void setDefaultButtonPreviousStyle(String style) {
        if (defaultButtonPreviousStylePropertyExists()) {
            defaultButtonPreviousStyleProperty().set(style);
        }
    }

    /**
     * Saves the default button's current style before replacing it with the go background. A
     * default button must exist, since its style is read directly.
     */
    default void flameOn() {
        Button defButton = getDefaultButton();
        setDefaultButtonPreviousStyle(defButton.getStyle());
        bgFlameOn(defButton);
    }

    /**
     * Clears the button's inline style to empty instead of restoring the saved style, then
     * discards the saved style.
     */
    default void flameOff() {
        bgFlameOff(getDefaultButton());
        setDefaultButtonPreviousStyle(null);
    }

    /**
     * Works like flameOn but applies the danger background; the previous style is saved the same
     * way.
     */
    default void enflame() {
        Button defButton = getDefaultButton();
        setDefaultButtonPreviousStyle(defButton.getStyle());
        defButton.setStyle(dangerBackGroundColorStyle_c);
    }

    /**
     * Each cell edit handler below calls this after it writes a changed value into a row's data
     * request, and processQuantityCellEdit also calls it for rows that are not quantifiable.
     * Controllers override it to react, otherwise the stub logs an error.
     */
    default void moChanged() {
        if (getLogger().isErrorEnabled()) {
            getLogger().error(TextI18n.getString("System.STUB_METHOD_CALL"));
        }
    }


//
// Common methods
//

    default String getInstanceName() {
        // Returns the name that create stored under instanceNameKey_c, or null if the root was
        // built some other way.
        return (String) getRoot().getProperties().get(instanceNameKey_c);
    }
    default String createInstanceName(String descriptor) {
        return ControllerIf.createInstanceName(getResourceName(), descriptor);
    }

    /**
     * A blank descriptor yields the bare resource name; for example "Recipe.fxml" with "  " gives
     * "Recipe.fxml". Otherwise the descriptor is appended after instanceSeparator_c.
     */
    static String createInstanceName(String resourceName, String descriptor) {
        StringBuffer sb = new StringBuffer(resourceName);
        if (Strings.isNotBlank(descriptor)) {
            sb.append(instanceSeparator_c);
            sb.append(descriptor);
        }
        return sb.toString();
    }

    /**
     * Renames the window registered under the bare resource name to the descriptor-qualified name.
     * It returns null when ResourceManager.renameWindow returns null, otherwise the new name.
     */
    default String renameInstance(String newDescriptor) {
    String instanceName = createInstanceName(newDescriptor);
    if (ResourceManager.renameWindow(getResourceName(), instanceName) == null) {
        instanceName = null;
    }
    return instanceName;
}

    /**
     * Both names are built from this controller's resource name, so the window is renamed, for
     * example, from "X:Old" to "X:New"; the result is null on failure, as above.
     */
    default String renameInstance(String oldDescriptor, String newDescriptor) {
        String oldInstanceName = createInstanceName(oldDescriptor);
        String newInstanceName = createInstanceName(newDescriptor);
        if (ResourceManager.renameWindow(oldInstanceName, newInstanceName) == null) {
            newInstanceName = null;
        }
        return newInstanceName;
    }

    /**
     * Walks root, then scene, then window, and returns null at any missing link, for example
     * before the root is placed in a scene. The cast assumes the window is a Stage.
     */
    default Stage getStage() {
        Stage stage = null;
        Parent root = getRoot();
        if (root != null) {
            Scene scene = root.getScene();
            if (scene != null) {
                stage = (Stage)scene.getWindow();
            }
        }
        return stage;
    }
    default void closeStage() {
        Stage stage = getStage();
        if (stage != null) {
            stage.close();
        }
    }

    /* Verifies if the given descriptor can be stored for the vertex.
     *
     * @param vertex -- cannot be null
     * @param newRawDescriptor -- entered string, presumably from text field
     *
     * @return -- returns an instance containing the scrubbed descriptor.
     * success property is true if the entered data would not result in a duplicate descriptor.
     * On failure the descriptor is tagged as a duplicate.
     *
     * Fail means:
     * 1. the descriptor is duplicated within the class hierarchy
     *
     */
    default DescriptorValidationResult validateDescriptor(DbVertex vertex, String newRawDescriptor) {

        Boolean success = false;
        String tagDescriptor = null;
        Boolean changed = false;
        String currentDescriptor = vertex.getDescriptor();
        String newDescriptor = scrubDescriptor(newRawDescriptor);

        // A vertex with no descriptor yet is treated as changed, so its first descriptor must pass
        // the duplicate check.
        if (currentDescriptor == null) {
            changed = true;
        } else if (currentDescriptor.equalsIgnoreCase(newDescriptor)) {
            tagDescriptor = newDescriptor;
            success = true;
        } else {
            changed = true;
        }

        if (changed) {
            // The duplicate check ignores case and uses the vertex's runtime class, so the same
            // name may exist under an unrelated vertex class.
            if (!DbGraphIf.existsCaseInsensitive(vertex.getClass(), newDescriptor, false)) {
                tagDescriptor = newDescriptor;
                success = true;
            } else {
                // On a duplicate, success stays false and the descriptor carries the rejection
                // message instead of the bare name.
                tagDescriptor = "Duplicate! Rename: " + newDescriptor;
            }
        }
        return new DescriptorValidationResult(success, tagDescriptor);
    };


    // overridden by the controller to react to data addition
    default void updateData(KeywordIf keyword)
    {
    };

    // overridden by the controller to react to data removal
    default void removeData(KeywordIf keyword)
    {
    };

    // shows help for this controller
    default void processMouseClickOnHelp(MouseEvent event)
    {
        help(null);
    }


    // return true if this keyword can be deleted; otherwise posts a warning explaining why not.
    default Boolean isDeletable(Keyword keyword)
    {
        Integer status = keyword.isDeletable();
        Boolean deletable;

        // Interprets Keyword.isDeletable codes. Code 0 is deletable. Code 1 is deletable only for
        // user-defined keywords and otherwise posts a warning. Code 2 is never deletable and posts
        // a warning that lists the incoming unbreakable links. Any other code is not deletable and
        // posts nothing.
        if (status == 0) {
            deletable = true;
        } else {
            deletable = false;
            String className = keyword.getClass().getSimpleName();

            if (status == 1) {
                if (keyword.isUserDefined()) {
                    deletable = true;
                } else {
                    // critical and not (allowed to be removed)
                    ResourceManager.postStatusWarn(MessageFormat.format(
                        TextI18n.getString("ControllerKeyword.KEYWORD_REMOVAL_INVALID_CRIT"),
                        keyword.getDescriptor(),
                        className));
                }
            } else if (status == 2) {
                // restrained by reference
                ResourceManager.postStatusWarn(MessageFormat.format(
                    TextI18n.getString("ControllerKeyword.KEYWORD_REMOVAL_INVALID_REFD"),
                    keyword.getDescriptor(),
                    className,
                    keyword.getIncomingUnbreakableLinkDescriptions()));
            }
        }

        // Debug output prints "is deletable" or "is not deletable" for the descriptor.
        if (getLogger().isDebugEnabled()) {
            getLogger().debug(
                "Keyword, {}, is {}deletable", keyword.getDescriptor(), (deletable ? "" : "not "));
        }
        return deletable;
    }

    /**
     * Searches the siblings after the node for the first focus-traversable one, then wraps to the
     * start of the parent's children. The node itself is never chosen. For example, with [a,
     * b(node), c(not traversable), d], focus goes to d; if only a qualifies, it goes to a. Returns
     * false when there is no parent, the node is not among the children, or no other sibling
     * qualifies.
     */
    default Boolean focusOnNext(Node node) {
        Boolean found = Boolean.FALSE;
        Parent parent = node.getParent();

        if (parent != null) {
            ObservableList<Node> children = parent.getChildrenUnmodifiable();
            int idx = children.indexOf(node);

            if (idx >= 0) {
                for (int i = idx + 1; i < children.size() && !found; ++i) {
                    if (children.get(i).isFocusTraversable()) {
                        children.get(i).requestFocus();
                        found = Boolean.TRUE;
                    }
                }
                for (int i = 0; i < idx && !found; ++i) {
                    if (children.get(i).isFocusTraversable()) {
                        children.get(i).requestFocus();
                        found = Boolean.TRUE;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Mirror of focusOnNext. It scans backwards from just before the node to the first child, then
     * wraps from the last child down to just after the node; for example, with [a, b(node), c] it
     * tries a, then c.
     */
    default Boolean focusOnPrevious(Node node) {
        Boolean found = Boolean.FALSE;
        Parent parent = node.getParent();

        if (parent != null) {
            ObservableList<Node> children = parent.getChildrenUnmodifiable();
            int idx = children.indexOf(node);

            if (idx >= 0) {
        if (idx > 0) {
            for (int i = idx - 1; i >= 0 && !found; --i) {
                if (children.get(i).isFocusTraversable()) {
                    children.get(i).requestFocus();
                    found = Boolean.TRUE;
                }
            }
        }
                for (int i = children.size() - 1; i > idx && !found; --i) {
                    if (children.get(i).isFocusTraversable()) {
                        children.get(i).requestFocus();
                        found = Boolean.TRUE;
                    }
                }
            }
        }
        return found;
    }

    /**
     * Looks the stage up through ResourceManager by the bare resource name rather than from
     * getRoot, so a window registered under a descriptor-qualified instance name is not found
     * here.
     */
    default void toFront() {
        Stage stage = getStage(getResourceName());
        if (stage != null) {
            stage.toFront();
        }
    }


    // Resize the panel, based on the controller's content just loaded.
    // Must be invoked after the layout is loaded!

    default void resizePanel() {
        // Requires a loaded root and a stage, since both are dereferenced without checks.
        Stage stage = getStage();
        Parent root = getRoot();

        // The root's preferred width is computed for an unconstrained height (-1). The stage width
        // minus the scene width is the extra width the window adds around the scene. Example:
        // preferred width 600, stage 616, scene 600 gives 600 + 16 + 13 = 629.
        double rootPrefWidth = root.prefWidth(-1.0);
        double colWidthChange = stage.getWidth() - root.getScene().getWidth();

        stage.setWidth(rootPrefWidth + colWidthChange + vScrollBarWidth_c);
    }


    default XmlImportable.ImportStatus importDataViaUi(String fileName) {
        // If the user selection yields null, importData logs the null parameter and returns the
        // default failed status.
        File file = XmlImportable.getUserSelectedImportFile(fileName);
        XmlImportable.ImportStatus is = importData(file);
        return is;
    }

    default XmlImportable.ImportStatus importDataViaPath(String fileName) {
        // A blank path skips importing and returns the failed status (false, null, "") without
        // logging anything.
        XmlImportable.ImportStatus is = Strings.isNotBlank(fileName) ?
            importData(new File(fileName)) : new XmlImportable.ImportStatus(false, null, "");
        return is;
    }


    // Imports application-supported data from specified xml file.
    // Status is posted to the status area.
    // Logs any exceptions.
    //
    default XmlImportable.ImportStatus importData(File file) {

        // The default result is failure with an empty message. It is returned unchanged when the
        // file is null or when an exception is thrown before importApplicationData returns.
        XmlImportable.ImportStatus is = new XmlImportable.ImportStatus(false, null, "");
        try {
            if (file != null) {
                // Canonicalising resolves relative segments and links and may throw IOException,
                // which the catch below logs.
                String path = file.getCanonicalFile().getCanonicalPath();
                is = XmlImportable.importApplicationData(path);
                // The outcome is posted to the status area: as a note on success and as an error
                // otherwise, both using the importer's message.
                if (is.success()) {
                    ResourceManager.postStatusNote(is.message());
                } else {
                    ResourceManager.postStatusError(is.message());
                }
            } else {
                if (getLogger().isErrorEnabled()) {
                    getLogger().error(MessageFormat.format(
                        TextI18n.getString("System.PARAMETER_IS_NULL"), "file"));
                }
            }
        } catch (Exception e) {
            Utility.logException(e);
        }
        return is;
    }


    // Commit the managed graph's current transaction if it open at the time of invocation.
    // Does nothing otherwise.
    default Boolean commit() {
        // Returns false without touching the graph when DbGraphIf reports that it is not open.
        // Otherwise it returns true after commitTransaction, and any exception that method throws
        // propagates to the caller.
        Boolean success = true;
        if (DbGraphIf.isOpen()) {
            DbGraphIf.getInstance().commitTransaction();
        } else {
            // does nothing if not open
            success = false;
        }
        return success;
    }

    // Rollback the managed graph's current transaction if it open at the time of invocation.
    // Does nothing otherwise.
    default Boolean rollback() {
        // Same contract as commit: false when the graph is not open, true after
        // rollbackTransaction, and exceptions propagate.
        Boolean success = true;
        if (DbGraphIf.isOpen()) {
            DbGraphIf.getInstance().rollbackTransaction();
        } else {
            // does nothing if not open
            success = false;
        }
        return success;
    }


//
// Column Display (TableView)
//

    // Resize each column (if visible). Adjust parent panels accordingly.
    // Resize prefWidth of each column based on length of data in each column,
    // and adjust prefWidth of table view accordingly.
    // Then expand the last column to fill the space
    default void resizeColumns(
        TableView<?> tv,
        Region parent,
        Region grandParent)
    {
        // Caps how far a single cell's text can widen its column. Header text is not capped, so a
        // long header can still make a column wider than 100.
        double maxColumnWidth_c = 100;

        // Initial preferred widths are captured once. Each column recomputes the difference from
        // them, so parent and grandparent end up widened by the final table width minus the
        // parent's initial width.
        double vSplitPaneInitialWidth = grandParent.getPrefWidth();
        double tablePaneInitialWidth = parent.getPrefWidth();

        // The table width restarts at zero and is accumulated column by column below.
        tv.setPrefWidth(0);

        tv.getColumns().stream().forEach((column) -> {
            if (column.isVisible()) {
                // A detached Text node measures the unstyled rendered width of the header, and of
                // each cell's toString value, through its layout bounds.
                Text t = new Text(column.getText());
                double max = t.getLayoutBounds().getWidth();
                int rows = tv.getItems().size();
                for (int i = 0; i < rows; i++) {
                    Object cellData = column.getCellData(i);
                    if (cellData != null) {
                        t = new Text(cellData.toString());
                        double cellDataWidth = t.getLayoutBounds().getWidth();
                        if (cellDataWidth > maxColumnWidth_c) {
                            cellDataWidth = maxColumnWidth_c;
                        }
                        if (cellDataWidth > max) {
                            max = cellDataWidth;
                        }
                    }
                }
                // Adds 10 px of padding. For example, a 40 px header and a widest cell of 130 px
                // capped to 100 give a 110 px column.
                double columnWidth = max + 10.0;
                column.setPrefWidth(columnWidth);

                double newTableViewWidth = tv.getPrefWidth() + columnWidth;
                tv.setPrefWidth(newTableViewWidth);
                // Example: the table pane starts at 300 and the columns accumulated so far total
                // 450, so the difference is 150; the parent becomes 450 and the grandparent its
                // initial width plus 150.
                double diff = newTableViewWidth - tablePaneInitialWidth;

                parent.setPrefWidth(tablePaneInitialWidth + diff);
                grandParent.setPrefWidth(vSplitPaneInitialWidth + diff);
            }
        });

        // A throwaway property whose bean is the table view, so expandTableViewListener can
        // recover the table from it. runLater defers the expansion until the current event
        // handling has finished.
        BooleanProperty bProperty = new SimpleBooleanProperty(tv, "needsLayout", Boolean.TRUE);
        Platform.runLater(() -> {
            expandTableViewListener(bProperty, Boolean.FALSE, Boolean.TRUE);
        });
    }

    // Calculates the total width of visible columns in the table that is the bean of the given property,
    // then widens the last visible column (located by its numeric id) by the excess width
    // between the total columns width and the table view's width.
    default void expandTableViewListener(
        ObservableValue<? extends Boolean> obs,
        Boolean was,
        Boolean now)
    {
        if (now) {
            // The table comes from the property's bean, so obs must be a ReadOnlyBooleanProperty
            // whose bean is a TableView, as resizeColumns arranges.
            TableView<?> tv = obs != null ? (TableView<?>)((ReadOnlyBooleanProperty) obs).getBean() : null;

            int columnCount = tv.getColumns().size();

            if (columnCount > 0) {

                double widthOfColumns = 0.0d;
                int lastColumnIndex = 0;

                for (TableColumn<?, ?> col : tv.getColumns()) {
                    if (col.isVisible()) {
                        widthOfColumns += col.getWidth();
                        // Each visible column's id is parsed as an integer and later used as its
                        // index in getColumns. Ids must therefore be numeric and equal to the
                        // column positions for the right column to be widened; the last visible
                        // column wins.
                        lastColumnIndex = Integer.valueOf(col.getId());
                    }
                }

                double tableWidth = tv.getWidth();
                // Example: a table 500 wide with visible columns of 120 and 200 leaves an excess
                // of 180, which is added to the last visible column. Nothing changes when the
                // columns already fill or overflow the table.
                double excessWidth = tableWidth - widthOfColumns;

                if (excessWidth > 0) {
                    TableColumn<?,?> lastColumn = tv.getColumns().get(lastColumnIndex);
                    lastColumn.setPrefWidth(lastColumn.getWidth() + excessWidth);
                }
            }
        }
    }


//
// TableCellEdit
//

    // overridden if the controller has an alternate means of storing text input
    default Function<String, Boolean> getProcessTicSelectionMethod() {
        // Returning null disables both processTextInputControl and processFocusChange. The
        // function receives chomped text, or null on Escape, and returns false when it rejects the
        // text.
        return null;
    }

    // Processes ticSelectionMethod (if supported) via the text input control.
    default void processTextInputControl(KeyEvent event) {
        // Assumes the key event comes from a TextField.
        TextField tf = (TextField)event.getSource();
        String enteredText = Utility.chomp(tf.getText());
        Function<String, Boolean> processSelectionMethod = getProcessTicSelectionMethod();

        if (processSelectionMethod != null) {
            try {
                // Enter is consumed. Shift+Enter appends a line break, and plain Enter submits the
                // text; a rejected submission replaces the field text with "quantity?".
                if (event.getCode() == KeyCode.ENTER) {
                    event.consume();
                    if (event.isShiftDown()) {
                        tf.appendText(Lit.eol_c);
                    } else {
                        if (!processSelectionMethod.apply(enteredText)) {
                            // Force processing to yield valid data
                            tf.setText("quantity?");
                        }
                    }
                } else if (event.getCode() == KeyCode.ESCAPE) {
                    // Escape passes null to the function instead of the field text.
                    processSelectionMethod.apply(null);
                }
            } catch (IllegalArgumentException e) {
                // Only IllegalArgumentException from the function is caught and logged; other
                // exceptions propagate.
                Utility.logException(e);
            }
        }
    }

    // Processes ticSelectionMethod (if supported) via the given property observer.
    default void processFocusChange(
        ObservableValue<? extends Boolean> observable,
        Boolean lostFocus,
        Boolean isNowFocused)
    {
        boolean processed = false;

        // Only a loss of focus (old value true) is handled. The text is read from the property's
        // bean when it is a text input control. Any other case is logged as an error: another
        // observable type, a non-text bean, null text, or no selection function.
        if (lostFocus) {
            if (observable instanceof ReadOnlyBooleanProperty property) {
                String enteredText = null;

                if (property.getBean() instanceof TextInputControl tic) {
                    enteredText = Utility.chomp(tic.getText());
                }

                if (enteredText != null) {
                    Function<String, Boolean> processSelectionMethod = getProcessTicSelectionMethod();

                    if (processSelectionMethod != null) {
                        processSelectionMethod.apply(enteredText);
                        processed = true;
                    }
                }
            }

            if (!processed) {
                if (getLogger().isErrorEnabled()) {
                    getLogger().error("Called for unsupported javafx node: {} {} {}",
                        observable, lostFocus, isNowFocused);
                }
            }
        }
    }

    default void processEdibleTypeCellEdit(TableColumn.CellEditEvent<EdibleLineIf<?, ?>, String> t)
    {
        boolean success = false;
        String value = t.getNewValue();
        String oldValue = t.getOldValue();
        int rowNumber = t.getTablePosition().getRow();
        EdibleLineIf<?, ?> eLine = t.getTableView().getItems().get(rowNumber);

        // Type codes "R" and "F", in either case, reset the descriptor to a selection prompt and
        // clear the edible, so a new one must be chosen. Other non-blank values are stored as the
        // type without clearing anything.
        if (Strings.isNotBlank(value) && eLine != null) {
            DataRequestIf dr = eLine.getDataRequest();

            if (dr instanceof EdibleCoIf eData) {
                // An unchanged value still counts as success, so the reset below is skipped.
                if (!value.equals(oldValue)) {
                    eLine.setEdibleType(value);

                    String userPrompt = value.equalsIgnoreCase("R") ? "Select a Recipe" :
                        value.equalsIgnoreCase("F") ? "Select a Food" : null;
                    if (userPrompt != null) {
                        eLine.setEdibleDescriptor(userPrompt);
                        eData.setEdible(null);
                    }

                    t.getTableView().refresh();
                    moChanged();
                }

                success = true;
            }
        }

        // Failure, meaning a blank value or a data request that is not an EdibleCoIf, restores the
        // old type on the row and logs a warning.
        if (!success) {
            // reset to original input
            eLine.setEdibleType(oldValue);
            if (getLogger().isWarnEnabled()) {
                getLogger().warn("Entered value does not map to a Type: value={}, at row {}",
                    value, rowNumber);
            }
        }
    }

    default void processEdibleDescriptorCellEdit(TableColumn.CellEditEvent<EdibleLineIf<?, ?>, String> e)
    {
        // Consumed before any checks, so the event goes no further even when the edit is rejected.
        e.consume();

        String failedMo = null;
        boolean success = false;
        String newEDescriptor = e.getNewValue();

        if (Strings.isNotBlank(newEDescriptor)) {
            int rowNumber = e.getTablePosition().getRow();
            EdibleLineIf<?, ?> eLine = e.getTableView().getItems().get(rowNumber);

            if (eLine != null) {
                DataRequestIf dr = eLine.getDataRequest();

                if (dr instanceof EdibleCoIf eData) {

                    String oldEDescriptor = eLine.getEdibleDescriptor();

                    String userGoofPrompt = null;
                    Edible newEdible = null;

                    // The row's type chooses the lookup: "R" finds a Recipe and "F" a Food, by
                    // descriptor. These comparisons are case-sensitive, unlike those in
                    // processEdibleTypeCellEdit, so a lower-case type ends up in the Unknown
                    // branch.
                    if ("R".equals(eLine.getEdibleType())) {
                        // Choosing the current descriptor again, ignoring case, is not an error.
                        // The cell shows a prompt and success is reported, but the edible is left
                        // unchanged.
                        if (newEDescriptor.equalsIgnoreCase(oldEDescriptor)) {
                            // force the user to select something new.
                            userGoofPrompt = "Select a Different Recipe";
                        } else if ((newEdible = Recipe.get(newEDescriptor)) == null) {
                            failedMo = "Recipe: ";
                        }
                    } else if ("F".equals(eLine.getEdibleType())) {
                        if (newEDescriptor.equalsIgnoreCase(oldEDescriptor)) {
                            // force the user to select something new.
                            userGoofPrompt = "Select a Different Food";
                        } else if ((newEdible = Food.get(newEDescriptor)) == null) {
                            failedMo = "Food: ";
                        }
                    } else {
                        failedMo = "Unknown: ";
                    }

                    // A null failedMo means the lookup succeeded or a prompt was chosen. Only a
                    // found edible is stored, followed by update for that row and then moChanged.
                    if (failedMo == null) {
                        if (userGoofPrompt != null) {
                            eLine.setEdibleDescriptor(userGoofPrompt);
                        } else {
                            eData.setEdible(newEdible);
                            update(e.getTableView(), rowNumber);
                            moChanged();
                        }

                        success = true;
                    }
                }
            }

            // On failure, the table is refreshed so the cell shows the row's unchanged descriptor
            // again. A blank entry skips everything, including this refresh.
            if (!success) {
                e.getTableView().refresh();
                if (getLogger().isWarnEnabled()) {
                    getLogger().warn("Selection does not map to a {} value={}, at row {}",
                        failedMo, newEDescriptor, rowNumber);
                }
            }
        }
    }

    /**
     * Hook called after a new edible is stored on a row. This default only logs a warning.
     */
    default void update(TableView<EdibleLineIf<?, ?>> tableView, int rowNumber) {
        if (getLogger().isWarnEnabled()) {
            getLogger().warn("Derived method should implement this function to avoid this warning");
        }
    }

    default void processQuantityCellEdit(TableColumn.CellEditEvent<AmountLineIf<?, ?>, Number> t)
    {
        // Delegates to the static version with this controller as the owner that receives
        // moChanged.
        processQuantityCellEdit(t, this);
    }

    default void processUnitCellEdit(TableColumn.CellEditEvent<AmountLineIf<?, ?>, String> t)
    {
        t.consume();
        String unitName = t.getNewValue();
        String displayedUnitName = unitName;

        // A blank name or "unitless", in any case, maps to the UNITLESS unit name, while the row
        // displays an empty string.
        if (Strings.isBlank(unitName) || unitName.equalsIgnoreCase("UNITLESS")) {
            unitName = "UNITLESS";
            displayedUnitName = "";
        }

        AmountLineIf<?, ?> qLine =t.getRowValue();
        DataRequestIf dr = qLine.getDataRequest();

        if (dr instanceof QuantifiableIf quantifiableDr) {
            // UnitHelper.getUnit resolves the name. A null result means no unit matches, and the
            // row's unit is reset to the amount's current unit name.
            Unit<?> unit = UnitHelper.getUnit(unitName);
            if (unit != null) {
                Amount amount = quantifiableDr.getAmount();
                // Only a different unit, ignoring case, rebuilds the amount. The numeric value is
                // carried over unconverted, so 2 cups changed to tablespoons stays 2. A data
                // request that is not quantifiable leaves everything untouched.
                if (!unitName.equalsIgnoreCase(amount.getUnitName())) {
                    qLine.setUnitName(displayedUnitName);
                    Float q = amount.getValueAsPositiveFloat();

                    String newUnitDisplayName = LanguageReference.capitalize(unitName);
                    quantifiableDr.setAmount(AmountFactory.createAmount(q, newUnitDisplayName, unit));
                    moChanged();
                }
            } else {
                if (getLogger().isWarnEnabled()) {
                    getLogger().warn("Word entered does not map to a unit keyword: value={}, at row {}",
                        unitName, t.getTablePosition().getRow());
                }
                qLine.setUnitName(quantifiableDr.getAmount().getUnitName());
            }
        }
    }

    default void processAnnotationCellEdit(TableColumn.CellEditEvent<AnnotatedLineIf<?, ?>, String> t)
    {
        // A null new value is ignored. Otherwise leading and trailing whitespace is stripped
        // before the text is compared with the row's current annotation.
        String annotation = t.getNewValue() == null ? null : t.getNewValue().strip();

        AnnotatedLineIf<?, ?> aLine = t.getRowValue();
        if (aLine != null && annotation != null) {
            DataRequestIf dr = aLine.getDataRequest();

            if (dr instanceof AnnotatedIf annotatedDr) {
                if (!annotation.equals(aLine.getAnnotation())) {
                    annotatedDr.setAnnotation(annotation);
                    moChanged();
                    aLine.setAnnotation(annotation);
                }
                // Refreshes even when nothing changed, so the cell is redrawn from the row.
                t.getTableView().refresh();
            }
        }
    }

    default void processAttributesCellEdit(TableColumn.CellEditEvent<AttributesLineIf<?, ?>, String> t)
    {
        String text = t.getNewValue();
        // Blank text clears all attributes. Otherwise UiUtility.parseTags splits the text, using
        // the Attribute keyword lookup method from KeywordEnum.
        LinkedHashSet<String> newTags = Strings.isBlank(text) ?
            new LinkedHashSet<>() : UiUtility.parseTags(text, KeywordEnum.get(Attribute.class).getGetMethod());
        AttributesLineIf<?, ?> aLine = t.getRowValue();

        if (aLine != null) {
            // The data request is cast to AttributesIf without a check, so rows in such a column
            // must carry one.
            AttributesIf dr = (AttributesIf)aLine.getDataRequest();

            // Set equality ignores order, so a reordered but otherwise identical list is not
            // treated as a change.
            if (!newTags.equals(dr.getAttributes())) {
                dr.setAttributes(newTags);
                moChanged();
                // The row displays the set's toString with the collection delimiters removed by
                // Utility.stripCollectionDelimiters.
                aLine.setAttributes(Utility.stripCollectionDelimiters(newTags.toString()));
            }
            t.getTableView().refresh();
        }
    }

    default void processCookingStylesCellEdit(TableColumn.CellEditEvent<CookingStylesLineIf<?, ?>, String> t)
    {
        String text = t.getNewValue();
        // Same flow as processAttributesCellEdit, but tags are parsed with the CookingStyle lookup
        // method and stored through CookingStylesIf.
        LinkedHashSet<String> newTags = Strings.isBlank(text) ?
            new LinkedHashSet<>() : UiUtility.parseTags(text, KeywordEnum.get(CookingStyle.class).getGetMethod());

        CookingStylesLineIf<?, ?> csLine = t.getRowValue();

        if (csLine != null) {
            CookingStylesIf dr = (CookingStylesIf)csLine.getDataRequest();

            if (!newTags.equals(dr.getCookingStyles())) {
                dr.setCookingStyles(newTags);
                moChanged();
                csLine.setCookingStyles(Utility.stripCollectionDelimiters(newTags.toString()));
            }
            t.getTableView().refresh();
        }
    }


//
// Static methods
//

    static Stage create(
        Class<?> class_c,
        String title_c,
        String resourceName_c,
        String instanceName_c,
        String cssResourceName_c,
        Object userData_c,
        Double xOffset_c)
    {
        // The FXML is resolved relative to the given class, and FXMLLoader creates the controller
        // from the layout's fx:controller attribute.
        return create(class_c, null, title_c, resourceName_c, instanceName_c, cssResourceName_c, userData_c, xOffset_c);
    }

    static Stage create(
        ControllerIf preallocatedController,
        String title_c,
        String resourceName_c,
        String instanceName_c,
        String cssResourceName_c,
        Object userData_c,
        Double xOffset_c)
    {
        // The FXML is resolved relative to the controller's class, and the loader uses the given
        // instance as the controller.
        return create(null, preallocatedController, title_c, resourceName_c, instanceName_c, cssResourceName_c, userData_c, xOffset_c);
    }

    // private, to enable both java and pre-existing objects
    private static Stage create(
        Class<?> controllerClass,
        ControllerIf preallocatedController,
        String title_c,
        String resourceName_c,
        String instanceName_c,
        String cssResourceName_c,
        Object userData_c,
        Double xOffset_c)
    {
        ControllerIf controller = preallocatedController != null ? preallocatedController : null;
        // Resource lookups use the explicit class when given, otherwise the controller's class.
        Class<?> class_c = controllerClass != null ? controllerClass :
            controller != null ? controller.getClass() : null;
        Parent root = null;
        Stage stage = null;

        try {
            // Class.getResource resolves a name relative to the class's package unless it starts
            // with "/".
            FXMLLoader loader = new FXMLLoader(class_c.getResource(resourceName_c));
            if (controller != null) {
                // A controller set before load is used as is; FXMLLoader rejects a layout that
                // also declares fx:controller in that case.
                loader.setController(controller);
            }
            root = (Parent)loader.load();
            if (controller == null) {
                controller = loader.getController();
            }
        } catch (IOException e) {
            // A load failure is logged and posted. root then stays null, so the method returns
            // null.
            Utility.logExceptionAndPost(e,
                MessageFormat.format(
                TextI18n.getString("System.UNABLE_TO_LAUNCH"),
                resourceName_c));
        }

        if (root != null && controller != null) {

            // The same user data goes to both root and controller before the stage exists.
            root.setUserData(userData_c);
            controller.setUserData(userData_c);

            Scene scene = new Scene(root);

            if (Strings.isNotBlank(cssResourceName_c)) {
                scene.getStylesheets().add(class_c.getResource(cssResourceName_c).toExternalForm());
            }

            Stage stage_c = new Stage();
            // The stage's user data holds the controller, so it can be reached from the window.
            stage_c.setUserData(controller);
            stage_c.setTitle(title_c);
            stage_c.setScene(scene);

            // With an offset, the stage is placed that far right of the application screen's left
            // edge; for example, a screen starting at 1920 with offset 25 gives x 1945.
            if (xOffset_c != null) {
                stage_c.setX(getMinXAppScreen() + xOffset_c);
            } else {
                // keeps the stage centered on the application's screen while its width changes,
                // until the stage has been shown.
                ChangeListener<Number> widthListener_c = (observable, oldValue, newValue) -> {
                    double newStageWidth = newValue.doubleValue();
                    // Example: a screen midpoint of 960 and a stage width of 400 give x 760.
                    stage_c.setX(getMidXAppScreen() - (newStageWidth/2.0));
                };
                stage_c.widthProperty().addListener(widthListener_c);
                stage_c.setOnShown(e -> stage_c.widthProperty().removeListener(widthListener_c));
            }

            // An effectively final copy is needed for the lambda, because controller is reassigned
            // above.
            ControllerIf controller_c = controller;
            stage_c.setOnCloseRequest(e -> controller_c.close(e));

            // The name falls back from instance name to resource name, and is null if both are
            // blank. It is stored on the root for getInstanceName and used as the ResourceManager
            // key.
            String name = Strings.isNotBlank(instanceName_c) ? instanceName_c : (
                Strings.isNotBlank(resourceName_c) ? resourceName_c : null);
            root.getProperties().put(instanceNameKey_c, name);

            ResourceManager.addWindow(name, root, controller);

            stage = stage_c;
            // The stage is returned without being shown; callers must show it.
            stage.toFront();
        }

        return stage;
    }

    static AnchorPane getRootPane(String instanceName_c) {
        // Casts the registered window to AnchorPane, so windows looked up through these static
        // helpers must have an AnchorPane root.
        return (AnchorPane) ResourceManager.getWindow(instanceName_c);
    }

    static Stage getStage(String instanceName_c) {
        Stage stage = null;
        AnchorPane root = getRootPane(instanceName_c);
        if (root != null) {
            Scene scene = root.getScene();
            if (scene != null) {
                stage = (Stage)scene.getWindow();
            }
        }
        return stage;
    }

    static void toBack(String instanceName_c) {
        AnchorPane root = getRootPane(instanceName_c);
        if (root != null) {
            Scene scene = root.getScene();
            // Like getStage, this does nothing when the window is not registered or not in a
            // scene.
            if (scene != null) {
                ((Stage) scene.getWindow()).toBack();
            }
        }
    }

    static void toFront(String instanceName_c) {
        Stage stage = getStage(instanceName_c);
        if (stage != null) {
            stage.toFront();
        }
    }

    static Stage getPrimaryStage() {
        Stage stage = null;
        // The main window is the one registered under ProvisionIf.getCuttingBoardResourceName().
        // The result is null if it is absent or not yet in a scene.
        Parent parent = ResourceManager.getWindow(ProvisionIf.getCuttingBoardResourceName());
        if (parent != null) {
            Scene scene = parent.getScene();
            if (scene != null) {
                stage = (Stage)scene.getWindow();
            }
        }
        return stage;
    }


    // returns pixel value along X axis where the screen holding the application's primary stage starts

    static Double getMinXAppScreen() {

        // With one screen or no primary stage the result is 0. Otherwise it is the left edge of
        // the screen whose visual bounds contain the primary stage's x. It stays 0 if no screen
        // contains that x, and if several do, the last match wins.
        Double offsetX = 0d;
        ObservableList<Screen> screens = Screen.getScreens();
        Stage primaryStage = ControllerIf.getPrimaryStage();

        if (primaryStage != null && screens.size() > 1) {
            Double primaryStageX = primaryStage.getX();

            for (Screen screen : screens) {
                Rectangle2D rectangle = screen.getVisualBounds();
                Double screenMinX = rectangle.getMinX();
                Double screenMaxX = rectangle.getMaxX();
                if (primaryStageX >= screenMinX && primaryStageX < screenMaxX) {
                    offsetX = screenMinX;
                }
            }
        }
        return offsetX;
    }

    static Double getMidXAppScreen() {

        // Defaults to half the primary screen's visual width. With a primary stage, the midpoint
        // of the screen containing its x is used instead; for example, a screen spanning 1920 to
        // 3840 gives 1920 + 960 = 2880.
        Double offsetX = Screen.getPrimary().getVisualBounds().getWidth()/2.0;
        Stage primaryStage = ControllerIf.getPrimaryStage();

        if (primaryStage != null) {
            Double primaryStageX = primaryStage.getX();

            for (Screen screen : Screen.getScreens()) {
                Rectangle2D rectangle = screen.getVisualBounds();
                Double screenMinX = rectangle.getMinX();
                Double screenMaxX = rectangle.getMaxX();
                if (primaryStageX >= screenMinX && primaryStageX < screenMaxX) {
                    offsetX = screenMinX + (rectangle.getWidth()/2.0);
                }
            }
        }
        return offsetX;
    }

    /* Verifies if the descriptor entered in the text field can be stored.
     * Has a side effect: restyles and may rewrite the text field.
     *
     * vertex must be a reference to a vertex in the db
     *
     * @param vertex -- cannot be null
     * @param textField -- cannot be null.
     *
     * @return boolean -- True if success.
     *
     * Fail means:
     * 1. the descriptor is duplicated within the class hierarchy
     *
     */
    static Boolean validateDescriptor(DbVertex vertex, TextField textField) {

        Boolean success = false;
        Boolean changed = false;
        String currentDescriptor = vertex.getDescriptor();
        String newDescriptor = scrubDescriptor(textField.getText());

        // A vertex with no descriptor yet must pass the full class check below.
        if (currentDescriptor == null) {
            changed = true;
        } else if (currentDescriptor.equalsIgnoreCase(newDescriptor)) {
            // For the same descriptor, ignoring case, the text colour is restored and success is
            // returned. The field text is not replaced by its scrubbed form in this branch.
            fgFlameOff(textField);
            // Assume valid since it passed validation previously
            success = true;
        } else {
            changed = true;
        }

        if (changed) {
            // Delegates to the class-level check, which both restyles and rewrites the field.
            success = validateDescriptor(vertex.getClass(), textField);
        }

        return success;
    };

    /* Verifies if the given descriptor is compliant.
    * This method must be usable independently of the calling environment.
    *  @param clazz -- cannot be null
    *  @param textField -- cannot be null.
    *
    *  @return boolean -- True if success.
    *
    *  Fail means:
    *  1. the descriptor is duplicated within the class hierarchy
    *  2. the descriptor contains invalid characters (food units)
    */
    static Boolean validateDescriptor(Class<? extends DbVertex> clazz, TextField textField) {

        Boolean success = false;
        String newDescriptor = scrubDescriptor(textField.getText());

        if (clazz != null && textField != null) {
            // Food units must also be valid unit identifiers according to UnitHelper. This applies
            // only when clazz is exactly FoodUnit, not a subclass.
            if (FoodUnit.class.equals(clazz) && !UnitHelper.isValidIdentifier(newDescriptor)) {
                fgFlameOn(textField);
                // Failures overwrite the field with a message that embeds the scrubbed name, so
                // the field content stays invalid until the user edits it.
                textField.setText("Invalid characters! Rename: " + newDescriptor);
            } else if (!DbGraphIf.existsCaseInsensitive(clazz, newDescriptor, false)) {
                fgFlameOff(textField);
                textField.setText(newDescriptor);
                success = true;
            } else {
                fgFlameOn(textField);
                textField.setText("Duplicate! Rename: " + newDescriptor);
            }
        }

        return success;
    };

    static String scrubDescriptor(String entered) {
        // The text is chomped by Utility.chomp and then passed through RegExp.replaceDisavowed.
        // Both static validateDescriptor methods compare and store this scrubbed form.
        String sanitized = RegExp.replaceDisavowed(Utility.chomp(entered));
        return sanitized;
    }


    static Callback<TableColumn<AmountLineIf<?, ?>, Number>, TableCell<AmountLineIf<?, ?>, Number>> createQuantityCellFactory(
        boolean emptyZero,
        boolean integerOnly,
        boolean completeParse) {

        return new Callback<TableColumn<AmountLineIf<?, ?>, Number>, TableCell<AmountLineIf<?, ?>, Number>>() {
            public TableCell<AmountLineIf<?, ?>, Number> call(TableColumn<AmountLineIf<?, ?>, Number> p) {
                // Each cell gets its own EditableTableCellNumeric using a NumberFormat for the
                // default locale; the three flags are passed through unchanged.
                return new EditableTableCellNumeric<AmountLineIf<?, ?>, Number>(NumberFormat.getInstance(),
                    emptyZero,
                    integerOnly,
                    completeParse);
            }
        };
    }


    // currently returns the entered text unchanged

    static String scrubData(String enteredText) {
        String sanitizedText = enteredText;
        return sanitizedText;
    }


    /**
     * Returns null when no active window has that name. ControllerIf.class.cast rejects objects
     * that are not controllers, and that failure is logged. The later cast to C is unchecked
     * because of erasure, so a wrong C surfaces as a ClassCastException at the caller's
     * assignment.
     */
    static <C extends ControllerIf> C getController(String resourceName) {
        C controller = null;
        if (ResourceManager.isWindowActive(resourceName)) {
            Object o = ResourceManager.getController(resourceName);
            try {
                ControllerIf cIf = ControllerIf.class.cast(o);
                if (cIf != null) {
                    controller = (C)cIf;
                }
            } catch(java.lang.ClassCastException e) {
                Utility.logException(e);
            }
        }
        return controller;
    }


    // Fires event of the given type.
    //
    static <V extends DbVertex> void fireEvent(EventType<? extends AppEvent> eventType, V source) {
        Lighthouse lh = Lighthouse.getInstance();
        // Wraps the single source in a new list and fires immediately on the calling thread,
        // unlike the collection overload.
        lh.fireEvent(new AppEvent(eventType, new ArrayList<V>(Arrays.asList(source)), lh));
    }

    static void fireEvent(EventType<? extends AppEvent> eventType, Collection<?> sources) {
        Lighthouse lh = Lighthouse.getInstance();
        // Fires synchronously when already on the FX thread. From any other thread the event is
        // queued with runLater, so handlers run on the FX thread.
        if (Platform.isFxApplicationThread()) {
            lh.fireEvent(new AppEvent(eventType, sources, lh));
        } else {
            Platform.runLater(() -> lh.fireEvent(new AppEvent(eventType, sources, lh)));
        }
    }

    static void fireEventLater(EventType<? extends AppEvent> eventType, Collection<?> sources) {
        Lighthouse lh = Lighthouse.getInstance();
        // Always queued, even on the FX thread, so handlers run after the current event has
        // finished.
        Platform.runLater(() -> lh.fireEvent(new AppEvent(eventType, sources, lh)));
    }


//
// OS Color Controls
//

    static void bgFlameOn(Node node) {
        // setStyle replaces the node's whole inline style, so any other inline properties are
        // lost; the same holds for every flame helper below.
        node.setStyle(goBackGroundColorStyle_c);
    }

    /**
     * Uses defaultStyle when it is not blank, otherwise the go background.
     */
    static void bgFlameOn(Node node, String defaultStyle) {
        if (Strings.isNotBlank(defaultStyle)) {
            node.setStyle(defaultStyle);
        } else {
            bgFlameOn(node);
        }
    }

    static void bgFlameOff(Node node) {
        node.setStyle(noBackGroundColorStyle_c);
    }

    static void bgFlame(Node node, String defaultStyle) {
        // Unlike bgFlameOn(node, style), the fallback here is no background at all.
        if (Strings.isNotBlank(defaultStyle)) {
            node.setStyle(defaultStyle);
        } else {
            node.setStyle(noBackGroundColorStyle_c);
        }
    }

    static Boolean isBgFlameOn(Node node) {
        // JavaFX's style property defaults to an empty string, so a node never styled counts as
        // off, not on.
        return node.getStyle().equals(goBackGroundColorStyle_c);
    }

    static Boolean isBgFlameOff(Node node) {
        return node.getStyle().equals(noBackGroundColorStyle_c);
    }

    static Boolean isBgEnflamed(Node node) {
        return node.getStyle().equals(dangerBackGroundColorStyle_c);
    }

    static void fgFlameOn(Node node) {
        node.setStyle(actionAvailableTextColorStyle_c);
    }

    static void fgFlameOff(Node node) {
        fgFlameOff(node, null);
    }

    static void fgFlameOff(Node node, String defaultStyle) {
        // A non-blank defaultStyle wins; otherwise the normal black text style is applied.
        if (Strings.isNotBlank(defaultStyle)) {
            node.setStyle(defaultStyle);
        } else {
            node.setStyle(normalTextColorStyle_c);
        }
    }

    static Boolean isFgFlameOn(Node node) {
        return node.getStyle().equals(actionAvailableTextColorStyle_c);
    }

    static String cssColor(Color color) {
        // Components in the range 0 to 1 are scaled to 0 to 255 and truncated, so 0.5 becomes 127;
        // opacity is dropped.
        int red = (int) (color.getRed() * 255);
        int green = (int) (color.getGreen() * 255);
        int blue = (int) (color.getBlue() * 255);
        return "rgb(" + red + ", " + green + ", " + blue + ")";
    }

    static Text createText(String s, Color c) {
        Text t = new Text(s);
        // A null colour keeps Text's default fill.
        if (c != null) {
            t.setFill(c);
        }
        return t;
    }

    static TextFlow createTextFlow(String s, Color c) {
        return new TextFlow(createText(s, c));
    }

    static ImageView getDocumentPencil() {
        // Builds a new ImageView on each call, so each result can sit in its own place in the
        // scene. The id set on each of these three views differs ("Leaf", "Group", "hyperlink").
        ImageView iv = new ImageView(ProvisionIf.getDocumentPencilImageName());
        iv.setId("Leaf");
        return iv;
    }

    static ImageView getFolderPencil() {
        ImageView iv = new ImageView(ProvisionIf.getFolderPencilImageName());
        iv.setId("Group");
        return iv;
    }

    static ImageView getMagnifierArrow() {
        ImageView iv = new ImageView(ProvisionIf.getMagnifierArrowImageName());
        iv.setId("hyperlink");
        return iv;
    }


    // Adds a text formatter to the text area that highlights the chunk of delimiter-separated text
    // that the selection covers, and installs the given key listener.
    //
    static void addTextAreaHighlighter(
        TextArea textArea,
        String delimiterSeq,
        EventHandler<? super KeyEvent> keyListener,
        Logger logger)
    {
        // Runs on every proposed change to the text area, before it is applied.
        UnaryOperator<TextFormatter.Change> highlightFilter = c -> {

            String cText = c.getControlText();
            int cTextLength = cText.length();
            String nText = c.getControlNewText();
            int nTextLength = nText.length();

            // Exactly one inserted character other than a tab takes this branch. An alphabetic
            // character passes unchanged.
            if (nTextLength - cTextLength == 1 && !c.getText().equals("\t")) {
                if (!Character.isAlphabetic(c.getText().charAt(0))) {
                    // reject a single non-alphabetic character
                    textArea.setText(cText);
                    // The insertion is emptied and the caret is moved to the start.
                    c.setText("");
                    c.setAnchor(0);
                    c.setCaretPosition(0);
                }
            } else {
                // Every other change lands here, including pure caret and selection moves, where
                // old and new text have equal length.
                IndexRange selRange = c.getSelection();

                int selStart = selRange.getStart();
                int selEnd = selRange.getEnd();
                // Any selection or caret position other than the very start triggers the
                // expansion, so a single click inside the text also selects the surrounding chunk.
                if (selStart != 0 || selEnd != 0) {

                    int selLength = selEnd - selStart;
                    int delimiterSize_c = delimiterSeq.length();

                    int hiStart = 0;
                    int hiEnd = nTextLength;
                    int index = -1;
                    int lastIndex = 0;

                    boolean done = false;

                    // Selecting the whole text, or text without any delimiter, keeps the range 0
                    // to the full length.
                    if (nTextLength != selLength) {
                        if ((index = nText.indexOf(delimiterSeq, hiStart)) > -1) {
                            do {
                                // Example with "ab;cd;ef" and ";": a selection of 3 to 4 meets
                                // index 2, setting start 2, then index 5, keeping start 2 and
                                // ending at 5, which highlights ";cd". A selection of 6 to 7 never
                                // meets a later delimiter, so it gives 5 to 8, which highlights
                                // ";ef".
                                if (selStart < index) {
                                    hiStart = lastIndex;
                                } else
                                if (selStart >= index) {
                                    hiStart = index;
                                }
                                if (selEnd < index) {
                                    hiEnd = index;
                                    done = true;
                                }
                                lastIndex = index;
                            } while ((index = nText.indexOf(delimiterSeq, lastIndex+1)) > -1 && !done);

                            // A chunk that starts the text has no leading delimiter, so its
                            // trailing one is included instead; for example, a selection of 0 to 1
                            // gives 0 to 2, widened to 0 to 3, which highlights "ab;".
                            if (done && hiStart == 0)
                                hiEnd += delimiterSize_c;
                        }
                    }

                    // Failures while moving the anchor or caret are logged with the text,
                    // delimiter and range, and the change is still returned.
                    try {
                        c.setAnchor(hiStart);
                        c.setCaretPosition(hiEnd);
                    } catch (Exception e) {
                        if (logger.isErrorEnabled()) {
                            logger.error("Exception <{},{},{},{}>: {}",
                                c.getControlNewText(), delimiterSeq, hiStart, hiEnd, e);
                        }
                    }
                }
            }
            return c;
        };

        // The formatter holds only the filter, so the text value itself is not converted.
        TextFormatter<String> formatter = new TextFormatter<>(highlightFilter);
        textArea.setTextFormatter(formatter);
        textArea.setOnKeyPressed(keyListener);
    }


    static void processQuantityCellEdit(
        TableColumn.CellEditEvent<AmountLineIf<?, ?>, Number> t,
        ControllerIf owningController)
    {
        // Consumed first, so the event goes no further whatever the outcome.
        t.consume();

        // Negative entries are clamped to zero, so -3 becomes 0.
        Float newQuantity = t.getNewValue().floatValue();
        if (newQuantity < 0.0f) {
            newQuantity = 0.0f;
        }

        AmountLineIf<?, ?> qLine = t.getRowValue();
        DataRequestIf dr = qLine.getDataRequest();

        if (dr instanceof QuantifiableIf quantifiableDr) {
            // Float.equals compares exact values. Only a different quantity rebuilds the amount,
            // using the row's unit name, which is empty for unitless rows as set by
            // processUnitCellEdit.
            if (!newQuantity.equals(quantifiableDr.getAmount().getValueAsPositiveFloat())) {
                qLine.setQuantity(newQuantity);
                String unitName = qLine.getUnitName();
                quantifiableDr.setAmount(AmountFactory.createAmount(newQuantity, unitName));
                owningController.moChanged();
            }
        } else {
            // A row whose data request is not quantifiable only gets its displayed quantity
            // updated, and moChanged runs even when the value is unchanged.
            qLine.setQuantity(newQuantity);
            owningController.moChanged();
        }
    }
}
