/*
 * Runs the notes tab: a TreeView of NoteNode items mirrors the note hierarchy, and a TableView
 * shows the selected note's matrix as NoteLine rows. Each NoteNode points back to its TreeItem
 * through its token, which the build, update, delete and move paths all rely on. Context menus on
 * the tree and the table edit descriptors, sources, rows, columns and whole tables. Edit paths
 * mark the tree cell with a warning style through noteFlameOn, which a successful save or a
 * discard clears, and most then call displayNote to rebuild the table from scratch.
 * initializeNotesTab installs the cell factory, listeners, menus and comparator, so it must run
 * before updateNotesTab or populate. The tiToMove field holds a pending move between a menu action
 * and the next selection change.
 */
package org.prisavel.cuttingboard.ui;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.event.EventTarget;
import javafx.event.EventType;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SortEvent;
import javafx.scene.control.Tab;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.TextFieldTreeCell;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.StringConverter;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.Provision;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.contexts.NoteNode;
import org.prisavel.cuttingboard.contexts.requests.NoteData;
import org.prisavel.cuttingboard.contexts.view.NoteLine;
import org.prisavel.cuttingboard.interfaces.configuration.NoteCoIf;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.io.database.DbGraphIf;
import org.prisavel.cuttingboard.model.supplemental.Note;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.ui.utility.EditableTableCellStringArea;
import org.prisavel.cuttingboard.ui.utility.EditableTableCellStringRepPosInt;
import org.prisavel.cuttingboard.utility.Matrix;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.Lit;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControllerNoteTree  {
    /**
     * Looked up through MethodHandles so the enclosing class is found without naming it; it feeds
     * the logger, the window title and the save-or-discard dialogs.
     */
    private static final Class<?> clazz = MethodHandles.lookup().lookupClass();
    private static final Logger logger = LoggerFactory.getLogger(clazz);
    /**
     * The title is derived from the class by UiUtility rather than written out as a literal.
     */
    final static String title_c = UiUtility.getTitleFromUiClassName(clazz);
    private static final String notesTabDescription = "Provides hierarchical display and management of notes, presumedly related to food-like musings";

    /**
     * Margins of 1 above and below and 5 left and right, applied to every cell control and
     * separator in the pop-out grid built by processViewTableSelection.
     */
    final static Insets noteViewlayoutInset_c = new Insets(1.0, 5.0, 1.0, 5.0);

    /**
     * Owns every control this class touches; all getters below delegate to it, and it also
     * supplies commit, rollback and descriptor validation for saved notes.
     */
    private ControllerCuttingBoard cbController;

    /**
     * displayNote replaces this reference with a fresh list from NoteLine.create, so code holding
     * the old list does not see later rows.
     */
    private ObservableList<NoteLine> noteLines;
    /**
     * Built in initializeNotesTab but attached to the tree only in updateNotesTab, once a root
     * item has been set.
     */
    private ContextMenu noteMenu;
    /**
     * Non-null while a move is pending: processMoveNoteSelection sets it, and
     * processNoteSelectionChange treats the next selected item as the new parent and clears it
     * after a successful move.
     */
    private TreeItem<NoteNode> tiToMove;
    /**
     * Stays null until initializeNotesTab assigns the numeric comparator, so displayNote must not
     * run before initialization.
     */
    private Comparator<String> comparator;
    /**
     * Converter for the editable tree cells: toString shows the node descriptor, or an empty
     * string for a null node.
     */
    private StringConverter<NoteNode> sc = new StringConverter<>() {
        @Override
        public String toString(NoteNode nn) {
            return (nn == null) ? "" : nn.getDescriptor();
        }

        @Override
        public NoteNode fromString(String descriptor) {
            // Runs when a cell's text field commits. The new name is checked against the first
            // selected item, and the same NoteNode is returned so the TreeItem keeps its value
            // object. Any rename has already been applied inside validateNoteDescriptor, and a
            // rejected name is reset there, so the cell shows the old descriptor after the commit.
            ObservableList<TreeItem<NoteNode>> selected = getNotesTreeView().getSelectionModel().getSelectedItems();
            TreeItem<NoteNode> parentTi = selected.get(0);
            NoteNode currentNode = parentTi.getValue();
            validateNoteDescriptor(parentTi, descriptor);
            return currentNode;
        }
    };

    /**
     * One popup is shared by all table cells; processTreeItemCellMouseEvent swaps its content on
     * every hover.
     */
    private Popup popup;

    // kept as single instances so that they can be removed again
    private final ListChangeListener<TreeItem<NoteNode>> noteSelectionListener = this::processNoteSelectionChange;
    private final ChangeListener<Boolean> textViewFocusListener = this::processTextViewFocusChange;
    private final EventHandler<TreeItem.TreeModificationEvent<Object>> expandedItemCountHandler = this::processExpandedItemCountChange;

    /**
     * Only builds state that needs no UI controls; the tree and table are wired later by
     * initializeNotesTab.
     */
    ControllerNoteTree(ControllerCuttingBoard cbController) {
        this.cbController = cbController;

        // Left null here and assigned in initializeNotesTab.
        this.comparator = null;
        this.noteLines = FXCollections.observableArrayList();

        this.popup = new Popup();
        // With auto-hide on, JavaFX closes the hover popup when the user clicks elsewhere, as well
        // as on mouse exit.
        this.popup.setAutoHide(true);
    }

    /**
     * These accessors return the controller's controls, so this class never caches the controls
     * itself.
     */
    public AnchorPane getRootPane() { return cbController.getRootPane(); }
    public Tab getNotesTab() { return cbController.getNotesTab(); }
    public AnchorPane getNotesTabPane() { return cbController.getNotesTabPane(); }
    public AnchorPane getTreePane() { return cbController.getTreePane(); }
    public TreeView<NoteNode> getNotesTreeView() { return cbController.getNotesTreeView(); }
    public AnchorPane getNotesTablePane() { return cbController.getNotesTablePane(); }
    public TableView<NoteLine> getNotesTableView() { return cbController.getNotesTableView(); }
    private Boolean isInitialized() { return cbController.isInitialized(); }

    /**
     * Initialize Note TreeView and TableView
     */
    void initializeNotesTab() {
        // -----------------------------------------------------------------------------------------------
        // initialize tree view node context menu
        // -----------------------------------------------------------------------------------------------
        MenuItem addNoteMenuItem = new MenuItem("Add Note");
        addNoteMenuItem.setOnAction(this::processAddNoteSelection);
        MenuItem renameNoteMenuItem = new MenuItem("Rename Note");
        renameNoteMenuItem.setOnAction(this::processRenameNoteSelection);
        MenuItem moveNoteMenuItem = new MenuItem("Move Note");
        moveNoteMenuItem.setOnAction(this::processMoveNoteSelection);
        MenuItem saveNoteMenuItem = new MenuItem("Save Note");
        saveNoteMenuItem.setOnAction(this::processSaveNoteSelection);

        MenuItem addSourceMenuItem = new MenuItem("Add Source");
        addSourceMenuItem.setOnAction(this::processAddSourceSelection);
        MenuItem viewSourceMenuItem = new MenuItem("View Source");
        viewSourceMenuItem.setOnAction(this::processViewSourceSelection);

        MenuItem addRowMenuItem = new MenuItem("Add Row");
        addRowMenuItem.setOnAction(this::processAddRowSelection);
        MenuItem addColumnMenuItem = new MenuItem("Add Column");
        addColumnMenuItem.setOnAction(this::processAddColumnSelection);

        MenuItem copyTableMenuItem = new MenuItem("Copy Table");
        copyTableMenuItem.setOnAction(this::processCopyTableSelection);
        MenuItem viewTableMenuItem = new MenuItem("View Table");
        viewTableMenuItem.setOnAction(this::processViewTableSelection);
        MenuItem clearTableMenuItem = new MenuItem("Clear Table");
        clearTableMenuItem.setOnAction(this::processClearTableSelection);
        MenuItem deleteTableMenuItem = new MenuItem("Delete Table");
        deleteTableMenuItem.setOnAction(this::processDeleteTableSelection);

        MenuItem expandTreeMenuItem = new MenuItem("Expand All");
        expandTreeMenuItem.setOnAction(this::processExpandTreeSelection);
        MenuItem collapseTreeMenuItem = new MenuItem("Collapse All");
        collapseTreeMenuItem.setOnAction(this::processCollapseTreeSelection);

        // The tree menu groups note, source, row and column, and table actions. Row, column and
        // table actions act on the first selected tree item, not on table cells.
        noteMenu = new ContextMenu();
        //noinspection ConfusingArgumentToVarargsMethod
        noteMenu.getItems().addAll(
                addNoteMenuItem,
                renameNoteMenuItem,
                moveNoteMenuItem,
                saveNoteMenuItem,
                new SeparatorMenuItem(),
                addSourceMenuItem,
                viewSourceMenuItem,
                new SeparatorMenuItem(),
                addRowMenuItem,
                addColumnMenuItem,
                new SeparatorMenuItem(),
                copyTableMenuItem,
                viewTableMenuItem,
                clearTableMenuItem,
                deleteTableMenuItem,
                new SeparatorMenuItem(),
                expandTreeMenuItem,
                collapseTreeMenuItem
        );
        // This listener is what completes a pending move; processNoteSelectionChange detaches and
        // reattaches it around its own selection change.
        getNotesTreeView().getSelectionModel().getSelectedItems().addListener(noteSelectionListener);

        // The Delete key on the tree removes the selected note, handled in processKeystrokeOnNote.
        getNotesTreeView().setOnKeyPressed(this::processKeystrokeOnNote);
        // One click shows the note's table, and a double click starts an inline rename.
        getNotesTreeView().setOnMouseClicked(this::processMouseClickOnNote);

        // Build custom TreeCell with editable TextField
        getNotesTreeView().setCellFactory(this::produceTreeViewCell);

        // When an edit commits, the TAB and ENTER handler is taken off the focused text field.
        getNotesTreeView().setOnEditCommit(this::processTreeViewCommit);

        // Tree editing must be on for edit(...) calls from the double click and the rename menu to
        // open the cell's text field.
        getNotesTreeView().setEditable(true);

        // The table key handler only reacts to Delete, and then only logs the selected cells.
        getNotesTableView().setOnKeyPressed(this::processNotesTableViewKeyEvent);

        // -----------------------------------------------------------------------------------------------
        // initialize table view node context menu
        // -----------------------------------------------------------------------------------------------
        MenuItem followLinkMenuItem = new MenuItem("Follow Hyperlink");
        // The table menu gets its own MenuItem instances built from the same handlers, instead of
        // sharing the tree menu's objects.
        followLinkMenuItem.setOnAction(this::processGoToSelection);
        addRowMenuItem = new MenuItem("Add Row");
        addRowMenuItem.setOnAction(this::processAddRowSelection);
        MenuItem deleteRowMenuItem = new MenuItem("Delete Row");
        deleteRowMenuItem.setOnAction(this::processDeleteRowSelection);
        addColumnMenuItem = new MenuItem("Add Column");
        addColumnMenuItem.setOnAction(this::processAddColumnSelection);
        MenuItem deleteColumnMenuItem = new MenuItem("Delete Column");
        deleteColumnMenuItem.setOnAction(this::processDeleteColumnSelection);
        MenuItem renameColumnMenuItem = new MenuItem("Rename Column");
        renameColumnMenuItem.setOnAction(this::processRenameColumnSelection);
        copyTableMenuItem = new MenuItem("Copy Table");
        copyTableMenuItem.setOnAction(this::processCopyTableSelection);
        viewTableMenuItem = new MenuItem("View Table");
        viewTableMenuItem.setOnAction(this::processViewTableSelection);
        clearTableMenuItem = new MenuItem("Clear Table");
        clearTableMenuItem.setOnAction(this::processClearTableSelection);
        deleteTableMenuItem = new MenuItem("Delete Table");
        deleteTableMenuItem.setOnAction(this::processDeleteTableSelection);

        ContextMenu tableCellMenu = new ContextMenu();
        // noinspection ConfusingArgumentToVarargsMethod
        tableCellMenu.getItems().addAll(
                followLinkMenuItem,
                new SeparatorMenuItem(),
                addRowMenuItem,
                deleteRowMenuItem,
                new SeparatorMenuItem(),
                addColumnMenuItem,
                deleteColumnMenuItem,
                renameColumnMenuItem,
                new SeparatorMenuItem(),
                copyTableMenuItem,
                viewTableMenuItem,
                clearTableMenuItem,
                deleteTableMenuItem);
        getNotesTableView().setContextMenu(tableCellMenu);
        // Multiple selection with cell selection lets the row delete, column delete and hyperlink
        // actions work on several selected cells at once.
        getNotesTableView().getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        getNotesTableView().getSelectionModel().setCellSelectionEnabled(true);
        // Sorting reorders rows, so the handler clears the selection and no stale cell positions
        // are kept.
        getNotesTableView().setOnSort(this::processNoteTableColumnSort);

        // NB: string for Row # as doesn't matter - needs sorting (i.e.; string "10" < string "2" so need a comparator)
        comparator = (s1, s2) -> Integer.compare(Integer.parseInt(s1), Integer.parseInt(s2));

        getNotesTableView().setEditable(true);
        // Binds the table to the initial empty list; displayNote later rebinds it to each freshly
        // built list.
        getNotesTableView().setItems(noteLines);

        // The tab tooltip uses the fixed description constant defined above.
        getNotesTab().setTooltip(new Tooltip(notesTabDescription));
    }

    /**
     * Populate Note TreeView
     */
    void updateNotesTab() {
        // Stays null when a library node exists but already has a token, so an existing root is
        // not rebuilt or re-registered.
        TreeItem<NoteNode> libraryItem = null;
        NoteNode libraryNode = NoteNode.getLibrary();
        if (libraryNode != null) {
            // A null token means the library has no TreeItem yet; one is created and linked back
            // to the node through setToken.
            if (libraryNode.getToken() == null) {
                libraryItem = new TreeItem<>(libraryNode);
                libraryNode.setToken(libraryItem);
                libraryItem.setGraphic(ControllerIf.getFolderPencil());
            }
        } else {
            // With no library node, a placeholder root is built so the tree still shows something;
            // no children are added for it below.
            libraryItem = new TreeItem<>(Note.createNoteNode("Bugger All","",false));
        }

        if (libraryItem != null) {
            getNotesTreeView().setRoot(libraryItem);
            getNotesTreeView().setShowRoot(true);
            getNotesTreeView().setContextMenu(noteMenu);

            // Handlers are attached only to a newly created root, which keeps them paired with the
            // unregisterHandlers call in depopulate.
            registerHandlers(libraryItem);
        }

        if (libraryNode != null) {
            // Adds children only when a library node exists; addChildren ignores a null item, so
            // an existing root with a token adds nothing here.
            addChildren(libraryItem, libraryNode.getChildren());
        }

        if (libraryItem != null) {
            libraryItem.expandedProperty().set(true);
        }

        // Any pending move is dropped, since its TreeItem may no longer be in the rebuilt tree.
        tiToMove = null;

        if (logger.isTraceEnabled()) {
            logger.trace("libraryItem = {}", libraryItem);
        }
    }

    /**
     * The same listener instances are added here and removed in unregisterHandlers; a new lambda
     * would not match and could not be removed.
     */
    private void registerHandlers(TreeItem<NoteNode> libraryItem) {
        libraryItem.addEventHandler(TreeItem.expandedItemCountChangeEvent(), expandedItemCountHandler);
        getNotesTreeView().focusedProperty().addListener(textViewFocusListener);
    }

    /**
     * Must receive the same root that registerHandlers was given, or the expanded-count handler
     * stays on the old item.
     */
    private void unregisterHandlers(TreeItem<NoteNode> libraryItem) {
        libraryItem.removeEventHandler(TreeItem.expandedItemCountChangeEvent(), expandedItemCountHandler);
        getNotesTreeView().focusedProperty().removeListener(textViewFocusListener);
    }

    /**
     * Order matters: handlers come off the root first, then the tree drops the root, then values
     * are detached recursively, then note data is cleared and the transaction committed. Expects a
     * root to be set, because the handlers are removed from it directly.
     */
    public void depopulate() {
        // sever UI control associations
        TreeItem<NoteNode> libraryItem = getNotesTreeView().getRoot();
        unregisterHandlers(libraryItem);
        getNotesTreeView().setRoot(null);
        depopulate(libraryItem);
        Note.getInstance().depopulate();
        DbGraphIf.getInstance().commitTransaction();
    }

    /**
     * Depth-first: each item's NoteNode is passed to NoteNode.depopulate, its value set to null,
     * and then its children handled the same way.
     */
    public void depopulate(TreeItem<NoteNode> treeItem) {
        NoteNode.depopulate(treeItem.getValue());
        treeItem.setValue(null);
        treeItem.getChildren().forEach(ti -> depopulate(ti));
    }

    /**
     * Adds system nodes first. After depopulate the root is null, so addChildren does nothing and
     * updateNotesTab builds the tree from the library node.
     */
    public void populate() {
        Note.addSystemNodes();
        addChildren(getNotesTreeView().getRoot());
        updateNotesTab();
    }

    /**
     * Returns true only when the note is unsaved, passes isValid(true) and the user picks save in
     * the dialog; otherwise returns false without asking.
     */
    public Boolean isNoteSaveable(Note note) {
        Boolean saveable = false;
        if (!note.isSaved()) {
            if (note.isValid(true)) {
                String msg = MessageFormat.format(TextI18n.getString("Controller.SAVE_OR_DISCARD"), Note.title_c);
                saveable = UiUtility.saveOrDiscardQuery(ControllerCuttingBoard.managedObject_c, clazz, msg);
            }
        }
        return saveable;
    }

    /**
     * Walks the NoteNode children of the parent item's value depth-first, creating a TreeItem with
     * the right icon for each before descending into it. A null item or a null value stops the
     * walk.
     */
    private void addChildren(TreeItem<NoteNode> parentTi) {
        if (parentTi != null) {
            NoteNode parentNn = parentTi.getValue();
            if (parentNn != null) {
                List<NoteNode> children = parentNn.getChildren();
                logger.trace("NoteNode: descriptor = {}, children.size= {}", parentNn.getDescriptor(), children.size());
                for (NoteNode childNn : children) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("Note: descriptor = {}, parent = {}, childNn.getToken null? = {}",
                            parentNn.getNote().getDescriptor(),
                            parentNn.getNote().getParentDescriptor(),
                            (childNn.getToken() == null)
                        );
                    }
                    TreeItem<NoteNode> childPi = addChild(parentTi, childNn);
                    updateGraphic(childPi);
                    addChildren(childPi);
                }
            }
        }
    }

    /**
     * Same depth-first build as the overload above, but the child list is passed in, so the caller
     * chooses which NoteNodes to attach.
     */
    private void addChildren(TreeItem<NoteNode> ti, List<NoteNode> children) {
        if (ti != null && children != null) {
            for (NoteNode child : children) {
                TreeItem<NoteNode> childItem = addChild(ti, child);
                updateGraphic(childItem);
                addChildren(childItem, child.getChildren());
            }
        }
    }

    /**
     * Rebuilds a subtree under a new parent: each old child item contributes only its NoteNode,
     * and addChild makes a fresh TreeItem that replaces the node's token. The old TreeItems are
     * then left with the subtree being removed.
     */
    private void moveChildren(TreeItem<NoteNode> ti, ObservableList <TreeItem<NoteNode>> children) {
        if (ti != null && children != null) {
            for (TreeItem<NoteNode> child : children) {
                NoteNode nn = child.getValue();
                TreeItem<NoteNode> childItem = addChild(ti, nn);
                updateGraphic(childItem);
                addChildren(childItem, nn.getChildren());
            }
        }
    }

    /**
     * The icon comes from the matrix and the source: no columns gives a folder, a non-blank source
     * gives the magnifier, anything else a document. For example, a note with 3 columns and an
     * empty source gets the document icon.
     */
    private void updateGraphic(TreeItem<NoteNode> ti) {
        if (ti != null) {
            NoteNode node = ti.getValue();
            NoteCoIf note = node.getNote();
            Matrix<String> m = note.getMatrix();
            if (m.getNumberOfColumns() == 0) {
                ti.setGraphic(ControllerIf.getFolderPencil());
            } else if (!note.getSource().isBlank()) {
                ti.setGraphic(ControllerIf.getMagnifierArrow());
            } else {
                ti.setGraphic(ControllerIf.getDocumentPencil());
            }
        }
    }

    /**
     * Links both ways: the node's token points to the new item and the item holds the node.
     * updateData and the Delete key path find TreeItems through that token.
     */
    private TreeItem<NoteNode> addChild(TreeItem<NoteNode> iTreeItem, NoteNode child) {
        TreeItem<NoteNode> cTreeItem = new TreeItem<>(child);
        child.setToken(cTreeItem);
        iTreeItem.getChildren().add(cTreeItem);
        return cTreeItem;
    }

    /**
     * Places the given notes under their parents in the tree, in repeated passes
     * @param notes - notes to place in the tree
     */
    @SuppressWarnings("unchecked")
    void updateData(List<Note> notes) {
        // Runs in passes because a note can only be homed once its parent has a TreeItem. For
        // example, if child B comes before parent A, the first pass skips B while A gets its item,
        // and the second pass homes B. Passing stops when nothing is left or a pass homes nothing,
        // so notes with a missing parent item stay unhomed.
        if (notes != null) {
            Set<Note> unprocessedNotes = new LinkedHashSet<>(notes);
            Set<Note> homedNotes = new LinkedHashSet<>(Arrays.asList());
            // Starts at 1 only so the first pass runs; each pass resets it to 0 before counting.
            Integer numAddedLastPass = 1;
            // test for nth iteration failure and quit if nothing is left or nothing got done
            while ((unprocessedNotes.size() > 0) && (numAddedLastPass > 0)) {
                homedNotes.clear();
                numAddedLastPass = 0;
                for (Note note : unprocessedNotes) {
                    String descriptor = note.getDescriptor();
                    NoteNode node = Note.getNode(descriptor);
                    if (node != null) {
                        TreeItem<NoteNode> nodeTreeItem = (TreeItem<NoteNode>) node.getToken();
                        // A token is created even when the note cannot be homed yet, so children
                        // met later in the same pass can find this parent's item.
                        if (nodeTreeItem == null) {
                            nodeTreeItem = new TreeItem<>(node);
                            node.setToken(nodeTreeItem);
                        }
                        NoteNode parentNode = node.getParent();

                        if (parentNode != null) {
                            TreeItem<NoteNode> parentTreeItem = (TreeItem<NoteNode>) parentNode.getToken();
                            if (parentTreeItem != null) {
                                ObservableList<TreeItem<NoteNode>> parentChildren = parentTreeItem.getChildren();
                                // The contains check keeps a repeated note from being added twice
                                // to the same parent.
                                if (!parentChildren.contains(nodeTreeItem)) {
                                    parentChildren.add(nodeTreeItem);
                                }
                                // Counted as homed even if it was already a child, so already
                                // placed notes do not keep the loop going.
                                numAddedLastPass++;
                                homedNotes.add(note);
                            }
                        } else {
                            if (logger.isErrorEnabled()) {
                                logger.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "parentNode"));
                            }
                        }
                    } else {
                        if (logger.isErrorEnabled()) {
                            logger.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "node"));
                        }
                    }
                }
                if (logger.isTraceEnabled()) {
                    logger.trace("Processed note counts[last pass]: unprocessed = {}, homed = {}", unprocessedNotes.size(), numAddedLastPass);
                }

                // Removing after the pass avoids changing the set while the for loop walks it.
                unprocessedNotes.removeAll(homedNotes);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Processed note counts[final]: initial = {}, final = {}", notes.size(), unprocessedNotes.size());
            }
        } else {
            if (logger.isErrorEnabled()) {
                logger.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "notes"));
            }
        }

    }

    /**
     * Marks an item as changed: the warning class is saved on the NoteNode, so updateCellStyle can
     * reapply it to recycled cells, and it is added to the visible cell. An item that is scrolled
     * out of view has no cell, which only logs a warning. Does nothing before the controller is
     * initialized.
     */
    private void noteFlameOn(TreeItem<NoteNode> ti) {
        if (isInitialized()) {
            NoteNode node = ti.getValue();
            TextFieldTreeCell<NoteNode> cell = findCellByItem(ti, getNotesTreeView());
            if (cell != null) {
                ObservableList<String> styleClasses = cell.getStyleClass();
                if (!styleClasses.contains("text-field-tree-cell_Warning")) {
                    node.setStyleClass("text-field-tree-cell_Warning");
                    styleClasses.add("text-field-tree-cell_Warning");
                }
            } else {
                if (logger.isWarnEnabled()) {
                    logger.warn("Unable to find TreeItem, {}", node.getDescriptor());
                }
            }
        }
    }

    /**
     * Clears the mark from both places: the node's style class returns to the base name and the
     * visible cell loses the warning class.
     */
    private void noteFlameOff(TreeItem<NoteNode> ti) {
        if (isInitialized()) {
            NoteNode node = ti.getValue();
            TextFieldTreeCell<NoteNode> cell = findCellByItem(ti, getNotesTreeView());
            if (cell != null) {
                node.setStyleClass("text-field-tree-cell");
                cell.getStyleClass().remove("text-field-tree-cell_Warning");
            } else {
                if (logger.isWarnEnabled()) {
                    logger.warn("Unable to find TreeItem, {}", node.getDescriptor());
                }
            }
        }
    }

    /**
     * Searches the tree view's live scene graph for the cell currently showing the given item, and
     * returns null when none is on screen.
     */
    private static TextFieldTreeCell<NoteNode> findCellByItem(TreeItem<NoteNode> treeItem, TreeView<?> treeView) {
        return recursiveFindCellByItem(treeItem, (Node) treeView);
    }

    /**
     * Depth-first search: a node matches only if it carries the tree cell style class, is a
     * TextFieldTreeCell and shows exactly this TreeItem (compared by identity). Otherwise its
     * children are searched if it is a Parent. The cost grows with the number of nodes under the
     * tree view.
     */
    @SuppressWarnings("unchecked")
    private static TextFieldTreeCell<NoteNode> recursiveFindCellByItem(TreeItem<NoteNode> treeItem, Node node) {
        TextFieldTreeCell<NoteNode> cell = null;
        // Test if node is a TreeCell
        if (node.getStyleClass().contains("text-field-tree-cell")
                && TextFieldTreeCell.class.isAssignableFrom(node.getClass())
                && ((TextFieldTreeCell<?>) node).getTreeItem() == treeItem) {
            cell = (TextFieldTreeCell<NoteNode>) node;
        } else if (Parent.class.isAssignableFrom(node.getClass())) {
            // Recursively check children
            List<Node> nodes = ((Parent) node).getChildrenUnmodifiable();
            if (nodes != null) {
                for (Node n : nodes) {
                    cell = recursiveFindCellByItem(treeItem, n);
                    if (cell != null) {
                        break;
                    }
                }
            }
        }
        return cell;
    }

    /**
     * A null cell means the cell of the first selected item is used. The installed handlers only
     * log at debug level.
     */
    public void enableNoteCellKeyHandlers(TextFieldTreeCell<NoteNode> cell) {
        TextFieldTreeCell<NoteNode> tfCell = cell;
        if (cell == null) {
            TreeItem<NoteNode> selectedTi = getNotesTreeView().getSelectionModel().getSelectedItems().get(0);
            tfCell = findCellByItem(selectedTi, getNotesTreeView());
        }
        if (tfCell != null) {
            tfCell.setOnKeyPressed(this::processTreeItemCellKeyPressedEvent);
            tfCell.setOnKeyReleased(this::processTreeItemCellKeyReleasedEvent);
            tfCell.setOnKeyTyped(this::processTreeItemCellKeyTypedEvent);
        }
    }

    /**
     * Mirror of enableNoteCellKeyHandlers, clearing the same three key handlers.
     */
    public void disableNoteCellKeyHandlers(TextFieldTreeCell<NoteNode> cell) {
        TextFieldTreeCell<NoteNode> tfCell = cell;
        if (cell == null) {
            TreeItem<NoteNode> selectedTi = getNotesTreeView().getSelectionModel().getSelectedItems().get(0);
            tfCell = findCellByItem(selectedTi, getNotesTreeView());
        }
        if (tfCell != null) {
            tfCell.setOnKeyPressed(null);
            tfCell.setOnKeyReleased(null);
            tfCell.setOnKeyTyped(null);
        }
    }

    /**
     * A null field means the scene's current focus owner is used, but only if it is a TextField;
     * otherwise nothing is installed.
     */
    private void enableNoteTextFieldKeyHandlers(TextField field) {
        TextField textField = field;
        if (textField == null) {
            Node node = getRootPane().getScene().getFocusOwner();
            if (node instanceof TextField tf ) {
                textField = tf;
            }
        }
        if (textField != null) {
            textField.setOnKeyPressed(this::processTextFieldKeyPressedEvent);
        }
    }

    /**
     * Mirror of enableNoteTextFieldKeyHandlers, clearing the key-pressed handler.
     */
    private void disableNoteTextFieldKeyHandlers(TextField field) {
        TextField textField = field;
        if (textField == null) {
            Node node = getRootPane().getScene().getFocusOwner();
            if (node instanceof TextField tf ) {
                textField = tf;
            }
        }
        if (textField != null) {
            textField.setOnKeyPressed(null);
        }
    }

    /**
     * Does nothing unless a move is pending. The listener is detached while the tree changes so
     * that select(tiToMove) does not re-enter it. If NoteNode.move reports failure, tiToMove stays
     * set and the next selection tries again. The root has no parent, so a pending move of the
     * root is never carried out.
     */
    private void processNoteSelectionChange(ListChangeListener.Change<? extends TreeItem<NoteNode>> change) {
        if (tiToMove != null) {
            TreeItem<NoteNode> oldParentTi = tiToMove.getParent();
            if (oldParentTi != null) {
                ObservableList<TreeItem<NoteNode>> selected = getNotesTreeView().getSelectionModel().getSelectedItems();
                TreeItem<NoteNode> newParentTi = selected.get(0);
                getNotesTreeView().getSelectionModel().getSelectedItems().removeListener(noteSelectionListener);
                if (tiToMove.getValue().move(newParentTi.getValue())) {
                    oldParentTi.getChildren().remove(tiToMove);
                    // might need to implement physical order
                    // and/or some interface for moving, like ArrowUp/ArrowDown left/right in table view
                    newParentTi.getChildren().add(tiToMove);
                    // Warning marks are cleared from the old and new parents only if neither has
                    // an active edit session.
                    if (!oldParentTi.getValue().isEditSessionActive()) {
                        noteFlameOff(oldParentTi);
                    }
                    if(!newParentTi.getValue().isEditSessionActive()) {
                        noteFlameOff(newParentTi);
                    }
                    getNotesTreeView().getSelectionModel().select(tiToMove);
                    displayNote(tiToMove);
                    tiToMove = null;
                }

                getNotesTreeView().getSelectionModel().getSelectedItems().addListener(noteSelectionListener);
            }

        }
    }

    /**
     * A double click delivers a one-click event first, so the note is shown before the rename
     * editor opens.
     */
    private void processMouseClickOnNote(MouseEvent event) {
        Object source = event.getSource();
        if (source instanceof TreeView<?>) {
            TreeView<?> tv = (TreeView<?>) source;
            if (tv != null) {
                @SuppressWarnings("unchecked") TreeItem<NoteNode> selected = ((TreeView<NoteNode>) tv).getSelectionModel().getSelectedItem();
                int numClicks = event.getClickCount();
                if (numClicks == 1) {
                    displayNote(selected);
                } else if (numClicks == 2) {
                    getNotesTreeView().edit(selected);
                }
            }
        }
    }

    /**
     * Delete removes the selected note only if its node allows it. Its child subtree is first
     * rebuilt under the orphan node's TreeItem, then the item leaves the tree, the node is
     * deleted, the change committed and the table emptied.
     */
    @SuppressWarnings("unchecked")
    private void processKeystrokeOnNote(KeyEvent event) {
        Object source = event.getSource();
        if (source instanceof TreeView<?> tv) {

            KeyCode key = event.getCode();
            if (key == KeyCode.DELETE) {
                TreeItem<NoteNode> selected = ((TreeView<NoteNode>) tv).getSelectionModel().getSelectedItem();
                NoteNode node = selected.getValue();
                if (node.isDeletable()) {
                    TreeItem<NoteNode> tiOrphan = (TreeItem<NoteNode>) NoteNode.getOrphan().getToken();
                    moveChildren(tiOrphan, selected.getChildren());
                    selected.getParent().getChildren().remove(selected);
                    Note.deleteNode(node);
                    cbController.commit();
                    clearNote();
                }
            }
        }
    }

    /**
     * Every cell uses the shared converter. Cells are reused as the tree scrolls, so a listener
     * reapplies the style whenever a cell gets a different TreeItem.
     */
    private TreeCell<NoteNode> produceTreeViewCell(TreeView<NoteNode> tv) {
        // Build cell
        TextFieldTreeCell<NoteNode> cell = new TextFieldTreeCell<NoteNode>(sc);
        cell.setEditable(true);
        cell.treeItemProperty().addListener(this::processTreeCellItemChange);
        return cell;
    }

    /**
     * Looks up the cell showing the new item by scene-graph search and restyles it from that
     * item's NoteNode; a null new item is ignored.
     */
    private void processTreeCellItemChange(ObservableValue<? extends TreeItem<NoteNode>> obs,
                                           TreeItem<NoteNode> oldTi,
                                           TreeItem<NoteNode> newTi) {
        if (newTi != null) {
            TextFieldTreeCell<NoteNode> nCell = findCellByItem(newTi, getNotesTreeView());
            if (nCell != null) {
                updateCellStyle(nCell);
            }
        }
    }

    /**
     * Only logs the event at debug level.
     */
    private void processTreeRootCellChange(TreeItem.TreeModificationEvent<Object> event) {
        if (logger.isDebugEnabled()) {
            logger.debug("event = {}", event);
        }
    }

    /**
     * These three cell key handlers only log at debug level.
     */
    private void processTreeItemCellKeyPressedEvent(KeyEvent event) {
        if (logger.isDebugEnabled()) {
            logger.debug("event = {}", event);
        }
    }

    private void processTreeItemCellKeyReleasedEvent(KeyEvent event) {
        if (logger.isDebugEnabled()) {
            logger.debug("event = {}", event);
        }
    }

    private void processTreeItemCellKeyTypedEvent(KeyEvent event) {
        if (logger.isDebugEnabled()) {
            logger.debug("event = {}", event);
        }
    }

    /**
     * TAB and ENTER both validate the text as the new descriptor of the first selected item. On
     * failure the field is reset and refocused. On success TAB also writes the name to the node
     * and its NoteData, marks the item, and clears and restores the selection; ENTER leaves the
     * commit to the cell's own action, which goes through the converter.
     */
    private void processTextFieldKeyPressedEvent(KeyEvent event) {
        KeyCode key = event.getCode();
        if ((key == KeyCode.TAB) || (key == KeyCode.ENTER)) {

            ObservableList<TreeItem<NoteNode>> selected = getNotesTreeView().getSelectionModel().getSelectedItems();
            TreeItem<NoteNode> parentTi = selected.get(0);

            String newDescriptor = null;
            TextField tf = null;
            Object source = event.getSource();
            if ((source != null) && (source instanceof TextField)) {
                tf = (TextField) source;
                newDescriptor = tf.getText().strip();
            }

            ControllerIf.DescriptorValidationResult result = validateNoteDescriptor(parentTi, newDescriptor);
            String tagDescriptor = result.descriptor();
            if (!result.success()) {
                tf.setText(tagDescriptor);
                tf.requestFocus();
            } else {
                if (key == KeyCode.TAB) {
                    NoteNode node = parentTi.getValue();
                    node.setDescriptor(tagDescriptor);
                    NoteData notedata = (NoteData) node.getNote().getDataRequest();
                    notedata.setDescriptor(tagDescriptor);
                    noteFlameOn(parentTi);
                    getNotesTreeView().getSelectionModel().clearSelection();
                    getNotesTreeView().getSelectionModel().select(parentTi);
                }
            }
        }
    }

    /**
     * Only logs the event at debug level.
     */
    private void processTextFieldKeyReleasedEvent(KeyEvent event) {
        if (logger.isDebugEnabled()) {
            logger.debug("event = {}", event);
        }
    }

    /**
     * Only logs the event at debug level.
     */
    private void processTextFieldKeyTypedEvent(KeyEvent event) {
        if (logger.isDebugEnabled()) {
            logger.debug("event = {}", event);
        }
    }

    /**
     * The second parameter is the old focus value. When the tree gains focus the text field
     * handler is removed; when it loses focus the handler goes on whatever TextField now owns
     * focus.
     */
    private void processTextViewFocusChange(ObservableValue<? extends Boolean> observable,
                                            Boolean lostFocus, Boolean isNowFocused) {

        if (isNowFocused) {
            disableNoteTextFieldKeyHandlers(null);
        } else if (lostFocus) {
            enableNoteTextFieldKeyHandlers(null);
        }
    }

    /**
     * The new descriptor is the note title plus the current date-time qualifier, so repeated adds
     * get distinct names. The warning style is set on the node before the item is added, so the
     * first cell that shows it is already styled.
     */
    private void processAddNoteSelection(ActionEvent event) {
        ObservableList<TreeItem<NoteNode>> selected = getNotesTreeView().getSelectionModel().getSelectedItems();
        TreeItem<NoteNode> ti = selected.get(0);
        String descriptor = Note.title_c + ProvisionIf.getCurrentDateTimeQualifier();
        String parentDescriptor = ti.getValue().getDescriptor();
        NoteNode childNode = Note.createNoteNode(descriptor, parentDescriptor, true);
        childNode.setStyleClass("text-field-tree-cell_Warning");
        TreeItem<NoteNode> childItem = addChild(ti, childNode);
        getNotesTreeView().getSelectionModel().select(childItem);
        noteFlameOn(childItem);
    }

    /**
     * Opens the inline editor on the first selected item and marks it before any name is typed.
     */
    private void processRenameNoteSelection(ActionEvent event) {
        ObservableList<TreeItem<NoteNode>> selected = getNotesTreeView().getSelectionModel().getSelectedItems();
        TreeItem<NoteNode> ti = selected.get(0);

        getNotesTreeView().edit(ti);
        noteFlameOn(ti);
    }

    /**
     * Only logs the event and target at debug level.
     */
    private void processTreeViewStart(TreeView.EditEvent<NoteNode> event) {
        EventTarget target = event.getTarget();
        if (logger.isDebugEnabled()) {
            logger.debug("event={}, target = {}", event, target);
        }
    }

    /**
     * Removes the TAB and ENTER handler from the focused text field so it does not stay on after
     * editing ends.
     */
    private void processTreeViewCommit(TreeView.EditEvent<NoteNode> event) {
        disableNoteTextFieldKeyHandlers(null);
    }

    /**
     * Only logs the event and target at debug level.
     */
    private void processTreeViewCancel(TreeView.EditEvent<NoteNode> event) {
        EventTarget target = event.getTarget();
        if (logger.isDebugEnabled()) {
            logger.debug("event={}, target = {}", event, target);
        }
    }

    /**
     * Registered on the root for expanded-item-count events; the body is empty, so those events
     * change nothing.
     */
    private void processExpandedItemCountChange(TreeItem.TreeModificationEvent<Object> event) {
    }

    /**
     * Only arms the move when the node allows it; the move itself happens in
     * processNoteSelectionChange when the user picks the new parent.
     */
    private void processMoveNoteSelection(ActionEvent event) {
        if (logger.isDebugEnabled()) {
            logger.debug("event={}", event);
        }

        ObservableList<TreeItem<NoteNode>> selected = getNotesTreeView().getSelectionModel().getSelectedItems();
        if (!selected.isEmpty()) {
            TreeItem<NoteNode> ti = selected.get(0);
            if (ti.getValue().isMovable()) {
                tiToMove = ti;
            }
        }
    }

    /**
     * Acts only when the node's note is a NoteData, meaning an edit session is open. A valid edit
     * is translated into a Note if new, then saved. On failure a new note is rolled back and a
     * renamed note gets its old descriptor back. An invalid edit asks retain or discard, and
     * discard reverts the name or removes a never-saved note.
     */
    private void processSaveNoteSelection(ActionEvent event) {
        ObservableList<TreeItem<NoteNode>> selected = getNotesTreeView().getSelectionModel().getSelectedItems();
        TreeItem<NoteNode> ti = selected.get(0);
        NoteNode currentNode = ti.getValue();
        NoteCoIf noteIf = currentNode.getNote();

        Boolean isEditSession = false;
        NoteData noteData = null;
        if (noteIf instanceof NoteData nd) {
            noteData = nd;
            isEditSession = true;
        }

        if(logger.isDebugEnabled()) {
            logger.debug("isEditSession = {}", isEditSession);
        }

        if (isEditSession) {
            Note note = noteData.getNote();

            if (noteData.isValid(true)) {
                Boolean isNewNote = false;
                if (note == null) {
                    note = Note.translate(noteData);
                    isNewNote = true;
                }

                if(logger.isDebugEnabled()) {
                    logger.debug("isNewNote = {}", isNewNote);
                }

                Boolean success = note.save();

                if (success) {
                    noteFlameOff(ti);
                    updateGraphic(ti);
                    ResourceManager.postSaved(Note.title_c, note.getDescriptor());
                } else {
                    if (isNewNote) {
                        cbController.rollback();
                    } else {
                        String oldDesc = noteData.getOldDescriptor();
                        String currentDesc = noteData.getDescriptor();
                        if (!oldDesc.equalsIgnoreCase(currentDesc)) {
                            currentNode.setDescriptor(oldDesc);
                            Note.moveNode(oldDesc);
                        }
                    }
                }

                // The node holds the Note from here on, whether the save succeeded or not.
                currentNode.replaceNote(note);
            } else {
                String msg = TextI18n.getString("ControllerNote.INVALID_ITEM_RETAIN_OR_DISCARD");
                Boolean retain = UiUtility.saveOrDiscardQuery(ControllerCuttingBoard.managedObject_c, clazz, msg);
                if (!retain) {
                    noteFlameOff(ti);
                    if (note != null) {
                        currentNode.setDescriptor(noteData.getOldDescriptor());
                        currentNode.replaceNote(note);
                    } else {
                        ti.getParent().getChildren().remove(ti);
                        Note.deleteNode(currentNode);
                    }
                }
            }
        }
    }

    /**
     * A blank answer clears the source and switches to the document icon. A non-blank answer is
     * stripped and checked against the information source; if valid, the resource from the check
     * is stored, otherwise an error is posted and nothing changes. The dialog starts with the
     * current source.
     */
    private void processAddSourceSelection(ActionEvent event) {
        ObservableList<TreeItem<NoteNode>> selected = getNotesTreeView().getSelectionModel().getSelectedItems();
        TreeItem<NoteNode> ti = selected.get(0);

        NoteNode node = ti.getValue();
        NoteCoIf note = (NoteCoIf) node.getNote().getDataRequest();
        String urlText = UiUtility.getUserInputFromPopUp("Provide Source URL", "Source URL:",
                "Add", ti.getValue().getNote().getSource());
        if (Strings.isNotBlank(urlText)) {
            urlText = urlText.strip();

            Utility.UrlDisposition disp = Utility.validateUrl(urlText, ProvisionIf.getInformationSource());
            Boolean valid = disp.valid();
            String resource = disp.resource();

            if (valid) {
                ti.setGraphic(ControllerIf.getMagnifierArrow());
                note.setSource(resource);
                noteFlameOn(ti);
                valid = true;
            } else {
                String msg = MessageFormat.format(TextI18n.getString("Controller.INVALID_URL"), urlText);
                ResourceManager.postStatusError(msg);
            }
        } else {
            ti.setGraphic(ControllerIf.getDocumentPencil());
            note.setSource(urlText);
        }
    }

    /**
     * Opens the stored source only when it is not blank.
     */
    private void processViewSourceSelection(ActionEvent event) {
        ObservableList<TreeItem<NoteNode>> selected = getNotesTreeView().getSelectionModel().getSelectedItems();
        TreeItem<NoteNode> ti = selected.get(0);
        String urlText = ti.getValue().getNote().getSource();
        if (Strings.isNotBlank(urlText)) {
            Utility.openURL(urlText);
        }
    }

    /**
     * A row needs at least one column, so an empty matrix first gets a column through the title
     * prompt before the row is added.
     */
    private void processAddRowSelection(ActionEvent event) {
        ObservableList<TreeItem<NoteNode>> selected = getNotesTreeView().getSelectionModel().getSelectedItems();
        TreeItem<NoteNode> ti = selected.get(0);

        NoteNode node = ti.getValue();
        NoteCoIf note = (NoteCoIf) node.getNote().getDataRequest();
        Matrix<String> m = note.getMatrix();

        if (m.getNumberOfColumns() == 0) {
            addColumn(node);
        }

        m.addRow();

        noteFlameOn(ti);
        displayNote(ti);
    }

    /**
     * Row ids come from the selected NoteLines, so two cells selected in one row remove that row
     * once; the table is rebuilt only if at least one row went.
     */
    private void processDeleteRowSelection(ActionEvent event) {
        // Save in case deleting the selected row changes the selection
        ObservableList<TreeItem<NoteNode>> tis = getNotesTreeView().getSelectionModel().getSelectedItems();
        TreeItem<NoteNode> ti = tis.get(0);
        NoteNode node = ti.getValue();
        NoteCoIf note = (NoteCoIf) node.getNote().getDataRequest();

        Integer removedCount = 0;
        ObservableList<NoteLine> nls = getNotesTableView().getSelectionModel().getSelectedItems();
        // remove each distinct row once, highest first, so lower row positions stay valid
        List<Integer> rowIds = nls.stream().map(nl -> nl.getRowId()).distinct()
                .sorted(Comparator.reverseOrder()).toList();
        for (Integer rowPos : rowIds) {
            note.getMatrix().removeRow(rowPos);
            removedCount++;
        }
        if (removedCount > 0) {
            noteFlameOn(ti);
            displayNote(ti);
        }
    }

    /**
     * The reverse of adding a row: after the new column, an empty matrix gets one row so the table
     * has something to show.
     */
    private void processAddColumnSelection(ActionEvent event) {
        ObservableList<TreeItem<NoteNode>> selected = getNotesTreeView().getSelectionModel().getSelectedItems();
        TreeItem<NoteNode> ti = selected.get(0);

        NoteNode node = ti.getValue();
        NoteCoIf note = (NoteCoIf) node.getNote().getDataRequest();
        Matrix<String> m = note.getMatrix();

        addColumn(node);

        if (m.getNumberOfRows() == 0) {
            m.addRow();
        }

        noteFlameOn(ti);
        displayNote(ti);
    }

    /**
     * A blank title becomes "Title @ " plus the current time qualifier; any given title is
     * stripped before it is added to the matrix.
     */
    private void addColumn(NoteNode node) {
        NoteCoIf note = node.getNote();
        String userText = UiUtility.getUserInputFromPopUp("Provide New Column Title", "Column Title:", "Add", "");
        if (Strings.isBlank(userText)) {
            userText = "Title @ " + ProvisionIf.getCurrentTimeSQualifier();
        }
        note.getMatrix().addTitle(userText.strip());
    }

    /**
     * Columns are removed by header text, and column position 0 is always kept. For example, with
     * Row # plus two columns, deleting one leaves 2 columns and the table stays; deleting both
     * leaves 1, so clearTable runs.
     */
    private void processDeleteColumnSelection(ActionEvent event) {
        ObservableList<TreeItem<NoteNode>> selected = getNotesTreeView().getSelectionModel().getSelectedItems();
        TreeItem<NoteNode> ti = selected.get(0);

        NoteNode node = ti.getValue();
        NoteCoIf note = (NoteCoIf) node.getNote().getDataRequest();
        Matrix<String> m = note.getMatrix();

        ObservableList<TablePosition> tPosList = getNotesTableView().getSelectionModel().getSelectedCells();
        for (TablePosition<?,?> tPos : tPosList) {
            TableColumn<?, ?> selectedColumn = tPos.getTableColumn();

            String title = selectedColumn.getText();

            int rowPos = tPos.getRow();
            int colPos = tPos.getColumn();
            if(logger.isDebugEnabled()) {
                logger.debug("processDeleteColumnSelection: title = {}, rowPos = {}, colPos = {}", title, rowPos, colPos);
            }

            if (colPos != 0) {
                // TODO: perhaps an intermediate dialog that supports "Are you sure" and suggesting changing the title to "Extra"
                m.removeTitle(title);
            }
        }

        if (m.getNumberOfColumns() == 1) {
            m.clearTable();
        }

        noteFlameOn(ti);
        displayNote(ti);
    }

    /**
     * Only the first selected cell's column is renamed, and the column id must parse as an
     * integer, with id 0 excluded. A text field replaces the header: Enter updates the header
     * text, Escape restores it from the matrix, and losing focus writes the text into the matrix
     * title and removes the field.
     */
    @SuppressWarnings("unchecked")
    private void processRenameColumnSelection(ActionEvent event) {
        ObservableList<TreeItem<NoteNode>> selected = getNotesTreeView().getSelectionModel().getSelectedItems();
        TreeItem<NoteNode> ti = selected.get(0);

        NoteNode node = ti.getValue();
        NoteCoIf note = (NoteCoIf) node.getNote().getDataRequest();

        ObservableList<TablePosition> tPosList = getNotesTableView().getSelectionModel().getSelectedCells();
        if (tPosList.size() > 0) {
            TablePosition<NoteLine, ?> tPos = tPosList.get(0);
            TableColumnBase<NoteLine,?> column =  tPos.getTableColumn();

            if (column != null) {
                Integer colId = Integer.parseInt(column.getId());
                if (colId != 0) {
                    Matrix<String> m = note.getMatrix();

                    TextField textField = new TextField(column.getText());
                    textField.setMaxWidth(column.getWidth());
                    textField.setOnAction(a -> {
                        column.setText(textField.getText());
                        column.setGraphic(null);
                    });
                    textField.setOnKeyPressed(e -> {
                        if (e.getCode() == KeyCode.ESCAPE) {
                            textField.setText(m.getTitle(colId));
                            column.setText(m.getTitle(colId));
                            column.setGraphic(null);
                        }
                    });
                    textField.focusedProperty().addListener((src, ov, nv) -> {
                        if (!nv) {
                            m.setTitle(colId, textField.getText());
                            column.setGraphic(null);
                        }
                    });
                    column.setGraphic(textField);
                    textField.requestFocus();
                    noteFlameOn(ti);
                }
            }

        }
    }

    /**
     * Copies the matrix to the system clipboard as text: a header line of titles, then matrix rows
     * from 1 up. Every value, including the last in a line, is followed by a comma and a tab; for
     * titles Name and Qty the first line is "Name,\tQty,\t" plus the line end.
     */
    private void processCopyTableSelection(ActionEvent event) {
        ObservableList<TreeItem<NoteNode>> selected = getNotesTreeView().getSelectionModel().getSelectedItems();
        TreeItem<NoteNode> ti = selected.get(0);

        NoteNode node = ti.getValue();
        NoteCoIf note = (NoteCoIf) node.getNote().getDataRequest();
        Matrix<String> matrix = note.getMatrix();

        noteFlameOn(ti);
        displayNote(ti);

        Integer rowCount = matrix.getNumberOfRows();
        Integer columnCount = matrix.getNumberOfColumns();
        StringBuffer sb = new StringBuffer();
        for (int col = 0; col < columnCount; col++) {
            sb.append(matrix.getTitle(col)).append(",").append("\t");
        }
        sb.append(Lit.eol_c);
        for (int row = 1; row < rowCount; row++) {
            for (int col = 0; col < columnCount; col++) {
                sb.append(matrix.getPoint(row, col)).append(",").append("\t");
            }
            sb.append(Lit.eol_c);
        }

        ClipboardContent content = new ClipboardContent();
        content.putString(sb.toString());
        Clipboard clipboard = Clipboard.getSystemClipboard();
        clipboard.setContent(content);
    }


    /**
     * Opens a separate, non-modal window owned by the primary stage. Grid row 0 holds the titles,
     * grid row 1 the separators, and matrix row r lands on grid row r+1, so matrix row 1 is grid
     * row 2.
     */
    private void processViewTableSelection(ActionEvent event) {
        ObservableList<TreeItem<NoteNode>> selected = getNotesTreeView().getSelectionModel().getSelectedItems();
        TreeItem<NoteNode> ti = selected.get(0);

        NoteNode node = ti.getValue();
        NoteCoIf note = (NoteCoIf) node.getNote().getDataRequest();
        Matrix<String> matrix = note.getMatrix();

        noteFlameOn(ti);
        displayNote(ti);

        Integer rowCount = matrix.getNumberOfRows();
        Integer columnCount = matrix.getNumberOfColumns();

        GridPane gridPane = new GridPane();
        Set<Integer> selectedRows = new HashSet<Integer>();
        // The set of highlighted grid rows is stored on the pane itself, so the click handlers of
        // its labels can share it without extra fields.
        gridPane.setUserData(selectedRows);
        int gridRow = 1;

        for (int col = 0; col < columnCount; col++) {
            gridPane.add(createNoteViewControl(matrix.getTitle(col), 0, gridPane), col, 0);
            Separator separator = new Separator();
            GridPane.setMargin(separator, noteViewlayoutInset_c);
            GridPane.setHgrow(separator, Priority.ALWAYS);
            GridPane.setVgrow(separator, Priority.ALWAYS);
            gridPane.add(separator, col, gridRow);
        }

        int row = 1;
        while (row < rowCount) {
            gridRow++;
            for (int col = 0; col < columnCount; col++) {
                gridPane.add(createNoteViewControl(matrix.getPoint(row, col), gridRow, gridPane), col, gridRow);
            }
            row++;
        }

        // Each ancestor descriptor is inserted at the fixed position just after the prefix, so
        // ancestors end up outermost first. For Root > Mid > this note the title becomes "Note
        // View: Root>Mid>" followed by the note's descriptor.
        StringBuffer sbTrail = new StringBuffer("Note View: ");
        int length = sbTrail.length();
        NoteNode pNode = node;
        while ((pNode = pNode.getParent()) != null) {
            sbTrail.insert(length, pNode.getDescriptor() + ">");
        }
        sbTrail.append(note.getDescriptor());

        ScrollPane scrollPane = new ScrollPane();
        scrollPane.setContent(gridPane);
        scrollPane.setFitToWidth(true);

        // Negative sizes let the scene take the preferred size of the scroll pane's content.
        Scene scene = new Scene(scrollPane, -1.0, -1.0);

        Stage stage = new Stage();
        stage.initModality(Modality.NONE);
        stage.setTitle(sbTrail.toString());
        stage.setScene(scene);
        stage.initOwner(ResourceManager.getPrimaryStage());
        stage.show();
    }

    /**
     * Text that Utility accepts as a URL becomes a hyperlink opened through the application's
     * HostServices. Other text becomes a wrapping label whose click toggles highlighting for its
     * grid row.
     */
    private Control createNoteViewControl(String cellText, int row, GridPane gridPane) {
        Control control = null;
        if (Utility.isValidUrl(cellText)) {
            Hyperlink hyperlink = new Hyperlink(cellText);
            hyperlink.setWrapText(true);
            hyperlink.setOnAction(event -> {
                Provision.getInstance().getHostServices().showDocument(cellText);
            });
            control = hyperlink;
        } else {
            Label label = new Label(cellText);
            label.setWrapText(true);
            label.setOnMouseClicked(event -> {
                processMouseEvent(event, row, gridPane);
            });
            control = label;
        }

        if (control != null) {
            GridPane.setHalignment(control, HPos.LEFT);
            GridPane.setMargin(control, noteViewlayoutInset_c);
            GridPane.setHgrow(control, Priority.ALWAYS);
            GridPane.setVgrow(control, Priority.ALWAYS);
        }

        return control;
    }

    /**
     * Toggles the clicked grid row in the shared set, then repaints every Labeled child: red if
     * its row is in the set, black otherwise. Title labels pass row 0, so clicking one highlights
     * the whole title row.
     */
    @SuppressWarnings("unchecked")
    private void processMouseEvent(MouseEvent e, int row, GridPane gridPane) {
        Set<Integer> selectedRows = (Set<Integer>) gridPane.getUserData();
        if (selectedRows.contains(row)) {
            selectedRows.remove(row);
        } else {
            selectedRows.add(row);
        }

        for (int i = 0; i < gridPane.getChildren().size(); i++) {
            if (gridPane.getChildren().get(i) instanceof Labeled) {
                Labeled labeled = (Labeled) gridPane.getChildren().get(i);
                labeled.setTextFill(selectedRows.contains(GridPane.getRowIndex(labeled)) ? Color.RED : Color.BLACK);
            }
        }
    }

    /**
     * Calls clearAllDataRows on the note's matrix, then marks the item and rebuilds the table.
     */
    private void processClearTableSelection(ActionEvent event) {
        ObservableList<TreeItem<NoteNode>> selected = getNotesTreeView().getSelectionModel().getSelectedItems();
        TreeItem<NoteNode> ti = selected.get(0);

        NoteNode node = ti.getValue();
        NoteCoIf note = (NoteCoIf) node.getNote().getDataRequest();
        note.getMatrix().clearAllDataRows();
        noteFlameOn(ti);
        displayNote(ti);
    }

    /**
     * Calls clearTable on the note's matrix, the same call column deletion makes when one column
     * is left.
     */
    private void processDeleteTableSelection(ActionEvent event) {
        ObservableList<TreeItem<NoteNode>> selected = getNotesTreeView().getSelectionModel().getSelectedItems();
        TreeItem<NoteNode> ti = selected.get(0);


        NoteNode node = ti.getValue();
        NoteCoIf note = (NoteCoIf) node.getNote().getDataRequest();
        note.getMatrix().clearTable();
        noteFlameOn(ti);
        displayNote(ti);
    }

    /**
     * Expands the first selected item and all items below it.
     */
    private void processExpandTreeSelection(ActionEvent event) {
        ObservableList<TreeItem<NoteNode>> selected = getNotesTreeView().getSelectionModel().getSelectedItems();
        TreeItem<NoteNode> ti = selected.get(0);
        expandTreeView(ti);
    }

    /**
     * Collapses the first selected item and all items below it.
     */
    private void processCollapseTreeSelection(ActionEvent event) {
        ObservableList<TreeItem<NoteNode>> selected = getNotesTreeView().getSelectionModel().getSelectedItems();
        TreeItem<NoteNode> ti = selected.get(0);
        collapseTreeView(ti);
    }

    /**
     * Table row positions are one less than matrix rows, so table row 0 reads matrix row 1. Each
     * selected cell whose text is a valid URL is opened.
     */
    private void processGoToSelection(ActionEvent event) {
        ObservableList<TreeItem<NoteNode>> selected = getNotesTreeView().getSelectionModel().getSelectedItems();
        TreeItem<NoteNode> ti = selected.get(0);

        NoteNode node = ti.getValue();
        NoteCoIf note = (NoteCoIf) node.getNote().getDataRequest();
        Matrix<String> m = note.getMatrix();

        for (TablePosition<?, ?> tPos : getNotesTableView().getSelectionModel().getSelectedCells()) {
            int rowPos = tPos.getRow() + 1;
            int colPos = tPos.getColumn();

            String cellData = m.getPoint(rowPos, colPos);
            if (Utility.isValidUrl(cellData)) {
                Utility.openURL(cellData);
            }
        }
    }


    /**
     * One handler instance serves both mouse entered and mouse exited on every text cell.
     */
    private EventHandler<? super MouseEvent> hoverListener = this::processTreeItemCellMouseEvent;
    /**
     * The popup content is rebuilt with the cell's text on each event; entering shows it 25 pixels
     * right and below the pointer, exiting hides it. Blank cells show nothing.
     */
    private void processTreeItemCellMouseEvent(MouseEvent event) {
        EventType<? extends MouseEvent> eventType = event.getEventType();
        @SuppressWarnings("unchecked")
        TableCell<NoteLine, String> tableCell = (TableCell<NoteLine, String>) event.getSource();
        if (tableCell != null) {
            String cellData = tableCell.getItem();
            if (Strings.isNotBlank(cellData)) {
                Label popupContent = new Label(cellData);
                popupContent.setMaxWidth(400.0);
                popupContent.setWrapText(true);
                popupContent.setStyle("-fx-background-color: #fcf5e9; -fx-border-color: #663300; -fx-border-width: 1px; -fx-padding: 5px; -fx-text-fill: black;");
                popup.getContent().clear();
                popup.getContent().addAll(popupContent);

                if (eventType == MouseEvent.MOUSE_EXITED) {
                    popup.hide();
                } else if (eventType == MouseEvent.MOUSE_ENTERED) {
                    popup.show(tableCell, event.getScreenX()+25, event.getScreenY()+25);
                }
            }
        }
    }

    /**
     * Clears the table selection before sorting.
     */
    private void processNoteTableColumnSort(SortEvent<TableView<NoteLine>> event) {
        getNotesTableView().getSelectionModel().clearSelection();
    }

    /**
     * Restyles every tree cell found by the CSS lookup, which only reaches cells that currently
     * exist.
     */
    @SuppressWarnings("unchecked")
    protected void repaintTreeView() {
        Set<Node> fxNodes = getNotesTreeView().lookupAll(".text-field-tree-cell");
        for (Node fxNode : fxNodes) {
            updateCellStyle((TextFieldTreeCell<NoteNode>) fxNode);
        }

    }

    /**
     * A node whose style class is adorned adds that class to the cell once. Otherwise the warning
     * class is removed, so a recycled cell that showed a marked item does not keep the mark.
     */
    private void updateCellStyle(TextFieldTreeCell<NoteNode> cell) {
        if (cell != null) {
            TreeItem<NoteNode> treeItem = cell.getTreeItem();
            if (treeItem != null) {
                ObservableList<String> classes = cell.getStyleClass();
                NoteNode node = treeItem.getValue();
                if (node != null) {
                    String requiredStyle = node.getStyleClass();
                    if (node.isStyleClassAdorned()) {
                        if (!classes.contains(requiredStyle)) {
                            classes.add(requiredStyle);
                        }
                    } else {
                        if (classes.contains("text-field-tree-cell_Warning")) {
                            classes.remove("text-field-tree-cell_Warning");
                        }
                    }
                }
            }
        }
    }

    /**
     * Leaves are skipped, so only items with children are expanded, depth-first.
     */
    private void expandTreeView(TreeItem<NoteNode> treeItem) {
        if ((treeItem != null) && !treeItem.isLeaf()) {
            // only bite once I'm at the item
            treeItem.setExpanded(true);

            // Recursively check children
            for (TreeItem<NoteNode> child: treeItem.getChildren()) {
                expandTreeView(child);
            }
        }
    }

    /**
     * Leaves are skipped, so only items with children are collapsed, depth-first.
     */
    private void collapseTreeView(TreeItem<NoteNode> treeItem) {
        if ((treeItem != null) && !treeItem.isLeaf()) {
            // only bite once I'm at the item
            treeItem.setExpanded(false);

            // Recursively check children
            for (TreeItem<NoteNode> child: treeItem.getChildren()) {
                collapseTreeView(child);
            }
        }
    }

    // note and ui flushes
    private void clearNote() {
        // Empties the current list before the table gets a new empty one, so the old list holds no
        // stale rows either.
        noteLines.clear();
        getNotesTableView().setItems(FXCollections.observableArrayList()); // the table skin fails on null items
        // Columns are removed as well, since displayNote adds a fresh set on every call.
        getNotesTableView().getColumns().clear();
    }

    // note and ui loads
    @SuppressWarnings("unchecked")
    private void displayNote(TreeItem<NoteNode> selected) {
        clearNote();

        if (selected != null && selected.getValue() != null) {
            NoteCoIf note = (NoteCoIf) selected.getValue().getNote().getDataRequest();
            if (note != null) {
                Matrix<String> m = note.getMatrix();
                if (m.getNumberOfColumns() > 0) {
                    Callback<TableColumn<NoteLine, String>, TableCell<NoteLine, String>> editableStringFactory =
                            new Callback<TableColumn<NoteLine, String>, TableCell<NoteLine, String>>() {
                                @Override
                                public TableCell<NoteLine, String> call(TableColumn<NoteLine, String> column) {
                                    TableCell<NoteLine,String> tablecell = new EditableTableCellStringArea<>();
                                    tablecell.setOnMouseEntered(hoverListener);
                                    tablecell.setOnMouseExited(hoverListener);
                                    return tablecell;
                                }
                            };
                    Callback<TableColumn<NoteLine, String>, TableCell<NoteLine, String>> editableStringRepPosIntFactory =
                            new Callback<TableColumn<NoteLine, String>, TableCell<NoteLine, String>>() {
                                @Override
                                public TableCell<NoteLine,String> call(TableColumn<NoteLine, String> column) {
                                    return new EditableTableCellStringRepPosInt<>();
                                }
                            };

                    noteLines = NoteLine.create(note);

                    Double rowColumnWidth = 0.10;
                    // The share excludes the Row # column; with 4 matrix columns each of the other
                    // 3 gets (1.0 - 0.10) / 3 = 0.30 of the width.
                    Double allotedSpace = (1.0-rowColumnWidth)/(m.getNumberOfColumns()-1);
                    for (TableColumn<NoteLine, String> tableColumn : NoteLine.getTableColumns()) {
                        tableColumn.setOnEditCommit(this::processCellEditCommit);
                        tableColumn.setEditable(true);
                        tableColumn.setVisible(true);
                        if (tableColumn.getText().equalsIgnoreCase("Row #")) {
                            tableColumn.setCellFactory(editableStringRepPosIntFactory);
                            // Widths are bound to the table width, so they follow window resizes
                            // without recomputing.
                            tableColumn.prefWidthProperty().bind(getNotesTableView().widthProperty().multiply(rowColumnWidth));
                        } else {
                            tableColumn.setCellFactory(editableStringFactory);
                            tableColumn.prefWidthProperty().bind(getNotesTableView().widthProperty().multiply(allotedSpace));
                        }
                    }
                    getNotesTableView().getColumns().addAll(NoteLine.getTableColumns());
                    TableColumn<NoteLine,String> defaultSortColumn = NoteLine.getTableColumn(0);
                    defaultSortColumn.setSortable(true);
                    defaultSortColumn.setComparator(comparator);
                    getNotesTableView().getSortOrder().add(defaultSortColumn);
                    getNotesTableView().setItems(noteLines);
                }
                getNotesTableView().refresh();
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Unable to retrieve note for selected TreeView item, {}",
                            selected.getValue().getDescriptor());
                }
            }
        }
    }

    /**
     * A null item or a null text falls back to the first selected item or to the focused
     * TextField's text. A never-saved note accepts a name only if it differs from the current one
     * ignoring case and no node already uses it, so renaming "Stock" to "stock" fails. A saved
     * note is checked by the controller. On success the descriptor is set on the data and node and
     * Note.moveNode is given the old name; on failure the node gets the returned descriptor back.
     * Blank input returns failure with the input unchanged.
     */
    private ControllerIf.DescriptorValidationResult validateNoteDescriptor(TreeItem<NoteNode> selected, String newDescriptor) {
        ControllerIf.DescriptorValidationResult result = null;

        TreeItem<NoteNode> ti = selected;
        if (ti == null) {
            ti = getNotesTreeView().getSelectionModel().getSelectedItems().get(0);
        }

        String newDesc = newDescriptor;
        if (newDesc == null) {
            TextField tf = null;
            Node node = getRootPane().getScene().getFocusOwner();
            if ((node != null) && (node instanceof TextField)) {
                tf = (TextField) node;
                newDesc = tf.getText();
            }
        }

        if ((ti != null) && Strings.isNotBlank(newDesc)) {
            NoteNode node = ti.getValue();
            NoteData notedata = (NoteData) node.getNote().getDataRequest();
            Note editedNote = notedata.getNote();
            String oldDesc = notedata.getDescriptor();

            Boolean success = false;
            String tagDescriptor = oldDesc;
            if (editedNote == null) {
                if (!oldDesc.equalsIgnoreCase(newDesc) && (Note.getNode(newDesc) == null)) {
                    success = true;
                    tagDescriptor = newDesc;
                }
                result = new ControllerIf.DescriptorValidationResult(success, tagDescriptor);
            } else {
                result = cbController.validateDescriptor(editedNote, newDesc);
                success = result.success();
                tagDescriptor = result.descriptor();
            }

            if (success) {
                notedata.setDescriptor(tagDescriptor);
                node.setDescriptor(tagDescriptor);
                Note.moveNode(oldDesc);
            } else {
                node.setDescriptor(tagDescriptor);
            }
            noteFlameOn(ti);
        } else {
            result = new ControllerIf.DescriptorValidationResult(false, newDescriptor);
        }
        return result;
    }

    private void processCellEditStart(TableColumn.CellEditEvent<NoteLine, String> event) {
        if(logger.isDebugEnabled()) {
            logger.debug("event = {}", event);
        }
    }

    /**
     * A change is stored only if the new value differs ignoring case from the old one, so "salt"
     * to "Salt" is not written. The value goes into the NoteLine at the column index and into the
     * matrix at the line's row id, and the first selected tree item is marked.
     */
    private void processCellEditCommit(TableColumn.CellEditEvent<NoteLine, String> event) {
        int rowNumber = event.getTablePosition().getRow();
        int colNumber = event.getTablePosition().getColumn();

        NoteLine nl = event.getTableView().getItems().get(rowNumber);

        String value = event.getNewValue();
        // run if change detected
        if ( !value.equalsIgnoreCase(nl.getPoint(colNumber))) {
            if (colNumber >= 0) {
                nl.setPoint(colNumber, value);
                nl.getNote().getMatrix().setPoint(event.getRowValue().getRowId(), colNumber, value);
                ObservableList<TreeItem<NoteNode>> selected = getNotesTreeView().getSelectionModel().getSelectedItems();
                if (selected.size() > 0) {
                    noteFlameOn(selected.get(0));
                }
            }
        }
    }

    private void processCellEditCancel(TableColumn.CellEditEvent<NoteLine, String> event) {
        if (logger.isDebugEnabled()) {
            logger.debug("event = {}", event);
        }
    }

    /**
     * Only logs the key and event at debug level.
     */
    private void processTreeViewTextFieldKeyEvent(KeyEvent event) {
        KeyCode key = event.getCode();
        if (logger.isDebugEnabled()) {
            logger.debug("key = {}; event = {}", key, event);
        }
    }

    /**
     * Only Delete does anything here, and it only logs each selected cell's column title and row
     * and column positions at error level.
     */
    private void processNotesTableViewKeyEvent(KeyEvent event) {
        KeyCode key = event.getCode();
        if (logger.isDebugEnabled()) {
            logger.debug("key = {}; event = {}", key, event);
        }
        if (key == KeyCode.DELETE) {
            ObservableList<TablePosition> tPosList = getNotesTableView().getSelectionModel().getSelectedCells();
            for (TablePosition<?,?> tPos : tPosList) {
                TableColumn<?, ?> selectedColumn = tPos.getTableColumn();

                int rowPos = tPos.getRow();
                int colPos = tPos.getColumn();
                if(logger.isErrorEnabled()) {
                    logger.error("selected column name = {}, rowPos={}, colPos={},", selectedColumn.getText(), rowPos, colPos);
                }
            }
        }
    }
}
