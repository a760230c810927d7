/*
 * Shows the About window: a three-tab pane holding application identity details, the application
 * license text and the third-party license text, and resizes the window to fit whichever tab is
 * selected. All setup in initialize is queued onto the JavaFX application thread, and a second,
 * nested queued task builds the two license text areas once both license resources have been read
 * as UTF-8 strings. The tab handlers size those text areas, so they rely on the nested task having
 * already run. launch keeps a single window per resource name, and close unregisters that window
 * from ResourceManager before closing its stage.
 */
package org.prisavel.cuttingboard.ui;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.web.WebEngine;
import javafx.stage.Stage;

import org.prisavel.cuttingboard.Provision;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.io.database.DbGraphIf;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.Lit;
import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.InlineCssTextArea;
import org.kordamp.ikonli.fontawesome.FontAwesome;
import org.kordamp.ikonli.fontawesome.FontAwesomeIkonHandler;
import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ControllerAbout class serves as the controller for application help and licensing 
 * information.
 */

public class ControllerAbout implements ControllerIf  {
	/**
	 * The class is found through a method-handle lookup, so the logger and the title come from
	 * this class without naming it.
	 */
	private static final Class<?>   controllerClass = MethodHandles.lookup().lookupClass();
	private static final Logger     logger          = LoggerFactory.getLogger(controllerClass);
	/**
	 * The window title comes from this class's name through UiUtility.
	 */
	private static final String     title           = UiUtility.getTitleFromUiClassName(controllerClass);
	
	public static final String      managedObject_c = "About";
	
	private static final String     authorUrl = "http://maker.example";
	private static final String     supportEmail = "support@maker.example";
    /**
     * Builds a mailto URI whose subject decodes to the application name followed by " Query" and
     * whose body decodes to "Support Staff:"; "%20" encodes each space, because a URI may not
     * contain raw spaces.
     */
    private static final String     supportEmailUri = "mailto:" + supportEmail + "?subject=" + ControllerCuttingBoard.managedObject_c + "%20Query&body=Support%20Staff:";
    private static final String     urlGplv3 = "https://www.gnu.org/licenses/gpl-3.0.html";
    /**
     * Preferred sizes for each tab: the About tab is 600 by 172, the application license tab is
     * 475 wide and the third-party tab is 500 wide, and both license tabs are 600 high.
     */
    private static final Double     aboutPrefWidth = 600.0d;
    private static final Double     aboutPrefHeight = 172.0D;
    private static final Double     appLicensePrefWidth = 475.0d;
    private static final Double     thirdPartyLicensePrefWidth = 500.0d;
    private static final Double     licensePrefHeight = 600.0d;

    
	@Override public Logger getLogger() {
		return logger;
	}
	@Override public Parent getRoot() {
		return rootPane;
	}
	
	/**
	 * This becomes true only at the end of the nested queued task in initialize, after both
	 * license text areas exist.
	 */
	private Boolean              initialized = false;
	@SuppressWarnings("unused")
	private String               userData;
	@SuppressWarnings("unused")
	protected WebEngine          webEngine;

	
	@FXML private ImageView         helpImage;
    @FXML private AnchorPane        rootPane;
    
    @FXML private TabPane           tabPane;
    
    @FXML private Tab               aboutTab;
    @FXML private AnchorPane        aboutPane;
    @FXML private GridPane          gridPane;
    @FXML private Label             appNameLabel;
    @FXML private Label             appDescriptionLabel;
    @FXML private Label             versionLabel;
    @FXML private Label             buildLabel;
    @FXML private Hyperlink         authorHyperlink;
    @FXML private Hyperlink         supportHyperlink;
    @FXML private Label             copyRightImage;
    @FXML private Label             copyRightLabel;
    @FXML private Hyperlink         openSourceComponentHyperlink;
	@FXML private ImageView         licenseImage;

    @FXML private Tab               appLicenseTab;
    @FXML private AnchorPane        appLicensePane;
    /**
     * The scroll pane and its text area are built in code inside initialize and anchored to fill
     * appLicensePane; both stay null until that task runs.
     */
    private VirtualizedScrollPane<InlineCssTextArea> appVsPane;
    private InlineCssTextArea       appLicenseTextArea;
    
    @FXML private Tab               thirdPartyLicenseTab;
    @FXML private AnchorPane        thirdPartyLicensePane;
    private VirtualizedScrollPane<InlineCssTextArea> thirdPartyVsPane;
    private InlineCssTextArea       thirdPartyLicenseTextArea;
	
    /**
     * The argument is cast to String, so any other non-null type throws ClassCastException.
     */
    @Override
	public void setUserData(Object userData) {
		this.userData = (String)userData;
	}
    
	@FXML public void initialize() {
		
        // Everything below runs later on the JavaFX application thread, not before initialize
        // returns.
        Platform.runLater(() -> {
        	if (logger.isDebugEnabled()) {
        		logger.debug("Initializing ...");
        	}

        	// Initialize Provision object reference
        	Provision provision = Provision.getInstance();
        	
    		helpImage.setImage(new Image(getClass().getClassLoader().getResourceAsStream(ProvisionIf.getQuestionMarkImageFileName())));
    		helpImage.setOnMouseClicked(e -> processMouseClickOnHelp(e));
            
            // add a tab change listener
            tabPane.getSelectionModel().selectedItemProperty()
                .addListener(this::processTabChange);
            // Selecting aboutTab fires processTabChange only if the selection actually changes.
            tabPane.getSelectionModel().select(aboutTab);
            
            // initialize About panel
            appNameLabel.setText(ControllerCuttingBoard.managedObject_c);
            appDescriptionLabel.setText("Recipes, Nutrition, & Meal Planning");
            authorHyperlink.setText(provision.getAuthors());
            authorHyperlink.setOnAction(event -> Provision.getInstance().getHostServices().showDocument(authorUrl));
            supportHyperlink.setText(supportEmail);
            supportHyperlink.setOnAction(event -> Provision.getInstance().getHostServices().showDocument(supportEmailUri));
			// With version 1.2, database 5 and XML 3, this produces "Version 1.2  (Database 5, XML
			// 3)", with two spaces before the parenthesis because both " " and " (" are appended.
			StringBuilder sb = new StringBuilder("Version ");
			sb.append(provision.getVersion());
			sb.append(" ");
			sb.append(" (");
			sb.append("Database ");			
			sb.append(DbGraphIf.getInstance().getVersion());
			sb.append(", ");			
			sb.append("XML ");
			sb.append(provision.getXmlVersionSupported().toString());
			sb.append(")");
			versionLabel.setText(sb.toString());
			buildLabel.setText("Build time " + provision.getBuildTimeUtc() + " UTC");
			copyRightImage.setGraphic(FontIcon.of(new FontAwesomeIkonHandler().resolve(FontAwesome.COPYRIGHT.getDescription())));
			copyRightLabel.setText(provision.getCopyRightText());
			// The anchor string sends the help window to its open-source components section.
			openSourceComponentHyperlink.setOnAction(event -> ControllerHelp.launch("#Open Source Components"));
			licenseImage.setOnMouseClicked(event -> processMouseClick(event));


	        InputStream isAppLicense = getClass().getClassLoader().getResourceAsStream(ProvisionIf.getLicenseForAppResourceName());
	        InputStream isThirdPartyLicenses = getClass().getClassLoader().getResourceAsStream(ProvisionIf.getLicenseForThirdPartyResourceName());
	        try {
		        
		        // Both resources are fully read and decoded before the UI task is queued, so
		        // building the text areas needs only the two strings.
		        String appLicenseData = new String(isAppLicense.readAllBytes(), StandardCharsets.UTF_8);
		        String thirdPartyLicenseData = new String(isThirdPartyLicenses.readAllBytes(), StandardCharsets.UTF_8);

	    		// This nested runLater queues text-area construction behind the task that is
	    		// currently running.
	    		Platform.runLater(() -> {
                    // initialize Application License panel
	    			appLicenseTab.setText(ControllerCuttingBoard.managedObject_c + " Application License");
	    			appLicenseTextArea = new InlineCssTextArea();
	    	        appVsPane = new VirtualizedScrollPane<>(appLicenseTextArea);
	    	        appLicensePane.getChildren().add(appVsPane);
	    	        // Zero anchors on all four sides make the scroll pane fill the AnchorPane and
	    	        // resize with it.
	    	        AnchorPane.setTopAnchor(appVsPane, 0.0d);
	    	        AnchorPane.setBottomAnchor(appVsPane, 0.0d);
	    	        AnchorPane.setLeftAnchor(appVsPane, 0.0d);
	    	        AnchorPane.setRightAnchor(appVsPane, 0.0d);
	    	        appLicenseTextArea.setStyle(" -fx-background-color: #FDFDFD; ");
	    	        // The insertion style applies to text appended afterwards, so it must be set
	    	        // before appendText.
	    	        appLicenseTextArea.setTextInsertionStyle(" -fx-text-fill: rgb(0,0,0); ");
	    	        // The line-end literal is placed before the license so the text starts one
	    	        // line down.
	    	        appLicenseTextArea.appendText(Lit.eol_c + appLicenseData);

                    // initialize Third-party Licenses panel
	    			thirdPartyLicenseTab.setText("Third-party Component Licenses");
	    			thirdPartyLicenseTextArea = new InlineCssTextArea();
	    	        thirdPartyVsPane = new VirtualizedScrollPane<>(thirdPartyLicenseTextArea);
	    	        thirdPartyLicensePane.getChildren().add(thirdPartyVsPane);
	    	        AnchorPane.setTopAnchor(thirdPartyVsPane, 0.0d);
	    	        AnchorPane.setBottomAnchor(thirdPartyVsPane, 0.0d);
	    	        AnchorPane.setLeftAnchor(thirdPartyVsPane, 0.0d);
	    	        AnchorPane.setRightAnchor(thirdPartyVsPane, 0.0d);
	    	        thirdPartyLicenseTextArea.setStyle(" -fx-background-color: #FDFDFD; ");
	    	        thirdPartyLicenseTextArea.setTextInsertionStyle(" -fx-text-fill: rgb(0,0,0); ");
	    	        thirdPartyLicenseTextArea.appendText(Lit.eol_c + thirdPartyLicenseData);

	    			// initialized is set here, after both text areas exist.
	    			initialized = true;
	    		});
		        
	        }
	        catch(IOException e) {
	        	Utility.logException(e);
	        }
		});

	}
   
    /**
     * Dispatches on the identity of the newly selected tab, and ignores any other tab or a null
     * selection.
     */
    private void processTabChange(ObservableValue<? extends Tab> ov, Tab tOld, Tab tNew) {
   		if (tNew == aboutTab) {
   			updateAboutTab();
   		}
   		else if (tNew == appLicenseTab) {
   			updateAppLicenseTab();
   		}
   		else if (tNew == thirdPartyLicenseTab) {
   			updateThirdPartyLicenseTab();
   		}
    }
	
    private void processMouseClick(MouseEvent event) {
		// Only a primary-button double click passes the GPL 3.0 license URL to
		// ControllerWebBrowser.
		if ((event.getButton() == MouseButton.PRIMARY)
			&& event.getClickCount() == 2) {
			// launch GPL 3.0 license URL in a web browser
			ControllerWebBrowser.launch(urlGplv3);
		}
    }
    
    private void updateAboutTab() {
		// All three resize methods give both text areas and the grid the same size, so the nodes
		// on hidden tabs do not widen the scene past the selected tab.
		appLicenseTextArea.setPrefWidth(aboutPrefWidth);
		appLicenseTextArea.setPrefHeight(aboutPrefHeight);
		thirdPartyLicenseTextArea.setPrefWidth(aboutPrefWidth);
		thirdPartyLicenseTextArea.setPrefHeight(aboutPrefHeight);
		gridPane.setPrefWidth(aboutPrefWidth);
		gridPane.setPrefHeight(aboutPrefHeight);
		
    	// resize the window to fit the selected tab
    	((Stage)aboutPane.getScene().getWindow()).sizeToScene();
    }
    
    private void updateAppLicenseTab() {
		appLicenseTextArea.setPrefWidth(appLicensePrefWidth);
		appLicenseTextArea.setPrefHeight(licensePrefHeight);
		thirdPartyLicenseTextArea.setPrefWidth(appLicensePrefWidth);
		thirdPartyLicenseTextArea.setPrefHeight(licensePrefHeight);
		gridPane.setPrefWidth(appLicensePrefWidth);
		gridPane.setPrefHeight(licensePrefHeight);
		
    	// resize the window to fit the selected tab
    	((Stage)appLicensePane.getScene().getWindow()).sizeToScene();
    }

    private void updateThirdPartyLicenseTab() {
		appLicenseTextArea.setPrefWidth(thirdPartyLicensePrefWidth);
		appLicenseTextArea.setPrefHeight(licensePrefHeight);
		thirdPartyLicenseTextArea.setPrefWidth(thirdPartyLicensePrefWidth);
		thirdPartyLicenseTextArea.setPrefHeight(licensePrefHeight);
		gridPane.setPrefWidth(thirdPartyLicensePrefWidth);
		gridPane.setPrefHeight(licensePrefHeight);
		
    	// resize the window to fit the selected tab
    	((Stage)thirdPartyLicensePane.getScene().getWindow()).sizeToScene();
    }

    @Override
    public String getHelpReference() {
    	return "#About Panel";
    }
    
    @Override
    public String getResourceName() {
    	return resourceName();
    }
    
	@Override @FXML public void help(ActionEvent event) {
		ControllerHelp.launch(getHelpReference());
	}
    
	/**
	 * The event is consumed so that its default handling does not also act on the window, since
	 * close() closes the stage itself; any exception is logged, not rethrown.
	 */
	@Override @FXML public void close(Event event) {
        try {
        	// consume this event, since we will call close() explicitly
        	event.consume();
        	this.close();
        }
        catch(Exception e) {
        	Utility.logException(e);
        }
	}

	@Override @FXML public void close() {
        String instanceName = getInstanceName();
        // The window is unregistered before its stage closes, so the next launch creates a new
        // window instead of raising this one.
        ResourceManager.removeWindow(instanceName);
        Stage stage = (Stage)appNameLabel.getScene().getWindow();
        closeStage();
	}

    static String resourceName() {
    	return ProvisionIf.getAboutResourceName();
    }

    /**
     * Raises the existing window if one is active under the resource name; otherwise creates,
     * centers and shows a new stage.
     */
    static void launch() {
		String resourceName = resourceName();
		if (! ResourceManager.isWindowActive(resourceName)) {
			Stage stage = ControllerIf.create(controllerClass, title, resourceName, null, null, null, null);
			stage.centerOnScreen();
			stage.show();
		}
		else {
			ControllerIf.toFront(resourceName);
		}
    }
	
    public static ControllerAbout getController() {
        // Casts whatever controller is registered under the resource name.
        return (ControllerAbout)ControllerIf.getController(resourceName());
    }
}
