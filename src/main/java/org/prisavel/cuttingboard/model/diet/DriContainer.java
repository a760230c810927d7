/*
 * Keeps dietary-reference-intake settings in one graph-database vertex: persisted properties
 * (source lists, a nutrient-to-unit map, group names and per-category nutrient name sets) plus
 * in-memory fields (user population, age and weight units, demographic entries) that are rebuilt
 * on load. getInstance finds the vertex by its singleton descriptor, or creates and stamps it, and
 * then runs initialize on whichever vertex it got. Each add or set helper reads a stored
 * collection, changes it and writes it back through setProperty. Amount lookups join a unit name
 * from the map with a quantity from the mineral or vitamin tables. XML import and export walk the
 * same nested element names and hand each category to its own class.
 */
package org.prisavel.cuttingboard.model.diet;

import com.syncleus.ferma.ClassInitializer;
import com.syncleus.ferma.annotations.GraphElement;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.Preference;
import org.prisavel.cuttingboard.interfaces.operation.SingletonIf;
import org.prisavel.cuttingboard.io.database.DbClassInitializer;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.io.formats.xml.XmlAbled;
import org.prisavel.cuttingboard.io.formats.xml.XmlExportable;
import org.prisavel.cuttingboard.io.formats.xml.XmlImportable;
import org.prisavel.cuttingboard.utility.language.LanguageReference;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.prisavel.cuttingboard.utility.measure.AmountFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class reflects a generic table in a graph database. It utilizes Ferma for
 * interaction of the software with a TinkerPop graph database. A Singleton pattern has
 * been applied.
 */
@GraphElement
public final class DriContainer extends DbVertex implements SingletonIf {
	/**
	 * The class object itself, taken from the lookup's class; it is also the lock used by
	 * getInstance.
	 */
	private static final Class<DriContainer> class_c =
			(Class<DriContainer>) MethodHandles.lookup().lookupClass();

	public static final String	title_c	= class_c.getSimpleName();
	/**
	 * The descriptor "SINGLETON.DriContainer" that marks the one vertex get() looks for; it
	 * differs from title_c, which the initializer writes.
	 */
	private static final String singletonDescriptor_c = "SINGLETON." + title_c;

	private static final Logger logger_c = LoggerFactory.getLogger(class_c);

	@Override
	public Logger getLogger() {
		return logger_c;
	}

	@Override
	public void untether() {
		// Drops only the cached reference. The next getInstance loads the vertex from the database
		// again and reruns initialize.
		singleInstance = null;
	}

	/**
	 * Runs when create() makes a new vertex. Each source list gets one blank entry and each name
	 * set or map starts empty, so the add and set helpers always have a collection to change. The
	 * unit map is a TreeMap, so its keys are held in sorted order.
	 */
	private static final ClassInitializer<DriContainer> dbInitializer_c =
			new DbClassInitializer<DriContainer>(DriContainer.class) {

				@Override
				public void initalize(DriContainer c) {
					// getInstance overwrites this descriptor with singletonDescriptor_c right
					// after creation; without that, get() would not find the vertex again.
					c.setDescriptor(title_c);
					c.setCalorieSource(new ArrayList<>(Arrays.asList("")));
					c.setMacroNutrientSource(new ArrayList<>(Arrays.asList("")));
					c.setMineralSource(new ArrayList<>(Arrays.asList("")));
					c.setVitaminSource(new ArrayList<>(Arrays.asList("")));
					c.setAminoAcidSource(new ArrayList<>(Arrays.asList("")));
					c.setNutrientUnitNames(new TreeMap<>());
					c.setGroups(new HashSet<>());
					c.setCalorieNames(new HashSet<>());
					c.setMacroNutrientNames(new HashSet<>());
					c.setMineralNames(new HashSet<>());
					c.setVitaminNames(new HashSet<>());
					c.setAminoAcidNames(new HashSet<>());
				}
			};

	// TODO: How should userpopulation be better initialized?
	private Population userPopulation;
	/**
	 * These fields are not written with setProperty, so they live only in memory and are rebuilt
	 * by initialize each time the singleton is loaded.
	 */
	private Set<String> ageUnits;
	private Set<String> weightUnits;
	private Set<DriDemographical> driNutrientIfs;

	/**
	 * Builds the in-memory state from the current Preference. Minimum and maximum age are both the
	 * preferred age, so the population covers that one age only.
	 */
	private void initialize() {
		Preference p = Preference.getInstance();
		userPopulation = Population.create(
				p.getGroup(),
				p.getAge(), p.getAge(),
				p.getAgeUnit(),
				true
		);
		// Unit names are stored in capitalized form, the same form addGroup and isGroup use for
		// group names.
		this.ageUnits = new HashSet<>(Arrays.asList(
				LanguageReference.capitalize("MONTH"),
				LanguageReference.capitalize("YEAR")
		));
		this.weightUnits = new HashSet<>(Arrays.asList(
				LanguageReference.capitalize("KILOGRAM")
		));
	}

	private volatile static DriContainer singleInstance = null;

	/**
	 * Uses double-checked locking on a volatile field, so only one thread loads or creates the
	 * vertex. initialize runs whether the vertex was found or newly made.
	 */
	public static DriContainer getInstance() {
		if (null == singleInstance) {
			synchronized (class_c) {
				if (null == singleInstance) {
					singleInstance	= get();
					if (null == singleInstance) {
						singleInstance = create();
						singleInstance.setDescriptor(singletonDescriptor_c);
					}
					singleInstance.initialize();
				}
			}
		}
		return singleInstance;
	}

	@Override
	public String getTitle() {
		return title_c;
	}

	private static DriContainer get() {
		return get(class_c, singletonDescriptor_c);
	}

	public static List<DriContainer> getAll() {
		// Returns every vertex of this class in the database, not only the one marked with the
		// singleton descriptor.
		return getAll(class_c).stream().collect(Collectors.toList());
	}

	public ArrayList<String> getCalorieSource() {
		return getProperty("calorieSource");
	}

	public void setCalorieSource(ArrayList<String> source) {
		setProperty("calorieSource", source);
	}

	public ArrayList<String> getMacroNutrientSource() {
		return getProperty("macroNutrientSource");
	}

	public void setMacroNutrientSource(ArrayList<String> source) {
		setProperty("macroNutrientSource", source);
	}

	public ArrayList<String> getMineralSource() {
		return getProperty("mineralSource");
	}

	public void setMineralSource(ArrayList<String> source) {
		setProperty("mineralSource", source);
	}

	public ArrayList<String> getVitaminSource() {
		return getProperty("vitaminSource");
	}

	public void setVitaminSource(ArrayList<String> source) {
		setProperty("vitaminSource", source);
	}

	public ArrayList<String> getAminoAcidSource() {
		return getProperty("aminoAcidSource");
	}

	public void setAminoAcidSource(ArrayList<String> source) {
		setProperty("aminoAcidSource", source);
	}

	public Population getUserPopulation() {
		return userPopulation;
	}

	protected void setUserPopulation(Population p) {
		this.userPopulation = p;
	}

	public Map<String,String> getNutrientUnitNames() {
		return getProperty("nutrientUnitNames");
	}

	public void setNutrientUnitNames(Map<String,String> map) {
		setProperty("nutrientUnitNames", map);
	}

	public Set<String> getGroups() {
		return getProperty("groups");
	}

	public void setGroups(Set<String> groups) {
		setProperty("groups", groups);
	}

	public Set<String> getAgeUnits() {
		return ageUnits;
	}

	public void setAgeUnits(Set<String> ageUnits) {
		this.ageUnits = ageUnits;
	}

	public Set<String> getWeightUnits() {
		return weightUnits;
	}

	public void setWeightUnits(Set<String> ageUnits) {
		this.weightUnits = ageUnits;
	}

	public Set<String> getActivityLevels() {
		// Comes from the enum, not from the vertex, so no setter exists for it.
		return ActivityLevelEnum.getActivityLevels();
	}

	public Set<String> getCalorieNames() {
		return getProperty("calorieNames");
	}

	public void setCalorieNames(Set<String> names) {
		setProperty("calorieNames", names);
	}

	public Set<String> getMacroNutrientNames() {
		return getProperty("macroNutrientNames");
	}

	public void setMacroNutrientNames(Set<String> names) {
		setProperty("macroNutrientNames", names);
	}

	public Set<String> getMineralNames() {
		return getProperty("mineralNames");
	}

	public void setMineralNames(Set<String> names) {
		setProperty("mineralNames", names);
	}

	public Set<String> getVitaminNames() {
		return getProperty("vitaminNames");
	}

	public void setVitaminNames(Set<String> names) {
		setProperty("vitaminNames", names);
	}

	public Set<String> getAminoAcidNames() {
		return getProperty("aminoAcidNames");
	}

	public void setAminoAcidNames(Set<String> names) {
		setProperty("aminoAcidNames", names);
	}

	public Set<DriDemographical> getDriNutrientIfs() {
		return driNutrientIfs;
	}

	public void setDriNutrientIfs(Set<DriDemographical> drins) {
		this.driNutrientIfs = drins;
	}

	private static DriContainer create() {
		return DbVertex.create(dbInitializer_c);
	}

	/**
	 * Keys are stored upper-cased, so the name is upper-cased before lookup. For example, "sodium"
	 * finds the entry stored under "SODIUM". A null name gives null.
	 */
	public String getUnitName(String nutrientName) {
		String unitName = null;

		if (null != nutrientName) {
			unitName = getNutrientUnitNames().get(nutrientName.toUpperCase());
		}

		return unitName;
	}

	/**
	 * Keys are upper-cased and unit names lower-cased, so setUnitName("Iron", "MG") stores "IRON"
	 * -> "mg". Blank or null input changes nothing and returns false.
	 */
	Boolean setUnitName(String nutrientName, String unitName) {
		Boolean success = false;

		if (Strings.isNotBlank(nutrientName) && Strings.isNotBlank(unitName)) {
			Map<String,String> map = getNutrientUnitNames();
			map.put(nutrientName.toUpperCase(), unitName.toLowerCase());
			setNutrientUnitNames(map);
			success	= true;
		}
		return success;
	}
	/**
	 * Moves the unit under a new upper-cased key. If the old key is absent, remove returns null
	 * and the new key is stored with a null unit. If old and new names are equal, the entry is
	 * removed and then put back.
	 */
	Boolean replaceUnitNameKey(String oldNutrientName, String newNutrientName) {
		Boolean success = false;

		if (Strings.isNotBlank(oldNutrientName) && Strings.isNotBlank(newNutrientName)) {
			String oldName = oldNutrientName.toUpperCase();
			String newName = newNutrientName.toUpperCase();

			Map<String,String> map = getNutrientUnitNames();
			String unitName = map.remove(oldName);
			map.put(newName, unitName);
			setNutrientUnitNames(map);
			success	= true;
		}
		return success;
	}

	/**
	 * Stores the capitalized form, and isGroup capitalizes its argument the same way. The set is
	 * written back only when the add changed it, so a duplicate returns false with no write.
	 */
	private Boolean addGroup(String descriptor) {
		Boolean success = false;

		if (Strings.isNotBlank(descriptor)) {
			Set<String> groups = getGroups();
			success = groups.add(LanguageReference.capitalize(descriptor));
			if (success) {
				setGroups(groups);
			}
		}
		return success;
	}

	public Boolean isGroup(String descriptor) {
		Boolean success = false;

		if (null != descriptor) {
			success = getGroups().contains(LanguageReference.capitalize(descriptor));
		}
		return success;
	}

	/**
	 * Names are stored upper-cased; a name already present returns false and the property is not
	 * rewritten.
	 */
	Boolean addCalorieName(String descriptor) {
		Boolean success = false;

		if (Strings.isNotBlank(descriptor)) {
			Set<String> names = getCalorieNames();
			success = names.add(descriptor.toUpperCase());
			if (success) {
				setCalorieNames(names);
			}
		}
		return success;
	}
	private Boolean isCalorie(String descriptor) {
		Boolean success = false;

		if ( null != descriptor ) {
			success = getCalorieNames().contains(descriptor.toUpperCase());
		}
		return success;
	}

	Boolean addMacroNutrientName(String descriptor) {
		Boolean success = false;

		if (Strings.isNotBlank(descriptor)) {
			Set<String> names = getMacroNutrientNames();
			success = names.add(descriptor.toUpperCase(Locale.ROOT));
			if (success) {
				setMacroNutrientNames(names);
			}
		}
		return success;
	}
	private Boolean isMacroNutrient(String descriptor) {
		Boolean success = false;

		if ( null != descriptor ) {
			success = getMacroNutrientNames().contains(descriptor.toUpperCase());
		}
		return success;
	}

	Boolean addMineralName(String descriptor) {
		Boolean success = false;

		if (Strings.isNotBlank(descriptor)) {
			Set<String> names = getMineralNames();
			success = names.add(descriptor.toUpperCase());
			if (success) {
				setMineralNames(names);
			}
		}
		return success;
	}

	private Boolean isMineral(String descriptor) {
		Boolean success = false;

		if ( null != descriptor ) {
			success = getMineralNames().contains(descriptor.toUpperCase());
		}
		return success;
	}

	Boolean addVitaminName(String descriptor) {
		Boolean success = false;

		if (Strings.isNotBlank(descriptor)) {
			Set<String> names = getVitaminNames();
			success = names.add(descriptor.toUpperCase());
			if (success) {
				setVitaminNames(names);
			}
		}
		return success;
	}
	private Boolean isVitamin(String descriptor) {
		Boolean success = false;

		if ( null != descriptor ) {
			success = getVitaminNames().contains(descriptor.toUpperCase());
		}
		return success;
	}

	Boolean addAminoAcidName(String descriptor) {
		Boolean success = false;

		if (Strings.isNotBlank(descriptor)) {
			Set<String> names = getAminoAcidNames();
			success = names.add(descriptor.toUpperCase());
			if (success) {
				setAminoAcidNames(names);
			}
		}
		return success;
	}
	private Boolean isAminoAcid(String descriptor) {
		Boolean success = false;

		if ( null != descriptor) {
			success = getAminoAcidNames().contains(descriptor.toUpperCase());
		}
		return success;
	}

	/**
	 * Each descriptor is compared exactly with the stored keys, which setUnitName always
	 * upper-cases. Descriptors must therefore be upper case to match. Null or empty input gives an
	 * empty list.
	 */
	public LinkedList<Dri.NutrientUnit> getUnits(Set<String> descriptors) {
		LinkedList<Dri.NutrientUnit> driUnits = new LinkedList<>();

		if (null != descriptors && !descriptors.isEmpty()) {
			for (Map.Entry<String,String> e : getNutrientUnitNames().entrySet()) {
				String name      = e.getKey();
				String unitName = e.getValue();

				if (descriptors.contains(name)) {
					driUnits.add(new Dri.NutrientUnit(name, unitName));
				}
			}
		}
		return driUnits;
	}

	/**
	 * Minerals are checked before vitamins, so a name known to both tables is read only from the
	 * mineral table. A nutrient in neither table, or a population with no table, gives null.
	 */
	private Float getQuantity(String populationDescriptor, String nutrientDescriptor) {
		Float quantity = null;

		if (null != populationDescriptor && null != nutrientDescriptor) {
			DriMinerals driMineral;
			DriVitamins driVitamin;
			if (DriMinerals.exists(nutrientDescriptor)) {
				driMineral = DriMinerals.getDriMinerals(populationDescriptor);
				if (null != driMineral) {
					quantity = driMineral.getQuantity(nutrientDescriptor);
				}
			} else if (DriVitamins.exists(nutrientDescriptor)) {
				driVitamin = DriVitamins.getDriVitamins(populationDescriptor);
				if (null != driVitamin) {
					quantity = driVitamin.getQuantity(nutrientDescriptor);
				}
			}
		}
		return quantity;
	}

	/**
	 * Returns null unless both a unit name and a quantity are found. For example, a stored "IRON"
	 * -> "mg" unit and a mineral quantity of 8.0 give an Amount of 8.0 mg.
	 */
	public Amount getAmount(String populationDescriptor, String nutrientDescriptor) {
		Amount amount = null;
		String unitName = getUnitName(nutrientDescriptor);
		Float quantity  = getQuantity(populationDescriptor, nutrientDescriptor);

		if (null != quantity && null != unitName) {
			amount = AmountFactory.createAmount(quantity, unitName);
		}
		return amount;
	}

	/**
	 * Changes the shared population in memory and then saves this vertex.
	 */
	public void setUserGroup(String section) {
		userPopulation.setSection(section);
		save();
	}

	public void setUserAge(Integer age) {
		setUserAge(Double.valueOf(age),
				userPopulation.getAgeUnit());
	}
	/**
	 * Keeps the current numeric minimum age and pairs it with the new unit name. A population at
	 * 30 with "YEAR" becomes 30 with the new unit.
	 */
	public void setUserAgeUnit(String unitName) {
		setUserAge(Double.valueOf(userPopulation.getMinimumAgeAmt().getValue().doubleValue()),
				unitName);
	}
	/**
	 * The same Amount is used as both minimum and maximum, so the population stays pinned to a
	 * single age.
	 */
	private void setUserAge(Double age, String unitName) {
		Amount amount = AmountFactory.createTime(age, unitName);
		userPopulation.setMinimumAgeAmt(amount);
		userPopulation.setMaximumAgeAmt(amount);
		save();
	}

	public Integer getDefaultCalories() {
		return DriCalories.getCaloriesQuantity(getUserPopulation());
	}
	/**
	 * Returns null when no macronutrient entry matches the user population. Calories come from
	 * getDefaultCalories and sodium from getDefaultSodium, which may itself be null.
	 */
	public DietaryReference.DriSummary getDefaultDriSummary() {
		DietaryReference.DriSummary driSummary = null;
		DietaryReference.DriSummary macros = DriMacroNutrients.getMacroNutrients(getUserPopulation());
		if (null != macros) {
			driSummary = new DietaryReference.DriSummary(
					getDefaultCalories().floatValue(),
					macros.fat(),
					macros.cholesterol(),
					getDefaultSodium(),
					macros.carbohydrate(),
					macros.protein()
			);
		}
		return driSummary;
	}
	public Integer getDefaultCholesterol() {
		return null;
	}
	/**
	 * Takes sodium's daily value from the mineral table for the user population; null if no table
	 * matches.
	 */
	public Float getDefaultSodium() {
		Float value = null;
		Dri sodium;
		DriMinerals ms = DriMinerals.getDriMinerals(getUserPopulation());

		if (null != ms) {
			sodium = ms.getSodium();
			value  = sodium.getDailyValueQuantity();
		}
		return value;
	}
	public Integer getDefaultCarbohydrate() {
		return null;
	}
	public Integer getDefaultProtein() {
		return null;
	}

	/**
	 * Counts each owner vertex and then the population itself whose discard reports success. For
	 * example, two owners where one succeeds, plus the population, give 2. A commit runs only when
	 * the count is above zero; a null population returns 0 with no commit.
	 */
	public Integer discardDrvs(Population population) {
		Integer discardedCount = 0;

		if (null != population) {
			for (DbVertex v : population.getOwners()) {
				if (v.discard(true)) {
					discardedCount++;
				}
			}
			if (population.discard(true)) {
				discardedCount++;
			}
		}
		if (discardedCount > 0) {
			commit();
		}
		return discardedCount;
	}

	/**
	 * Reads events until the closing driNutrient tag or the end of the stream. Each known start
	 * tag hands the reader to that category's parser, which reads on through its own elements.
	 * Unknown tags are skipped, and the LinkedHashSet keeps the order found while dropping
	 * repeated entries.
	 */
	static Set<DriDemographical> parseXML(XmlImportable parent, XMLEventReader xmlEventReader)
			throws XMLStreamException {
		Set<DriDemographical> driNutrientIfs = new LinkedHashSet<>();
		Boolean finished = false;

		while (!finished && xmlEventReader.hasNext()) {
			XMLEvent xmlEvent = xmlEventReader.nextEvent();
			String tag = null;

			if (xmlEvent.isStartElement()) {
				tag = XmlImportable.readStartTag(xmlEvent);
				if (tag.equals("calories")) {
					driNutrientIfs.addAll(DriCalories.parseXML(parent, xmlEventReader));
				} else if (tag.equals("driMacroNutrient")) {
					driNutrientIfs.addAll(DriMacroNutrients.parseXML(parent, xmlEventReader));
				} else if (tag.equals("driMineral")) {
					driNutrientIfs.addAll(DriMinerals.parseXML(parent, xmlEventReader));
				} else if (tag.equals("driVitamin")) {
					driNutrientIfs.addAll(DriVitamins.parseXML(parent, xmlEventReader));
				} else if (tag.equals("driAminoAcid")) {
					driNutrientIfs.addAll(DriAminoAcids.parseXML(parent, xmlEventReader));
				}
			} else if (xmlEvent.isEndElement()) {
				tag = XmlImportable.readEndTag(xmlEvent);
				if (tag.equals("driNutrient")) {
					finished = true;
				}
			}
		}
		return driNutrientIfs;
	}
	/**
	 * Reads until the closing groups tag and adds each group's text to the singleton; repeated
	 * names are ignored by addGroup. Calling getInstance here can create the vertex if it does not
	 * exist yet.
	 */
	static void parseXMLGroups(XmlImportable parent, XMLEventReader xmlEventReader)
			throws XMLStreamException {
		Boolean finished = false;
		DriContainer dc = DriContainer.getInstance();

		while (!finished && xmlEventReader.hasNext()) {
			XMLEvent xmlEvent = xmlEventReader.nextEvent();
			String tag = null;

			if (xmlEvent.isStartElement()) {
				tag = XmlImportable.readStartTag(xmlEvent);
				if (tag.equals("group")) {
					String name = XmlImportable.read(xmlEventReader, "");
					dc.addGroup(name);
				}
			} else if (xmlEvent.isEndElement()) {
				tag = XmlImportable.readEndTag(xmlEvent);
				if (tag.equals("groups")) {
					finished = true;
				}
			}
		}
	}

	/**
	 * Writes a driNutrient wrapper around the five categories in a fixed order. The element names
	 * match those parseXML accepts, and parseXML also accepts them in any order.
	 */
	static void xmlExportEssence(XmlAbled p) throws Exception {
		p.createStartElement(
			"","","driNutrient", XmlAbled.noTab_c, XmlAbled.oneEol_c);
		p.addEol(XmlAbled.oneEol_c);
		DriCalories.xmlExportEssence(p);
		p.addEol(XmlAbled.oneEol_c);
		DriMacroNutrients.xmlExportEssence(p);
		p.addEol(XmlAbled.oneEol_c);
		DriMinerals.xmlExportEssence(p);
		p.addEol(XmlAbled.oneEol_c);
		DriVitamins.xmlExportEssence(p);
		p.addEol(XmlAbled.oneEol_c);
		DriAminoAcids.xmlExportEssence(p);
		p.addEol(XmlAbled.oneEol_c);
		p.createEndElement(
				"","","driNutrient", XmlAbled.noTab_c, XmlAbled.oneEol_c);
	}

	/**
	 * Writes groups/group elements in the shape parseXMLGroups reads back. Order follows the
	 * iteration order of the stored set.
	 */
	static void exportXmlGroups(XmlAbled p) throws Exception {
		DriContainer dc = DriContainer.getInstance();

		p.createStartElement("","","groups", XmlExportable.noTab_c, XmlExportable.oneEol_c);
		for (String g : dc.getGroups()) {
			p.createNodeCompact("group", g, XmlExportable.oneTab_c, XmlExportable.oneEol_c);
		}
		p.createEndElement("","","groups", XmlExportable.noTab_c, XmlExportable.oneEol_c);
	}
	/**
	 * Writes one item on a single line with name first. Each limit, value or comment is written
	 * only when present, so a nutrient with value 2.3, upper limit 2.3 and no lower limit writes
	 * name, value and upperLimit. A null nutrient or one whose descriptor is "unavailable" writes
	 * nothing.
	 */
	static void exportXmlNutrient(XmlAbled p, Integer numTabs, Dri nutrient)
			throws Exception {
		if (null != nutrient) {
			String descriptor = nutrient.getDescriptor();
			if (!"unavailable".equals(descriptor)) {
				p.createStartElement(
						"","","item", numTabs, XmlAbled.noEol_c);
				p.createNodeCompact(
						"name", descriptor, XmlExportable.noTab_c, XmlExportable.noEol_c);
				Float f = null;
				if (null != (f = nutrient.getLowerLimitQuantity())) {
					p.createNodeCompact(
							"lowerLimit", f.toString(), XmlExportable.noTab_c, XmlExportable.noEol_c);
				}
				if (null != (f = nutrient.getDailyValueQuantity())) {
					p.createNodeCompact(
							"value", f.toString(), XmlExportable.noTab_c, XmlExportable.noEol_c);
				}
				if (null != (f = nutrient.getUpperLimitQuantity())) {
					p.createNodeCompact(
							"upperLimit", f.toString(), XmlExportable.noTab_c, XmlExportable.noEol_c);
				}
				String comment = nutrient.getComment();
				if (Strings.isNotBlank(comment)) {
					p.createNodeCompact(
							"comment", comment, XmlExportable.noTab_c, XmlExportable.noEol_c);
				}
				p.createEndElement(
						"","","item", XmlExportable.noTab_c, XmlAbled.oneEol_c);
			}
		}
	}
}
