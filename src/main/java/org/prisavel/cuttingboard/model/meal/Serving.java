package org.prisavel.cuttingboard.model.meal;

import com.syncleus.ferma.ClassInitializer;
import com.syncleus.ferma.annotations.GraphElement;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.contexts.Aggregate;
import org.prisavel.cuttingboard.contexts.NutrientMetric;
import org.prisavel.cuttingboard.contexts.requests.NutritionSummaryData;
import org.prisavel.cuttingboard.contexts.requests.ServingData;
import org.prisavel.cuttingboard.interfaces.operation.Edible;
import org.prisavel.cuttingboard.io.database.DbClassInitializer;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.io.formats.xml.XmlAbled;
import org.prisavel.cuttingboard.io.formats.xml.XmlExportable;
import org.prisavel.cuttingboard.io.formats.xml.XmlImportable;
import org.prisavel.cuttingboard.model.keywords.Food;
import org.prisavel.cuttingboard.model.nutrition.NutritionSummary;
import org.prisavel.cuttingboard.model.recipe.Recipe;
import org.prisavel.cuttingboard.utility.DemarcatedDescriptor;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.prisavel.cuttingboard.utility.measure.AmountFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The fundamental aggregate within a {@link Meal}.&nbsp; Every {@code Serving} is comprised of an {@link Edible}
 * (which is a {@link Recipe} or an {@link Food}) and a {@link Amount} portion.
 */
@GraphElement
public final class Serving extends DbVertex {

    private static final Class<Serving> class_c = (Class<Serving>) (MethodHandles.lookup().lookupClass());
    public static final String  managedName_c = class_c.getName();
    public static final String title_c = class_c.getSimpleName();
    private static final Logger logger_c = LoggerFactory.getLogger(class_c);

    /**
     * A {@link ClassInitializer} used by {@link DbVertex#create(ClassInitializer)} to properly initialize new instances
     * of {@code Serving}.
     */
    private static final ClassInitializer<Serving> dbInitializer_c = new DbClassInitializer<Serving>(Serving.class) {
        @Override
        public void initalize(Serving serving)  {
            // The nutrition summary has to be attached before setDescriptor runs, because the
            // overridden setDescriptor passes the descriptor on to it and reports failure when no
            // summary exists.
            String descriptor = serving.getDefaultDescriptor();
            serving.setNutritionSummary(NutritionSummary.create(descriptor));
            serving.setDescriptor(descriptor);
            // Every new serving uses up one counter value, including servings that callers later
            // give a different oid.
            serving.setOid(Serving.getIdCounterAndInc());
            serving.setPortion(Serving.getDefaultPortion());
        }
    };

    /**
     * The default value for the {@link #getPortion() portion} property.
     */
    public static final Amount defaultPortion_c = AmountFactory.getZero();

    /**
     * A counter used for generating unique IDs for servings created globally.&nbsp; It is incremented whenever
     * the {@link #getIdCounterAndInc} method is called. 
     */
    private static Integer idCounter = 1;
    
    
    /**
     * Returns the {@code Serving} singleton instance, which is created privately.  NOTE that the 
     * singleton instance should never be used as part of the model.  The primary reason for retrieving it
     * is to provide access to class/instance-level methods.
     *
     * @return the {@code Serving} singleton instance
     */
    public static Serving getInstance() {
        return SingletonSupport.singleInstance;
    }
    
    /**
     * Creates a new {@code Serving} using the default descriptor, a newly-generated ID, and the
     * {@link #getDefaultPortion() default portion}.
     *
     * @return a new instance of {@code Serving}
    */
    static Serving create() {
        return DbVertex.create(dbInitializer_c);
    }    

    private static Serving create(final String descriptor) {
        final Serving serving = Serving.create();
        // A blank descriptor keeps the default from the initializer. An undelimited one is
        // delimited with the class title, so an already delimited descriptor is never wrapped
        // twice.
        if (Strings.isNotBlank(descriptor)) {
            if (DemarcatedDescriptor.isDelimited(descriptor)) {
                serving.setDescriptor(descriptor);
            } else {
                serving.setDescriptor(DemarcatedDescriptor.delimit(descriptor, title_c));
            }    
        }    
        return serving;
    }
   
    private static Serving create(final String descriptor, final Integer oid, final Amount portion,
                                  final Edible edible) {
        // The serving vertex is created before the non-null checks on oid and portion. A null
        // edible leaves the serving without an edible and keeps the initializer's nutrition
        // summary.
        final Serving serving = Serving.create(descriptor);
        Objects.requireNonNull(oid);
        Objects.requireNonNull(portion);
        serving.setOid(oid);
        serving.setPortion(portion);

        if (edible != null) {
            serving.setEdible(edible);
            final NutritionSummary nutritionSummary = serving.getNutritionSummary();
            // The summary is filled with the edible's nutrition scaled to this portion.
            nutritionSummary.copyFrom(edible.getNutritionSummaryData(portion));
        }
        
        return serving;
    }

    /**
     * A null sData gives null and creates nothing.
     */
    public static Serving create(final ServingData sData) {
        Serving serving = null;
        if (sData != null) {
            if (logger_c.isTraceEnabled()) {
                logger_c.trace("ServingData = {}", sData.stringify());
            }
            serving = create(sData.getDescriptor(), sData.getOid(), sData.getAmount(), sData.getEdible());
            final NutritionSummary nutritionSummary = serving.getNutritionSummary();
            // This overwrites the nutrition that create just derived from the edible. The values
            // carried in sData are the ones kept.
            nutritionSummary.copyFrom(sData.getNutritionSummaryData());
        }
        return serving;
    }

    /**
     * Returns a {@link ServingData} representation of this serving.
     * @return a new {@code ServingData}
     */
    @Override
    public ServingData createDataRequest() {
        String descriptor = getDescriptor();
        // A blank descriptor falls back to the default. Any other descriptor is redelimited rather
        // than copied as stored.
        String d = Strings.isBlank(descriptor) ? getInstance().getDefaultDescriptor() : DemarcatedDescriptor.redelimit(descriptor);

        // The request takes a fresh counter value, not this serving's oid. Each call therefore
        // moves the global counter forward by one.
        final ServingData dr = ServingData.create(d, Serving.getIdCounterAndInc(), getPortion().copy(),
                this.getEdible(), getNutritionSummary());

        return dr;
    }

    /**
     * Returns the portion associated with a new {@code Serving}.
     * @return the default portion
     */
    public static Amount getDefaultPortion() {
        return defaultPortion_c;
    }
    
    @Override
    public Boolean isNotable() {
        return Boolean.FALSE;
    }
    
    @Override
    public String getTitle() {
        return title_c;
    }

    @Override
    public Boolean setDescriptor(String descriptor) {
        // The result is true only when both the vertex and its nutrition summary accept the
        // descriptor. Without a summary the vertex keeps the new descriptor but false is returned.
        Boolean success = super.setDescriptor(descriptor);
        if (success) {
            NutritionSummary ns = this.getNutritionSummary();
            if (ns != null) {
                // The stored form is passed on, not the argument, so both vertices hold the same
                // value.
                success = ns.setDescriptor(this.getDescriptor());
            } else {
                if (logger_c.isErrorEnabled()) {
                    logger_c.error("Unable to retrieve NutritionSummary to apply new descriptor, {}", descriptor);
                }
                success = false;
            }
        }
        
        return success;
    }

    @Override
    public String getDefaultDescriptor() {
        return DemarcatedDescriptor.delimit(title_c,title_c);
    }

    /**
     * Get the current ID global counter value for this class, and then iterate it by one.
     * Users of the method should be able to reasonably expect that the returned value is unique within the broader
     * {@link Meal} context and that it can be used as a surrogate key.
     * 
     * @return the ID counter value prior to being iterated by this method
     */
    private static Integer getIdCounterAndInc() {
        // The value is returned before the increment, so the first call gives 1.
        Integer idCounter = Serving.idCounter;
        Serving.idCounter += 1;
        return idCounter;
    }

    /**
     * Retrieve this {@code Serving}'s unique identifier.
     * @return this {@code Serving}'s unique identifier
     */
    public Integer getOid() {
        return (Integer) getProperty("oid");
    }

    /**
     * Set an ID for this {@code Serving}.&nbsp; 
     * @param id the new ID
     */
    public void setOid(Integer id) {
            setProperty("oid", id);
    }
    
    /**
     * This reassigns the oid only when another serving in the same meal already uses it. The new
     * oid is one above the highest oid in the meal, this serving's own included. For example, with
     * oids 1, 3 and 3 this serving becomes 4. Without a meal the oid is returned unchanged.
     */
    public Integer distinguishId() {
        Meal meal = getAggregator();
        if (meal != null) {
            Integer myId = getOid();
            Boolean duplicate = false;
            Integer highestIdUsed = 0;
            Collection<Serving> servings = meal.getServingCollection();
            for (Serving s : servings) {
                final Integer otherId = s.getOid();
                if (!(this.equals(s)) && Objects.equals(myId, otherId)) {
                    duplicate = true;
                }
                if (otherId > highestIdUsed) {
                    highestIdUsed = otherId;
                }
                
            }   
            
            if (duplicate) {
                setOid(highestIdUsed + 1);
            }
        }
        return getOid();

    }
    /**
     * Retrieve the {@code NutritionSummary} attached to this {@code Serving}.&nbsp; Note that this is the 
     * {@code NutritionSummary} <b>not</b> of the {@code Serving}'s {@link Edible edible}, but rather,
     * of the {@code Serving} itself.
     *
     * @return the {@code NutritionSummary} attached to this {@code Serving}
     */
    public NutritionSummary getNutritionSummary() {
        return getPossession(NutritionSummary.class);
    }

    /**
     * Set the {@code NutritionSummary} for this {@code Serving}.&nbsp; 
     * @param nutritionSummary the new {@code NutritionSummary}
     */
    public void setNutritionSummary(NutritionSummary nutritionSummary) {
        addPossession(nutritionSummary);
    }

    public Boolean discardNutritionSummary() {
        Boolean success = false;
        NutritionSummary ns = getNutritionSummary();
        if (ns != null) {
            ns.remove();
            success = true;
        }
        return success;
    }
            
    public Edible getEdible() {
            return (Edible) this.getArtifact();
    }
        
    public void setEdible(final Edible edible) {
        // Only edibles that are vertices get linked. Any Food and Recipe links are removed first,
        // so at most one edible stays attached. A null or non-vertex edible is logged and the
        // current edible is left in place.
        if (edible instanceof DbVertex v) {
            unlinkArtifacts(Food.class);
            unlinkArtifacts(Recipe.class);
            this.addArtifact(v);
        } else {
            if (logger_c.isErrorEnabled()) {
                logger_c.error("Edible is unexpectedly an instance of {}",
                        (edible == null) ? null : edible.getClass().getSimpleName());
            }
        }
    }
    
    /**
     * Retrieve this {@code Serving}'s portion amount.
     * @return the portion of this {@code Serving}
     */
    public Amount getPortion() {
            return (Amount) this.getProperty("amount");        
    }
    
    /**
     * Sets the portion amount for this {@code Serving}.&nbsp;
     * @param portion a {@code Amount} representing the portion
     */
    public void setPortion(Amount portion) {
            this.setProperty("amount", portion);
    }

    
    /**
     * Return the name of the underlying {@link Edible}'s type or an empty string if undefined.
     * @return the name of the {@code Edible}'s type or an empty string if undefined
     */
    public String getEdibleType() {
        String type = "";
        Edible edible = this.getEdible();
        if (edible != null) {
            type = edible.getDesignator();
        }        
        return type;
    }

    public Boolean isValidServing() {
        Boolean isValidServing = (this.getEdible() != null) ? Boolean.TRUE : Boolean.FALSE;
        return isValidServing;
    }
    
    /**
     * A serving is empty when it has no edible, when its portion is zero or negative, or when the
     * edible cannot give nutrition for that portion's unit.
     */
    public Boolean isEmptyServing() {
        Boolean isEmptyServing = Boolean.FALSE;
        if (!isValidServing()) {
            isEmptyServing = Boolean.TRUE;

        } else {
            Amount portion = this.getPortion();
            if (portion.getValue().floatValue() <= 0.0F) {
                isEmptyServing = Boolean.TRUE;
            } else {
                Edible edible = this.getEdible();
                if (edible != null && !edible.isNutritionCompatible(portion)) {
                    isEmptyServing = Boolean.TRUE;
                }
            }
        }
        return isEmptyServing;                
    }

    public record ServingMetaCounts(Integer servingCount, Integer validCount, Integer emptyCount) {}
    
    /**
     * This applies the same rules as isEmptyServing, and both must be changed together. Exactly
     * one of validCount and emptyCount is 1, and servingCount is always 1, so results can be
     * summed across a meal.
     */
    public ServingMetaCounts getMetaCounts() {
        Integer validCount = 0;
        Integer emptyCount = 0;
        if (!isValidServing()) {
            emptyCount = 1;

        } else {
            Amount portion = this.getPortion();
            if (portion.getValue().floatValue() <= 0.0F) {
                emptyCount = 1;
            } else {
                Edible edible = this.getEdible();
                if (edible != null && !edible.isNutritionCompatible(portion)) {
                    emptyCount = 1;
                }
            }
        }
        if (emptyCount == 0) {
            validCount = 1;
        }
        return new ServingMetaCounts(1, validCount, emptyCount);                
    }

    public NutritionSummary getConsumingNutritionSummary() {
        return getNutritionSummary().getConsumer();
        
    }
    
    void updateConsumerNutritionSummary(final NutritionSummary consumer) {
        this.getNutritionSummary().updateConsumer(consumer);
    }
    
    /**
     * The meal is reached through the nutrition summary, so a serving without a summary has no
     * aggregator.
     */
    public Meal getAggregator() {
        return (this.getNutritionSummary() == null) ? null : this.getNutritionSummary().getMeal();
    }

    /**
     * This requires an attached nutrition summary.
     */
    public void setAggregator(final Meal meal) {
        this.getNutritionSummary().setConsumer(meal);
    }
  
    public Float getQuantity() {
        return (this.getPortion().getValue().floatValue());
    }

    public String getUnitName() {
        return (this.getPortion().getUnitName());
    }

    /**
     * Returns the total calories recorded in this serving's nutrition summary.
     * 
     * @return the total calories of the portion
     */
    public String getCalories() {
        return getNutritionSummary().getCalories().toString();
    }
    
    /**
     * Returns the total fat recorded in this serving's nutrition summary.
     * 
     * @return the total fat of the portion
     */
    public String getTotalFat() {
        return getNutritionSummary().getFat().toString();
    }

    /**
     * Returns the total cholesterol recorded in this serving's nutrition summary.
     * 
     * @return the total cholesterol of the portion
     */
    public String getCholesterol() {
        return getNutritionSummary().getCholesterol().toString();
    }

    /**
     * Returns the total sodium recorded in this serving's nutrition summary.
     * 
     * @return the total sodium of the portion
     */
    public String getSodium() {
        return getNutritionSummary().getSodium().toString();
    }
    
    /**
     * Returns the total carbohydrate recorded in this serving's nutrition summary.
     * 
     * @return the total carbohydrate of the portion
     */
    public String getTotalCarbohydrate() {
        return getNutritionSummary().getCarbohydrate().toString();
    }

    
    /**
     * Returns the total protein recorded in this serving's nutrition summary.
     * 
     * @return the total protein of the portion
     */
    public String getProtein() {
        return getNutritionSummary().getProtein().toString();
    }
    
    /**
     * This gives false when no edible is attached, even if the argument is null.
     */
    public boolean has(Edible edible) {
        boolean matched = false;
        Edible sEditable = this.getEdible();
        if (sEditable != null && sEditable.equals(edible)) {
            matched = true;            
        }
        return matched;
    }
    
    public String stringify() {
        Edible e = getEdible();
        return "Serving [id=" + getOid() 
                + " descriptor=" + getDescriptor()
                + " edible=" + ((e != null) ? e.getDescriptor() : null)
                + " portion=" + getPortion() 
                + " nutritionSummary=" + getNutritionSummary()
                + "]";
    }

    public String toText() {
        final StringBuffer sb = new StringBuffer(getOid().toString()).append(": ")
                .append(getUserDescriptor()).append(" is ");
        Edible e = getEdible();
        if (e == null) {
            sb.append("undefined");
        } else {
            sb.append(getPortion().toTextLine()).append(" of ").append(e.getDescriptor());
        }
        return sb.toString();
    }
    
    /**********************************************************************************************
     * 
     * Ferma convenience methods
     * 
     */

    public static Serving get(final String descriptor) {
        return get(class_c, descriptor);
    }

    public static List<Serving> getAll()     {
        // Only vertices whose class is Serving or a subclass are kept before the cast.
        return getAll(class_c).stream()
                .filter(v -> Serving.class.isAssignableFrom(v.getClass()))
                .map(Serving.class::cast)
                .collect(Collectors.toList());
    }

    public static Long getCount() {
        return getDbCount(class_c);
    }
    
    public void disengage() {
        removeFeedsLinks();
    }
    
    @Override
    public Boolean discard(Boolean notify) {
        Boolean success = Boolean.TRUE;
        NutritionSummary ns = this.getNutritionSummary();
        if (ns != null) {
            ns.discard();
        }
        if (!(super.discard(notify))) {
            success = Boolean.FALSE;
        }
        return success;
    }

    public void update(final Edible edible, final Amount portion,
            final NutritionSummary nutritionSummary) {
        // A non-vertex edible passes these checks but is then ignored by setEdible.
        Objects.requireNonNull(edible);
        Objects.requireNonNull(portion);
        Objects.requireNonNull(nutritionSummary);
        
        this.setEdible(edible);
        this.setPortion(portion);
        this.setNutritionSummary(nutritionSummary);
    }

    public Serving copy() {
        // The descriptor is already delimited, so create keeps it as is. The copy gets a new oid
        // from the counter, shares the same edible, and gets its own portion and nutrition summary
        // copies.
        final Serving newServing = Serving.create(this.getDescriptor());
        newServing.setEdible(this.getEdible());
        newServing.setPortion(getPortion().copy());
        final NutritionSummary nsCopy = this.getNutritionSummary().copy();
        nsCopy.setDescriptor(this.getDescriptor());
        newServing.setNutritionSummary(nsCopy);
        return newServing;
    }

    /**
     * This keeps its own oid and descriptor. The copied nutrition summary still receives the old
     * serving's descriptor.
     */
    public Serving restore(Serving old) {
        this.setEdible(old.getEdible());
        this.setPortion(old.getPortion().copy());
        final NutritionSummary nsCopy = old.getNutritionSummary().copy();
        nsCopy.setDescriptor(old.getDescriptor());
        this.setNutritionSummary(nsCopy);
        return this;
    }
            
    /*******************************************************************************************
     * 
     * Support methods and classes
     * 
     */
    private static class SingletonSupport {
        /**
         * The holder class is initialized on the first getInstance call. This instance is built
         * with the constructor alone, so the database initializer never gives it a descriptor,
         * summary, oid or portion.
         */
        private static final Serving singleInstance = new Serving();
    }

    NutritionSummaryData calculateNutrition() {
        NutritionSummaryData nsd = null;
        final Edible e = getEdible();
        final Amount p = getPortion();
        // When the edible or portion is missing, this logs a warning, returns null and leaves the
        // summary untouched.
        if (e != null && p != null) {
            nsd = e.getNutritionSummaryData(p);
            getNutritionSummary().copyFrom(nsd);
        } else {
            if (logger_c.isWarnEnabled()) {
                logger_c.warn(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "edible",
                        Utility.out(e), "portion", Utility.out(p)));
            }
        }
        return nsd;
    }

    /**
     * The aggregate is returned as passed in when the edible or portion is missing.
     */
    Aggregate<NutrientMetric> compileNutritionMetrics(final Aggregate<NutrientMetric> aggregate) {
        final Edible e = getEdible();
        final Amount p = getPortion();
        if (e != null && p != null) {
            e.compileNutritionMetrics(p, aggregate);
        } else {
            if (logger_c.isWarnEnabled()) {
                logger_c.warn(MessageFormat.format(TextI18n.getString("System.PARAMETER_VALUE_IS_INVALID2"), "edible",
                        Utility.out(e), "portion", Utility.out(p)));
            }
        }
        return aggregate;
    }

    /**
     * Events are read until the closing servings tag. The LinkedHashMap keeps document order. A
     * non-numeric id attribute throws NumberFormatException.
     */
    static Map<Integer, Serving> parseXML(final XmlImportable parent, final Integer version,
                                          final XMLEventReader xmlEventReader, final String parentDescriptor)
            throws XMLStreamException {
        final Map<Integer, Serving> servings = new LinkedHashMap<>();
        XMLEvent xmlEvent = null;
        
        Integer id = 0;
        String tag = null;
        Serving serving = null;
        Amount portion = null;
        String descriptor = null;
        String edibleDescriptor = null;

        while (xmlEventReader.hasNext()) {            
            xmlEvent = xmlEventReader.nextEvent();
            if (xmlEvent.isStartElement()) {
                tag = XmlImportable.readStartTag(xmlEvent);                
                
                // Per-serving state is reset here so that values from the previous serving cannot
                // leak into this one.
                if (tag.equals("serving")) {
                    serving = null;
                    portion = null;
                    descriptor = null;
                    edibleDescriptor = null;
                    Attribute idAttr = xmlEvent.asStartElement().getAttributeByName(new QName("id"));
                    if (idAttr != null) {
                        id = Integer.parseInt(idAttr.getValue());
                    } else {
                        // A missing id becomes -1, which fails the id >= 1 check when the element
                        // closes.
                        id = -1;
                    }
                    
                } else if (tag.equals("descriptor")) {
                    descriptor = XmlImportable.read(xmlEventReader, "");
                                            
                } else if (tag.equals("portion")) {
                    portion = XmlImportable.parseXMLPortion(parent, version, xmlEventReader, logger_c, parentDescriptor);

                } else if (tag.equals("recipeDescriptor") || tag.equals("foodDescriptor")) {
                    edibleDescriptor = XmlImportable.read(xmlEventReader, "");
                }
                                
            } else if (xmlEvent.isEndElement()) {
                tag = XmlImportable.readEndTag(xmlEvent);

                if (tag.equals("servings")) {
                    break;
                    
                    
                } else if (tag.equals("serving")) {
                    // A serving is created only when the element closes with a positive id, a
                    // non-blank descriptor, an id not already read, a portion and an edible that
                    // resolves. For a repeated id the first serving wins.
                    if (id >= 1) {
                        if (Strings.isNotBlank(descriptor)) {
                            if (servings.get(id) == null) {
                                // A missing portion drops the serving without an import error
                                // being recorded here.
                                if (portion != null) {
                                    if (Strings.isNotBlank(edibleDescriptor)) {
                                        // a food serving is exported as foodDescriptor
                                        Edible recipe = Recipe.get(edibleDescriptor);
                                        // Recipes are looked up before foods. A recipe and a food
                                        // sharing a descriptor therefore resolve to the recipe,
                                        // whichever tag was used.
                                        if (recipe == null) recipe = Food.get(edibleDescriptor);
                                        if (recipe != null) {
                                            serving = create(descriptor, id, portion, recipe);
                                            servings.put(id, serving);
                                            
                                        } else {
                                            parent.pegImportErrorCustomized(logger_c,
                                                    "{} {}: specifies an undefined recipe, {}",
                                                    "serving", id, edibleDescriptor);
                                        }                                    
                                    } else {
                                        parent.pegImportErrorCustomized(logger_c,
                                                "{} {}: recipe descriptor is unspecified",
                                                "serving", id, Utility.out(edibleDescriptor));
                                    }
                                }
                            } else {
                                parent.pegImportErrorCustomized(logger_c, "{} {}: duplicate ID detected",
                                        "serving", id);
                            }                                    
                        } else {
                            parent.pegImportErrorCustomized(logger_c,
                                    "{} {}: descriptor is unspecified", "serving", id, Utility.out(descriptor));
                        }    
                    } else {
                        parent.pegImportErrorCustomized(logger_c, "{}: ID is invalid or unspecified",
                                "serving", id);
                    }
                }                
            }
        }
        return servings;
    }

    void xmlExportEssence(XmlAbled parent) throws Exception {
        
        parent.createStartElementWithAttribute("", "", "serving", "id",
                getOid().toString(), XmlAbled.twoTabs_c, XmlAbled.oneEol_c);
        // Only the user part of the descriptor is written out. On import, create delimits it again
        // with the class title.
        String userDescriptor = DemarcatedDescriptor.extract(this.getDescriptor()).userTag();
        parent.createNodeCompact("descriptor", userDescriptor, XmlExportable.threeTabs_c, XmlExportable.oneEol_c);
        parent.createStartElement("", "", "portion", XmlAbled.threeTabs_c, XmlAbled.noEol_c);
        Amount amount = this.getPortion();
        parent.createNodeCompact("quantity", String.valueOf(amount.getValue()));
        parent.createNodeCompact("unitName", amount.getUnitName());
        parent.createEndElement("", "", "portion", XmlAbled.noTab_c, XmlAbled.oneEol_c);
        String tag = "recipeDescriptor";
        String eDescriptor = "";
        final Edible edible = getEdible();
        // With no edible, or an edible that is neither Recipe nor Food, an empty recipeDescriptor
        // is written. On import that serving is then rejected as unspecified.
        if (edible != null) {
            if (edible instanceof Recipe r) {
                tag = "recipeDescriptor";
                eDescriptor = r.getDescriptor();
            } else if (edible instanceof Food f) {
                tag = "foodDescriptor";
                eDescriptor = f.getDescriptor();
            }
        }
        // The tag names must stay in line with those parseXML accepts.
        parent.createNodeCompact(tag, eDescriptor, XmlExportable.threeTabs_c, XmlExportable.oneEol_c);
        parent.createEndElement("", "", "serving", XmlAbled.twoTabs_c, XmlAbled.oneEol_c);
    }

}
