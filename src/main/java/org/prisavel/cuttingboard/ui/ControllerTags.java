/*
 * Fills a ControllerTree panel with every tag, one branch per tag class under a single root, and
 * keeps it current from tag and keyword events. leafMap maps each leaf key shown in the tree to
 * its Tag. The tree hands that key back as the event source of edit and delete and as the argument
 * of createLine, so map and tree must stay in step. Every change therefore goes through addLeaf
 * and removeLeaf, which update both together. populate() runs once from the inherited
 * initialize(), before the event handlers are added.
 */
package org.prisavel.cuttingboard.ui;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Comparator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;

import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.contexts.WorkOrder;
import org.prisavel.cuttingboard.contexts.view.Line;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.event.AppEventEnum;
import org.prisavel.cuttingboard.event.Lighthouse;
import org.prisavel.cuttingboard.interfaces.operation.Exportable;
import org.prisavel.cuttingboard.interfaces.operation.ProvisionIf;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.model.keywords.Category;
import org.prisavel.cuttingboard.model.keywords.KeywordEnum;
import org.prisavel.cuttingboard.model.keywords.Tag;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.ui.utility.ControllerEnum;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Browses the tag keywords, grouped by keyword class, in a {@link ControllerTree}.
 * A tag whose name is also used by a tag of another class is shown qualified, e.g. "Dessert (Course)".
 */
public class ControllerTags extends ControllerTree.Populator {

	// define this class for logger and resources
	private static final Class<?> thisClass = MethodHandles.lookup().lookupClass();
	private static final Logger logger = LoggerFactory.getLogger(thisClass);
	private static final String title = UiUtility.getTitleFromUiClassName(thisClass);
	/**
	 * Name of the root group; createLine counts every leaf under it.
	 */
	private static final String managedObject = Tag.class.getSimpleName();

	// private variables
	private final Map<String, Tag> leafMap = new HashMap<>(); // leaf key -> tag
	/**
	 * Every group name added to the tree, root included; addGroup uses it to add each group once,
	 * and createLine uses it to tell a group row from an unknown key.
	 */
	private final Set<String> groupNames = new HashSet<>();
	/**
	 * Column headings for group rows and leaf rows; createLine builds its cell lists in the same
	 * order.
	 */
	private static final List<String> groupColumnNames_c = new ArrayList<>(Arrays.asList("Class", "Tags"));
	private static final List<String> leafColumnNames_c = new ArrayList<>(Arrays.asList(
		"Name", "Class", "Alternates", "User Defined"));
	/**
	 * One instance, so removeEventHandlers can remove exactly what addEventHandlers added.
	 */
	private final EventHandler<AppEvent> eventHandler = this::processEvent;

	ControllerTags() {}

	//
	// crud-like methods
	//

	@Override
	public void createMo(javafx.event.ActionEvent event) {
		// Launches ControllerKeyword for the Category class with no descriptor; the tree's new
		// button reaches here with an event whose source is null.
		try {
			ControllerKeyword.launch(Category.class, null);
		} catch (Exception e) {
			Utility.logException(e);
		}
	}

	@Override
	public void editMo(javafx.event.ActionEvent event) {
		// The tree passes the selected leaf key as the event source. The key is mapped back to its
		// Tag, and ControllerKeyword is launched for the tag's own class and descriptor.
		Object source = event.getSource();
		if (source instanceof String) {
			Tag tag = leafMap.get((String) source);
			if (tag != null) {
				try {
					ControllerKeyword.launch(tag.getClass(), tag.getDescriptor());
				} catch (Exception e) {
					Utility.logException(e);
				}
			}
		}
	}

	@Override
	public void deleteMo(javafx.event.ActionEvent event) {
		try {
			// Only a known leaf key whose tag passes isDeletable is discarded; the tree itself is
			// not touched here.
			Object source = event.getSource();
			Tag tag = source instanceof String ? leafMap.get((String) source) : null;
			if (tag != null && isDeletable(tag)) {
				tag.discard();
			}
		} catch (Exception e) {
			Utility.logException(e);
		}
	}

	@Override
	public void export(javafx.event.ActionEvent event) {
		try {
			// Exports every tag through the Tag instance with an empty argument and posts the
			// returned status message.
			Exportable.ExportStatus status = Tag.getInstance().exportAll("");
			ResourceManager.postStatusNote(status.message());
		} catch (Exception e) {
			Utility.logException(e);
		}
	}

	//
	// private methods
	//

	private static String getGroupName(Class<?> tagClass) {
		return tagClass.getSimpleName();
	}

	/**
	 * Same tag means same concrete class and same descriptor; object identity is not used.
	 */
	private static Boolean isSameTag(Tag a, Tag b) {
		return a.getClass().equals(b.getClass()) && a.getDescriptor().equals(b.getDescriptor());
	}

	// the key of the tag's leaf: its name, qualified by its class when another class uses the name
	private String getLeafKey(Tag tag) {
		// Example: with "Dessert" already held by a tag of class Course, a Category tag named
		// Dessert gets "Dessert (Category)". If the bare name is free, or held by this same tag,
		// the bare name is kept.
		String key = tag.getDescriptor();
		Tag other = leafMap.get(key);
		if (other != null && !isSameTag(other, tag)) {
			key = key + " (" + getGroupName(tag.getClass()) + ")";
		}
		return key;
	}

	/**
	 * Linear scan of leafMap by class and descriptor, so a tag is found under whichever key it was
	 * given, bare or qualified; null if absent.
	 */
	private String findLeafKey(Class<?> tagClass, String descriptor) {
		String found = null;
		for (Map.Entry<String, Tag> e : leafMap.entrySet()) {
			if (e.getValue().getClass().equals(tagClass) && e.getValue().getDescriptor().equals(descriptor)) {
				found = e.getKey();
				break;
			}
		}
		return found;
	}

	private void addGroup(String name) {
		// Set.add returns false for a known name, so each group reaches the tree only once, under
		// the root group.
		if (groupNames.add(name)) {
			controllerTree.addGroup(managedObject, name);
		}
	}

	private void addLeaf(Tag tag, boolean select) {
		// Objects whose class is not a tag class are ignored. A tag already listed keeps its
		// existing key, so re-adding it does not turn a bare key into a qualified one. The tree
		// then moves the existing item rather than adding a second one.
		if (tag != null && KeywordEnum.isTagClass(tag.getClass())) {
			String parentName = getGroupName(tag.getClass());
			addGroup(parentName);
			String key = findLeafKey(tag.getClass(), tag.getDescriptor());
			if (key == null) {
				key = getLeafKey(tag);
			}
			leafMap.put(key, tag);
			controllerTree.addLeaf(parentName, key, select);
		}
	}

	private void removeLeaf(Class<?> tagClass, String descriptor) {
		// The key is looked up by class and descriptor, so callers need not know whether it was
		// qualified; an unknown tag is ignored.
		String key = findLeafKey(tagClass, descriptor);
		if (key != null) {
			leafMap.remove(key);
			controllerTree.removeLeaf(key);
		}
	}

	//
	// event methods
	//
	@Override
	public void processEvent(AppEvent appEvent) {
		// Handled once by this panel through the Tags flag. Additions insert and select a leaf,
		// single and bulk changes replace each tag's leaf, and removals drop it. A descriptor
		// change arrives as WorkOrders carrying the old descriptor. Entries of the wrong type are
		// skipped, and an event with no collection is ignored.
		EventType<? extends Event> eventType = appEvent.getEventType();
		if (!appEvent.isProcessed(ControllerEnum.Tags_c)) {
			Collection<?> ms = appEvent.getCollection(); // managed objects, i.e. Tag || WorkOrder
			if (ms != null) {
				if (logger.isDebugEnabled()) {
					logger.debug("Processing {} with collection size = {}", eventType, String.valueOf(ms.size()));
				}
				AppEventEnum type = AppEventEnum.get(eventType.getName());
				switch (type) {
					case KeywordAdded_c:
						ms.forEach(m -> { if (m instanceof Tag) addData(m); });
						appEvent.setProcessed(ControllerEnum.Tags_c, true);
						break;
					case KeywordChanged_c:
					case KeywordsChanged_c:
						ms.forEach(m -> { if (m instanceof Tag) updateData(m); });
						appEvent.setProcessed(ControllerEnum.Tags_c, true);
						break;
					case KeywordRemoved_c:
						ms.forEach(m -> { if (m instanceof Tag) removeData(m); });
						appEvent.setProcessed(ControllerEnum.Tags_c, true);
						break;
					case KeywordDescriptorChanged_c: // WorkOrder
						ms.forEach(wo -> { if (wo instanceof WorkOrder) updateData((WorkOrder) wo);});
						appEvent.setProcessed(ControllerEnum.Tags_c, true);
						break;
					default:
						if (logger.isDebugEnabled()) {
							logger.debug(MessageFormat.format(TextI18n.getString("Event.UNHANDLED"), eventType));
						}
				}
			}
		}
	}

	//
	// data that the object represents
	//

	@Override
	public <M> Boolean addData(M m) {
		// Returns TRUE for any Tag, even one that addLeaf then filters out by its class.
		Boolean success = Boolean.FALSE;
		if (m instanceof Tag) {
			addLeaf((Tag) m, true);
			success = Boolean.TRUE;
		}
		return success;
	}

	@Override
	public <M> Boolean updateData(M m) {
		// Removes and then re-adds, so the key is worked out again. A tag that was qualified only
		// because another class held its bare name gets the bare name if that other leaf is gone
		// by now.
		Boolean success = Boolean.FALSE;
		if (m instanceof Tag) {
			Tag tag = (Tag) m;
			removeLeaf(tag.getClass(), tag.getDescriptor());
			addLeaf(tag, true);
			success = Boolean.TRUE;
		}
		return success;
	}

	@Override
	public <M> Boolean removeData(M m) {
		Boolean success = Boolean.FALSE;
		if (m instanceof Tag) {
			Tag tag = (Tag) m;
			removeLeaf(tag.getClass(), tag.getDescriptor());
			success = Boolean.TRUE;
		}
		return success;
	}

	@Override
	public Boolean updateData(WorkOrder workOrder) {
		// The leaf is found under the work order's old descriptor, then re-added under a key
		// worked out from the tag's current descriptor. Nothing changes and FALSE is returned when
		// no leaf had the old descriptor.
		Boolean success = Boolean.FALSE;
		Object o = workOrder.getObject();
		if (o instanceof Tag) {
			Tag tag = (Tag) o;
			String key = findLeafKey(tag.getClass(), workOrder.getOldDescriptor());
			if (key != null) {
				leafMap.remove(key);
				controllerTree.removeLeaf(key);
				addLeaf(tag, true);
				success = Boolean.TRUE;
			}
		}
		return success;
	}

	//
	// event handler methods
	//

	@Override
	public void addEventHandlers() {
		// Both tag and keyword event types go to the same handler; processEvent tells them apart
		// by the event type's name.
		Lighthouse lh = Lighthouse.getInstance();
		lh.addEventHandler(AppEvent.TAG_EVENT_TYPE, eventHandler);
		lh.addEventHandler(AppEvent.KEYWORD_EVENT_TYPE, eventHandler);
	}

	@Override
	public void removeEventHandlers() {
		Lighthouse lh = Lighthouse.getInstance();
		lh.removeEventHandler(AppEvent.TAG_EVENT_TYPE, eventHandler);
		lh.removeEventHandler(AppEvent.KEYWORD_EVENT_TYPE, eventHandler);
	}

	//
	// representation methods
	//

	@Override
	@SuppressWarnings("unchecked")
	public <L> L createLine(String descriptor) {
		// The tree passes the text of the selected item. A leaf key gives a row with the tag's
		// name, class, alternates and user-defined flag. A group name gives its name and leaf
		// count, where the root counts every leaf and a class group counts only tags of that
		// class. Any other text returns null and is logged as a warning.
		L line = null;
		ControllerTree.TableColumnLayout layout = controllerTree.getTableColumnLayout();
		Tag tag = leafMap.get(descriptor);
		if (tag != null) {
			List<String> data = new ArrayList<>(Arrays.asList(
				tag.getDescriptor(),
				getGroupName(tag.getClass()),
				tag.getAlternatesDisplayable(),
				String.valueOf(tag.isUserDefined())));
			line = (L) Line.create(tag, data, layout);
		} else if (groupNames.contains(descriptor)) {
			long count = leafMap.values().stream()
				.filter(t -> managedObject.equals(descriptor) || getGroupName(t.getClass()).equals(descriptor)).count();
			line = (L) Line.create(descriptor, new ArrayList<>(Arrays.asList(descriptor, String.valueOf(count))), layout);
		} else if (logger.isWarnEnabled()) {
			logger.warn("Unable to retrieve managed object for: {}", descriptor);
		}
		return line;
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public String getResourceName() {
		return resourceName();
	}

	//
	// window creation
	//

	@Override
	protected int getExpandLevels() {
		// Only the root is expanded on open, so the class groups appear collapsed.
		return 1;
	}

	/**
	 * The root is added first with a null parent, so it becomes the tree root. Classes are added
	 * in name order and keep that order, since the tree appends groups without re-sorting them.
	 * Leaves are added unselected, and the later selectFirstItem picks the root.
	 */
	@Override
	protected void populate() {
		// initialize tree: managedObject is the root group, tag classes are its branches
		controllerTree.addGroup(null, managedObject);
		groupNames.add(managedObject);
		KeywordEnum.getTagClasses().stream()
			.sorted(Comparator.comparing(c -> getGroupName(c)))
			.forEach(c -> {
				addGroup(getGroupName(c));
				for (Tag tag : DbVertex.getAll(c)) {
					addLeaf(tag, false);
				}
			});
	}

	//
	// static methods
	//

	static String resourceName() { return ProvisionIf.getTagsResourceName(); }

	/**
	 * Opens the panel with a new ControllerTags for each launch, or brings the open one to the
	 * front.
	 */
	static void launch() {
		launch(resourceName(), managedObject, ControllerTags::new,
				groupColumnNames_c,
				leafColumnNames_c);
	}

	/**
	 * Returns the tree panel registered under the tags resource name, or whatever the registry
	 * yields when none is open.
	 */
	public static ControllerTree<String, ?> getController() {
		return ControllerIf.getController(resourceName());
	}
}
