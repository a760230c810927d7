/*
 * Shows a calculator window for one ConversionProfile: the profile descriptor, an embedded amount
 * picker, and one label for each unit giving the equivalent amount. setUserData must supply the
 * profile and its unit-to-quantity map before the deferred setup task runs, because that task and
 * every repaint read them. Picking an amount calls processAmountChange, which rescales the map so
 * the picked unit shows the picked quantity. Several windows can be open, one per profile
 * descriptor, and the static stock tracks them to stagger window positions.
 */
package org.prisavel.cuttingboard.ui;

import java.lang.invoke.MethodHandles;
import java.util.TreeMap;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.stage.Stage;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.model.profiles.ConversionProfile;
import org.prisavel.cuttingboard.ui.artifact.Stock;
import org.prisavel.cuttingboard.ui.definitions.ControllerAmountDef;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.utility.Utility;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Conversion Calculator dialog for interactively converting between equivalent units.
 */
public class ControllerConversionCalculator implements ControllerIf {
	private static final Class<?> controllerClass = MethodHandles.lookup().lookupClass();
	private static final Logger logger = LoggerFactory.getLogger(controllerClass);
	public static final String title_c = "Conversion Calculator";
	/**
	 * Added to the stock's offset for each new window to place it on screen.
	 */
	public static final Double firstPanelOffset_c = 650d;

    @Override public Logger getLogger() {
        return logger;
    }
    @Override public Parent getRoot() {
        return conversionCalculatorRootPane;
    }
    
	// Map used to store the managed objects in an ordinal sequence
	protected static Stock<
	    ConversionProfile,  // artifact
		String,             // name
		Object>             // value
		stock = new Stock<>();

	@FXML private Parent        conversionCalculatorRootPane;
	@FXML private Menu          conversionCalculationMenu;
	@FXML private MenuItem      closeMenuItem;
	@FXML private MenuItem      helpMenuItem;
	@FXML private Label         descriptorLabel;
	@FXML private AnchorPane    amountDefPane;
	@FXML private AnchorPane    resultPane;
	@FXML private FlowPane      resultFlowPane;

	/**
	 * Set true as soon as the setup task is queued, before the profile widgets are filled.
	 */
	private Boolean       initialized;
	
    private ConversionProfile profile = null;
    ControllerAmountDef amountController = null;
    /**
     * Maps unit text to the quantity in that unit; because it is a TreeMap, the labels are painted
     * in sorted unit-text order.
     */
    private TreeMap<String, Float> eqAmountMap = null;

	public ControllerConversionCalculator() {
		initialized    = false;
	}

	@FXML public void initialize() {

		if (logger.isDebugEnabled()) {
    		logger.debug("Initializing ...");
    	}
        initializeProfile();
        initialized = true;
	}

    private void initializeProfile() {
        // Queued on the JavaFX thread, so the profile must already be set through setUserData when
        // this runs.
        Platform.runLater(() -> {
			String descriptor = profile.getDescriptor();
			descriptorLabel.setText(descriptor);

			amountController = getAmountController();
			amountController.setComboBoxItems(profile.getEqAmountSelectables());
			amountController.setComboBoxHandler(this::processAmountChange, Boolean.TRUE);

			// The first paint passes nulls, giving a multiplier of 1, so each label shows the
			// map's stored quantity.
			paintConversionLabels(null, null);
		});
    }
    
    public ControllerAmountDef getAmountController() {
    	// The amount controller is taken from the pane's user data, so it must already be stored
    	// there.
    	return (ControllerAmountDef)amountDefPane.getUserData();
    }
    
    private void reset() {
    	// Called on setUserData(null) and from close; it closes the embedded controller and drops
    	// all profile state.
    	amountController.close();
    	amountController = null;

    	profile = null;
    	eqAmountMap = null;
    }
    
    /**
     * Returns -1 for blank unit text; otherwise returns the mapped quantity, or null when the unit
     * is absent from the map.
     */
    private Float getQuantity(String unitAttrText) {
    	Float quantity = Float.valueOf(-1.0f);
    	if (Strings.isNotBlank(unitAttrText)) {
	    	quantity = eqAmountMap.get(unitAttrText);
    	}

    	return quantity;
    }
    
    /**
     * Paints the {@code Label}s with the converted quantities.
     * @param selectedQuantity base quantity model for each unit
     * @param selectedUnitAttrText unit text attribute
     * @return {@code true} if a quantity was selected; otherwise {@code false}
     */
    private boolean paintConversionLabels(Float selectedQuantity, String selectedUnitAttrText) {

    	ObservableList<Node> resultLabels = resultFlowPane.getChildren();
        resultLabels.clear();
        
        boolean success = (selectedQuantity != null);
        // The multiplier scales every entry so the selected unit shows the selected quantity; with
        // cup=1 and tbsp=16, choosing 2 tbsp gives 2/16=0.125, so cup shows 0.125 and tbsp shows
        // 16*0.125=2. A quantity with blank unit text keeps the multiplier at 1 and still counts
        // as success.
        Float mult = (selectedQuantity != null && Strings.isNotBlank(selectedUnitAttrText))
        	? selectedQuantity.floatValue() / getQuantity(selectedUnitAttrText).floatValue()
        	: 1.0f;
    	eqAmountMap.entrySet().forEach(e -> {
	        Label l = new Label();
	        String amountText = Utility.getAmountAsString(
	        	Float.valueOf(mult * e.getValue().floatValue()),
	        	e.getKey(),
	        	Utility.threeSigDigs_c);
	        l.setText(amountText);
	        resultLabels.add(l);
    	});
    	
    	return success;
    }
    
	
    @Override
    public String getHelpReference() {
    	return "#Conversion Calculator Panel";
    }
	@Override
	public String getResourceName() {
		return resourceName();
	}
    
    @Override
    public void setUserData(Object userData) {
        // Null clears the state; any value that is not a ConversionProfile is ignored.
        if (userData == null) {
        	reset();
        }
        else if (userData instanceof ConversionProfile cp) {
        	profile = cp;
        	eqAmountMap = cp.getMappedEqAmounts();
        }
    }
    
	@Override @FXML public void close(Event event) {
        event.consume();
        this.close();
	}
	
	@Override public void close() {
        String instanceName = getInstanceName();
        ResourceManager.removeWindow(instanceName);
		// Drops this window's stock entry, and resets the stock's last-window record once no
		// calculator windows remain.
		stock.removeArtifact(instanceName);
		if (stock.artifactCount() == 0) {
			stock.resetLast();
		}
        reset();
        closeStage();
	}
	
	@Override @FXML public void help(ActionEvent event) {
		ControllerHelp.launch(getHelpReference());
	}
	
	/**
	 * Processes change to the unit displayed and forces repainting of 
	 * amounts.
	 * @param quantity the selected quantity
	 * @param unitText the selected unit text
	 * @return result of repainting the conversion labels
	 */
	private Boolean processAmountChange(Float quantity, String unitText) {
		return paintConversionLabels(quantity, unitText);
	}
	
	/**
	 * Returns scene name.
	 * @return scene name
	 */
    static String resourceName() {
    	return ProvisionIf.getConversionCalculatorResourceName();
    }
    
	/**
	 * Returns the {@code instanceName} for the {@code ConversionProfile} provided.
	 * @param cp {@code ConversionProfile} for the name
	 * @return {@code instanceName} identifier
	 */
    public static String createInstanceName(ConversionProfile cp) {
    	// The descriptor becomes the unique part of the name; a null profile yields a null unique
    	// part.
    	String uniqueName  = cp == null
    		? null
    		: cp instanceof ConversionProfile
    			? cp.getDescriptor()
    			: null;
        return ControllerIf.createInstanceName(resourceName(), uniqueName);
    }
	
    /**
     * Opens dialog for interactive use
     * @param profile conversion profile to calculate with
     */
    static void launch(ConversionProfile profile) {
    	// The profile must not be null; its descriptor keys the window, so profiles with the same
    	// descriptor share one window.
    	String profileName = profile.getDescriptor();
		String instanceName = ControllerIf.createInstanceName(resourceName(), profileName);
		if (! ResourceManager.isWindowActive(instanceName)) {
			stock.addArtifact(instanceName, profile, profileName);
			// The count taken after adding this profile chooses its offset, and snapLast runs
			// after show so the stage it is given is displayed.
			Integer instanceCount = stock.artifactCount();
			Double offset = stock.getOffset(instanceCount) + firstPanelOffset_c;
			Stage stage = ControllerIf.create(controllerClass, title_c, resourceName(), instanceName, null, profile, offset);
			stage.show();
			stock.snapLast(instanceCount, stage);
		}
		else {
			ControllerIf.toFront(instanceName);
		}
    }
    
    public static ControllerConversionCalculator getController(ConversionProfile cp) {
    	// Returns null for a null profile; otherwise returns the controller registered under the
    	// profile's instance name.
    	ControllerConversionCalculator c = null;
    	if (cp != null) {
    		String instanceName = createInstanceName(cp);
    		if (instanceName != null) {
    	        c = (ControllerConversionCalculator)ResourceManager.getController(instanceName);
    		}
    	}
        return c;
    }
}
