/*
 * Holds the one graph vertex that keeps EU and US food groups, retention factors and yield factors
 * as map properties, plus static tables describing the sources behind yield and retention factors.
 * getInstance looks the vertex up by its singleton descriptor or creates it, then registers it as
 * the reference for four factor kinds. discard and untether drop that cached instance so the next
 * call looks it up again. On a green-field load the provisioning CSVs fill the maps through the
 * add methods, then the vertex is exported and a change event is fired; otherwise load only logs
 * counts. Every add, remove or clear reads a map property, changes it and writes it back with the
 * matching setter.
 */
package org.prisavel.cuttingboard.model.cooking;

import com.syncleus.ferma.ClassInitializer;

import java.lang.invoke.MethodHandles;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.prisavel.cuttingboard.event.AppEvent;
import org.prisavel.cuttingboard.interfaces.operation.Exportable;
import org.prisavel.cuttingboard.interfaces.operation.Managed;
import org.prisavel.cuttingboard.interfaces.operation.ReferenceIf;
import org.prisavel.cuttingboard.interfaces.operation.SingletonIf;
import org.prisavel.cuttingboard.io.database.DbClassInitializer;
import org.prisavel.cuttingboard.io.database.vertex.DbVertex;
import org.prisavel.cuttingboard.io.formats.csv.CsvAbled;
import org.prisavel.cuttingboard.io.formats.xml.XmlUtility;
import org.prisavel.cuttingboard.ui.interfaces.ControllerIf;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * There will be a single CookingReference vertex.  It will serve 3 functions in that it is the repository for:
 *   1) FoodGroup vertices, which corresponding to EU and US FoodGroup values
 *   2) YieldFactor vertices, or cook yield percents, and
 *   3) Retention Factors.
 *
 * It also holds the reference source metadata for yield and retention factors.
 */
public class CookingReference extends DbVertex
        implements Managed, ReferenceIf, SingletonIf, XmlUtility {

    /**
     * Declared first because title_c, singletonDescriptor and logger are static fields initialised
     * in textual order and all read this class object.
     */
    private static final Class<CookingReference> clazz = (Class<CookingReference>) MethodHandles.lookup().lookupClass();

    public static final String title_c = clazz.getSimpleName();

    /**
     * Reads "SINGLETON.CookingReference"; getInstance stamps it on a newly created vertex and
     * looks the vertex up by it later.
     */
    private static final String singletonDescriptor = "SINGLETON." + title_c;

    private static final Logger logger = LoggerFactory.getLogger(clazz);
    @Override
    public Logger getLogger() { return logger; }

    /**
     * Runs when create builds a new vertex; it seeds the descriptor and all four map properties
     * before the vertex is used.
     */
    private static final ClassInitializer<CookingReference> dbInitializer =
            new DbClassInitializer<CookingReference>(CookingReference.class) {
                @Override
                public void initalize(CookingReference cr) {
                    cr.setDescriptor(CookingReference.title_c);
                    // Empty TreeMaps make the getters return non-null maps whose keys iterate
                    // sorted: food group codes, retention keys and yield indexes.
                    cr.setFoodGroupsEu(new TreeMap<>());
                    cr.setFoodGroupsUs(new TreeMap<>());
                    cr.setRetentionFactors(new TreeMap<>());
                    cr.setYieldFactors(new TreeMap<>());
                }};

    /**
     * greenField is unboxed by the if, so a null argument throws NullPointerException.
     */
    @Override
    public void load(Boolean greenField) {
        if (greenField) {
            // Import our provisioning CSVs to load our reference data
            List<? extends CsvAbled> fs = FoodGroup.getInstance().importProvisioningCsv();
            // Each imported row is cast to FoodGroup and filed by its source; a group whose source
            // is neither EU nor US is not stored, and a later row with an existing code replaces
            // the earlier one.
            fs.stream().map(FoodGroup.class::cast).forEach(fg -> {
                if (FoodGroup.FoodGroupSourceEnum.Eu_c.equals(fg.getSourceEnum())) {
                    addEu(fg);
                } else if (FoodGroup.FoodGroupSourceEnum.Us_c.equals(fg.getSourceEnum())) {
                    addUs(fg);
                }
            });
            // Retention factors are stored under the key built by createRfKey and yield factors
            // under their index, so a repeated key keeps only the last row imported.
            fs = RetentionFactor.getInstance().importProvisioningCsv();
            fs.stream().map(RetentionFactor.class::cast).forEach(rf -> add(rf));
            fs = YieldFactor.getInstance().importProvisioningCsv();
            fs.stream().map(YieldFactor.class::cast).forEach(yf -> add(yf));

            // Wraps the cached singleton in a list, the shape that exportToDb and the change event
            // take.
            List<? extends Managed> ms = Collections.singletonList(CookingReference.getInstance());

            // ...for good measure
            exportToDb(ms);

            // Fire event to distribute this state
            ControllerIf.fireEvent(AppEvent.COOKING_REFERENCES_CHANGED, ms);
        } else {
            importFromDb();
        }
    }

    @Override
    public void importFromDb() {
        // Nothing is read here; at debug level the map sizes and vertex count are only logged.
        if (logger.isDebugEnabled()) {
            dumpDbCounts();
        }
    }

    @Override
    public void exportToDb(List<? extends Managed> ms) {
        // The export itself is left to the Managed default; only the logging below is added.
        Managed.super.exportToDb(ms);
        // Logs only for a non-empty list at debug level. Example: one vertex with 10 EU groups, 20
        // US groups, 5 retention and 3 yield factors logs 1 and 38.
        if (!ms.isEmpty() && logger.isDebugEnabled()) {
            Integer msCount = ms.size();
            Integer crArtifactCount = dumpDbCounts();
            logger.debug(MessageFormat.format(TextI18n.getString("Controller.EXPORTED_TO_DATABASE"),
                    title_c, msCount, crArtifactCount));
        }
    }

    /**
     * Utility method to export the retention and yield factors of the Cooking Reference.
     *
     * @param qualifier the export qualifier
     * @return the compounded export status
     */
    public static Exportable.ExportStatus exportAllComponents(String qualifier) throws Exception {
        // Starts as success and is folded with each component status by compoundStatus, whose
        // messages gather in sb; retention factors go out before yield factors, and an exception
        // from either export propagates instead of a status.
        Boolean compoundedSuccess = true;
        StringBuffer sb = new StringBuffer();
        CookingReference cr = CookingReference.getInstance();

        // Save our Retention Factors
        RetentionFactor rfI = RetentionFactor.getInstance();
        Exportable.ExportStatus status = rfI.export(cr.getRetentionFactors().values(), qualifier);
        compoundedSuccess = Exportable.compoundStatus(sb, compoundedSuccess, status, false);

        // Save our Yield Factors
        YieldFactor yfI = YieldFactor.getInstance();
        status = yfI.export(cr.getYieldFactors().values(), qualifier);
        compoundedSuccess = Exportable.compoundStatus(sb, compoundedSuccess, status);
        
        // Construct and return the results
        return new Exportable.ExportStatus(compoundedSuccess, sb.toString());
    }

    // Reference enum services.  This binds our constant reference key to our data. Hydration of this state
    // is done in the constructor
    @Override
    public Collection<ReferenceIf.Reference> getReferences(FactorEnum factorType) {
        Collection<ReferenceIf.Reference> references = null;
        // Retention_c and Yield_c return live value views of the static maps filled by the
        // constructor; every other kind, the food group kinds included, gets an empty list.
        switch (factorType) {
            case Retention_c:
                references = retentionReferences.values();
                break;
            case Yield_c:
                references = yieldReferences.values();
                break;
            default:
                references = Collections.emptyList();
        }
        return references;
    }

    /**
     * Clearing the static cache makes the next getInstance repeat the database lookup and the
     * registration.
     */
    @Override
    public void untether() {
        // Drop the cached singleton reference
        singleInstance = null;
    }

    // Note that the reference definitions are hard-coded here
    private static String retentionFactor = "Retention Factor";
    private static String yieldFactor = "Yield Factor";
    /**
     * Keys shared by both reference tables; entries 5, 6 and 7 describe notes (no factor, average,
     * derived) rather than published sources.
     */
    private static Integer indexRefBognárR2002 = 1;
    private static Integer indexRefDanishR2006 = 2;
    private static Integer indexRefUsdaNutRfR2007 = 3;
    private static Integer indexRefMWCompFoodsR2004 = 4;
    private static Integer indexNoteNoFactorAvail = 5;
    private static Integer indexNoteAverageValue = 6;
    private static Integer indexNoteDerivedFactor = 7;
    private static Integer indexRefUsdaArsAh102R1975 = 8;
    private static Integer indexRefUsdaArsYfMpR2 = 9;

    /**
     * Text of index 3, that is "3"; it must stay below indexRefUsdaNutRfR2007 because statics
     * initialise in order and an earlier read would call toString on null.
     */
    public static String refUsdaArsAsStr_c = indexRefUsdaNutRfR2007.toString();

    // Stores reference source metadata locally for convenient reference
    private static Map<Integer, ReferenceIf.Reference> yieldReferences;
    private static Map<Integer, ReferenceIf.Reference> retentionReferences;

    /**
     * Each construction rebuilds both static tables: yield gets keys 1, 8 and 9, retention gets
     * keys 1 to 7. Being static, they are shared by all instances and hold what the last
     * constructor run put there.
     */
    public CookingReference() {
        // Establish master list of yield references
        yieldReferences = new HashMap<>();
        yieldReferences.put(indexRefBognárR2002, new ReferenceIf.Reference(yieldFactor, indexRefBognárR2002,
                "Bognár",
                "Tables on weight yield of food and retention factors of food constituents for the "
                        + "calculation of nutrient composition of cooked foods (dishes), Berichte der Bundesforschungsanstalt "
                        + "für Ernährung (BFE), 2002", "https://www.fao.org/uploads/media/bognar_bfe-r-02-03.pdf"));
        yieldReferences.put(indexRefUsdaArsAh102R1975, new ReferenceIf.Reference(yieldFactor, indexRefUsdaArsAh102R1975,
                "Matthews and Garrison",
                "USDA ARS Agriculture Handbook No. 102: Food Yields Summarized by Different Stages of Preparation. "
                        + "September 1975", "https://www.ars.usda.gov/ARSUserFiles/80400530/pdf/ah102.pdf"));
        yieldReferences.put(indexRefUsdaArsYfMpR2, new ReferenceIf.Reference(yieldFactor, indexRefUsdaArsYfMpR2,
                "Roseland, et al.",
                "USDA Table of Cooking Yields for Meat and Poultry, Release 2, September 2014",
                "https://www.ars.usda.gov/ARSUserFiles/80400535/Data/retn/USDA_CookingYields_MeatPoultry02.pdf"));

        // ...and now for Retention factor references
        retentionReferences = new HashMap<>();
        // ...some Retention references are shared from our yield references
        retentionReferences.put(indexRefBognárR2002, new ReferenceIf.Reference(yieldFactor, indexRefBognárR2002,
                "Bognár",
                "Tables on weight yield of food and retention factors of food constituents for the "
                        + "calculation of nutrient composition of cooked foods (dishes), Berichte der Bundesforschungsanstalt "
                        + "für Ernährung (BFE), 2002", "https://www.fao.org/uploads/media/bognar_bfe-r-02-03.pdf"));
        // ...and some are specific to retention
        retentionReferences.put(indexRefDanishR2006, new ReferenceIf.Reference(retentionFactor, indexRefDanishR2006,
                "EuroFIR", "Danish Institute for Food and Veterinary Research, 2006",
                "https://www.langual.org/Download/RecipeCalculation/Bell et al - "
                        + "Report on Nutrient Losses and Gains Factors used in European Food Composition Databases.pdf"));
        // Note entries leave author and link empty and carry only a description.
        retentionReferences.put(indexNoteNoFactorAvail, new ReferenceIf.Reference(retentionFactor, indexNoteNoFactorAvail,
                "", "No factor available, 100 assumed", ""));
        retentionReferences.put(indexNoteAverageValue, new ReferenceIf.Reference(retentionFactor, indexNoteAverageValue,
                "", "Average value", ""));
        retentionReferences.put(indexNoteDerivedFactor, new ReferenceIf.Reference(retentionFactor, indexNoteDerivedFactor,
                "", "Derived factor", ""));
        retentionReferences.put(indexRefUsdaNutRfR2007, new ReferenceIf.Reference(retentionFactor, indexRefUsdaNutRfR2007,
                "U.S. Department of Agriculture. ARS BHNRC Nutrient Data Laboratory",
                "USDA Table of Nutrient Retention Factors, Release 6, Dec 2007",
                "https://www.ars.usda.gov/northeast-area/beltsville-md-bhnrc/beltsville-human-nutrition-research-center/"
                        + "methods-and-application-of-food-composition-laboratory/mafcl-site-pages/nutrient-retention-factors/"));
        retentionReferences.put(indexRefMWCompFoodsR2004, new ReferenceIf.Reference(retentionFactor,
                indexRefMWCompFoodsR2004,
                "Public Health England: contains public sector information licensed under the Open Government Licence v3.0",
                "The Composition of Foods, Sixth summary edition. Cambridge: Royal Society of Chemistry. Food Standards Agency, UK, 2004",
                "https://www.gov.uk/government/publications/composition-of-foods-integrated-dataset-cofid"));
    }

    /**
     * @return the EU FoodGroup "table": a unidirectional mapping with the
     * food group code as a key and the FoodGroup as a map value.
     */
    @SuppressWarnings("unchecked")
    public Map<String, FoodGroup> getFoodGroupsEu() {
        return (Map<String, FoodGroup>) getProperty("foodGroupsEu");
    }
    public void setFoodGroupsEu(Map<String, FoodGroup> map) {
        setProperty("foodGroupsEu", map);
    }

    @SuppressWarnings("unchecked")
    public Map<String, FoodGroup> getFoodGroupsUs() {
        return (Map<String, FoodGroup>) getProperty("foodGroupsUs");
    }
    public void setFoodGroupsUs(Map<String, FoodGroup> map) {
        setProperty("foodGroupsUs", map);
    }

    /**
     * The CookingReference vertex has maps for retentionFactors as a unidirectional association keyed by
     * the food group code, descriptor and cooking method.
     */
    public Map<String, RetentionFactor> getRetentionFactors() {
        return (Map<String, RetentionFactor>) getProperty("retentionFactors");
    }
    public void setRetentionFactors(Map<String, RetentionFactor> map) {
        setProperty("retentionFactors", map);
    }

    /**
     * Create a simple map for YieldFactors keyed by the YieldFactor index
     */
    public Map<Integer, YieldFactor> getYieldFactors() {
        return (Map<Integer, YieldFactor>) getProperty("yieldFactors");
    }
    public void setYieldFactors(Map<Integer, YieldFactor> map) {
        setProperty("yieldFactors", map);
    }

    /**
     * Private initializer to register the singleton as a reference for its supported factors
     */
    private void initialize() {
        HashSet<FactorEnum> supportedFactors = new HashSet<>();
        supportedFactors.add(FactorEnum.FoodGroupEu_c);
        supportedFactors.add(FactorEnum.FoodGroupUs_c);
        supportedFactors.add(FactorEnum.Retention_c);
        supportedFactors.add(FactorEnum.Yield_c);
        registerReference(supportedFactors, singleInstance);
    }

    // FoodGroup methods
    public FoodGroup getFoodGroupEu(String foodGroupCode) {
        return getFoodGroupsEu().get(foodGroupCode);
    }

    /**
     * Map.put replaces a group with the same code and returns the displaced one, or null for a new
     * code; the map is then set again as the vertex property.
     */
    public FoodGroup addEu(FoodGroup group) {
        Map<String, FoodGroup> map = getFoodGroupsEu();
        FoodGroup fg = map.put(group.getFoodGroupCode(), group);
        setFoodGroupsEu(map);
        return fg;
    }

    public FoodGroup getFoodGroupUs(String foodGroupCode) {
        return getFoodGroupsUs().get(foodGroupCode);
    }

    public FoodGroup addUs(FoodGroup group) {
        Map<String, FoodGroup> map = getFoodGroupsUs();
        FoodGroup fg = map.put(group.getFoodGroupCode(), group);
        setFoodGroupsUs(map);
        return fg;
    }

    /**
     * Chooses the table by the code's prefix: a code matching neither prefix yields null, one
     * matching both ends with the US result, and a null code throws on startsWith.
     */
    public FoodGroup getFoodGroup(String foodGroupCode) {
        FoodGroup fg = null;
        if (foodGroupCode.startsWith(FoodGroup.FoodGroupSourceEnum.Eu_c.getPrefix())) {
            fg = getFoodGroupsEu().get(foodGroupCode);
        }
        if (foodGroupCode.startsWith(FoodGroup.FoodGroupSourceEnum.Us_c.getPrefix())) {
            fg = getFoodGroupsUs().get(foodGroupCode);
        }
        return fg;
    }

    public String getFoodGroupDescriptor(String foodGroupCode) {
        FoodGroup fg = getFoodGroup(foodGroupCode);
        // An unknown code gives an empty string rather than null.
        return fg != null ? fg.getDescriptor() : "";
    }

    public String createRfKey(String foodGroupCode, String descriptor, String cookingMethod) {
        // Concatenates the parts with no separator, so "E10", "Apple" and "Baked" give
        // "E10AppleBaked"; a null food group code throws in the StringBuffer constructor, while a
        // null descriptor or method appends the text null.
        StringBuffer rfKey = new StringBuffer(foodGroupCode);
        rfKey.append(descriptor);
        rfKey.append(cookingMethod);
        return rfKey.toString();
    }
    /**
     * Builds the same key that add and removeRetentionFactors use, so stored and removed entries
     * line up.
     */
    public String createRfKey(RetentionFactor rf) {
        return createRfKey(rf.getFoodGroupCode(), rf.getDescriptor(), rf.getCookingMethod());
    }

    public RetentionFactor getRetentionFactor(String rfKey) {
        return getRetentionFactors().get(rfKey);
    }
    public RetentionFactor getRetentionFactor(String foodGroupCode, String descriptor, String cookingMethod) {
        return getRetentionFactor(createRfKey(foodGroupCode, descriptor, cookingMethod));
    }

    public RetentionFactor add(RetentionFactor factor) {
        Map<String, RetentionFactor> map = getRetentionFactors();
        // A factor whose key is already present replaces the old one, which is returned; null
        // means the key was new.
        RetentionFactor rf = map.put(createRfKey(factor), factor);
        setRetentionFactors(map);
        return rf;
    }

    /**
     * @param retentionFactors the RFs to remove
     * @return count of RFs removed
     */
    public Integer removeRetentionFactors(List<RetentionFactor> retentionFactors) {
        // Counts only entries actually found and removed; the map is written back and a deferred
        // event fired only when the count is positive, and the event carries the whole input list.
        // Example: three factors with one absent returns 2, and the event lists all three.
        Integer count = 0;
        Map<String, RetentionFactor> map = getRetentionFactors();
        for (RetentionFactor rf : retentionFactors) {
            if (map.remove(createRfKey(rf)) != null) {
                ++count;
            }
        }
        if (count > 0) {
            setRetentionFactors(map);
            ControllerIf.fireEventLater(AppEvent.RETENTION_FACTORS_CHANGED, retentionFactors);
        }
        return count;
    }

    /**
     * Empties the map in place and writes it back; unlike removeRetentionFactors it fires no
     * change event.
     */
    public void clearRetentionFactors() {
        Map<String, RetentionFactor> map = getRetentionFactors();
        map.clear();
        setRetentionFactors(map);
    }

    public YieldFactor getYieldFactor(Integer key) {
        return getYieldFactors().get(key);
    }

    public YieldFactor add(YieldFactor factor) {
        Map<Integer, YieldFactor> map = getYieldFactors();
        // Keyed by index, so a factor reusing an index replaces the old one and returns it.
        YieldFactor yf = map.put(factor.getIndex(), factor);
        setYieldFactors(map);
        return yf;
    }

    /**
     * @param yieldFactors the YFs to remove
     * @return count of YFs removed
     */
    public Integer removeYieldFactors(List<YieldFactor> yieldFactors) {
        // Same rules as removeRetentionFactors, matching by index instead of the composite key.
        Integer count = 0;
        Map<Integer, YieldFactor> map = getYieldFactors();
        for (YieldFactor yf : yieldFactors) {
            if (map.remove(yf.getIndex()) != null) {
                ++count;
            }
        }
        if (count > 0) {
            setYieldFactors(map);
            ControllerIf.fireEventLater(AppEvent.YIELD_FACTORS_CHANGED, yieldFactors);
        }
        return count;
    }

    public void clearYieldFactors() {
        Map<Integer, YieldFactor> map = getYieldFactors();
        map.clear();
        setYieldFactors(map);
    }

    // CrFactor methods
    public Collection<? extends CrFactor> get(Class<? extends CrFactor> managedClass) {
        // Compares classes exactly, so a subclass falls through to the empty set. Retention and
        // yield results are live views of the stored maps, while food groups come back as a new
        // list with all EU groups before the US ones.
        Collection<? extends CrFactor> factors = null;
        if (RetentionFactor.class.equals(managedClass)) {
            factors = getRetentionFactors().values();
        } else if (YieldFactor.class.equals(managedClass)) {
            factors = getYieldFactors().values();
        } else if (FoodGroup.class.equals(managedClass)) {
            factors = Stream.of(getFoodGroupsEu().values(), getFoodGroupsUs().values())
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
        } else {
            factors = Collections.emptySet();
        }
        return factors;
    }

    @Override
    public Boolean discard(Boolean notify) {
        // We must null our cached reference upon discard()
        singleInstance = null;
        // The cache is cleared before the superclass discard runs, so the next getInstance does a
        // fresh lookup.
        return super.discard(notify);
    }

    /**
     * The cached singleton reference
     */
    private static volatile CookingReference singleInstance = null;

    /**
     * Double-checked locking on the class object: the volatile field lets the unlocked first check
     * see a fully assigned instance, and the second check inside the lock keeps two threads from
     * both creating a vertex.
     */
    public static CookingReference getInstance() {
        if (singleInstance == null) {
            synchronized (clazz) {
                if (singleInstance == null) {
                    singleInstance = get();
                    if (singleInstance == null) {
                        // A new vertex carries title_c from dbInitializer; it is replaced with
                        // singletonDescriptor so that get() finds this vertex next time.
                        singleInstance = create();
                        singleInstance.setDescriptor(singletonDescriptor);
                    }
                    // Runs for found and created vertices alike, after singleInstance is assigned,
                    // because initialize registers that field rather than this.
                    singleInstance.initialize();
                }
            }
        }
        return singleInstance;
    }
    private static CookingReference get() { return get(clazz, singletonDescriptor); }
    public static List<CookingReference> getAll() { return getAll(clazz).stream().collect(Collectors.toList()); }
    private static CookingReference create() { return create(dbInitializer); }
    /**
     * Counts vertices of this class in the database, not entries in the maps.
     */
    public static Long getCount() { return getDbCount(clazz); }

    /**
     * These four counts treat a null map property as empty and return 0.
     */
    public int getFoodGroupEuCount() {
        Map<String, FoodGroup> fgsEu = getFoodGroupsEu();
        return fgsEu != null ? fgsEu.size() : 0;
    }
    public int getFoodGroupUsCount() {
        Map<String, FoodGroup> fgsUs = getFoodGroupsUs();
        return fgsUs != null ? fgsUs.size() : 0;
    }
    public int getRetentionFactorCount() {
        Map<String, RetentionFactor> frs = getRetentionFactors();
        return frs != null ? frs.size() : 0;
    }
    public int getYieldFactorCount() {
        Map<Integer, YieldFactor> yfs = getYieldFactors();
        return yfs != null ? yfs.size() : 0;
    }
    private Integer dumpDbCounts() {
        // Sums the four map sizes at any log level, since exportToDb uses the total; getCount is
        // queried only when debug logging is on.
        Integer cookingReferenceArtifactCount = 0;
        Integer foodGroupEuCount = getFoodGroupEuCount();
        Integer foodGroupUsCount = getFoodGroupUsCount();
        Integer retentionFactorCount = getRetentionFactorCount();
        Integer yieldFactorCount = getYieldFactorCount();
        if (logger.isDebugEnabled()) {
            logger.debug("Number in database: <{}, {}>, <{}, {}>, <{}, {}>, <{}, {}>, <{}, {}>",
                    title_c, getCount(),
                    "FoodGroups (EU)", foodGroupEuCount,
                    "FoodGroup (US)", foodGroupUsCount,
                    "RetentionFactor", retentionFactorCount,
                    "YieldFactor", yieldFactorCount);
        }
        cookingReferenceArtifactCount = foodGroupEuCount + foodGroupUsCount + retentionFactorCount + yieldFactorCount;
        return cookingReferenceArtifactCount;
    }

    /**
     * At info level, logs each retention factor by key with its nested nutrient retention factors,
     * then each yield factor by key through its toString.
     */
    public void dumpCore() {
        if (logger.isInfoEnabled()) {
            logger.info("***** " + clazz.getSimpleName() + ": retentionFactors = *****");
            for (Map.Entry<String, RetentionFactor> e : getRetentionFactors().entrySet()) {
                RetentionFactor rf = e.getValue();
                logger.info("k = {}, v = {}", e.getKey(), rf.stringify());
                rf.getNutrientRetentionFactors().forEach(f -> logger.info("-> {}", f.stringify()));
            }
            logger.info("***** " + clazz.getSimpleName() + ": yieldFactors = *****");
            getYieldFactors().entrySet().forEach(e -> logger.info("k = {}, v = {}", e.getKey(), e.getValue()));
        }
    }
}
