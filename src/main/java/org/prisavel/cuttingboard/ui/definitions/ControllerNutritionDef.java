/*
 * Backs a JavaFX form where the user builds a list of nutrients with quantities. Names not yet
 * used sit in a searchable combo box. Picking a name there creates a table row for it, and
 * pressing Delete on a row puts the name back in the combo box. A second combo box copies all
 * nutrients of a chosen nutrition profile at once. That copy is refused as a whole if any of its
 * names already has a row. Additions, profile copies, deletions and non-empty clears are reported
 * through the owner's moChanged, so registerOwner must run before the user edits anything.
 */
package org.prisavel.cuttingboard.ui.definitions;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.apache.logging.log4j.util.Strings;
import org.controlsfx.control.SearchableComboBox;
import org.prisavel.cuttingboard.contexts.FoodNutrient;
import org.prisavel.cuttingboard.contexts.view.AmountLineIf;
import org.prisavel.cuttingboard.contexts.view.NutrientLine;
import org.prisavel.cuttingboard.model.keywords.Nutrient;
import org.prisavel.cuttingboard.model.profiles.NutritionProfile;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.ui.utility.EventHandlerScb;
import org.prisavel.cuttingboard.ui.utility.ManagedIdEnum;
import org.prisavel.cuttingboard.ui.utility.SuperComboBox;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for nutrient definition component.
 */
public class ControllerNutritionDef
{
    /**
     * The lookup yields this class itself. The title derived from its name is used for the profile
     * combo box setup and for user alerts.
     */
    private static final Class<?>        class_c   = MethodHandles.lookup().lookupClass();
    private static final Logger          logger_c  = LoggerFactory.getLogger(class_c);
    private static final String          title_c   = UiUtility.getTitleFromUiClassName(class_c);

    /**
     * These tooltips are static, so every instance of this controller shares the same Tooltip
     * objects.
     */
    private static       Tooltip         nutritionAddSyntaxTooltip_c  = new Tooltip("Add desired nutrients to the collection (and specify quantities thereof).");
    private static       Tooltip         nutritionCopySyntaxTooltip_c = new Tooltip("Copy a pre-existing nutrient collection from another nutrition profile.");
    private static       Tooltip         nutritionTableSyntaxTooltip_c = new Tooltip("Double-click on a nutrient's quantity to edit.");

    /**
     * Receives moChanged after each user change. It is dereferenced without a null check, so it
     * must be registered before any selection, deletion or clear happens.
     */
    ControllerIf owner = null;
    /**
     * Optional callback run at the end of clearNutrientTable. A null value is skipped.
     */
    Runnable clearHandler = null;

    /**
     * Descriptors still offered by the nutrient combo box. The combo box holds a copy made by
     * set(), so each change here is followed by set() to become visible.
     */
    private              List<String>    nutrients  = new LinkedList<>();
    /**
     * The table's items. Lines are added by updateData, createNutrientLine and
     * processNpCbSelection, and removed by destroy or initializeData.
     */
    protected            ObservableList<NutrientLine> nutrientLines  = FXCollections.observableArrayList();
    /**
     * Lines keyed by their id. Only lines made by createNutrientLine are put here; lines added by
     * updateData or a profile copy are not.
     */
    private              Map<Integer,NutrientLine> nutrientLineMap = new LinkedHashMap<Integer,NutrientLine>();

    /**
     * Kept in fields so that destroy and clearNutrientTable can reset their history.
     */
    protected            EventHandlerScb<ActionEvent> eventHandlerNu  = null;
    protected            EventHandlerScb<ActionEvent> eventHandlerNp  = null;

    /**
     * Returns the live list that backs the table, not a copy.
     */
    public ObservableList<NutrientLine> getNutrientLines()
    {
        return nutrientLines;
    }

    // FXML member variables
    // used for nutrient entry
    @FXML private   Pane nutritionDefPane;
    @FXML private   VBox nutritionVBox;
    @FXML private   HBox nutritionHBox;

    /**
     * Its items are replaced wholesale by set() whenever the nutrients list changes.
     */
    @FXML protected SearchableComboBox<String> nutrientComboBox;      // nutrient name
    @FXML private   SuperComboBox<String>      nutritionProfileComboBox; // nutrition profile name
    @FXML protected Button                     clearNutrientTableButton;

    @FXML private   ScrollPane nutritionScrollPane;
    @FXML private   TableView<NutrientLine>  nutritionTableView;
    /**
     * Descriptions used for the nutrition table view.
     */
    @FXML private   TableColumn<NutrientLine,String> descriptorCol;
    /**
     * Typed on AmountLineIf rather than NutrientLine so its edit events match the CellEditEvent
     * type that ControllerIf.processQuantityCellEdit accepts.
     */
    @FXML private   TableColumn<AmountLineIf<?,?>,Number> quantityCol;
    @FXML private   TableColumn<NutrientLine,String> unitNameCol;

    /**
     * Initializes member variables and default state.
     */
    @FXML
    protected void initialize( )
    {
        if ( logger_c.isDebugEnabled() ) logger_c.debug("Initializing ...");

        // Lets code that only holds the pane reach this controller through getUserData.
        nutritionDefPane.setUserData(this);

        // Nutrient Combo Box
        eventHandlerNu = new EventHandlerScb<ActionEvent>(logger_c, this::processNutrientCbSelection, true);
        // Selections arrive through eventHandlerNu, which calls processNutrientCbSelection with
        // the chosen text.
        nutrientComboBox.setTooltip(nutritionAddSyntaxTooltip_c);
        nutrientComboBox.setOnAction(eventHandlerNu);

        // Nutrition Profile ComboBox (allows selection of earlier nutrition profile)
        eventHandlerNp = new EventHandlerScb<ActionEvent>(logger_c, this::processNpCbSelection, true);
        nutritionProfileComboBox.setTooltip(nutritionCopySyntaxTooltip_c);
        // The profile combo box is set up through its own initialize, which receives the title, a
        // managed id and the handler that calls processNpCbSelection.
        nutritionProfileComboBox.initialize(title_c, ManagedIdEnum.nutritionProfileId_c, eventHandlerNp);

        clearNutrientTableButton.setTooltip(new Tooltip("Clear All Nutrients"));

        // create table ...
        nutritionTableView.setTooltip(nutritionTableSyntaxTooltip_c);
        
        // Only the quantity column installs an editing cell factory, so it is the column the user
        // can actually edit.
        nutritionTableView.setEditable(true);
        // super nutrition table does not allow multiple selections
        nutritionTableView.getSortOrder().add(descriptorCol);
        // With SINGLE mode and cell selection, at most one cell is selected at a time, which the
        // Delete key handler depends on.
        nutritionTableView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        nutritionTableView.getSelectionModel().setCellSelectionEnabled(true);                  
        //  prevent array-like cell range selection from being displayed
        nutritionTableView.addEventFilter(MouseEvent.MOUSE_PRESSED, (MouseEvent event) -> {
            // Consuming the press stops it from reaching the table at all, so a shift-click or
            // shortcut-click does not even select a single cell.
            if ((event.isShortcutDown()) || (event.isShiftDown()))
            {
                    event.consume();
            }
        });
        
        // Key presses on the table drive row deletion.
        nutritionTableView.setOnKeyPressed(this::processNutritionTableViewKeyEvent);
        // Binds the table to the same list that updateData, createNutrientLine and the profile
        // copy modify, so their changes appear directly.
        nutritionTableView.setItems(this.nutrientLines);

        // PropertyValueFactory finds the value by reflection, via a descriptorProperty() method or
        // a getDescriptor() getter on NutrientLine. Renaming either side breaks the column without
        // a compile error.
        descriptorCol.setCellValueFactory(new PropertyValueFactory<>("descriptor"));
        quantityCol.setCellValueFactory(new PropertyValueFactory<>("quantity"));
        // Cells are built by the shared factory in ControllerIf. The three flags are passed
        // through unchanged.
        quantityCol.setCellFactory(ControllerIf.createQuantityCellFactory(true, false, true));
        // A committed quantity edit is forwarded to processQuantityCellEdit.
        quantityCol.setOnEditCommit(this::processQuantityCellEdit);
        unitNameCol.setCellValueFactory(new PropertyValueFactory<>("unitName"));
        
        // width fractions of table used by each column
        descriptorCol.prefWidthProperty().bind(nutritionTableView.widthProperty().multiply(0.70)); 
        // The three fractions total 0.995, so half a percent of the table width stays unassigned.
        quantityCol.prefWidthProperty().bind(nutritionTableView.widthProperty().multiply(0.10));
        unitNameCol.prefWidthProperty().bind(nutritionTableView.widthProperty().multiply(0.195));

        // The profile combo box starts with no selection.
        resetNutritionProfileComboBox();
    }

    /**
     * Register owner controller
     * @param controller owner controller
     */
    public void registerOwner(ControllerIf controller)
    {
        this.owner = controller;
    }

    /**
     * Stores the callback that clearNutrientTable runs after it has finished resetting the form.
     */
    public void registerClearHandler(Runnable handler)
    {
        this.clearHandler = handler;
    }

    /**
     * Initialize data
     */
    void initializeData()
    {
        // load nutrient data here
        nutrientLines.clear();
        // The map and lines are emptied together with the name list, so no stale ids survive a
        // reset.
        nutrientLineMap.clear();

        nutrients.clear();
        // Refills the list with the full descriptor set. The combo box is then updated by set().
        nutrients.addAll(Nutrient.getDescriptors());
        set();
    }

    /**
     * Initialize nutrition data.
     * @param nutrientData collection of nutrient data with descriptions, {@link org.prisavel.cuttingboard.model.keywords.Nutrient}
     */
    public void initializeNutritionData( Set<Utility.DescribedAmount> nutrientData )
    {
        // Replaces the table contents first. The two combo boxes are then left with no selection.
        updateData(nutrientData);
        refreshNutrientComboBox();
        resetNutritionProfileComboBox();
    }

    /**
     * Update data.
     * @param nutrientData nutrient data
     */
    public void updateData( Set<Utility.DescribedAmount> nutrientData)
    {
        // Starts from a full reset, so the given data replaces the current lines rather than
        // merging with them. A null set just leaves an empty table with every name available.
        initializeData();
        if ( nutrientData != null ) 
        {
            Collection<String> nutrientNamesInUse = new ArrayList<String>();
            
            for (Utility.DescribedAmount da : nutrientData)
            {
                String descriptor = da.descriptor();
                Amount  amount    = da.amount();
                // Stays -1 when the descriptor is not a known nutrient. The line is still added,
                // and the lookup failure is logged.
                Integer   id  = -1;
                Nutrient n = org.prisavel.cuttingboard.model.keywords.Nutrient.get(descriptor);
                if ( n != null ) 
                {
                    id = n.getId();
                }
                else
                {
                    if ( logger_c.isErrorEnabled() ) logger_c.error(MessageFormat.format(TextI18n.getString("ControllerCuttingBoard.UNABLE_TO_RETRIEVE"), Nutrient.title_c,descriptor));
                }
                // The amount and its value must be non-null. The value is narrowed to float for
                // the table.
                NutrientLine nl = new NutrientLine(descriptor, amount.getValue().floatValue(), amount.getUnitName(), id);

                // Unlike createNutrientLine, this does not enter the line into nutrientLineMap.
                nutrientLines.add(nl);
                nutrientNamesInUse.add( descriptor );
            }
            
            // Refresh Nutrient Combo Box
            removeAll( nutrientNamesInUse );
        }
    }

    /**
     * Update the nutrient combo box.
     * @param nutrientName nutrient selected
     */
    private void updateNutrientComboBox( String nutrientName )
    {
        // The line is created in a later run on the FX application thread, after the current combo
        // box action has returned. The owner is notified only once the line exists.
        Platform.runLater( () -> {
            createNutrientLine( nutrientName );
            owner.moChanged(); });
    }

    /**
     * Refresh nutrient combo box.
     */
    public void refreshNutrientComboBox()
    {
        nutrientComboBox.getSelectionModel().clearSelection();
        set();
    }

    /**
     * Reset nutrition profile combo box.
     */
    public void resetNutritionProfileComboBox()
    {
        nutritionProfileComboBox.getSelectionModel().clearSelection();
    }

    /**
     * Create nutrient line.
     * @param descriptor nutrient descriptor
     * @return new nutrient line.
     */
    private NutrientLine createNutrientLine( String descriptor )
    {
        NutrientLine nl  = null;
        
        // A blank descriptor only logs and returns null, leaving the table and the name list
        // unchanged.
        if ( Strings.isNotBlank( descriptor ) )
        {
            nl = new NutrientLine(descriptor);
            nutrientComboBox.getSelectionModel().clearSelection();
            // Takes the name out of the combo box list so it cannot be picked twice. This match is
            // exact and case-sensitive.
            remove(descriptor);

            // A second line with the same id would replace the earlier map entry.
            nutrientLineMap.put(nl.getId(), nl);
            // New picks go to index 0, whereas profile copies are appended at the end.
            nutrientLines.add(0,nl); // Add it to the front of the list
        }
        else
        {
            if ( logger_c.isErrorEnabled() ) logger_c.error( "Invalid nutrient descriptor = {}", descriptor );
        }
        return nl;
    }

    /**
     * Destroy nutrient line.
     * @param nl nutrient line
     */
    private void destroy( NutrientLine nl )
    {
        // The name is returned to the combo box list at its sorted position before the line is
        // removed from the table and the map.
        add(nl.getDescriptor());
        // The varargs removeAll removes every element equal to nl.
        nutrientLines.removeAll( nl );
        nutrientLineMap.remove( nl.getId() );

        owner.moChanged(); 
        
        // Both combo box handlers have their history reset after each deletion.
        eventHandlerNu.resetHistory();
        eventHandlerNp.resetHistory();
    }

    /**
     * Set nutrient combo box to nutrients (list).
     */
    private void set()
    {
        // Hands the combo box a fresh copy, so later edits to nutrients are not seen until set()
        // runs again.
        nutrientComboBox.setItems(FXCollections.observableArrayList(nutrients));
    }
    
    /**
     * Add descriptor to nutrients list in a sorted and managed way without setting the combo box
     * @param descriptor the nutrient descriptor
     * @return boolean true if added successfully
     */
    private boolean addWo( String descriptor )
    {
        // Inserts before the first entry that compares greater, ignoring case. For example, adding
        // Magnesium to [Calcium, Iron, Zinc] passes Calcium and Iron, which raises index to 2,
        // then meets Zinc and inserts at 2, giving [Calcium, Iron, Magnesium, Zinc].
        boolean added = false;
        
        int index = 0;
        ListIterator<String> it = nutrients.listIterator();
        // Setting added ends the loop at once, so the iterator is not advanced again after the
        // list has been changed beneath it.
        while ( it.hasNext() && !added )
        {
            // stop when insertion point is found (descriptor < item)
            String item = it.next();
            
            int comparison = descriptor.compareToIgnoreCase( item );
            if ( comparison == 0)
            {
                if ( logger_c.isDebugEnabled() ) logger_c.debug("Attempt to add {} when already in nutrients list", descriptor );
            }
            else if ( comparison < 0 )
            {
                nutrients.add( index, descriptor );
                added = true;
            }
            else //comparison > 0
            {
                index++;
            }
        }
        // No larger entry was found, which includes an empty list, so the descriptor is appended.
        if ( !added )
        {
            added = nutrients.add(descriptor);
        }
        
        if ( !added )
        {
            if ( logger_c.isErrorEnabled() ) logger_c.error( "Unable to add {} to nutrients list", descriptor );
        }
        return added;
    }

    /**
     * Add a nutrient description (singular).
     * @param descriptor nutrient descriptor
     * @return boolean true if added successfully
     */
    private boolean add( String descriptor )
    {
        // The combo box is refreshed only when the list actually changed.
        boolean added = addWo(descriptor);
        if ( added )
        {
            set();
        }
        
        return added;
    }

    /**
     * Add a list of nutrient descriptors.
     * @param descriptors nutrient descriptor list
     * @return boolean true if add was successful
     */
    private boolean  addAll( List<String> descriptors )
    {
        boolean added      = false;
        int     addFailure = descriptors.size();

        for ( String s : descriptors )
        {
            if (addWo(s))
            {
                addFailure--;
            }
        }
        
        if ( ( descriptors.size() - addFailure ) > 0  )
        {
            added = true;
            set();
        }

        return added;
    }

    /**
     * Remove a single nutrient descriptor.
     * @param descriptor nutrient descriptor
     * @return boolean true on success
     */
    private boolean  remove( String descriptor )
    {
        // Uses an exact equals match and removes only the first occurrence, unlike addWo's
        // case-insensitive comparisons.
        boolean removed = nutrients.remove(descriptor);
        
        if ( removed )
        {
            set();
        }
        else
        {
            // A miss here is logged as an error, while removeAll logs misses only at debug level.
            if ( logger_c.isErrorEnabled() ) logger_c.error( "Unable to remove {} from nutrients list", descriptor );
        }
        return removed;
    }

    /**
     * Remove all nutrients from descriptor list.
     * @param descriptors nutrient descriptor list
     * @return true on success
     */
    private boolean removeAll( Collection<String> descriptors )
    {
        boolean removed      = false;
        // Starts at the collection size and drops by one per hit, so size minus remFailure is the
        // hit count. For example, with three names of which two are present, remFailure ends at 1,
        // giving 3 - 1 = 2 > 0, so set() runs once.
        int     remFailure   = descriptors.size();
        
        for ( String descriptor : descriptors )
        {
            if (nutrients.remove(descriptor))
            {
                remFailure--;
            }
            else
            {
                if ( logger_c.isDebugEnabled() ) logger_c.debug( "Unable to remove {} from nutrients list", descriptor );
            }
        }

        if ( ( descriptors.size() - remFailure ) > 0  )
        {
            removed = true;
            set();
        }
        
        return removed;
    }
    

    /**
     * Determine if a descriptor exists.
     * @param descriptor nutrient descriptor
     * @return boolean true if exists
     */
    private boolean  exists( String descriptor )
    {
        boolean exists = nutrients.indexOf(descriptor) > -1;
        return exists;
    }

    /**
     * Monitors updates to the quantityCol.
     * If nutrition quantity cell is edited and committed then processing will ensue.
     * @param t CellEditEvent
     */
    public void processQuantityCellEdit(TableColumn.CellEditEvent<AmountLineIf<?,?>, Number> t)
    {
        // Delegates to the shared handler in ControllerIf, passing this controller's owner.
        ControllerIf.processQuantityCellEdit(t, this.owner);
    }

    /**
     * Called through eventHandlerNp with the chosen profile text. Returns true only when the
     * profile's nutrients were copied.
     */
    private Boolean processNpCbSelection(String descriptor )
    {
        Boolean success = false; 

        // look for nutrition profile whose descriptor starts with the given descriptor
        NutritionProfile np = NutritionProfile.getStartsWith( descriptor );
        
        // A null profile means nothing is found. Only a debug message is logged, and the method
        // returns false.
        if ( np != null )
        {
            Collection<NutrientLine> nutrientsToAdd = new LinkedList<NutrientLine>();
            Collection<String> addedNutrientNames = new LinkedList<String>();
            Collection<FoodNutrient> newNutrients = np.getNutrition().getNutrients();
            
            String nutrientAlreadyUsed = null;
            Iterator<FoodNutrient> itNew = newNutrients.iterator();
            // Stops at the first name that already has a row. Candidates collected up to that
            // point are then discarded, so a copy is all or nothing.
            while ( itNew.hasNext() && nutrientAlreadyUsed == null )
            {
                // iterate through all nutrients from the np
                // determine if the new nutrient has already been added to the existing nutrition laundry list
                FoodNutrient newNutrient = itNew.next();
                String newNutrientName = newNutrient.getName_i();
                
                Iterator<NutrientLine> itExisting = nutrientLines.iterator();
                while ( itExisting.hasNext() && nutrientAlreadyUsed == null )
                {
                    // The comparison against existing table rows ignores case.
                    if ( itExisting.next().getDescriptor().equalsIgnoreCase( newNutrientName ) )
                    {
                        nutrientAlreadyUsed = newNutrientName;
                    }
                }
                if ( nutrientAlreadyUsed == null )
                {
                    // Lines built here take no id, and like those from updateData they are not put
                    // into nutrientLineMap.
                    NutrientLine nl = new NutrientLine ( newNutrientName, newNutrient.getValue_i(), newNutrient.getUnitName_i() );
                    nutrientsToAdd.add( nl );
                    addedNutrientNames.add(newNutrientName);
                }
            } // for every new nutrient
            
            if ( nutrientAlreadyUsed == null )
            {
                // Copied lines are appended after any existing rows.
                nutrientLines.addAll( nutrientsToAdd );
                
                // Remove the added nutrients from the nutrient combo box list
                removeAll( addedNutrientNames );
                
                // The owner is notified once for the whole batch.
                owner.moChanged();
                success = true;
            }
            else
            {
                // The alert names only the first duplicate found. The table and the name list are
                // left unchanged.
                String msg = MessageFormat.format(TextI18n.getString("ControllerNutrition.DUPLICATE_NUTRIENT"), nutrientAlreadyUsed);
                logger_c.debug(msg);
                UiUtility.issueUserAlert(msg, title_c,"Nutrient entry already exists in list", Alert.AlertType.ERROR);
            }
        }
        else
        {
            if ( logger_c.isDebugEnabled() ) logger_c.debug( MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "np", Utility.out(np), "o", Utility.out(descriptor)) );
        }
        
        return success;
    }

    
    /*
     * Event handlers specific to Nutrition Profile Combo Box events
     */
    @SuppressWarnings("unused")
    private void processNpCbPopupStateChange(ObservableValue<? extends Boolean> obs, Boolean deselected, Boolean selected)
    {
        ReadOnlyBooleanProperty bProperty = (ReadOnlyBooleanProperty)obs;
        SearchableComboBox<?> cb = (SearchableComboBox<?>)bProperty.getBean();
        Object o = cb.getValue();
        String selectedItem = ( o != null ? o.toString() : null);
        if ( logger_c.isDebugEnabled() ) logger_c.debug("deselected = {}, selected = {}, selectedItem = {}", deselected, selected, selectedItem);
    }

    @SuppressWarnings("unused")
    private void processNpCbUserOperation(ObservableValue<?> obs, Object oldValue, Object newValue)
    {
        ObjectProperty<?> oProperty = (ObjectProperty<?>)obs;
        SearchableComboBox<?> cb = (SearchableComboBox<?>)oProperty.getBean();
        Object o = cb.getValue();
        String selectedItem = ( o != null ? o.toString() : null);
        if ( logger_c.isDebugEnabled() ) logger_c.debug("oldValue = {}, newValue = {}, selectedItem = {}", oldValue, newValue, selectedItem);
    }

    /**
     * Process an np combo box keystroke.
     * @param event KeyEvent from user input device.
     */
    public void processNpCbKeystroke(KeyEvent event)
    {
        KeyCode key   = event.getCode();
        Object  source = event.getSource();
        if ( logger_c.isDebugEnabled() ) logger_c.debug("event: type = {}, key = {}, source = {}, target = {}", event.getEventType(), key, source, event.getTarget());

        try
        {
            if ( source instanceof SearchableComboBox<?> && !event.isConsumed() )
            {
                SearchableComboBox<?> comboBox = (SearchableComboBox<?>)source;
                event.consume();

                if ( key.equals(KeyCode.ESCAPE) )
                {
                }
                else
                {
                    if ( key.equals(KeyCode.ENTER) || key.equals(KeyCode.TAB) || key.equals(KeyCode.LEFT) || key.equals(KeyCode.RIGHT) )
                    {
                    }
                    else
                    {
                        if ( key.isModifierKey())
                        {
                        }
                        else
                        {
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            Utility.logException(e);
        }
    }
    
    private void processNutritionTableViewKeyEvent( KeyEvent event )
    {
        KeyCode key = event.getCode();
        
        if (key == KeyCode.DELETE)
        {
            // Selection is limited to a single cell, so this list holds at most one position.
            ObservableList<TablePosition> tPosList = nutritionTableView.getSelectionModel().getSelectedCells();
            for ( TablePosition<?,?> tPos : tPosList )
            {
                // The row index is resolved against the table's current items to find the line
                // under the selected cell.
                NutrientLine nl = (NutrientLine) tPos.getTableView().getItems().get( tPos.getRow() );
                
                 // Removes the line, returns its name to the combo box, notifies the owner and
                 // resets both handlers' history.
                 destroy(nl);
            }
        }
    } 
    
    /*************************************************************************************
     * FXML event handling methods
     *************************************************************************************/

    /**
     * Process nutrient combo box selection.
     * @param descriptor nutrient descriptor
     * @return true
     */
    public Boolean processNutrientCbSelection(String descriptor)
    {
        // Returns TRUE even for blank text, which is ignored.
        Boolean success = Boolean.TRUE;
        if (Strings.isNotBlank(descriptor)) 
        {
            // Only schedules the work, so the line does not exist yet when this method returns.
            updateNutrientComboBox( descriptor );
        }

        return success;
    }

    /**
     * Clear nutrient table (FXML).
     * @param event the even which caused the clear
     */
    @FXML
    public void clearNutrientTable(ActionEvent event)
    {
        try 
        {
            // Counted before initializeData, because that call empties the list.
            Integer numberDeletedNutrientLines = nutrientLines.size();

            initializeData();

            // Clearing an already empty table is not reported as a change.
            if ( numberDeletedNutrientLines > 0 )
            {
                owner.moChanged();
            }
            // initializeData has already called set(). This step also clears the nutrient combo
            // box selection.
            refreshNutrientComboBox();
            resetNutritionProfileComboBox();
            eventHandlerNu.resetHistory();
            eventHandlerNp.resetHistory();
            // The optional clear callback runs last, after both combo boxes and their handlers
            // have been reset.
            if (this.clearHandler != null)
            {
                this.clearHandler.run();
            }
        }
        catch (Exception e)
        {
            // Any exception is logged and not rethrown, so a failed clear can leave the form
            // partly reset.
            Utility.logException( e );
        }
    }

}
