package org.prisavel.cuttingboard.ui.artifact;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Tab;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.prisavel.cuttingboard.contexts.view.LineIf;
import org.prisavel.cuttingboard.model.cooking.CrFactor;
import org.prisavel.cuttingboard.utility.Utility;
import org.slf4j.Logger;

/**
 * Binds a {@link TableView} to a set of managed objects: keeps the managed objects (keyed by descriptor)
 * and their table rows (lines), which are the table's items.
 * <P>
 * Lines are built through the line class's static factory <code>create(createArgClass)</code>
 * and refreshed through {@link LineIf#update(Object)}.
 *
 * @param <M> - managed object type
 * @param <L> - line (row) type
 */
public class Artifact<M, L extends LineIf<M>> {

	private final Class<M> managedClass;
	private final Class<L> lineClass;
	private final Class<?> createArgClass;
	private final Logger logger;
	private final TableView<L> tableView;
	private final Tab tab;
	private final Boolean refreshOnSelection;

	private final Map<String, M> managedMap = new LinkedHashMap<>();
	private final Map<String, L> lineMap = new LinkedHashMap<>();
	private final ObservableList<L> lines = FXCollections.observableArrayList();
	private Method createMethod;

	public Artifact(Class<? extends M> managedClass, Class<L> lineClass, Class<?> createArgClass, Logger logger, TableView<L> tableView) {
		this(managedClass, lineClass, createArgClass, logger, tableView, null, false);
	}

	public Artifact(Class<? extends M> managedClass, Class<L> lineClass, Class<?> createArgClass, Logger logger, TableView<L> tableView, Tab tab) {
		this(managedClass, lineClass, createArgClass, logger, tableView, tab, false);
	}

	/**
	 * @param refreshOnSelection - when true, the lines are refreshed from their managed objects each time the tab is selected
	 */
	@SuppressWarnings("unchecked")
	public Artifact(Class<? extends M> managedClass, Class<L> lineClass, Class<?> createArgClass, Logger logger, TableView<L> tableView, Tab tab, Boolean refreshOnSelection) {
		this.managedClass = (Class<M>) managedClass;
		this.lineClass = lineClass;
		this.createArgClass = createArgClass;
		this.logger = logger;
		this.tableView = tableView;
		this.tab = tab;
		this.refreshOnSelection = Boolean.TRUE.equals(refreshOnSelection);

		try {
			createMethod = lineClass.getMethod("create", createArgClass);
		} catch (NoSuchMethodException e) {
			createMethod = null;
		}
		if (tableView != null) {
			tableView.setItems(lines);
		}
		if (this.refreshOnSelection && tab != null) {
			tab.selectedProperty().addListener((ov, was, now) -> { if (now) refreshAll(); });
		}
	}

	public Class<M> getManagedClass() {
		return managedClass;
	}

	//
	// managed objects
	//

	/**
	 * Adds the managed object and its line; an object with the same descriptor is replaced.
	 */
	public L addManaged(M m) {
		L line = null;
		if (m != null) {
			String descriptor = descriptorOf(m);
			L oldLine = lineMap.get(descriptor);
			line = createLine(m);
			if (line != null) {
				managedMap.put(descriptor, m);
				lineMap.put(descriptor, line);
				int index = oldLine != null ? lines.indexOf(oldLine) : -1;
				if (index >= 0) {
					lines.set(index, line);
				} else {
					lines.add(line);
				}
			}
		}
		return line;
	}

	/**
	 * Updates the line of the managed object if present, otherwise adds it.
	 */
	public L updateManaged(M m) {
		L line = null;
		if (m != null) {
			String descriptor = descriptorOf(m);
			line = lineMap.get(descriptor);
			if (line != null) {
				managedMap.put(descriptor, m);
				line.update(m);
				tableView.refresh();
			} else {
				line = addManaged(m);
			}
		}
		return line;
	}

	/**
	 * Refreshes the line of the managed object, only if present.
	 */
	public void updateLine(M m) {
		if (m != null) {
			String descriptor = descriptorOf(m);
			L line = lineMap.get(descriptor);
			if (line != null) {
				managedMap.put(descriptor, m);
				line.update(m);
				tableView.refresh();
			}
		}
	}

	/**
	 * Replaces the line known by the old descriptor with one for the (renamed) managed object, in place.
	 *
	 * @return the new line, or null if the old descriptor is unknown
	 */
	public L replaceLine(String oldDescriptor, M m) {
		L line = null;
		if (oldDescriptor != null && m != null && lineMap.containsKey(oldDescriptor)) {
			L oldLine = lineMap.remove(oldDescriptor);
			managedMap.remove(oldDescriptor);
			removeManaged(descriptorOf(m));	// a line added under the new descriptor before this rename
			line = createLine(m);
			if (line != null) {
				String descriptor = descriptorOf(m);
				managedMap.put(descriptor, m);
				lineMap.put(descriptor, line);
				int index = lines.indexOf(oldLine);
				if (index >= 0) {
					lines.set(index, line);
				} else {
					lines.add(line);
				}
			} else {
				lines.remove(oldLine);
			}
		}
		return line;
	}

	public Boolean exists(M m) {
		return m != null && managedMap.containsKey(descriptorOf(m));
	}

	public void removeManaged(M m) {
		if (m != null) {
			removeManaged(descriptorOf(m));
		}
	}

	public void removeManaged(String descriptor) {
		if (descriptor != null) {
			managedMap.remove(descriptor);
			L line = lineMap.remove(descriptor);
			if (line != null) {
				lines.remove(line);
			}
		}
	}

	/**
	 * Removes the line and its managed object.
	 */
	public void removeLine(L line) {
		if (line != null) {
			String key = null;
			for (Map.Entry<String, L> e : lineMap.entrySet()) {
				if (e.getValue() == line) {
					key = e.getKey();
					break;
				}
			}
			if (key != null) {
				lineMap.remove(key);
				managedMap.remove(key);
			}
			lines.remove(line);
		}
	}

	public M getManaged(String descriptor) {
		return descriptor != null ? managedMap.get(descriptor) : null;
	}

	public List<M> getAllManaged() {
		return new ArrayList<>(managedMap.values());
	}

	/**
	 * Replaces all managed objects (and lines) with the given ones.
	 */
	public void setAllManaged(Collection<? extends M> ms) {
		clearAllManaged();
		if (ms != null) {
			ms.forEach(this::addManaged);
		}
		sort();
	}

	public void clearAllManaged() {
		managedMap.clear();
		lineMap.clear();
		lines.clear();
	}

	public Integer getManagedCount() {
		return managedMap.size();
	}

	//
	// lines
	//

	/**
	 * Removes the lines from the table, keeping the managed objects.
	 */
	public void clearLines() {
		lineMap.clear();
		lines.clear();
	}

	/**
	 * Rebuilds every line from its managed object.
	 */
	public void repopulateLines() {
		clearLines();
		List<M> ms = new ArrayList<>(managedMap.values());
		managedMap.clear();
		ms.forEach(this::addManaged);
		sort();
	}

	public ObservableList<L> getLines() {
		return lines;
	}

	public List<L> getSelectedItems() {
		return new ArrayList<>(tableView.getSelectionModel().getSelectedItems());
	}

	public List<M> getSelectedManaged() {
		List<M> ms = new ArrayList<>();
		for (L line : tableView.getSelectionModel().getSelectedItems()) {
			if (line != null) {
				M m = line.getManaged();
				if (m == null) {
					m = managedMap.get(line.getDescriptor());
				}
				if (m != null) {
					ms.add(m);
				}
			}
		}
		return ms;
	}

	public M getFirstSelectedManaged() {
		List<M> ms = getSelectedManaged();
		return ms.isEmpty() ? null : ms.get(0);
	}

	public void selectAll() {
		tableView.getSelectionModel().selectAll();
	}

	public void addSortOrder(TableColumn<L, ?> column) {
		if (column != null && !tableView.getSortOrder().contains(column)) {
			tableView.getSortOrder().add(column);
		}
	}

	public void sort() {
		tableView.sort();
	}

	/**
	 * Updates every line from its managed object and redraws the table.
	 */
	public void refreshAll() {
		for (Map.Entry<String, L> e : lineMap.entrySet()) {
			M m = managedMap.get(e.getKey());
			if (m != null) {
				try {
					e.getValue().update(m);
				} catch (Exception ex) {
					Utility.logException(ex);
				}
			}
		}
		tableView.refresh();
	}

	public void scrollTo(L line) {
		if (line != null) {
			tableView.scrollTo(line);
		}
	}

	public TableView<L> getTableView() {
		return tableView;
	}

	public Tab getTab() {
		return tab;
	}

	//
	// private methods
	//

	private L createLine(M m) {
		L line = null;
		try {
			Method method = createMethod;
			if (method == null || !method.getParameterTypes()[0].isInstance(m)) {
				method = findCreateMethod(m.getClass());
			}
			if (method != null) {
				line = lineClass.cast(method.invoke(null, m));
			} else if (logger.isErrorEnabled()) {
				logger.error("No {}.create({}) method", lineClass.getSimpleName(), m.getClass().getSimpleName());
			}
		} catch (Exception e) {
			Utility.logException(e);
		}
		return line;
	}

	private Method findCreateMethod(Class<?> argClass) {
		Method found = null;
		for (Method method : lineClass.getMethods()) {
			if (method.getName().equals("create") && Modifier.isStatic(method.getModifiers())
					&& method.getParameterCount() == 1 && method.getParameterTypes()[0].isAssignableFrom(argClass)
					&& lineClass.isAssignableFrom(method.getReturnType())) {
				found = method;
				break;
			}
		}
		return found;
	}

	// the key of a managed object: its descriptor; cooking-reference factors share descriptors, so theirs is qualified
	private static String descriptorOf(Object m) {
		String descriptor = null;
		if (m instanceof CrFactor f) {
			return f.getClass().getSimpleName() + ":" + f.getFoodGroupCode() + ":" + f.getDescriptor() + ":" + f.getCookingMethod();
		}
		try {
			Method method = m.getClass().getMethod("getDescriptor");
			method.trySetAccessible();
			descriptor = (String) method.invoke(m);
		} catch (Exception e) {
			Utility.logException(e);
		}
		return descriptor;
	}
}
