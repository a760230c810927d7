/*
 * Provides static helpers for the JavaFX user interface: text codecs for tags, equivalent amounts
 * and portions, dialogs, file and directory choosers, API-key prompting, and node-tree
 * diagnostics. The codecs come in pairs, and each parser reverses the layout its formatter writes:
 * portions use "Descriptor: {quantity Unit}", and amounts use "quantity Unit", with entries joined
 * by " == ". The yes/no style queries all go through issueUserConfirmation and compare the chosen
 * ButtonType by identity with the buttons they created. The file helpers build a FileChooser with
 * getFileChooser, show it over ResourceManager's primary stage, and in the export path record the
 * chosen directory in Provision for the next call.
 */
package org.prisavel.cuttingboard.utility;

import static javafx.scene.layout.Region.USE_COMPUTED_SIZE;

import java.io.Closeable;
import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.converter.FloatStringConverter;

import javax.measure.Unit;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.Preference;
import org.prisavel.cuttingboard.Provision;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.utility.Utility.DescribedPortion;
import org.prisavel.cuttingboard.utility.Utility.PortionComponents;
import org.prisavel.cuttingboard.utility.language.Inflector;
import org.prisavel.cuttingboard.utility.language.LanguageReference;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.prisavel.cuttingboard.utility.measure.AmountComponents;
import org.prisavel.cuttingboard.utility.measure.AmountFactory;
import org.prisavel.cuttingboard.utility.measure.UnitHelper;
import org.prisavel.cuttingboard.utility.search.RegExp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UiUtility {

	private static final Class<?> thisClass = MethodHandles.lookup().lookupClass();
	private static final Logger logger = LoggerFactory.getLogger(thisClass);
	
	/**
	 * These three markers make up the portion layout "Descriptor: {quantity Unit}". The parsers
	 * skip the name end and the quantity start by their lengths, so changing a marker changes both
	 * what gets written and what can be read back.
	 */
	private static final String portionNameEnd = ": ";
	private static final String portionQuantityStart = "{";
	private static final String portionUnitNameEnd = "}";
	
	/**
	 * These are shared Tooltip instances for the search and tag input fields.
	 */
	public static final Tooltip commaSeparatedTagSequence_c = new Tooltip("A comma-separated tag sequence (multi-word food names remain whitespace-separated).");
	public static final Tooltip commaSeparatedWordSequence_c = new Tooltip("A comma-separated word sequence (multi-word food names remain whitespace-separated).");
	public static final Tooltip whiteSpaceSeparatedFoodSequence_c = new Tooltip("A whitespace-separated food description (e.g. added detail may narrow results with require-all-words option).");
	public static final Tooltip descriptorSearch_c = new Tooltip("Enter a descriptor to search for.");
	
	/**
	 * This is an output destination whose display value also serves as its lookup key, matched
	 * without regard to case.
	 */
	public enum DestinationEnum {
        FILE("File"),
        PRINTER("Printer");

        private String value;

        /**
         * Built once in the static block, keyed by the lowercased display value, so
         * getEnum("file") and getEnum("FILE") both return FILE.
         */
        private static Map<String, DestinationEnum> nameToEnumMap = new HashMap<>();
        static {
            for (DestinationEnum e : DestinationEnum.values()) {
            	nameToEnumMap.put(e.getValue().toLowerCase(),  e);
            }
        }

        DestinationEnum(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
      
        /**
         * A null name returns null, and so does any name that matches no value.
         */
        public static DestinationEnum getEnum(final String name) {
            return name == null ? null : nameToEnumMap.get(name.toLowerCase());
        }
        
        @Override
        public String toString() {
            return String.valueOf(this.value);
        }
	}
	
	/**
	 * Each file format pairs a lowercase extension value with the chooser filter used for it. The
	 * XML filter's description includes the application name, which ProvisionIf supplies when the
	 * enum is initialized.
	 */
	public enum FormatEnum {
		CSV("csv", new FileChooser.ExtensionFilter("Comma Separated Value Files", "*.csv")),
		PDF("pdf", new FileChooser.ExtensionFilter("Portable Document Format Files", "*.pdf")),
		TEXT("txt", new FileChooser.ExtensionFilter("Text Files", "*.txt")),
		XML("xml", new FileChooser.ExtensionFilter(ProvisionIf.getApplicationName() + " XML Files", "*.xml"));

	    private String value;
	    private ExtensionFilter extensionFilter;

	    private static Map<String, FormatEnum> nameToEnumMap = new HashMap<>();
	    /**
	     * A second map, filled in the same loop as nameToEnumMap, so a filter can be found by
	     * format name without first resolving the enum.
	     */
	    private static Map<String, ExtensionFilter> nameToExtensionFilterMap = new HashMap<>();
	    static {
	        for (FormatEnum e : FormatEnum.values()) {
                String key = e.getValue().toLowerCase();
	        	nameToEnumMap.put(key,  e);
	        	nameToExtensionFilterMap.put(key,  e.extensionFilter);
	        }
	    }
	
	    FormatEnum(String value, ExtensionFilter extensionFilter) {
			this.value = value;
			this.extensionFilter = extensionFilter;
	    }
	     
        public String getValue() {
	        return value;
	    }
        
        public ExtensionFilter getExtensionFilter() {
        	return extensionFilter;
        }

        /**
         * Returns a new mutable list of "pdf" and "xml" on each call, so callers may change it
         * without affecting later calls.
         */
        public static List<String> getOutputFormats() {
            return new ArrayList<>(Arrays.asList(PDF.getValue(), XML.getValue()));
        }

        public static FormatEnum getEnum(final String name) {
            return name == null ? null : nameToEnumMap.get(name.toLowerCase());
        }

        /**
         * Lookup ignores case. A null or unknown name gives null, not an exception.
         */
        public static ExtensionFilter getExtensionFilter(final String name) {
            return name == null ? null : nameToExtensionFilterMap.get(name.toLowerCase());
        }

        @Override
	    public String toString() {
	        return String.valueOf(this.value);
	    }
	}
	
	/**
	 * The private constructor keeps outside code from creating instances. The only instance comes
	 * from SingletonSupport.
	 */
	private UiUtility() {}
	
	/**
	 * This is a holder class. Class initialization creates the single instance the first time
	 * getInstance reads this field, not when UiUtility loads.
	 */
	private static class SingletonSupport {
    	private final static UiUtility singleInstance = new UiUtility();
    }

    /**
     * An instance is needed mainly to construct the non-static inner SizingSandbox, for example
     * getInstance().new SizingSandbox(node).
     */
    public static UiUtility getInstance() {
    	return SingletonSupport.singleInstance;
    }

    /**
     * Joins the tags in the set's insertion order with ", ". For example, {"Salt", "Pepper"}
     * becomes "Salt, Pepper", and a null or empty set gives "".
     */
    public static String getTagText(LinkedHashSet<String> tags) {
    	StringBuilder sb = new StringBuilder("");
    	
    	if(tags != null) {
        	Boolean first = true;
        	for(String t : tags) {
        		if(first) {
        			first = false;
        		} else {
            		sb.append(", ");
        		}
        		sb.append(t);
        	}
    	}
    	
    	return sb.toString();
    }
    
    /**
     * Parses "; "-separated "quantity unit" tokens into AmountComponents with a null third part.
     * For example, "2 Cup; 0.5 Tbsp" gives (2.0, "Cup") and (0.5, "Tbsp"). Blank input gives an
     * empty set.
     */
    public static Set<AmountComponents> getTagsAsSet(String tagText) {
    	Set<AmountComponents> tags = new LinkedHashSet<>(Arrays.asList());
    	
    	if(Strings.isNotBlank(tagText)) {
	    	// The separator is exactly semicolon-space, so "2 Cup;3 Tbsp" stays one token. That
	    	// token then splits at its first space into quantity "2" and unit "Cup;3 Tbsp".
	    	String amountTokens[] = tagText.strip().split("; ");
	    	
	    	for(String amountToken : amountTokens) {
		    	Integer endIndex = null;
		    	Float quantity = null;
		    	String unitName = null;

		    	if(!amountToken.isBlank()) {
		    		amountToken = amountToken.strip();
		            // Only the first space divides quantity from unit, so multi-word units such as
		            // "fluid ounce" stay whole in unitName.
		            endIndex = amountToken.indexOf(" ");
		            if(endIndex != -1) {
			    		// A non-numeric leading word makes Float.valueOf throw
			    		// NumberFormatException, which is not caught here, so it ends the whole
			    		// parse.
			    		quantity = Float.valueOf(amountToken.substring(0, endIndex));
			    		unitName = amountToken.substring(endIndex + 1);
			    		if((quantity != null) && Strings.isNotBlank(unitName)) {
			    			tags.add(new AmountComponents(quantity, unitName, null));
			    		}
		            } else {
		            	// A token with no space is logged and skipped, and parsing carries on with
		            	// the next token.
		            	logger.error("Unable to parse amount token, {}, from amount text, {}", amountToken, tagText);
		            }
		    	}
	    	}
    	}
    	
    	return tags;
    }
    
    /**
     * Splits the text on commas or semicolons, title-cases each token through Inflector, and keeps
     * a token only if the reflective accessor returns non-null for it. The accessor is invoked
     * with a null receiver, so it must be a static method taking one argument that accepts a
     * String.
     */
    public static LinkedHashSet<String> parseTags(String text, Method getAccessor) {
    	LinkedHashSet<String> tags = new LinkedHashSet<>();
    	
    	if(Strings.isNotBlank(text) && (getAccessor != null)) {
    		try {
		    	String[] tokens = text.strip().split("[,;]");
		    	
		    	for(String token : tokens) {
		    		if(Strings.isNotBlank(token)) {
		    			token = Inflector.getInstance().titleCase(token);
						// Each token costs one reflective call. Any value other than null counts
						// as a known tag, so the accessor's return value serves only as a
						// membership test.
						if(getAccessor.invoke(null, token) != null) {
			    			tags.add(token);
			    		}
		    		}
		    	}
    		} catch(IllegalAccessException | IllegalArgumentException | InvocationTargetException | SecurityException e) {
    			// A reflection failure is logged and ends the loop early. Tokens accepted before
    			// the failure are still sorted and returned.
    			Utility.logException(e);
    		}
    	}
	    	
    	// Null or blank text, or a null accessor, skips parsing, so the result is the sort of an
    	// empty set.
    	return LanguageReference.sort(tags);
    }
    
    /**
     * Writes each map entry as "quantity Unit", with the unit name put through
     * LanguageReference.capitalizeAll, and joins the entries with " == " in map iteration order.
     * For example, cup→1.0 and gram→240.0 in a TreeMap give "1.0 Cup == 240.0 Gram" if
     * capitalizeAll capitalizes each word. The map must not be null.
     */
    public static String getAmountsAsString(Map<String, Float> amounts) {
    	StringBuilder amountText = new StringBuilder("");
    	Boolean first = true;
    	for(Entry<String, Float> entry : amounts.entrySet()) {
    		if(first) {
    			first = false;
    		} else {
    			// The separator " == " matches what getAmountsAsSet splits on, so this output
    			// parses back into the same quantity and unit pairs.
    			amountText.append(" == ");
    		}
    		amountText.append(entry.getValue().toString() + " " + LanguageReference.capitalizeAll(entry.getKey()));
    	}
    	
    	return amountText.toString();
    }
    
    /**
     * This reverses getAmountsAsString, giving ordered, de-duplicated AmountComponents. Blank
     * input gives an empty set, and malformed tokens are logged and skipped.
     */
    public static Set<AmountComponents> getAmountsAsSet(String amountText) {
    	Set<AmountComponents> amounts = new LinkedHashSet<>(Arrays.asList());
    	
    	if(Strings.isNotBlank(amountText)) {
	    	String amountTokens[] = amountText.strip().split(" == ");
	    	
	    	for(String amountToken : amountTokens) {
		    	Integer endIndex = null;
		    	Float quantity = null;
		    	String unitName = null;
		    	
		    	if(!amountToken.isBlank()) {
		    		amountToken = amountToken.strip();
		            endIndex = amountToken.indexOf(" ");
		            if(endIndex != -1) {
			    		quantity = Float.valueOf(amountToken.substring(0, endIndex));
			    		unitName = amountToken.substring(endIndex + 1);
			    		if((quantity != null) && Strings.isNotBlank(unitName)) {
			    			amounts.add(new AmountComponents(quantity, unitName, null));
			    		}
		            } else {
		            	logger.error("Unable to parse amount token, {}, from amount text, {}", amountToken, amountText);
		            }
		    	}
	    	}
    	}
    	
    	return amounts;
    }
    
    /**
     * Parses equivalent amounts into a TreeMap keyed by unit name, so entries come out sorted by
     * unit and a repeated unit keeps the last quantity. For example, "1 cup == 240 gram == 2 cup"
     * gives {cup=2.0, gram=240.0}. The argument must not be null because split is called on it
     * directly.
     */
    public static Map<String, Float> getAmountsAsMap(String equivalentAmounts) {
    	Map<String, Float> eqAmounts = new TreeMap<>();
    	// The split is on bare "==" and each piece is stripped afterward, so "1 cup==240 gram"
    	// parses the same as the spaced form getAmountsAsString writes.
    	String amountTokens[] = equivalentAmounts.split("==");
    	
    	for(String amount : amountTokens) {
	    	Integer endIndex = null;
	    	Float quantity = null;
	    	String unitName = null;
	    	
	    	if(!amount.isBlank()) {
	    		amount = amount.strip();
	            endIndex = amount.indexOf(" ");
	            if(endIndex != -1) {
		    		quantity = Float.valueOf(amount.substring(0, endIndex));
		    		unitName = amount.substring(endIndex + 1);
		    		if((quantity != null) && Strings.isNotBlank(unitName)) {
		    			eqAmounts.put(unitName, quantity);
		    		}
	            } else {
	            	logger.error("Unable to parse equivalent amount string, {}, from remaining text, {}", amount, equivalentAmounts);
	            }
	    	}
    	}
    	
		return eqAmounts;
    }
    
    /**
     * Parses " == "-joined portions of the form "Descriptor: {quantity Unit}" into
     * DescribedPortion objects. Each Amount comes from AmountFactory, using the unit that
     * UnitHelper resolves from the unit name.
     */
    public static Set<DescribedPortion> getPortionsAsSet(String portionText) {
    	Set<DescribedPortion> portions = new LinkedHashSet<>(Arrays.asList());
    	
    	if(Strings.isNotBlank(portionText)) {
	    	String portionTokens[] = portionText.strip().split(" == ");
	    	
	    	for(String portionToken : portionTokens) {
	    		if(! portionToken.isBlank()) {
			    	Integer startOfAmountIndex = 0;
			        Integer endIndex = 0;
			        String descriptor = null;
			        Float quantity = null;
			        String unitName = null;

			        // For example, in "Cup: {1.5 Cup}" the name end is found at index 3, giving
			        // descriptor "Cup". The amount starts at 3 + 2 + 1 = 6, leaving "1.5 Cup}".
			        // Without ": ", the descriptor stays null and the whole token is read as the
			        // amount.
			        if((endIndex = portionToken.indexOf(UiUtility.portionNameEnd)) >= 0) {
			        	descriptor = portionToken.substring(0, endIndex);
			        	startOfAmountIndex = endIndex + UiUtility.portionNameEnd.length() + UiUtility.portionQuantityStart.length();
			        	portionToken = portionToken.substring(startOfAmountIndex);
			        }
			
			        // The trailing closing brace is dropped from the unit name
			        if((endIndex = portionToken.indexOf(" ")) >= 0) {
			        	quantity = Float.valueOf(portionToken.substring(0, endIndex));
			        	// Continuing with "1.5 Cup}": the space is at index 3, so the quantity is
			        	// 1.5 and the unit is substring(4, 7), which is "Cup". The last character
			        	// is removed whether or not it is a brace.
			        	unitName = portionToken.substring(endIndex + 1, portionToken.length() - 1);
			        }
			
			        if((quantity != null) && Strings.isNotBlank(unitName)) {
			        	Unit<?> unit = UnitHelper.getUnit(unitName);
			        	// A unit name that UnitHelper cannot resolve drops that portion with an
			        	// error log, and the other portions are still returned.
			        	if(unit != null) {
				        	Amount amount = AmountFactory.createAmount(quantity, unitName, unit);
				        	portions.add(new DescribedPortion(descriptor, amount));
			        	} else {
			        		if(logger.isErrorEnabled()) {
			        			logger.error("Unable to obtain unit for unit name, {}, from portion text, {}", unitName, portionText);
			        		}
			        	}
			        } else {
			        	if(logger.isErrorEnabled()) {
			        		logger.error("Unable to parse portion elements, quantity={}, unitName={}, from portion text, {}", Utility.out(quantity), Utility.out(unitName), Utility.out(portionText));
			        	}
			        }
	    		}
	    	}
    	}
    	
    	return portions;
    }
    
    /**
     * Uses the same parsing as getPortionsAsSet, but keeps the raw descriptor, unit name and
     * quantity as PortionComponents. The resolved unit only decides whether the portion is kept.
     */
    public static Set<PortionComponents> getPortions(String portionText) {
        Set<PortionComponents> portions = new LinkedHashSet<>(Arrays.asList());
        
        if(Strings.isNotBlank(portionText)) {
	    	String portionTokens[] = portionText.strip().split(" == ");
	    	
	    	for(String portionToken : portionTokens) {
	    		if(! portionToken.isBlank()) {
			    	Integer startOfAmountIndex = 0;
			        Integer endIndex = 0;
			        String description = null;
			        Float quantity = null;
			        String unitName = null;

			        if((endIndex = portionToken.indexOf(UiUtility.portionNameEnd)) >= 0) {
			        	description = portionToken.substring(0, endIndex);
			        	startOfAmountIndex = endIndex + UiUtility.portionNameEnd.length() + UiUtility.portionQuantityStart.length();
			        	portionToken = portionToken.substring(startOfAmountIndex);
			        }
			
			        if((endIndex = portionToken.indexOf(" ")) >= 0) {
			        	quantity = Float.valueOf(portionToken.substring(0, endIndex));
			        	// As with getPortionsAsSet, the final character is taken to be the closing
			        	// brace and is not included in the unit name.
			        	unitName = portionToken.substring(endIndex + 1, portionToken.length() - 1);
			        }
			
			        if((quantity != null) && Strings.isNotBlank(unitName)) {
			        	Unit<?> unit = UnitHelper.getUnit(unitName);
			        	if(unit != null) {
				        	portions.add(new PortionComponents(description, unitName, quantity));
			        	} else {
			        		if(logger.isErrorEnabled()) {
			        			logger.error("Unable to obtain unit for unit name, {}, from portion text, {}", unitName, portionText);
			        		}
			        	}
			        } else {
			        	if(logger.isErrorEnabled()) {
			        		logger.error("Unable to parse portion elements, quantity={}, unitName={}, from portion text, {}", Utility.out(quantity), Utility.out(unitName), Utility.out(portionText));
			        	}
			        }
	    		}
	    	}
        }
        
        return portions;
    }
    
    /**
     * Formats portions in the "Descriptor: {quantity Unit}" layout that getPortions reads, joined
     * with " == ". For example, a portion ("slice", "gram", 28.0) gives "Slice: {28.0 Gram}" after
     * capitalization. A null set gives "".
     */
    public static String getPortionsDemarcated(Set<PortionComponents> portions) {
    	StringBuilder portionsText = new StringBuilder("");
    	Boolean first = true;
    	if(portions != null) {
	    	for(PortionComponents portion : portions) {
	    		if(first) {
	    			first = false;
	    		} else {
	    			portionsText.append(" == ");
	    		}
	    		portionsText.append(LanguageReference.capitalize(portion.descriptor()) + portionNameEnd + portionQuantityStart + portion.quantity() + " " + LanguageReference.capitalizeAll(portion.unitName()) + portionUnitNameEnd);
	    	}
    	}
    	
    	return portionsText.toString();
    }
    
    /**
     * Formats a descriptor-to-Amount map in the same portion layout, using the amount's value as a
     * float. Here the unit name goes through capitalize, not capitalizeAll. The map must not be
     * null.
     */
    public static String getPortionsAsString(Map<String, Amount> portions) {
    	StringBuilder portionsText = new StringBuilder("");
    	Boolean first = true;
    	for(Entry<String, Amount> entry : portions.entrySet()) {
    		if(first) {
    			first = false;
    		} else {
    			portionsText.append(" == ");
    		}
    		portionsText.append(LanguageReference.capitalize(entry.getKey())).append(portionNameEnd)
    		.append(portionQuantityStart).append(entry.getValue().getValue().floatValue()).append(" ")
    		.append(LanguageReference.capitalize(entry.getValue().getUnitName())).append(portionUnitNameEnd);
    	}
    	
    	return portionsText.toString();
    }

    /**
     * Empties one grid row. The row's constraints must exist at rowIndex, or get throws. Resetting
     * min, pref and max to USE_COMPUTED_SIZE lets the emptied row size from its content and not
     * from fixed heights. Rows below keep their indices.
     */
    public static void removeRow(GridPane gridPane, int rowIndex) {
    	RowConstraints rc = gridPane.getRowConstraints().get(rowIndex);
    	rc.setMinHeight(USE_COMPUTED_SIZE);
    	rc.setPrefHeight(USE_COMPUTED_SIZE);
    	rc.setMaxHeight(USE_COMPUTED_SIZE);
    	// GridPane returns null for a node that was never given a row index, and such a node sits
    	// in row 0, so null is treated as 0 here.
    	gridPane.getChildren().removeIf(node -> Objects.requireNonNullElse(GridPane.getRowIndex(node), 0) == rowIndex);	// no row index means row 0
    }
    
    /**
     * Builds an alert, without showing it, whose details-button slot holds an opt-out check box.
     * Toggling the box passes the new checked state to optOutAction. The caller shows the returned
     * alert.
     */
    public static Alert issueUserAlertOptOut(AlertType type, String title, String headerMessage, String infoMessage, String optOutMessage,
    												  Consumer<Boolean> optOutAction, ButtonType... buttonTypes) {
        Alert alert = new Alert(type);
        DialogPane dPane = alert.getDialogPane();
        
        // CSS is applied first so the default pane has resolved the graphic for the alert type.
        // That graphic is then copied onto the replacement pane, which would otherwise have none.
        dPane.applyCss();
        final Node graphic = dPane.getGraphic();
        
        // The details button slot hosts the opt-out check box
        dPane = new DialogPane() {
            @Override protected Node createDetailsButton() {
                CheckBox optOut = new CheckBox();
                optOut.setText(optOutMessage);
                optOut.setOnAction(e -> optOutAction.accept(optOut.isSelected()));
                return optOut;
            }
        };
        
        alert.setDialogPane(dPane);
        dPane.getButtonTypes().addAll(buttonTypes);
        dPane.setContentText(infoMessage);
        // DialogPane shows its details button only when expandable content is set, so this empty
        // Group is what makes the check box appear. Setting expanded keeps the pane from toggling
        // to a collapsed state.
        dPane.setExpandableContent(new Group());
        dPane.setExpanded(true);
        dPane.setGraphic(graphic);
        
        alert.setTitle(title);
        alert.setHeaderText(headerMessage);
        dPane.getScene().getWindow();
        return alert;
    }
    
    /**
     * Like the overload above, but takes the buttons as a set, keeps the window always on top, and
     * blocks with showAndWait. It returns the clicked button, or an empty Optional if the dialog
     * closes without one.
     */
    public static Optional<ButtonType> issueUserAlertOptOut(AlertType type, String title, String headerMessage, String infoMessage, String optOutMessage,
    															Consumer<Boolean> optOutAction, Set<ButtonType> buttons) {
        Alert alert = new Alert(type);
        DialogPane dPane = alert.getDialogPane();
        
        dPane.applyCss();
        final Node graphic = dPane.getGraphic();
        
        // The details button slot hosts the opt-out check box
        dPane = new DialogPane() {
            @Override protected Node createDetailsButton() {
                CheckBox optOut = new CheckBox();
                optOut.setText(optOutMessage);
                optOut.setOnAction(e -> optOutAction.accept(optOut.isSelected()));
                return optOut;
            }
        };
        
        alert.setDialogPane(dPane);
        alert.getButtonTypes().addAll(buttons);
        dPane.setExpandableContent(new Group());
        dPane.setExpanded(true);
        dPane.setGraphic(graphic);
        
        alert.setTitle(title);
        alert.setHeaderText(headerMessage);
        dPane.setContentText(infoMessage);
        // The cast to Stage relies on JavaFX dialogs being backed by a Stage window, which already
        // exists once the pane has a scene.
        Stage stage = (Stage) dPane.getScene().getWindow();
        stage.setAlwaysOnTop(true);
        
        return alert.showAndWait();
    }
    
	/**
	 * Shows a blocking, always-on-top alert of the given type with its default buttons, and
	 * returns the button chosen.
	 */
	public static Optional<ButtonType> issueUserAlert(String infoMessage, String titleBar, String headerMessage, AlertType alertType) {
		Alert alert = new Alert(alertType);
		alert.setTitle(titleBar);
		alert.setHeaderText(headerMessage);
		alert.setContentText(infoMessage);
		Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
		stage.setAlwaysOnTop(true);

		return alert.showAndWait();
	}
    
	/**
	 * Backs every yes/no style query below. It removes the default OK and Cancel buttons so only
	 * the given set appears, in the set's iteration order. The title doubles as the pane's node
	 * id.
	 */
	public static Optional<ButtonType> issueUserConfirmation(String titleBar, String headerMessage, String infoMessage, Set<ButtonType> buttons) {
		Alert alert = new Alert(AlertType.CONFIRMATION);
	    alert.setTitle(titleBar);
	    alert.setHeaderText(headerMessage);
	    alert.setContentText(infoMessage);
	    
	    alert.getButtonTypes().clear();
	    alert.getButtonTypes().addAll(buttons);
        DialogPane dPane = alert.getDialogPane();
        dPane.setId(titleBar);
        dPane.toFront();

        Stage stage = (Stage) dPane.getScene().getWindow();
        stage.setAlwaysOnTop(true);
        
        return alert.showAndWait();
	}
	
	/**
	 * Asks whether a record that other records still reference should be removed. It returns false
	 * without any dialog if an argument is null. The message pattern receives title, descriptor,
	 * reference count and title again, in that order.
	 */
	public static Boolean removeReferencedQuery(String title, String descriptor, Integer referenceCount) {
		Boolean remove = false;
		
		if((title != null) && (descriptor != null) && (referenceCount != null)) {
			String msg = MessageFormat.format(TextI18n.getString("Controller.REFERENCED"), title, descriptor, referenceCount, title);
	    	// New ButtonType objects are created on each call so the identity comparison below
	    	// matches only the button from this dialog.
	    	ButtonType yesButton = new ButtonType("Yes");
	    	ButtonType noButton = new ButtonType("No");
	    	Set<ButtonType> buttons = new LinkedHashSet<>(2);
	    	buttons.add(yesButton);
	    	buttons.add(noButton);
	    	Optional<ButtonType> result = issueUserConfirmation(title, "Potential loss of data", msg, buttons);
	    	try {
	    		// If the dialog closes with no button, result is empty and get() throws
	    		// NoSuchElementException. That is caught, and remove stays false, so dismissal
	    		// counts as "No".
	    		remove = (result.get() == yesButton);
	    	} catch(NoSuchElementException e) {}
		}

    	return remove;
	}
	
	/**
	 * Asks whether to overwrite data. The clazz argument is not read. A null detailText falls back
	 * to the localized data-loss message, with the controller title filled into both placeholders.
	 */
	public static Boolean replaceQuery(String controllerTitle, Class<?> clazz, String detailText) {
		Boolean replace = false;
		String msg = detailText;
		if(msg == null) {
		    msg = MessageFormat.format(TextI18n.getString("ControllerCuttingBoard.POTENTIAL_DATA_LOSS"), controllerTitle, controllerTitle);
		} 
    	ButtonType overwriteButton = new ButtonType("Overwrite");
    	ButtonType cancelButton = new ButtonType("Cancel");
    	Set<ButtonType> buttons = new LinkedHashSet<>(2);
    	buttons.add(overwriteButton);
    	buttons.add(cancelButton);
    	Optional<ButtonType> result = issueUserConfirmation(controllerTitle, "Potential loss of data", msg, buttons);
    	try {
    		replace = (result.get() == overwriteButton);
    	} catch(NoSuchElementException e) {}

		return replace;
	}
	
	/**
	 * Shows a yes/no prompt, with the localized default message when detailText is null. It
	 * returns true only for "Yes", and dismissal gives false.
	 */
	public static Boolean yesOrNoQuery(String controllerTitle, Class<?> clazz, String detailText) {
		Boolean yes = false;
		String msg = detailText;
		if(msg == null) {
			msg = TextI18n.getString("Controller.YES_OR_NO");
		}
    	ButtonType yesButton = new ButtonType("Yes");
    	ButtonType noButton = new ButtonType("No");
    	Set<ButtonType> buttons = new LinkedHashSet<>(2);
    	buttons.add(yesButton);
    	buttons.add(noButton);
    	Optional<ButtonType> result = issueUserConfirmation(controllerTitle, "User Input Requested For Application Setup", msg, buttons);
    	try {
    		yes = (result.get() == yesButton);
    	} catch(NoSuchElementException e) {}

		return yes;
	}

	/**
	 * Returns true only when "Save" is chosen. Choosing "Discard" or dismissing the dialog both
	 * give false.
	 */
	public static Boolean saveOrDiscardQuery(String controllerTitle, Class<?> clazz, String detailText) {
		Boolean save = false;
		String msg = detailText;
		if(msg == null) {
		    msg = MessageFormat.format(TextI18n.getString("ControllerCuttingBoard.POTENTIAL_DATA_LOSS"), controllerTitle, controllerTitle);
		}
    	ButtonType saveButton = new ButtonType("Save");
    	ButtonType discardButton = new ButtonType("Discard");
    	Set<ButtonType> buttons = new LinkedHashSet<>(2);
    	buttons.add(saveButton);
    	buttons.add(discardButton);
    	Optional<ButtonType> result = issueUserConfirmation(controllerTitle, "Potential loss of data", msg, buttons);
    	try {
    		save = (result.get() == saveButton);
    	} catch(NoSuchElementException e) {}

		return save;
	}
	
	/**
	 * Returns true only for "Continue". Closing the dialog counts as "Quit".
	 */
	public static Boolean continueOrQuitQuery(String controllerTitle, String message) {
		Boolean proceed = false;

    	ButtonType continueButton = new ButtonType("Continue");
    	ButtonType quitButton = new ButtonType("Quit");
    	Set<ButtonType> buttons = new LinkedHashSet<>(2);
    	buttons.add(continueButton);
    	buttons.add(quitButton);
    	Optional<ButtonType> result = issueUserConfirmation(controllerTitle, "Potential for execution failure", message, buttons);
    	try {
    		proceed = (result.get() == continueButton);
    	} catch(NoSuchElementException e) {}

		return proceed;
	}
	
	/**
	 * The subject of the deletion message comes from typeOfDataToBeWacked if given. Otherwise it
	 * is the simple name of clazz, and if clazz is also null, a localized fallback string is used.
	 */
	public static Boolean deleteOrIgnoreQuery(String controllerTitle, Class<?> clazz, String typeOfDataToBeWacked) {
		Boolean delete = false;
		String msg = MessageFormat.format(TextI18n.getString("ControllerCuttingBoard.CRITICAL_DATA_REMOVAL"), (typeOfDataToBeWacked == null) ? ((clazz == null) ? TextI18n.getString("Controller.WOE_TO_YOU") : clazz.getSimpleName()) : typeOfDataToBeWacked);
    	ButtonType deleteButton = new ButtonType("Delete");
    	ButtonType ignoreButton = new ButtonType("Ignore");
    	Set<ButtonType> buttons = new LinkedHashSet<>(2);
    	buttons.add(deleteButton);
    	buttons.add(ignoreButton);
    	Optional<ButtonType> result = issueUserConfirmation(controllerTitle, "Removal of existing data", msg, buttons);
    	try {
    		delete = (result.get() == deleteButton);
    	} catch(NoSuchElementException e) {}

		return delete;
	}

    /**
     * Fills the localized pattern named by detailTagId with the title and the offending items,
     * then shows it as a blocking information alert.
     */
    public static void issueUserAlertMissingItem(String detailTagId, String title, String violators) {
    	String msg = MessageFormat.format(TextI18n.getString(detailTagId), title, violators);
    	issueUserAlert(msg, title, "Missing Item(s)", AlertType.INFORMATION);
    }
    
    /**
     * Shows floats with at most two decimals and no trailing zeros. For example, 3.14159 shows as
     * "3.14" and 2.0 as "2". Null shows as "", and parsing back is inherited from
     * FloatStringConverter.
     */
    public static class FormattedFloatStringConverter extends FloatStringConverter {

        private final DecimalFormat numberFormat = new DecimalFormat("#.##");
            
        @Override
        public String toString(Float value) {
            if (value == null) {
                return "";
            }

            return numberFormat.format(value).toString();
        }
    }

    /**
     * This is a TextFormatter filter. Returning null rejects the edit. Only the inserted fragment
     * from change.getText() is checked against the float pattern, not the field's resulting full
     * text.
     */
    public static class FloatFilter implements UnaryOperator<TextFormatter.Change> {
    	@Override
		public TextFormatter.Change apply(TextFormatter.Change change) { 
        	return RegExp.patternFloat_c.matcher(change.getText()).matches() ? change : null;
    	}
    }
    
    /**
     * Works the same way as FloatFilter but checks the inserted fragment against the integer
     * pattern.
     */
    public static class IntegerFilter implements UnaryOperator<TextFormatter.Change> {
    	@Override
		public TextFormatter.Change apply(TextFormatter.Change change) { 
        	return RegExp.patternInteger_c.matcher(change.getText()).matches() ? change : null;
    	}
    }

    /**
     * Shows a blocking text-input dialog pre-filled with initialValue. It returns the entered
     * text, or an empty Optional if the user cancels.
     */
    public static Optional<String> getTextInputFromDialog(String title,
    													  String initialValue,
    													  String headerText,
    													  String contentText) {
        TextInputDialog dialog = new TextInputDialog(initialValue);
        dialog.setTitle(title);
        dialog.setHeaderText(headerText);
        dialog.setContentText(contentText);
        dialog.getDialogPane().setId(title);
        dialog.getDialogPane().toFront();
        dialog.getDialogPane().getScene().getWindow();

        Optional<String> result = dialog.showAndWait();
        return result;
    }
	
	/**
	 * Opens an application-modal window owned by the primary stage and blocks until it closes.
	 * promptText is set as the field's real initial text, not as placeholder text.
	 */
	public static String getUserInputFromPopUp(String title, String labelTag, String action, String promptText) {
	    Stage popUpDialog = new Stage();
	    popUpDialog.initModality(Modality.APPLICATION_MODAL);
	    popUpDialog.setTitle(title);
	     
	    Label label = new Label(labelTag);
	    TextField userTextField = new TextField(promptText);
	    userTextField.setOnKeyPressed(new EventHandler<KeyEvent>() {
	    	@Override
	    	public void handle(KeyEvent event) {
	    		KeyCode keyCode = event.getCode();
	    		// Enter and Escape both just close the window, so Escape does not cancel: the
	    		// method still returns whatever is in the field.
	    		if(keyCode == KeyCode.ENTER || keyCode == KeyCode.ESCAPE) {
	    			popUpDialog.close();
	    		}
	    	}
	    });
	     
	    Button button = new Button(action);
	    button.setOnAction(e -> popUpDialog.close());
	     
	    VBox layout = new VBox(10);
	    layout.getChildren().addAll(label, userTextField, button);
        layout.setAlignment(Pos.CENTER);
	     
	    Scene scene = new Scene(layout, 500, 150);
	    popUpDialog.setScene(scene);
	    popUpDialog.initOwner(ResourceManager.getPrimaryStage());
	    popUpDialog.showAndWait();
	     
	    return userTextField.getText();
	}

	/**
	 * A null collection defaults to the PDF and XML filters in a mutable list. Otherwise the
	 * result comes from Stream.toList and cannot be modified, so callers must not add to it.
	 */
	public static List<ExtensionFilter> getExtensionFilters(Collection<FormatEnum> formats) {
		List<ExtensionFilter> extensionFilters = null;

		if(formats == null) {
			extensionFilters = new LinkedList<>(Arrays.asList(FormatEnum.PDF.getExtensionFilter(), FormatEnum.XML.getExtensionFilter()));
		} else {
			extensionFilters = formats.stream().map(f -> f.getExtensionFilter()).toList();
		}
		
		return extensionFilters;
	}
	
	public static File getUserSelectedExportFile(String artifactName, String initialFileName, FormatEnum desiredFormat) {
		return getUserSelectedExportFile(artifactName, initialFileName, desiredFormat, null);
	}
	
	/**
	 * Asks for a save location for an export. It starts in the last export directory stored by
	 * Provision, and the file name defaults to the pluralized artifact name when none is given.
	 */
	public static File getUserSelectedExportFile(String artifactName, String initialFileName, FormatEnum desiredFormat, Collection<FormatEnum> formats) {
		String titleSuffix = artifactName + " Export";
		String fileName = Strings.isNotBlank(initialFileName) ? initialFileName : Inflector.getInstance().pluralize(artifactName); 
		Provision p = Provision.getInstance();
		File initialDirectory = new File(p.getLastExportDirectory());
		List<ExtensionFilter> extensionFilters = getExtensionFilters(formats);
		ExtensionFilter desiredEf = (desiredFormat == null) ? null : desiredFormat.getExtensionFilter();
		String selectedFileName = getUserSelectedFileName(titleSuffix, fileName, initialDirectory, extensionFilters, desiredEf, false);
		File selectedFile = (selectedFileName != null) ? (new File(selectedFileName)) : null;
		// Only a confirmed choice updates the remembered export directory. Cancelling returns null
		// and leaves the directory as it was.
		if(selectedFile != null) {
			p.setLastExportDirectory(selectedFile.getAbsoluteFile().getParent());
		}
		return selectedFile;
	}
	
	/**
	 * Opens a read dialog limited to CSV and text files, starting in the artifact directory from
	 * the preferences.
	 */
	public static File getUserSelectedFile(String titleSuffix) {
		Preference p = Preference.getInstance();
		File initialDirectory = new File(p.getArtifactDirectory());
		List<ExtensionFilter> extensionFilters = Arrays.asList(FormatEnum.CSV.getExtensionFilter(), FormatEnum.TEXT.getExtensionFilter());
		
		return getUserSelectedFile(titleSuffix, null, initialDirectory, extensionFilters, true);
	}
	
	public static File getUserSelectedFile(String titleSuffix, String initialFileName, File initialDirectory, List<ExtensionFilter> extensionFilters, ExtensionFilter desiredExtensionFilter, boolean toRead) {
		FileChooser fileChooser = getFileChooser(titleSuffix, initialFileName, initialDirectory, extensionFilters, desiredExtensionFilter);
		File file = getUserSelectedFile(fileChooser, toRead);
		
		return file;
	}

	/**
	 * Shows the chooser and returns the chosen path as a string. The extension of the selected
	 * filter's first pattern is appended if the name does not already end with it, so "*.pdf"
	 * yields ".pdf".
	 */
	public static String getUserSelectedFileName(String titleSuffix, String initialFileName, File initialDirectory, List<ExtensionFilter> extensionFilters, ExtensionFilter desiredExtensionFilter, boolean toRead) {
		FileChooser fileChooser = getFileChooser(titleSuffix, initialFileName, initialDirectory, extensionFilters, desiredExtensionFilter);
		File file = getUserSelectedFile(fileChooser, toRead);
		List<String> selectedExtensions = fileChooser.getSelectedExtensionFilter().getExtensions();
		// For example, "report" with the PDF filter becomes "report.pdf", while "Report.PDF" is
		// left as it is because the comparison ignores case. A filter with no patterns adds
		// nothing.
		String extension = (selectedExtensions.size() > 0) ? selectedExtensions.getFirst().replace("*", "") : "";
		// The selected filter's extension is appended unless the name already carries it
		String fileName = (file != null) ? (file.getName().toLowerCase().endsWith(extension.toLowerCase()) ? file.getPath() : (file.getPath() + extension)) : null;

		return fileName;
	}

	public static File getUserSelectedFile(String titleSuffix, String initialFileName, File initialDirectory, List<ExtensionFilter> extensionFilters, boolean toRead) {
		return getUserSelectedFile(titleSuffix, initialFileName, initialDirectory, extensionFilters, null, toRead);
	}

	/**
	 * Builds a configured chooser but does not show it. The title says "Open file for" even when
	 * the chooser is used to save, and a blank suffix gets a fixed default title.
	 */
	private static FileChooser getFileChooser(String titleSuffix, String initialFileName, File initialDirectory, List<ExtensionFilter> extensionFilters, ExtensionFilter desiredExtensionFilter) {
		FileChooser fileChooser = new FileChooser();
		if (Strings.isNotBlank(titleSuffix)) {
			fileChooser.setTitle("Open file for " + titleSuffix);
		} else {
			fileChooser.setTitle("Choose a file, Elvira");
		}
		
		if(Strings.isNotBlank(initialFileName)) {
			fileChooser.setInitialFileName(initialFileName);
		}
		
		if(initialDirectory != null) {
			fileChooser.setInitialDirectory(initialDirectory);
		}
		
		// Filters are always added, so the list must not be null. The desired filter is selected
		// only after this point, because it has to be one of the chooser's filters to take effect.
		fileChooser.getExtensionFilters().addAll(extensionFilters);
		
		if(desiredExtensionFilter != null) {
			fileChooser.setSelectedExtensionFilter(desiredExtensionFilter);
		}
		
		return fileChooser;
	}

	/**
	 * toRead chooses between an open dialog, where the file must exist, and a save dialog, where a
	 * new name is allowed. Both are owned by the primary stage and return null on cancel.
	 */
	private static File getUserSelectedFile(FileChooser fileChooser, boolean toRead) {
		Stage primaryStage = ResourceManager.getPrimaryStage();
		File file = (toRead) ? fileChooser.showOpenDialog(primaryStage) : fileChooser.showSaveDialog(primaryStage); 
		
		return file;
	}

	/**
	 * Shows a directory chooser owned by the primary stage. It returns null on cancel.
	 */
	public static File getUserSelectedDirectory(String titleSuffix, File initialDirectory) {
		DirectoryChooser directoryChooser = getDirectoryChooser(titleSuffix, initialDirectory);
		File directory = getUserSelectedDirectory(directoryChooser);
		
		return directory;
	}

	private static DirectoryChooser getDirectoryChooser(String titleSuffix, File initialDirectory) {
		DirectoryChooser directoryChooser = new DirectoryChooser();
		if (Strings.isNotBlank(titleSuffix)) {
			directoryChooser.setTitle("Open directory for " + titleSuffix);
		} else {
			directoryChooser.setTitle("Choose a directory, Seraphina");
		}
				
		if(initialDirectory != null) {
			directoryChooser.setInitialDirectory(initialDirectory);
		}
		
		return directoryChooser;
	}
	
	private static File getUserSelectedDirectory(DirectoryChooser directoryChooser) {
		Stage primaryStage = ResourceManager.getPrimaryStage();
		File directory = directoryChooser.showDialog(primaryStage); 
		
		return directory;
	}
	
	/**
	 * Blank, or the literal NO_KEY_DEFINED in any case, counts as no key. isFdcApiKeyAvailable is
	 * the exact negation of this test.
	 */
	public static Boolean isFdcApiKeyUndefined() {
		String fdcApikey = Preference.getInstance().getFdcApiKey();
		return fdcApikey.isBlank() || fdcApikey.equalsIgnoreCase("NO_KEY_DEFINED");
	}

	public static Boolean isFdcApiKeyAvailable() {
		String fdcApikey = Preference.getInstance().getFdcApiKey();
		return !(fdcApikey.isBlank() || fdcApikey.equalsIgnoreCase("NO_KEY_DEFINED"));
	}
	
	/**
	 * Prompts for the key only while none is defined. Cancelling the dialog leaves the preferences
	 * unchanged.
	 */
	public static void promptUserForApiKey() {
		Preference p = Preference.getInstance();

		if(isFdcApiKeyUndefined()) {
			Label fdcApiKeyLabel = new Label();
			Optional<String> result = UiUtility.getTextInputFromDialog("Food Data Central Nutrition Query Support",
																	   "NO_KEY_DEFINED",
																	   "Enter your FDC API Key to enable food nutrition queries. Request your free personal key from: https://fdc.nal.usda.gov/api-key-signup.html",
																	   "Your FDC API Key: ");
			result.ifPresent(key -> {
				if(key == null) {
					logger.debug("Entered FDC API key is null");
			        fdcApiKeyLabel.setText("NO_KEY_DEFINED");
				} else {
			        fdcApiKeyLabel.setText(key);
					// Blank input is stored as the NO_KEY_DEFINED value, so the next call prompts
					// again. The debug log records only the key's length, never the key itself.
					if(key.isBlank() || key.equalsIgnoreCase("NO_KEY_DEFINED")) {
						p.setFdcApiKey("NO_KEY_DEFINED");
					} else {
						p.setFdcApiKey(key);
					}
					if(logger.isDebugEnabled()) {
						logger.debug("FDC API key entered ({} characters)", key.length());
					}
					// The new key is flushed to the preference store right away, so it persists
					// without waiting for another save.
					p.flushPreferences(Boolean.FALSE);
				}
		    });
		}
	}
	
	/**
	 * Builds a display title from a controller's class name. replace removes every "Controller",
	 * and the split happens before each uppercase letter. For example, ControllerFoodSearch
	 * becomes "FoodSearch", which becomes "Food Search". A null class gives "".
	 */
	public static String getTitleFromUiClassName(Class<?> clazz) {
		String title = "";
		if(clazz != null) {
			Boolean first = true;
			String[] words = clazz.getSimpleName().replace("Controller", "").split("(?=\\p{Lu})");
			for(String word : words) {
				if(first) {
					title += word;
					first = false;
				} else {
					title += " " + word;
				}
			}
		}
		return title;
	}

	/**
	 * Collects all descendants, not just direct children. Each call adds its direct children
	 * first, then appends each child's own descendants, one child after another.
	 */
	public static List<Node> getChildren(Parent parent) {
		List<Node> result = new LinkedList<>();
		if(parent != null) {
			List<Node> childrenLvl1 = parent.getChildrenUnmodifiable();
			result.addAll(childrenLvl1);
			
			List<Node> childrenLvl2 = childrenLvl1.stream().filter(c->(c instanceof Parent)).map(c->(Parent)c).map(UiUtility::getChildren).flatMap(List::stream).collect(Collectors.toList()); 
			result.addAll(childrenLvl2);
		}
		
		return result;
	}

	/**
	 * The listing runs on the FX application thread after a pause of about 500 ms, so nodes added
	 * later in the same pulse are included. A null parent is only logged.
	 */
	public static void dumpJavaFxNodes(Parent parent) {
		if(parent == null) {
			logger.info("Parent is null");
		} else {
			Platform.runLater(() -> {
				try {
			        Thread.sleep(500);
				} catch(InterruptedException ie) {}

				List<Node> children = UiUtility.getChildren(parent);
				logger.info("Nodes[{}] in parent, {}:", children.size(), parent);
				children.forEach(c -> logger.info("child node id = {}, {}", c.getId(), c.toString()));
			});
		}
	}
	
	/**
	 * After a pause of about 200 ms on the FX thread, logs the properties of the given stage, then
	 * those of every open window.
	 */
	public static void dumpJavaFxProperties(Stage stage) {
		Platform.runLater(() -> {
			try {
		        Thread.sleep(200);
			} catch(InterruptedException ie) {}
			logger.debug("Properties in most recent stage, {}: {}", stage, stage.getProperties());
			Stage.getWindows().forEach(s -> logger.debug("Properties in observable window, {}: {}", s, s.getProperties()));
		});
	}

	/**
	 * Runs on the caller's thread with no delay. The parent must not be null.
	 */
	public static void dumpJavaFxProperties(Parent parent) {
		logger.debug("Properties in parent, {}: {}", parent, parent.getProperties());
	}
	
	/**
	 * An off-screen group for measuring nodes. It is an inner class, so it needs an enclosing
	 * UiUtility instance such as getInstance().
	 */
	public class SizingSandbox extends Group implements Closeable {
		
		public SizingSandbox(Node... nodes) {
			// Wrapping this group as the root of a new Scene lets CSS be applied and layout be
			// computed without showing anything. Nodes added afterward can then report their
			// sizes.
			new Scene(this);
			this.getChildren().addAll(nodes);
			layItOut();
		}
		
		@Override
		public void close() {
			try {
				this.getChildren().removeAll();
			} catch(Exception e) {}
		}
		
		/**
		 * CSS must come before layout, because the sizes that layout computes depend on the styles
		 * it applies.
		 */
		private void layItOut() {
			applyCss();
	        layout();
		}
	}
}
