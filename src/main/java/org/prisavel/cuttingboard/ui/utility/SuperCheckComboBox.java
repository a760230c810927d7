package org.prisavel.cuttingboard.ui.utility;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.util.StringConverter;

import org.controlsfx.control.CheckComboBox;
import org.prisavel.cuttingboard.model.keywords.Category;
import org.prisavel.cuttingboard.model.keywords.CookingStyle;
import org.prisavel.cuttingboard.model.keywords.Course;
import org.prisavel.cuttingboard.model.keywords.Cuisine;
import org.prisavel.cuttingboard.model.keywords.Custom;
import org.prisavel.cuttingboard.model.keywords.Diet;
import org.prisavel.cuttingboard.model.keywords.DishType;
import org.prisavel.cuttingboard.model.keywords.Effect;
import org.prisavel.cuttingboard.model.keywords.Keyword;
import org.prisavel.cuttingboard.model.keywords.Occasion;
import org.prisavel.cuttingboard.model.keywords.Seasonal;
import org.prisavel.cuttingboard.utility.ManagedObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Check-box twin of {@link SuperComboBox}: a {@link CheckComboBox} of the tags of the class named by its
 * {@link ManagedIdEnum}, shown by descriptor; a listener follows the checked items.
 *
 * @param <T> - tag type
 */
public class SuperCheckComboBox<T> extends CheckComboBox<T> {

	// Logging
	private static final Class<?> class_c = MethodHandles.lookup().lookupClass();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);
	private static final String title_c = class_c.getSimpleName();

	/** The managed id for this combo box. */
	private ManagedIdEnum managedId = null;

	/** The base descriptor for this object. */
	private String descriptor = null;

	public SuperCheckComboBox() {
		super();
		setConverter(new StringConverter<T>() {
			@Override
			public String toString(T item) {
				return item instanceof Keyword k ? k.getDescriptor() : (item != null ? item.toString() : "");
			}

			@Override
			public T fromString(String string) {
				return null;
			}
		});
	}

	public ManagedIdEnum getManagedId() {
		return managedId;
	}

	public String getDescriptor() {
		return descriptor;
	}

	/**
	 * Loads the tags of the class selected by the id and installs the listener on the checked items.
	 *
	 * @param context - the managed object kind owning the combo box (part of its descriptor)
	 * @param id - selects the tag class
	 * @param listener - follows the checked items
	 */
	@SuppressWarnings("unchecked")
	public void initialize(final ManagedObject.ManagedObjectEnum context, final ManagedIdEnum id, final ListChangeListener<T> listener) {
		managedId = id;
		descriptor = (context != null ? context.getValue() + "." : "") + (id != null ? id.getName() + "." : "") + title_c;

		List<T> items = new ArrayList<>();
		Collection<?> tags = getTags(id);
		if (tags != null) {
			tags.forEach(t -> items.add((T) t));
		}
		items.sort(Comparator.comparing(t -> getConverter().toString(t), String.CASE_INSENSITIVE_ORDER));
		getItems().setAll(FXCollections.observableArrayList(items));

		if (logger_c.isDebugEnabled()) {
			logger_c.debug("{}: {} items", descriptor, items.size());
		}
		if (listener != null) {
			getCheckModel().getCheckedItems().addListener(listener);
		}
	}

	/**
	 * Checks the given item.
	 */
	public void check(T item) {
		if (item != null) {
			getCheckModel().check(item);
		}
	}

	private static Collection<?> getTags(final ManagedIdEnum id) {
		Collection<?> tags = null;
		if (id != null) {
			switch (id) {
				case categoryId_c -> tags = Category.getAll();
				case cookingStyleId_c -> tags = CookingStyle.getAll();
				case courseId_c -> tags = Course.getAll();
				case cuisineId_c -> tags = Cuisine.getAll();
				case customId_c -> tags = Custom.getAll();
				case dietId_c -> tags = Diet.getAll();
				case dishTypeId_c -> tags = DishType.getAll();
				case effectId_c -> tags = Effect.getAll();
				case occasionId_c -> tags = Occasion.getAll();
				case seasonalId_c -> tags = Seasonal.getAll();
				default -> {
					if (logger_c.isWarnEnabled()) {
						logger_c.warn("No tags for id: {}", id);
					}
				}
			}
		}
		return tags;
	}
}
