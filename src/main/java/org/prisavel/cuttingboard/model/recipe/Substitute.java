/*
 * Models a substitute: a graph vertex that holds an amount, attribute and cooking-style tags, an
 * annotation and a list of Ingredient parts, and is attached to a Food through an "unavailable"
 * link. Vertices are made through DbVertex.create with the class initializer, then filled by
 * setters that write graph properties or add parts linked by ComposedOf edges that carry an index.
 * XML import does not create vertices: it builds SubstituteData and IngredientData records, which
 * create(SubstituteData) later turns into vertices. Export writes substitutes back to XML with ids
 * numbered by list position. PDF output draws every substitute of the owning food as one table,
 * using a single static ExportContext shared by all instances.
 */
package org.prisavel.cuttingboard.model.recipe;

import com.syncleus.ferma.ClassInitializer;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.util.Pair;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

import org.apache.logging.log4j.util.Strings;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.prisavel.cuttingboard.Preference;
import org.prisavel.cuttingboard.Provision;
import org.prisavel.cuttingboard.contexts.ExportContext;
import org.prisavel.cuttingboard.contexts.requests.IngredientData;
import org.prisavel.cuttingboard.contexts.requests.SubstituteData;
import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.interfaces.configuration.IngredientCoIf;
import org.prisavel.cuttingboard.interfaces.configuration.SubstituteCoIf;
import org.prisavel.cuttingboard.interfaces.operation.Pdfable;
import org.prisavel.cuttingboard.interfaces.property.TaggableIf;
import org.prisavel.cuttingboard.io.database.DbClassInitializer;
import org.prisavel.cuttingboard.io.database.DbGraphIf;
import org.prisavel.cuttingboard.io.database.link.ComposedOf;
import org.prisavel.cuttingboard.io.database.link.Replaces;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.io.formats.xml.XmlAbled;
import org.prisavel.cuttingboard.io.formats.xml.XmlImportable;
import org.prisavel.cuttingboard.io.formats.xml.XmlUtility;
import org.prisavel.cuttingboard.model.keywords.Food;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.utility.DemarcatedDescriptor;
import org.prisavel.cuttingboard.utility.language.LanguageReference;
import org.prisavel.cuttingboard.utility.language.Lit;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.prisavel.cuttingboard.utility.measure.AmountComponents;
import org.prisavel.cuttingboard.utility.measure.AmountFactory;
import org.prisavel.cuttingboard.utility.measure.FoodUnitReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vandeseer.easytable.structure.Table;

public class Substitute extends DbVertex implements Pdfable, SubstituteCoIf, TaggableIf, XmlUtility { 
	/**
	 * The lookup yields the enclosing class, so the class name, simple title and logger below all
	 * come from this one value.
	 */
	private static final Class<Substitute> class_c = (Class<Substitute>) MethodHandles.lookup().lookupClass();
	public static final String className_c = class_c.getName();
	public static final String title_c = class_c.getSimpleName();

	private static final Logger logger_c = LoggerFactory.getLogger(class_c);

	/**
	 * Runs on each vertex made through create(), so every new substitute starts with the default
	 * descriptor until a caller supplies another.
	 */
	private static final ClassInitializer<Substitute> dbInitializer_c = new DbClassInitializer<Substitute>(Substitute.class) {
		@Override
		public void initalize(Substitute frame) {
			frame.setDescriptor(frame.getDefaultDescriptor());
		}
	};

	/**
	 * Holder idiom: the JVM builds singleInstance once, when getInstance first touches this class.
	 * It is made with the constructor rather than DbVertex.create, and parseXML uses it only to
	 * read the default descriptor.
	 */
	static private class SingletonSupport {
		private static final Substitute singleInstance = new Substitute();
	}

	public static Substitute getInstance() {
		return SingletonSupport.singleInstance;
	} 

	// Define indexable interface, implement control object
	Integer index = null;

	/**
	 * The index lives only in this field; getAll and getIngredientCollection refill it from edge
	 * properties after loading.
	 */
	@Override
	public Integer getIndex() { return index; }
	@Override
	public void setIndex(Integer id) { this.index = id; }

	@Override
	public Logger getLogger() { return logger_c; }

	@Override
	public String getTitle() { return title_c; }

	@Override
	public String getDefaultDescriptor() {
		// The default descriptor is the simple class name passed through
		// DemarcatedDescriptor.delimit with a null first argument.
		return DemarcatedDescriptor.delimit(null, title_c);
	}

	@Override
	public String createBaseName() {
		Provision p = Provision.getInstance();
		// Every match of the Provision illegal-character pattern becomes an underscore; with no
		// food the base name is "".
		return getFoodDescriptor().replaceAll(p.getIllegalFilenameCharacters(), "_");
	}

	private static Substitute create() { return DbVertex.create(dbInitializer_c); }

	/**
	 * A null amount is logged and no vertex is created, so callers must handle a null return.
	 */
	static Substitute create(Amount amount) {
		Substitute substitute = null;
		if (amount != null) {
			substitute = create();
			substitute.setAmount(amount);
		} else {
			if (logger_c.isErrorEnabled())
				logger_c.error(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "lClass"));
		}
		return substitute;
	}

	static Substitute create(AmountComponents ac) {
		return create(AmountFactory.createAmount(ac));
	}

	/**
	 * id must not be null because it is unboxed; an id of 0 or less leaves the index unset. The
	 * three sets must not be null because they are dereferenced. A blank descriptor keeps the one
	 * set by the initializer.
	 */
	static Substitute create(Integer id, String descriptor, AmountComponents ac, LinkedHashSet<String> attributes, LinkedHashSet<String> cookingStyles, LinkedHashSet<IngredientData> ingredients, String annotation) {
		Substitute s = create();
		if (id > 0)
			s.setIndex(id);
		if (Strings.isNotBlank(descriptor))
			s.setDescriptor(descriptor);
		Amount amount = AmountFactory.createAmount(ac);
		if (amount != null)
			s.setAmount(amount);
		if (!attributes.isEmpty())
			s.setAttributes(attributes);
		if (!cookingStyles.isEmpty())
			s.setCookingStyles(cookingStyles);
		for (IngredientData iData : ingredients)
			s.addIngredient(iData);
		if (Strings.isNotBlank(annotation))
			s.setAnnotation(annotation);
		return s;
	}

	/**
	 * A null sData returns null. Otherwise the fields are copied and the vertex is marked
	 * resident.
	 */
	public static Substitute create(SubstituteData sData) {
		Substitute substitute = null;
		if (sData != null) {
			substitute = create();
			substitute.copy(sData);
			substitute.setResident(true);
		}
		return substitute;
	}

	/**
	 * setIngredients clears the existing ingredient parts first, so this replaces the ingredients
	 * rather than merging them. setAmount ignores null, so a null amount in sData keeps the
	 * current one.
	 */
	public void copy(SubstituteData sData) {
		setDescriptor(sData.getDescriptor());
		setAmount(sData.getAmount());
		setAttributes(sData.getAttributeDescriptors());
		setCookingStyles(sData.getCookingStyleDescriptors());
		setAnnotation(sData.getAnnotation());
		setIngredients(sData.getIngredients());
		setIndex(sData.getIndex());
	}

	// *********
	// * DISCARD
	// *********
	public Boolean discard() { 
		// success starts true. Any ingredient that fails turns it false, and the substitute vertex
		// is then kept, though ingredients already removed stay removed.
		Boolean success = Boolean.TRUE;
		String descriptor = null; 
		Food food = null;
		if (isDeletable()) {
			// Descriptor and food are read before removal, and only when debug is on, so that the
			// closing message can name them.
			if (logger_c.isDebugEnabled()) {
				descriptor = this.getDescriptor();
				food = this.getFood();
			}
			for (Ingredient ingredient : getPartsByIndex(Ingredient.class)) { 
				if (!ingredient.discard(Boolean.FALSE))
					success = Boolean.FALSE;
			}
			if (success)
				success = super.discard(Boolean.FALSE);
		} else {
			success = Boolean.FALSE;
		}
		if (logger_c.isDebugEnabled()) 
			logger_c.debug("Deletion of substitute, {}, of food, {}, from database was {}successful", descriptor, (food != null ? food.getDescriptor() : null), (success ? "" : "un"));
		return success;
	}

	public Boolean discardAndNotify() {
		// The food is read before discard so the FOOD_CHANGED event names the food this substitute
		// belonged to.
		Food food = getFood();
		Boolean success = discard();
		if (success) {
			Collection<Food> foods = new ArrayList<>(Arrays.asList(food));
			ControllerIf.fireEvent(AppEvent.FOOD_CHANGED, foods);
		}
		return success;
	}

	public Boolean isDeletable() { return true; }

	// *******
	// * MASTER AMOUNT
	// *******
	@Override
	public Amount getAmount() { return (Amount) getProperty("amount"); }
	@Override
	public void setAmount(Amount amount) { 
		if (amount != null) {
			setProperty("amount", amount);
		} else {
			if (logger_c.isErrorEnabled())
				logger_c.debug(MessageFormat.format(TextI18n.getString("System.PARAMETER_IS_NULL"), "amount"));
		}
	}
	public String getUnitName() {
		// Passing the stored value as the quantity leaves the unit name unchanged, because neither
		// plural nor singular branch matches.
		return getUnitName(getAmount().getValueAsPositiveFloat());
	}
	
	/**
	 * Example: stored 1 cup, quantity 2, so savedQuantity <= 1 and quantity > 1 and the plural is
	 * looked up; stored 3 cups, quantity 0.5, so the singular is looked up. If the lookup returns
	 * null the stored name stays. A missing amount yields "".
	 */
	private String getUnitName(double quantity) {
		String descriptor = "";
		Amount a = getAmount();
		if (a != null) {
			descriptor = a.getUnitName();
			// Check for special case
			if (!descriptor.equalsIgnoreCase("UNITLESS")) {
				Float savedQuantity = a.getValue().floatValue();
				String other = null;
				if (savedQuantity <= 1.0F && quantity > 1.0) {
					if ((other = FoodUnitReference.getPlural(descriptor)) != null ) {
						descriptor = other;
					}
				} else if (savedQuantity > 1.0F && quantity <= 1.0) {
					if ((other = FoodUnitReference.getSingular(descriptor)) != null ) {
						descriptor = other;
					}
				}
			}
		}
		return descriptor; 
	}

	public String getUnitNameForDisplay(double quantity) { 
		String descriptor = getUnitName(quantity);
		// UNITLESS is an internal marker and shows as an empty string.
		if (descriptor.equalsIgnoreCase("UNITLESS"))
			descriptor = "";
		return descriptor; 
	}

	// *******
	// * FOOD
	// *******
	@Override
	public String getFoodDescriptor() {
		Food food = getFood();
		return (food == null ? "" : food.getDescriptor());
	}
	public Food getFood() { return getUnavailable(Food.class); }
	/**
	 * The food is linked with this substitute's index as the link index. Returns true only when
	 * addUnavailable returns a link, and false for a null food.
	 */
	public Boolean setFood(Food food) {
		Boolean success = Boolean.FALSE;
		if (food != null) {
			if (this.addUnavailable(food, this.getIndex()) != null)
				success = Boolean.TRUE;
		}
		return success;
	}
	public void setFood(String descriptor) {
		setFood(Food.get(descriptor));
	}
	
	/* *************
	 * ATTRIBUTES *
	 ************* */
	@Override
	public LinkedHashSet<String> getAttributeDescriptors() { return TaggableIf.super.getAttributeDescriptors(); }

	/* *****************
	 * COOKING STYLES *
	 ***************** */
	@Override
	public LinkedHashSet<String> getCookingStyleDescriptors() { return TaggableIf.super.getCookingStyleDescriptors(); }

	// ********
	// * COMMENT
	// ********
	@Override
	public String getAnnotation() { 
		// A missing annotation reads as "". The setter stores null for blank text, so a blank
		// annotation reads back as "".
		String comment = (String) getProperty("annotation"); 
		return (comment == null ? "" : comment);
	}
	@Override
	public void setAnnotation(String comment) {
		String c = (Strings.isNotBlank(comment) ? comment : null);
		setProperty("annotation", c); 
	}

	// *****************
	// * INGREDIENT LIST
	// *****************
	@Override
	public Integer getIngredientCount() { return composedOfLinkCount(Ingredient.class); }

	public Ingredient getIngredient(Integer index) {
		return getPart(Ingredient.class, index);
	}

	/**
	 * Keys are ingredient indexes in getPartsByIndex order; two ingredients sharing an index leave
	 * only the later one in the map.
	 */
	public Map<Integer, Ingredient> getIngredients() {
		Map<Integer, Ingredient> ingredients = new LinkedHashMap<>();
		getPartsByIndex(Ingredient.class).forEach(i -> ingredients.put(i.getIndex(), i));
		return ingredients;
	}

	/**
	 * The ingredient is attached under the index it already carries, then marked resident.
	 */
	public Ingredient addIngredient(IngredientData iData) {
		Ingredient ingredient = Ingredient.create(iData);
		addPart(ingredient, ingredient.getIndex());
		ingredient.setResident(true);
		return ingredient;
	}

	/**
	 * Each map key overwrites the IngredientData index before adding, so the map keys decide the
	 * part indexes.
	 */
	public void setIngredients(Map<Integer, IngredientData> ingredients) {
		this.clearIngredients();
		for (Map.Entry<Integer, IngredientData> e : ingredients.entrySet()) { 
			Integer index = e.getKey();
			IngredientData iData = e.getValue();
			iData.setIndex(index);
			this.addIngredient(iData);
		}
	}

	private void clearIngredients() { discardParts(Ingredient.class); }

	@Override
	public Collection<? extends IngredientCoIf> getIngredientCollection() {
		// Each ingredient's index is refreshed from the "index" property on its incoming
		// ComposedOf edge, so callers see the stored order rather than a stale field.
		Collection<? extends IngredientCoIf> ingredients = getPartsByIndex(Ingredient.class)
				.stream()
				.filter(o -> Ingredient.class.isAssignableFrom(o.getClass()))
				.map(i -> { i.setIndex((Integer) i.getIncomingEdgeProperty(ComposedOf.managedObject_c, "index")); return i; })
				.collect(Collectors.toList());
		return ingredients;
	}

	/**
	 * Each ingredient is rendered by toText(1.0, null, null) and prefixed, for example "• " plus
	 * its text. The list is collected first, so all text is built when this is called, not when
	 * the stream is read.
	 */
	public Stream<String> getIngredientsStream(String prefix) {
		return getIngredientCollection()
				.stream()
				.map(i -> new StringBuffer(prefix).append(i.toText(1.0, null, null)).toString()) 
				.collect(Collectors.toList())
				.stream();
	}

	/**
	 * Debug dump of the ingredient map, one "index=descriptor" line per entry and "NULL" for an
	 * empty slot. exportXml logs it when an ingredient is missing.
	 */
	private String displayIngredients() {
		StringBuilder sb = new StringBuilder("Ingredient MAP:" + Lit.eol_c); 
		for (Map.Entry<Integer, Ingredient> entry : getIngredients().entrySet()) {
			Ingredient i = entry.getValue();
			if (i == null) {
				sb.append(entry.getKey().toString() + "=NULL" + Lit.eol_c);
			} else {
				sb.append(entry.getKey().toString() + "=" + i.getEdibleDescriptor() + Lit.eol_c);
			}
		}
		return sb.toString();
	}
 
	// * COMPARABLE
	@Override
	public int compareTo(DbVertex other) {
		// Orders by food descriptor; both substitutes need a food, and other must be a Substitute.
		return getFood().getDescriptor().compareTo(((Substitute) other).getFood().getDescriptor());
	}

	// *********   
	// * EDIBLES (ingredients link to edibles; resolve these links)
	// ********* 
	public Boolean resolveEdibles() {
		// The loop condition stops at the first ingredient whose edible cannot be resolved, so
		// later ingredients are not tried.
		Boolean success = Boolean.TRUE;
		Iterator<Ingredient> it = getIngredients().values().iterator();
		while (success && it.hasNext()) {
			Ingredient i = it.next();
			if (!i.resolveEdible()) {
				success = Boolean.FALSE;
				if (logger_c.isErrorEnabled()) logger_c.error("Substitute, <{}, {}>: unable to resolve edible for ingredient, <{},{}>", getIndex(), getDescriptor(), i.getIndex(), i.getDescriptor());
			}
		}
		return success;
	}

	// ********* 
	// * XML
	// ********* 
 
	public static LinkedHashSet<SubstituteData> parseXML(XmlImportable parent, Integer version, XMLEventReader xmlEventReader, String masterDescriptor) throws XMLStreamException {
		// Reads events up to the closing substitutes tag. Each substitute start resets the
		// gathered values, and each substitute end validates them and may add one SubstituteData.
		LinkedHashSet<SubstituteData> substitutes = new LinkedHashSet<>(Arrays.asList());
		
		LanguageReference lr = org.prisavel.cuttingboard.utility.language.LanguageReference.getInstance();
		Substitute sInstance = Substitute.getInstance();
		XMLEvent xmlEvent = null;
		String tag = null;
		Attribute idAttr = null;
		Integer id = 0;
		/* Optional node (precursor for an optional child node of ingredient) */
		AmountComponents ac = null;
		// BEGIN Property Definition
		LinkedHashSet<String> attributes = null;
		LinkedHashSet<String> cookingStyles = null;
		LinkedHashSet<IngredientData> ingredients = null;
		// END Property Definition
		String annotation = null;
		// Read once: on first boot, imports skip the duplicate check against the graph.
		Boolean isFirstBoot = Provision.isFirstBoot();

		while (xmlEventReader.hasNext()) {
			xmlEvent = xmlEventReader.nextEvent();
			if (xmlEvent.isStartElement()) {
				tag = XmlImportable.readStartTag(xmlEvent);
				switch (tag) {
					case "substitute":
						// A missing id attribute gives 0, which fails validation at the closing
						// tag.
						idAttr = xmlEvent.asStartElement().getAttributeByName(new QName("id"));
						if (idAttr != null) {
							id = Integer.parseInt(idAttr.getValue());
						} else {
							id = 0;
						}
						// Clearing these keeps values from the previous substitute from leaking
						// into this one.
						ac = null;
						attributes = null;
						cookingStyles = null;
						ingredients = null;
						annotation = null;
						break;
					// qualifiedAmount and amount both fill ac; whichever comes later in the
					// element wins.
					case "qualifiedAmount":
						ac = XmlImportable.getQualifiedAmount(version, xmlEventReader, logger_c, masterDescriptor);
						break;
					case "amount":
						ac = XmlImportable.getAmount(version, xmlEventReader, logger_c, masterDescriptor);
						break;
					case "scope":
						// A scope element starts both sets empty, so one without attributes or
						// cooking styles yields empty sets rather than null.
						attributes = new LinkedHashSet<>(Arrays.asList());
						cookingStyles = new LinkedHashSet<>(Arrays.asList());
						// Inner loop consumes events up to the scope end tag; tag values are
						// scrubbed by LanguageReference with capitalization.
						while (xmlEventReader.hasNext()) {
							xmlEvent = xmlEventReader.nextEvent();
							if (xmlEvent.isStartElement()) {
								tag = XmlImportable.readStartTag(xmlEvent);
								switch (tag) {
									case "attributes":
										attributes = lr.scrub(XmlImportable.getValues(version, xmlEventReader, "attributes", "attribute"), LanguageReference.CaseEnum.capitalize_c);
										break;
									case "cookingStyles":
										cookingStyles = lr.scrub(XmlImportable.getValues(version, xmlEventReader, "cookingStyles", "cookingStyle"), LanguageReference.CaseEnum.capitalize_c);
										break;
									default:
										XmlImportable.logImportUnknown(logger_c, tag, title_c, masterDescriptor, id);
								}
							} else if (xmlEvent.isEndElement()) {
								tag = XmlImportable.readEndTag(xmlEvent);
								if (tag.equals("scope"))
									break;
							}
						}
						break;
					case "ingredients":
						ingredients = parseIngredients(parent, version, xmlEventReader, masterDescriptor);
						break;
					case "annotation":
						annotation = XmlImportable.read(xmlEventReader, "");
						break;
					default:
						XmlImportable.logImportUnknown(logger_c, tag, title_c, masterDescriptor, null);
				}
			} else if (xmlEvent.isEndElement()) {
				tag = XmlImportable.readEndTag(xmlEvent);
				// The closing substitutes tag ends the import and leaves the reader just past it.
				if (tag.equals("substitutes")) {
					break;
				} else if (tag.equals("substitute")) {
					// Every imported substitute takes the singleton's default descriptor, so all
					// share one name here.
					String sDescriptor = sInstance.getDefaultDescriptor();
					Amount amount = AmountFactory.createAmount(ac);
					// Valid only with a positive id, an amount that AmountFactory can build and at
					// least one ingredient.
					if (id > 0 && Strings.isNotBlank(sDescriptor) && amount != null && ingredients != null && !ingredients.isEmpty()) {
						// On first boot every valid substitute is kept. Otherwise it is kept only
						// if no vertex with this descriptor exists; if one does, a duplicate is
						// logged.
						if (isFirstBoot || get(sDescriptor) == null) {
							SubstituteData sData = SubstituteData.create(id, sDescriptor, amount, attributes, cookingStyles, ingredients,
									annotation);
							if (sData != null)
								substitutes.add(sData);
						} else {
							if (!isFirstBoot)
								parent.logDuplicateDetected(title_c, sDescriptor);
						}
					} else {
						// Invalid entries are not returned; the parent records an import error
						// listing id, name, amount components and ingredients.
						parent.pegImportError(logger_c, Food.title_c, title_c, id, title_c, "invalid", Arrays.asList(
						new Pair<String, Object>("id", id),
						new Pair<String, Object>("name", sDescriptor),
						new Pair<String, Object>("amount", ac),
						new Pair<String, Object>("ingredients", ingredients)));
					}
				}
			}
		} 
		return substitutes;
	}

	/**
	 * Gathers IngredientData until the closing ingredients tag. An ingredient without an id
	 * attribute keeps the id read for the previous one.
	 */
	public static LinkedHashSet<IngredientData> parseIngredients(XmlImportable parent, Integer version, XMLEventReader xmlEventReader, String masterDescriptor) throws XMLStreamException {
		LinkedHashSet<IngredientData> ingredients = new LinkedHashSet<>(Arrays.asList());

		XMLEvent xmlEvent = null;
		String tag = null;
		Attribute idAttr = null;
		Integer id = 0;
		String descriptor = null;
		AmountComponents ac = null;
		String annotation = null;

		IngredientData iData = null;
		while (xmlEventReader.hasNext()) {
			xmlEvent = xmlEventReader.nextEvent();
			if (xmlEvent.isStartElement()) {
				tag = XmlImportable.readStartTag(xmlEvent);
				switch(tag) {
					case "ingredient":
						idAttr = xmlEvent.asStartElement().getAttributeByName(new QName("id"));
						if (idAttr != null) {
							id = Integer.parseInt(idAttr.getValue());
						}
						descriptor = null;
						ac = null;
						annotation = null;
						iData = null;
						break;
					case "name":
						descriptor = XmlImportable.read(xmlEventReader, "");
						break;
					/* Optional node (precursor for an optional child node of ingredient) */
					case "qualifiedAmount":
						ac = XmlImportable.getQualifiedAmount(version, xmlEventReader, logger_c, masterDescriptor);
						break;
					case "amount":
						ac = XmlImportable.getAmount(version, xmlEventReader, logger_c, masterDescriptor);
						break;
					case "annotation": 
						annotation = XmlImportable.read(xmlEventReader, "");
						break;
					default:							
						XmlImportable.logImportUnknown(logger_c, tag, title_c, masterDescriptor, id);
				}
			} else if (xmlEvent.isEndElement()) {
				tag = XmlImportable.readEndTag(xmlEvent);
				if (tag.equals("ingredients"))
					break;
				else if (tag.equals("ingredient")) {
					// An ingredient needs a positive id, a non-blank name and an amount to be
					// kept; otherwise the parent records an error and it is dropped.
					if (id > 0 && Strings.isNotBlank(descriptor) && ac != null ) {
						iData = IngredientData.create(id, descriptor, ac, null, annotation);
						/* Require edible definition for factories or recipes or 
						 * creating a vault. In this case, it is not needed. */
						iData.setAllowEmpty(Boolean.TRUE);
						ingredients.add(iData);
					} else {
						parent.pegImportError(logger_c, title_c, Ingredient.title_c, id, Ingredient.title_c, "invalid", Arrays.asList(
						new Pair<String, Object>("id", id),
						new Pair<String, Object>("name", descriptor),
						new Pair<String, Object>("amount", ac)));
					}
				}
			}
		}
		// An empty result is reported as an error but still returned; descriptor here holds the
		// last name read, if any.
		if (ingredients.isEmpty())
			parent.pegImportError(logger_c, parent.getClass().getSimpleName(), Ingredient.title_c, descriptor, "empty", Arrays.asList(new Pair<String, Object>("ingredients", ingredients)));
		
		return ingredients;
	}

	/* Substitutes */
	public static void exportXml(List<Substitute> substitutes, XmlAbled parent, Integer numTabsBase) throws Exception {
			// An empty list writes nothing. A null base indent, or one below noTab_c, falls back
			// to oneTab_c, and each nested level adds oneTab_c.
			Integer count = substitutes.size();
			if (count > 0) {
				Integer numTabsL1 = (numTabsBase != null && numTabsBase >= XmlAbled.noTab_c ? numTabsBase : XmlAbled.oneTab_c),
						numTabsL2 = numTabsL1 + XmlAbled.oneTab_c,
						numTabsL3 = numTabsL2 + XmlAbled.oneTab_c,
						numTabsL4 = numTabsL3 + XmlAbled.oneTab_c;
				parent.createStartElement("", "", "substitutes", numTabsL1, XmlAbled.oneEol_c);
				Integer id = 0; 
				// Ids are numbered by list position, not by stored index. id is incremented before
				// it is written, so the first substitute gets id 1.
				while (id < count) {
					Substitute s = substitutes.get(id);
					id++;	
					parent.createStartElementWithAttribute("", "", "substitute", "id", id.toString(), numTabsL2, XmlAbled.oneEol_c);
					parent.exportQualifiedAmount(parent, s.getAmount(), numTabsL3);
					// BEGIN Define list elements
					List<String> attributes = s.getAttributes().stream().map(a -> a.getDescriptor()).collect(Collectors.toList());
					List<String> cookingStyles = s.getCookingStyles().stream().map(a -> a.getDescriptor()).collect(Collectors.toList());
					// END Define list elements
					if (!attributes.isEmpty() || !cookingStyles.isEmpty()) {
						parent.createStartElement("", "", "scope", numTabsL3, XmlAbled.oneEol_c);
							parent.exportTags("attributes", "attribute", attributes, numTabsL4, true);
							parent.exportTags("cookingStyles", "cookingStyle", cookingStyles, numTabsL4, true);
						parent.createEndElement("", "", "scope", numTabsL3, XmlAbled.oneEol_c);
					}
					parent.createStartElement("", "", "ingredients", numTabsL3, XmlAbled.oneEol_c);
					Integer iCount = s.getIngredientCount();
					// Ingredients are read by 1-based position from 1 to the ComposedOf link
					// count. A position with no ingredient is logged with the map dump and
					// skipped.
					for (Integer n = 1; n <= iCount; n++) {
						Ingredient i = s.getIngredient(n);
						if (i != null) {
							i.xmlExportEssence(parent, n, numTabsL4);
						} else {
							if (logger_c.isErrorEnabled()) logger_c.error("In substitute, {}, for food, {}, ingredient {} (out of {}), is null for set: {}", s.getDescriptor(), parent.getDescriptor(), n, iCount, s.displayIngredients());
						}
					}
					parent.createEndElement("", "", "ingredients", numTabsL3, XmlAbled.oneEol_c);
					String annotation = s.getAnnotation();
					// A blank annotation is left out, and the node is written at the substitute's
					// own indent level.
					if (Strings.isNotBlank(annotation))
						parent.createNode("annotation", annotation, numTabsL2, XmlAbled.noEol_c);
					parent.createEndElement("", "", "substitute", numTabsL2, XmlAbled.oneEol_c); 
				}
				parent.createEndElement("", "", "substitutes", numTabsL1, XmlAbled.oneEol_c); 
		}
	}
 
	// ********   
	// * Methods that access public elements for graph 
	// ********   
	public static Substitute get(String descriptor) { return DbGraphIf.get(class_c, descriptor); }
	/**
	 * Each loaded substitute's index is filled from the "index" property on its outgoing Replaces
	 * edge.
	 */
	public static Collection<Substitute> getAll() { 
		List<Substitute> substitutes = DbVertex.getAll(class_c)
			.stream()
			.map(o -> o) 
			.collect(Collectors.toList());
		substitutes.stream().forEach(s -> s.setIndex((Integer)s.getOutgoingEdgeProperty(Replaces.managedObject_c, "index")));
		return substitutes; 
	}
	public static Long getCount() { return DbVertex.getDbCount(class_c); }

	// *********
	// * PDF
	// *********
	static private ExportContext exportContext = ExportContext.create();
	/**
	 * Every Substitute returns the same static context, so fonts and the current Y position are
	 * shared across instances.
	 */
	@Override
	public ExportContext getExportContext() { return exportContext; }

	/**
	 * Column width fractions add up to 1.0: 0.04+0.10+0.13+0.14+0.14+0.45.
	 */
	final static List<TableColumn> tableColumns_c = new ArrayList<>(Arrays.asList(
		new TableColumn("Id", 0.04F),
		new TableColumn("Amount", 0.10F),
		new TableColumn("Ingredients", 0.13F),
		new TableColumn("Cooking Style", 0.14F),
		new TableColumn("Attributes", 0.14F),
		new TableColumn("Annotation", 0.45F)
	));
	@Override
	public Boolean generatePdf(PDDocument pdDocument, PDRectangle mediaBox, PDPageContentStream cs) {
		Boolean success = Boolean.TRUE;
		ExportContext eContext = getExportContext();
		eContext.initializeFont(Preference.getInstance().getOutputFont());
		Float endOfSectionSpacer = Pdfable.getEndOfSectionSpacer(eContext.getFontRegular());

		Float startY = null;
		Food food = getFood();
		if (food != null) {
			Float startX = Pdfable.lrMargin_c;
			startY = eContext.getY();
		
			Table.TableBuilder sTb = createTable(food.getDescriptor(), null, tableColumns_c);
				
			Integer index; 
			Amount amount; 
			String indexText = null, amountText = null, ingredientText = "",
				cookingStyleText = null, attributeText = null, annotationText = null;
			String text = "";

			Collection<? extends Substitute> substitutes = food.getSubstituteCollection();
			for (Substitute substitute : substitutes) {
				// startY comes from the context before the loop, so this break matters only when
				// getY returned null.
				if (startY == null)
					break;
				indexText = ((index = substitute.getIndex()) == null ? "" : index.toString());
				amountText = ((amount = substitute.getAmount()) == null ? "" : amount.getText());
				cookingStyleText = ((text = substitute.getCookingStyleDescriptorAsTextLine()).isEmpty() ? "" : text);
				attributeText = ((text = substitute.getAttributesDescriptorAsTextLine()).isEmpty() ? "" : text);
				annotationText = ((text = substitute.getAnnotation()).isEmpty() ? "" : text);

				// The summary row leaves the Ingredients column empty; ingredients follow as their
				// own rows.
				sTb.addRow(createRowSpanner(2,2, indexText, amountText, ingredientText, cookingStyleText, attributeText, annotationText));

				// Each ingredient line gets a bullet prefix, is trimmed and becomes a row built
				// with 3 and the column count.
				substitute.getIngredientsStream("\u2022  ").forEach(i -> sTb.addRow(createRowSpanner(i.trim(), 3, tableColumns_c.size())));
			}
			Table servingsTable = sTb.build();

			// The table starts one end-of-section spacer below the current Y; the Y it returns
			// becomes the context's new position.
			startY = drawTable(pdDocument, mediaBox, cs, servingsTable, startX, startY - endOfSectionSpacer, tbMargin_c);
		}

		// A null Y, whether from a missing food or from drawing, reports failure and leaves the
		// context Y unchanged.
		if (startY == null)
			success = Boolean.FALSE;
		else 
			eContext.setY(startY);
		return success;
	}
 
}
