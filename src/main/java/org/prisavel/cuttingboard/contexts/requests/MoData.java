/*
 * Holds the fields of one record that is being created, changed, closed or deleted, so it can be
 * passed between XML import, configuration and the database layer. Most members are plain
 * accessors. The collection members follow one pattern: set replaces the contents with a clone,
 * has matches case-insensitively, add, remove and clear act on the live collection, and AsString
 * formats through DemarcatedDescriptor. Amounts are kept in a map keyed by their text. The closure
 * and deletion flags decide isChangeable, and pegImportError counts each logged import problem on
 * the record.
 */
package org.prisavel.cuttingboard.contexts.requests;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import java.lang.invoke.MethodHandles;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.interfaces.configuration.DataRequestIf;
import org.prisavel.cuttingboard.interfaces.configuration.NutritionCoIf;
import org.prisavel.cuttingboard.interfaces.property.AttributesIf;
import org.prisavel.cuttingboard.io.database.DbMutableIf;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.io.formats.xml.XmlImportable;
import org.prisavel.cuttingboard.utility.DemarcatedDescriptor;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.prisavel.cuttingboard.utility.measure.AmountComponents;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MoData implements
		AttributesIf,
		DataRequestIf
{
	/**
	 * The lookup gives this class without naming it, so the logger below is named after MoData.
	 */
	private final static Class<MoData> thisClass = (Class<MoData>) MethodHandles.lookup().lookupClass();
	protected static final Logger logger_c = LoggerFactory.getLogger(thisClass);
	/**
	 * Static, so one flag is shared by every instance and reset() does not touch it.
	 */
	private static Boolean bulkImport = FALSE;
	private Boolean changed = FALSE;
	private int hash = 0;
	private String abbreviation = null;
	private LinkedHashSet<String> abbreviations = new LinkedHashSet<>();
	private String alternate = null;
	private LinkedHashSet<String> alternates = new LinkedHashSet<>();
	private Map<String, AmountComponents> amountMap = new TreeMap<>();
	private LinkedHashSet<String> attributes = new LinkedHashSet<>();
	private String categoryDescriptor = null;
	private String dvCategoryDescriptor = null;
	private LinkedList<String> categories = new LinkedList<>();
	private String commonName = null;
	private String comment = null;
	private String descriptor = null;
	private String dimension = null;
	private Integer importErrors = 0;
	/**
	 * Typed Object and cast back in getManaged, so any DbMutableIf can be stored.
	 */
	private Object managed = null;
	private Boolean markedForClosure = FALSE;
	private Boolean markedForDeletion = FALSE;
	private Class<? extends DbVertex> moClass = null;
	private NutritionData nutrition = null;
	private Integer oid = null;
	private String oldDescriptor = null;
	private String parentDescriptor = null;
	private String plural = null;
	/**
	 * Backs getAmount and setAmount; it is unrelated to amountMap.
	 */
	private Amount portion = null;
	private String source = "";
	private Boolean supplementalCp = FALSE;
	private String systemName = null;
	private String topic = null;
	private String unitDimension = null;
	private Boolean userDefined = FALSE;
	private Integer value = null;
	private Boolean webScrape = FALSE;
	private LinkedHashSet<String> varieties = new LinkedHashSet<>();

    public MoData() {
    }

    /**
     * Only a non-blank descriptor is recorded. oldDescriptor keeps the raw text while descriptor
     * gets entity stripping, so "Brie&#174;" gives descriptor "Brie" and descriptorChanged() true.
     */
    private MoData(String descriptor) {
        this();
        if (Strings.isNotBlank(descriptor)) {
            setDescriptor(descriptor);
            setOldDescriptor(descriptor);
        }
    }

	/** MO proxy Ctor that provides element descriptor, parent descriptor, comment and attributes. */
	public MoData(String descriptor, String parentDescriptor, String comment, LinkedHashSet<String> attributes)
	{
		// Sets the same two fields again through the private constructor. attributes must be
		// non-null because setAttributes clones it.
		this(descriptor);
		if (Strings.isNotBlank(descriptor)) {
			setDescriptor(descriptor);
			setOldDescriptor(descriptor);
		}
		setParentDescriptor(parentDescriptor);
		setComment(comment);
		setAttributes(attributes);
	}

	public void reset()
	{
		changed = FALSE;
		hash = 0;
		abbreviation = null;
		abbreviations = new LinkedHashSet<>();
		alternate = null;
		alternates = new LinkedHashSet<>();
		// amountMap is cleared in place rather than replaced, so a map handed in through
		// setAmountMap is emptied as well. The other collections get new instances, so sets
		// returned earlier keep their contents.
		amountMap.clear();
		attributes = new LinkedHashSet<>();
		categoryDescriptor = null;
		dvCategoryDescriptor = null;
		categories = new LinkedList<>();
		commonName = null;
		comment = null;
		descriptor = null;
		dimension = null;
		importErrors = 0;
		managed = null;
		markedForClosure = FALSE;
		markedForDeletion = FALSE;
		moClass = null;
		nutrition = null;
		oid = null;
		oldDescriptor = null;
		parentDescriptor = null;
		plural = null;
		portion = null;
		// source returns to an empty string, not null, matching its initial value.
		source = "";
		supplementalCp = FALSE;
		systemName = null;
		topic = null;
		unitDimension = null;
		userDefined = FALSE;
		value = null;
		webScrape = FALSE;
		varieties = new LinkedHashSet<>();
	}


	public static Boolean isBulkImport()
	{
		return bulkImport;
	}

	public static void setBulkImport(Boolean value)
	{
		bulkImport = value;
	}

	public Boolean isChanged()
	{
		return changed;
	}

	public void setChanged(Boolean value)
	{
		changed = value;
	}

	public int getHash()
	{
		return hash;
	}

	public void setHash(int value)
	{
		hash = value;
	}

	public String getAbbreviation() {
        return abbreviation;
    }

    public void setAbbreviation(String newAbbreviation) {
        this.abbreviation = newAbbreviation;
    }

    public LinkedHashSet<String> getAbbreviations() {
        return abbreviations;
    }

    public void setAbbreviations(LinkedHashSet<String> newAbbreviations) {
        // Cloning means later changes to the caller's set do not reach this record. A null
        // argument throws NullPointerException.
        this.abbreviations = (LinkedHashSet<String>) newAbbreviations.clone();
    }

    /**
     * Matches ignoring case, so "TBSP" finds "tbsp". add and remove use the set's exact equality,
     * so "Tbsp" and "tbsp" can both be stored. A null argument simply never matches.
     */
    public boolean hasAbbreviation(String descriptor) {
		Boolean match = FALSE;
		Iterator<String> it = abbreviations.iterator();
		while (it.hasNext()) {
			if (it.next().equalsIgnoreCase(descriptor)) {
				match = TRUE;
			}
		}
		return match;
	}

	public void addAbbreviation(String descriptor) {
		this.abbreviations.add(descriptor);
	}

	public void addAbbreviations(Collection<String> descriptors) {
	    if (descriptors != null) {
            // Routed through addAbbreviation so exact duplicates are dropped. A null collection is
            // ignored.
            descriptors.forEach(item -> addAbbreviation(item));
        }
	}

	public void removeAbbreviation(String descriptor) {
		this.abbreviations.remove(descriptor);
	}

	public void clearAbbreviations() {
		this.abbreviations.clear();
	}

	public Integer getAbbreviationCount() {
        return this.abbreviations.size();
    }

    public String getAbbreviationsAsString() {
        return DemarcatedDescriptor.toDemarcatedString(this.getAbbreviations());
    }

    public String getAlternate() {
        return alternate;
    }

    public void setAlternate(String newAlternate) {
        this.alternate = newAlternate;
    }

    public LinkedHashSet<String> getAlternates() {
        return alternates;
    }

    public void setAlternates(LinkedHashSet<String> newAlternates) {
        // Same cloning rule as setAbbreviations: a private copy, and null throws.
        this.alternates = (LinkedHashSet<String>) newAlternates.clone();
    }

    /**
     * Case-insensitive scan over the whole set, as with hasAbbreviation.
     */
    public boolean hasAlternate(String descriptor) {
        Boolean match = FALSE;
        Iterator<String> it = alternates.iterator();
        while (it.hasNext()) {
            if (it.next().equalsIgnoreCase(descriptor)) {
                match = TRUE;
            }
        }
        return match;
    }

    public void addAlternate(String descriptor) {
        this.alternates.add(descriptor);
    }

    public void addAlternates(Collection<String> descriptors) {
        if (descriptors != null) {
            descriptors.forEach(item -> addAlternate(item));
        }
    }

    public void removeAlternate(String descriptor) {
        this.alternates.remove(descriptor);
    }

    public void clearAlternates() {
        this.alternates.clear();
    }

    public Integer getAlternateCount() {
        return this.alternates.size();
    }

    public String getAlternatesAsString() {
        return DemarcatedDescriptor.toDemarcatedString(this.getAlternates());
    }

    public Map<String, AmountComponents> getAmountMap() {
        return amountMap;
    }

    public void setAmountMap(Map<String, AmountComponents> newAmountMap) {
        // The caller's map is stored without a copy, so both sides see the same later edits. A
        // null map makes getAmounts return an empty set.
        this.amountMap = newAmountMap;
    }

    public Set<AmountComponents> getAmounts() {
        // Returns a new HashSet, so the TreeMap's text ordering is lost and changing the result
        // does not change this record.
        return amountMap == null ? new HashSet<>() : new HashSet<>(amountMap.values());
    }

    /**
     * Stores the amount with null attributes. If either argument is null, nothing is added.
     */
    public void addAmount(String unitName, Float quantity) {
        if (unitName != null && quantity != null)
            addAmount(new AmountComponents(quantity, unitName, null));
    }

    /**
     * Unlike the two-argument form, this one also requires non-null attributes and otherwise adds
     * nothing.
     */
    public void addAmount(Float quantity, String unitName, LinkedHashSet<String> attributes) {
        if (quantity != null && unitName != null && attributes != null)
            addAmount(new AmountComponents(quantity, unitName, attributes));
    }

    public void addAmount(AmountComponents amount) {
        if (amount != null) {
            // Keyed by getText(), so a second amount with the same text replaces the first.
            amountMap.put(amount.getText(), amount);
        }
    }

    /**
     * Leaves the map untouched and returns the amounts whose unit differs, ignoring case; the
     * caller applies the result with setAmounts. With 2 cup and 100 g, purging "G" returns {2 cup}
     * because 1 < 2, while purging "oz" returns null because 2 is not < 2. A blank unit keeps
     * existingSize at -1, so the result is also null.
     */
    public Set<AmountComponents> purgeAmount(String unitName) {
	    Set<AmountComponents> filteredAmounts = new HashSet<>();
	    int existingSize = -1;
	    if (Strings.isNotBlank(unitName)) {
            Set<AmountComponents> existingAmounts = this.getAmounts();
            existingSize = existingAmounts.size();
            for (Iterator<AmountComponents> it = this.getAmounts().iterator(); it.hasNext(); ) {
                AmountComponents amount = it.next();
                if (!unitName.equalsIgnoreCase(amount.unitName()))
                    filteredAmounts.add(amount);
            }
        }
        return filteredAmounts.size() < existingSize ? filteredAmounts : null;
    }

	public void setAmounts(Set<AmountComponents> newAmounts) {
		if (newAmounts != null) {
			// Clearing happens only when a set was given, so setAmounts(null) keeps the current
			// amounts.
			clearAmounts();
			for (Iterator<AmountComponents> it = newAmounts.iterator(); it.hasNext(); ) {
				addAmount(it.next());
			}
		}
	}

    public void addAmounts(Collection<AmountComponents> amounts) {
		if (amounts != null) {
			for (var it = amounts.iterator(); it.hasNext(); ) {
				addAmount(it.next());
			}
		}
    }

    public Integer getAmountsCount() {
        // Counts distinct texts, so two added amounts with equal text count once.
        return this.getAmountMap().size();
    }

	public String getAmountsDemarcated()
	{
		return AmountComponents.getDemarcated(getAmounts());
	}

	public void clearAmounts() {
        this.amountMap.clear();
    }

    /** @see AttributesIf#getAttributes() */
	public LinkedHashSet<String> getAttributes()
	{
		return this.attributes;
	}

	/** @see AttributesIf#setAttributes(LinkedHashSet)  */
	public void setAttributes(LinkedHashSet<String> attributes)
	{
		// Cloned like the other sets, so a null argument throws NullPointerException.
		this.attributes = (LinkedHashSet<String>) attributes.clone();
	}

    public String getCategoryDescriptor() {
        return categoryDescriptor;
    }

    public void setCategoryDescriptor(String newCategoryDescriptor) {
        this.categoryDescriptor = newCategoryDescriptor;
    }

    public String getDvCategoryDescriptor() {
        return dvCategoryDescriptor;
    }

    public void setDvCategoryDescriptor(String newDvCategoryDescriptor) {
        this.dvCategoryDescriptor = newDvCategoryDescriptor;
    }

    public LinkedList<String> getCategories() {
        return categories;
    }

    public void setCategories(LinkedList<String> newCategories) {
        // The list is stored without cloning, unlike the set-valued fields. It can hold
        // duplicates.
        this.categories = newCategories;
    }

	public boolean hasCategory(String descriptor) {
		Boolean match = FALSE;
		Iterator<String> it = categories.iterator();
		while (it.hasNext()) {
			if (it.next().equalsIgnoreCase(descriptor)) {
				match = TRUE;
			}
		}
		return match;
	}

	public void addCategory(String descriptor) {
		// Appends even when an equal category is already present.
		this.categories.add(descriptor);
	}

	public void removeCategory(String descriptor) {
		// Removes only the first exact, case-sensitive match.
		this.categories.remove(descriptor);
	}

	public void clearCategories() {
		this.categories.clear();
	}

	public Integer getCategoryCount() {
        return this.categories.size();
    }

    public String getCommonName() {
        return commonName;
    }

    public void setCommonName(String newCommonName) {
        this.commonName = newCommonName;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String newComment) {
        this.comment = newComment;
    }

	public String getDescriptor()
	{
		return descriptor;
	}

	/**
	 * Always returns TRUE, whatever the input.
	 */
	public Boolean setDescriptor(String newDescriptor)
	{
		if (newDescriptor != null) {
			//Remove html entity numbers in descriptor.
			this.descriptor = newDescriptor.replaceAll("&#\\d*;", "").strip();
		} else {
			this.descriptor = newDescriptor;
		}
		return TRUE;
	}

	public String getDimension() {
		return dimension;
	}

	public void setDimension(String newDimension) {
		this.dimension = newDimension;
	}

	/** @see DataRequestIf#getManaged() */
	@SuppressWarnings("unchecked")
	@Override
	public <M extends DbMutableIf> M getManaged() {
		// Unchecked: the caller's target type picks M. A wrong choice fails with
		// ClassCastException where the result is assigned.
		return (M) this.managed;
	}

	/** @see DataRequestIf#setManaged(DbMutableIf) */
	public <M extends DbMutableIf> void setManaged(M newManaged) {
		this.managed = newManaged;
	}

	/** @see DataRequestIf#isMarkedForClosure() */
	@Override
	public Boolean isMarkedForClosure() {
		return this.markedForClosure;
	}

	/** @see DataRequestIf#setMarkedForClosure(Boolean) */
	@Override
	public void setMarkedForClosure(Boolean closure) {
		this.markedForClosure = closure;
	}

	/** @see DataRequestIf#isMarkedForDeletion() */
	@Override
	public Boolean isMarkedForDeletion() {
		return this.markedForDeletion;
	}

	/** @see DataRequestIf#setMarkedForDeletion(Boolean) */
	@Override
	public void setMarkedForDeletion(Boolean deletion) {
		this.markedForDeletion = deletion;
	}

	@Override
	public void resetMarkedFor()
	{
		// Clearing both flags makes isChangeable() true again.
		this.markedForClosure = FALSE;
		this.markedForDeletion = FALSE;
	}

	public Class<? extends DbVertex> getMoClass() {
		return moClass;
	}

	public void setMoClass(Class<? extends DbVertex> newMoClass) {
		this.moClass = newMoClass;
	}

	public Integer getOid() {
        return oid;
    }

    public void setOid(Integer newOid) {
        this.oid = newOid;
    }

    public String getOldDescriptor()
	{
		return oldDescriptor;
	}

	public void setOldDescriptor(String newOldDescriptor)
	{
		this.oldDescriptor = newOldDescriptor;
	}

    public Boolean descriptorChanged()
	{
		// False while there is no old descriptor. The comparison ignores case, so "apple" to
		// "Apple" is not a change. Clearing descriptor to null with an old value present counts as
		// a change.
		return oldDescriptor != null && !oldDescriptor.equalsIgnoreCase(descriptor);
	}

	public String getParentDescriptor()
	{
		return parentDescriptor;
	}

	public void setParentDescriptor(String newParentDescriptor)
	{
		this.parentDescriptor = newParentDescriptor;
	}

    public String getPlural() {
        return plural;
    }

    public void setPlural(String newPlural) {
        this.plural = newPlural;
    }

	public Amount getAmount() {
        return portion;
    }

    public void setAmount(Amount newAmount) {
        this.portion = newAmount;
    }

	@SuppressWarnings("unchecked")
	public <N extends NutritionCoIf> N getNutrition() {
		// Unchecked cast of the stored NutritionData to whatever NutritionCoIf type the caller
		// expects.
		return (N)this.nutrition;
	}

	public void setNutrition(NutritionData data) {
		this.nutrition = data;
	}

    public String getSource() {
        return source;
    }

    public void setSource(String newSource) {
        this.source = newSource;
    }

    public Boolean isSupplementalCp() {
        return supplementalCp;
    }

    public void setSupplementalCp(Boolean newSupplementalCp) {
        this.supplementalCp = newSupplementalCp;
    }

    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(String newSystemName) {
        this.systemName = newSystemName;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String newTopic) {
        this.topic = newTopic;
    }

    public String getUnitDimension() {
        return unitDimension;
    }

    public void setUnitDimension(String newUnitDimension) {
        this.unitDimension = newUnitDimension;
    }

    public Boolean isUserDefined() {
        return userDefined;
    }

    public void setUserDefined(Boolean newUserDefined) {
        this.userDefined = newUserDefined;
    }

    public Integer getValue() {
        return value;
    }

    public void setValue(Integer newValue) {
        this.value = newValue;
    }

	public Boolean isWebScrape() {
		return webScrape;
	}

	public void setWebScrape(Boolean newWebScrape) {
		this.webScrape = newWebScrape;
	}

// ********************** Varieties **********************

    public LinkedHashSet<String> getVarieties() {
        return varieties;
    }

    public void setVarieties(LinkedHashSet<String> newVarieties) {
        // Copies like the other set setters; null throws.
        this.varieties = (LinkedHashSet<String>) newVarieties.clone();
    }

    /**
     * Case-insensitive scan, as with hasAbbreviation.
     */
    public boolean hasVariety(String descriptor) {
        Boolean match = FALSE;
        Iterator<String> it = varieties.iterator();
        while (it.hasNext()) {
            if (it.next().equalsIgnoreCase(descriptor)) {
                match = TRUE;
            }
        }
        return match;
    }

    public boolean addVariety(String descriptor) {
        // Returns false when an exactly equal variety is already present.
        return this.varieties.add(descriptor);
    }

    public void addVarieties(Collection<String> names) {
        if (names != null) {
            // Routed through addVariety, so exact duplicates are dropped. A null collection is
            // ignored.
            names.forEach(item -> this.addVariety(item));
        }
    }

    public void removeVariety(String descriptor) {
        this.varieties.remove(descriptor);
    }

    public void clearVarieties() {
        this.varieties.clear();
    }

    public Integer getVarietyCount() {
        return this.varieties.size();
    }

    public String getVarietiesAsString() {
        return DemarcatedDescriptor.toDemarcatedString(this.getVarieties());
    }


	public Integer getErrors() {
        return importErrors;
    }

	public void setErrors(Integer newErrors) {
        this.importErrors = newErrors;
    }

	public void incrementErrors() {
		// Unboxes the counter, so it throws NullPointerException after setErrors(null).
		this.importErrors++;
	}

	public void decrementErrors() {
		this.importErrors--;
	}

	public void pegImportError(Logger logger, String moDescriptor, Integer id, String tagName, String tagValue)
	{
		// The count is raised before logging, so getErrors() includes this error even if logging
		// throws.
		this.incrementErrors();
		XmlImportable.logImportError(logger, moDescriptor,
                id, tagName, tagValue);
	}

	public void pegImportError(Logger logger, String moDescriptor, Integer id, String propertyName,
							   String tag1Name, String tag1Value, String tag2Name, String tag2Value)
	{
		// Same order as the five-argument form, but the log entry names a property and two tag
		// name/value pairs.
		this.incrementErrors();
		XmlImportable.logImportError(logger, moDescriptor,
                id, propertyName, tag1Name, tag1Value, tag2Name, tag2Value);
	}

	public Boolean isChangeable()
	{
		Boolean changeable = TRUE;
		// Either mark blocks changes. The flags are unboxed, so a null set through the setters
		// throws here.
		if (isMarkedForClosure() || isMarkedForDeletion()) {
			changeable = FALSE;
		}
		return changeable;
	}
}
