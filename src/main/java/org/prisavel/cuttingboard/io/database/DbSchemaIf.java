/*
 * Sets up the JanusGraph schema for this program: property keys, vertex labels and the keys each
 * label may carry, composite and vertex-centric indexes, edge labels with their multiplicities,
 * and which vertex labels each edge label may join. An implementer supplies only a logger and a
 * graph handle, and the default methods do the rest through those two accessors. isSchemaInDb
 * reports whether the label named after the graph interface exists. Make that check before
 * addSchema, because applySchema defines every name fresh, and a run on a schema that already
 * holds those names throws and returns false. applySchema builds everything in one management
 * session and commits once, so a failure at any step leaves none of it committed. The string
 * constants at the end are the stored names that reads and writes of these elements depend on.
 */
package org.prisavel.cuttingboard.io.database;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;
import org.prisavel.cuttingboard.contexts.Group;
import org.prisavel.cuttingboard.io.database.link.ComposedOf;
import org.prisavel.cuttingboard.io.database.link.Feeds;
import org.prisavel.cuttingboard.io.database.link.Member;
import org.prisavel.cuttingboard.io.database.link.Owns;
import org.prisavel.cuttingboard.io.database.link.Replaces;
import org.prisavel.cuttingboard.io.database.link.TaggedWith;
import org.prisavel.cuttingboard.io.database.link.Uses;
import org.prisavel.cuttingboard.io.database.link.Variant;
import org.prisavel.cuttingboard.model.cooking.CookingReference;
import org.prisavel.cuttingboard.model.diet.DietaryReference;
import org.prisavel.cuttingboard.model.diet.DriAminoAcids;
import org.prisavel.cuttingboard.model.diet.DriCalories;
import org.prisavel.cuttingboard.model.diet.DriContainer;
import org.prisavel.cuttingboard.model.diet.DriMacroNutrients;
import org.prisavel.cuttingboard.model.diet.DriMinerals;
import org.prisavel.cuttingboard.model.diet.DriVitamins;
import org.prisavel.cuttingboard.model.diet.Population;
import org.prisavel.cuttingboard.model.keywords.Attribute;
import org.prisavel.cuttingboard.model.keywords.Category;
import org.prisavel.cuttingboard.model.keywords.CookingStyle;
import org.prisavel.cuttingboard.model.keywords.Course;
import org.prisavel.cuttingboard.model.keywords.Cuisine;
import org.prisavel.cuttingboard.model.keywords.Custom;
import org.prisavel.cuttingboard.model.keywords.Diet;
import org.prisavel.cuttingboard.model.keywords.DishType;
import org.prisavel.cuttingboard.model.keywords.Effect;
import org.prisavel.cuttingboard.model.keywords.Food;
import org.prisavel.cuttingboard.model.keywords.FoodUnit;
import org.prisavel.cuttingboard.model.keywords.Keyword;
import org.prisavel.cuttingboard.model.keywords.Nutrient;
import org.prisavel.cuttingboard.model.keywords.Occasion;
import org.prisavel.cuttingboard.model.keywords.Rating;
import org.prisavel.cuttingboard.model.keywords.Seasonal;
import org.prisavel.cuttingboard.model.keywords.Source;
import org.prisavel.cuttingboard.model.meal.Meal;
import org.prisavel.cuttingboard.model.nutrition.NutrientReference;
import org.prisavel.cuttingboard.model.nutrition.Nutrition;
import org.prisavel.cuttingboard.model.nutrition.NutritionSummary;
import org.prisavel.cuttingboard.model.profiles.ConversionProfile;
import org.prisavel.cuttingboard.model.profiles.NutritionProfile;
import org.prisavel.cuttingboard.model.recipe.Ingredient;
import org.prisavel.cuttingboard.model.recipe.Recipe;
import org.prisavel.cuttingboard.model.recipe.Substitute;
import org.prisavel.cuttingboard.model.supplemental.Note;
import org.prisavel.cuttingboard.model.supplemental.Quote;
import org.prisavel.cuttingboard.utility.language.LanguageReference;
import org.prisavel.cuttingboard.utility.language.Lit;
import org.prisavel.cuttingboard.utility.measure.FoodUnitReference;
import org.prisavel.cuttingboard.utility.measure.MeasurementReference;
import org.janusgraph.core.EdgeLabel;
import org.janusgraph.core.JanusGraph;
import org.janusgraph.core.Multiplicity;
import org.janusgraph.core.PropertyKey;
import org.janusgraph.core.VertexLabel;
import org.janusgraph.core.schema.ConsistencyModifier;
import org.janusgraph.core.schema.JanusGraphIndex;
import org.janusgraph.core.schema.JanusGraphManagement;
import org.slf4j.Logger;

/**
 * A mix-in for classes that own a JanusGraph; the default methods reach the graph and the log only
 * through the two abstract accessors below. The constant fields are implicitly public static
 * final, so they are shared names rather than per-instance state.
 */
public interface DbSchemaIf {
    /**
     * Used only on applySchema's failure path, and only when error logging is enabled there.
     */
    Logger getLogger();
    /**
     * Each default method calls this again rather than keeping the result, so schema reads and
     * changes go to whichever graph the implementer returns at that moment.
     */
    JanusGraph getJanusGraph();

    /**
     * Checks whether an Interface schema exists in Db.
     * @param graphIfName Class name of the Interface
     * @return True if the schema exists
     */
    default Boolean isSchemaInDb(String graphIfName) {
        Boolean schemaInDb = false;
        // A management session is opened only to read the schema; it is rolled back below, so this
        // check writes nothing and does not leave the session open.
        JanusGraphManagement mgmt = getJanusGraph().openManagement();
        // The interface name is also a vertex label that applySchema creates, so its presence
        // stands in for the whole schema. When applySchema made it, it was committed in the same
        // commit as every other definition. A null result is treated as absent and the method
        // answers false.
        VertexLabel dbGraphIfLabel = mgmt.getVertexLabel(graphIfName);
        if (null != dbGraphIfLabel) {
            schemaInDb = true;
        }
        // Rollback rather than commit, because this session made no changes; the answer was
        // already taken from the label lookup, so closing the session does not affect it.
        mgmt.rollback();
        return schemaInDb;
    }

    /**
     * Adds a schema to Db.
     * @param graphIfName Class name of the Interface
     * @return True if successful
     */
    default Boolean addSchema(String graphIfName) {
        // Rolls back the calling thread's open graph transaction first, which discards any
        // uncommitted element changes it holds, so the schema work starts with no pending data
        // writes on this thread.
        getJanusGraph().tx().rollback();
        // A fresh management session is handed to applySchema, which commits it on success; on
        // failure the session is never committed, so none of the definitions take effect.
        JanusGraphManagement mgmt =  getJanusGraph().openManagement();
        // Passes on applySchema's answer unchanged: true only after the commit went through, false
        // after any exception, which applySchema has already logged.
        Boolean success = applySchema(graphIfName, mgmt);
        return success;
    }

    /**
     * Applies all the relevant DB definitions to the graph.
     * @param graphIfName Class name of the Interface
     * @param mgmt Management instance the definitions are made and committed with
     * @return True if successful
     */
    default Boolean applySchema(String graphIfName, JanusGraphManagement mgmt) {
        // Stays false unless the final commit returns normally; every exception skips the
        // assignment below it.
        Boolean success = false;
        // Set before each step or group of steps so the catch block can name where the exception
        // came from. It names a group, not a single call, so a failure on any keyword label, say
        // Rating, is logged under the Keyword title.
        String attemptedOperation = "";

        // The order is required: keys come first because labels, indexes and edge properties take
        // the key objects, vertex labels come before the connections that name them, and each edge
        // label exists before its vertex-centric indexes and connections.
        try {
            // Property keys, all with single cardinality.
            attemptedOperation = "makePropertyKey";
            // Property keys are graph-wide in JanusGraph. Each name is defined once, with one data
            // type and one cardinality, and is then shared by every label it is added to. Single
            // cardinality means an element holds at most one value per key, and a second write
            // replaces the first. If a name is already defined, make() throws, so the method
            // returns false. The resident key is bound to every vertex label below and to no edge
            // label.
            PropertyKey residentKey = mgmt.makePropertyKey(dbPropNameResident_c).dataType(Boolean.class).cardinality(VertexProperty.Cardinality.single).make();
            // Keys typed Object.class take any value the graph can serialize, which is why list-
            // or map-like fields such as abbreviations, amounts or portions use it; the schema
            // does not check the shape of such values.
            PropertyKey abbreviationsKey = mgmt.makePropertyKey(dbPropNameAbbreviations_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey alternateKey = mgmt.makePropertyKey(dbPropNameAlternate_c).dataType(String.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey alternatesKey = mgmt.makePropertyKey(dbPropNameAlternates_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey amountKey = mgmt.makePropertyKey(dbPropNameAmount_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey amountsKey = mgmt.makePropertyKey(dbPropNameAmounts_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey attributesKey = mgmt.makePropertyKey(dbPropNameAttributes_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            // ferma_type is the key most indexes are built on: the byFermaType vertex index, the
            // unique byDescriptor index, and both graph-wide edge indexes. It is bound to every
            // edge label and to every vertex label except the interface label and the keyword
            // labels.
            PropertyKey fermaTypeKey = mgmt.makePropertyKey(dbPropNameFermaType_c).dataType(String.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey descriptorKey = mgmt.makePropertyKey(dbPropNameDescriptor_c).dataType(String.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey descriptionKey = mgmt.makePropertyKey(dbPropNameDescription_c).dataType(String.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey dimensionKey = mgmt.makePropertyKey(dbPropNameDimension_c).dataType(String.class).cardinality(VertexProperty.Cardinality.single).make();
            // oid is Integer-typed and is bound to four labels: FoodUnit, Nutrient, Serving and
            // NutritionProfile.
            PropertyKey oidKey = mgmt.makePropertyKey(dbPropNameOid_c).dataType(Integer.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey pluralKey = mgmt.makePropertyKey(dbPropNamePlural_c).dataType(String.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey baseUnitKey = mgmt.makePropertyKey(dbPropNameBaseUnit_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            // srcFactor is the only Double-typed key; like srcOperation and srcUnitName, it is
            // bound only to the FoodUnit label.
            PropertyKey srcFactorKey = mgmt.makePropertyKey(dbPropNameSrcFactor_c).dataType(Double.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey srcOperationKey = mgmt.makePropertyKey(dbPropNameSrcOperation_c).dataType(String.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey srcUnitNameKey = mgmt.makePropertyKey(dbPropNameSrcUnitName_c).dataType(String.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey superClassKey = mgmt.makePropertyKey(dbPropNameSuperClass_c).dataType(String.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey destinationClassKey = mgmt.makePropertyKey(dbPropNameDestinationClass_c).dataType(String.class).cardinality(VertexProperty.Cardinality.single).make();
            // Stored under the plain name value, this key is Integer-typed and bound only to
            // Rating. Because key types are graph-wide, any other element that uses the name value
            // must also hold an Integer there.
            PropertyKey valueIntKey = mgmt.makePropertyKey(dbPropNameValue_c).dataType(Integer.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey varietiesKey = mgmt.makePropertyKey(dbPropNameVarieties_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey sectionKey = mgmt.makePropertyKey(dbPropNameSection_c).dataType(String.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey minimumAgeKey = mgmt.makePropertyKey(dbPropNameMinimumAge_c).dataType(Integer.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey maximumAgeKey = mgmt.makePropertyKey(dbPropNameMaximumAge_c).dataType(Integer.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey ageUnitKey = mgmt.makePropertyKey(dbPropNameAgeUnit_c).dataType(String.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey biotinKey = mgmt.makePropertyKey(dbPropNameBiotin_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey cholineKey = mgmt.makePropertyKey(dbPropNameCholine_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey folateKey = mgmt.makePropertyKey(dbPropNameFolate_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey niacinKey = mgmt.makePropertyKey(dbPropNameNiacin_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey pantothenicAcidKey = mgmt.makePropertyKey(dbPropNamePantothenicAcid_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey riboflavinKey = mgmt.makePropertyKey(dbPropNameRiboflavin_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey thiaminKey = mgmt.makePropertyKey(dbPropNameThiamin_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey vitaminAKey = mgmt.makePropertyKey(dbPropNameVitaminA_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey vitaminB6Key = mgmt.makePropertyKey(dbPropNameVitaminB6_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey vitaminB12Key = mgmt.makePropertyKey(dbPropNameVitaminB12_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey vitaminCKey = mgmt.makePropertyKey(dbPropNameVitaminC_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey vitaminDKey = mgmt.makePropertyKey(dbPropNameVitaminD_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey vitaminEKey = mgmt.makePropertyKey(dbPropNameVitaminE_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey vitaminKKey = mgmt.makePropertyKey(dbPropNameVitaminK_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey boronKey = mgmt.makePropertyKey(dbPropNameBoron_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey calciumKey = mgmt.makePropertyKey(dbPropNameCalcium_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey chlorideKey = mgmt.makePropertyKey(dbPropNameChloride_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey chromiumKey = mgmt.makePropertyKey(dbPropNameChromium_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey copperKey = mgmt.makePropertyKey(dbPropNameCopper_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey fluorideKey = mgmt.makePropertyKey(dbPropNameFluoride_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey iodineKey = mgmt.makePropertyKey(dbPropNameIodine_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey ironKey = mgmt.makePropertyKey(dbPropNameIron_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey magnesiumKey = mgmt.makePropertyKey(dbPropNameMagnesium_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey manganeseKey = mgmt.makePropertyKey(dbPropNameManganese_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey molybdenumKey = mgmt.makePropertyKey(dbPropNameMolybdenum_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey nickelKey = mgmt.makePropertyKey(dbPropNameNickel_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey phosphorusKey = mgmt.makePropertyKey(dbPropNamePhosphorus_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey potassiumKey = mgmt.makePropertyKey(dbPropNamePotassium_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey seleniumKey = mgmt.makePropertyKey(dbPropNameSelenium_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey sodiumKey = mgmt.makePropertyKey(dbPropNameSodium_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey vanadiumKey = mgmt.makePropertyKey(dbPropNameVanadium_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey zincKey = mgmt.makePropertyKey(dbPropNameZinc_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey alanineKey = mgmt.makePropertyKey(dbPropNameAlanine_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey arginineKey = mgmt.makePropertyKey(dbPropNameArginine_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey asparticAcidKey = mgmt.makePropertyKey(dbPropNameAsparticAcid_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey cysteineKey = mgmt.makePropertyKey(dbPropNameCysteine_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey glutamicAcidKey = mgmt.makePropertyKey(dbPropNameGlutamicAcid_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey glutamineKey = mgmt.makePropertyKey(dbPropNameGlutamine_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey glycineKey = mgmt.makePropertyKey(dbPropNameGlycine_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey histidineKey = mgmt.makePropertyKey(dbPropNameHistidine_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey hydroxyprolineKey = mgmt.makePropertyKey(dbPropNameHydroxyproline_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey isoleucineKey = mgmt.makePropertyKey(dbPropNameIsoleucine_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey leucineKey = mgmt.makePropertyKey(dbPropNameLeucine_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey lysineKey = mgmt.makePropertyKey(dbPropNameLysine_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey methionineKey = mgmt.makePropertyKey(dbPropNameMethionine_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey methionineCysteineKey = mgmt.makePropertyKey(dbPropNameMethionineCysteine_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey phenylalanineKey = mgmt.makePropertyKey(dbPropNamePhenylalanine_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey phenylalanineTyrosineKey = mgmt.makePropertyKey(dbPropNamePhenylalanineTyrosine_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey prolineKey = mgmt.makePropertyKey(dbPropNameProline_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey serineKey = mgmt.makePropertyKey(dbPropNameSerine_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey threonineKey = mgmt.makePropertyKey(dbPropNameThreonine_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey tryptophanKey = mgmt.makePropertyKey(dbPropNameTryptophan_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey tyrosineKey = mgmt.makePropertyKey(dbPropNameTyrosine_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey valineKey = mgmt.makePropertyKey(dbPropNameValine_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey waterKey = mgmt.makePropertyKey(dbPropNameWater_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey proteinKey = mgmt.makePropertyKey(dbPropNameProtein_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey carbohydrateKey = mgmt.makePropertyKey(dbPropNameCarbohydrate_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey linoleicAcidKey = mgmt.makePropertyKey(dbPropNameLinoleicAcid_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey alphaLinolenicAcidKey = mgmt.makePropertyKey(dbPropNameAlphaLinolenicAcid_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey fiberKey = mgmt.makePropertyKey(dbPropNameFiber_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey saturatedFatKey = mgmt.makePropertyKey(dbPropNameSaturatedFat_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey addedSugarsKey = mgmt.makePropertyKey(dbPropNameAddedSugars_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey fatKey = mgmt.makePropertyKey(dbPropNameFat_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey cholesterolKey = mgmt.makePropertyKey(dbPropNameCholesterol_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey proteinAmdrKey = mgmt.makePropertyKey(dbPropNameProteinAmdr_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey carbohydrateAmdrKey = mgmt.makePropertyKey(dbPropNameCarbohydrateAmdr_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey lipidAmdrKey = mgmt.makePropertyKey(dbPropNameLipidAmdr_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey saturatedFatAmdrKey = mgmt.makePropertyKey(dbPropNameSaturatedFatAmdr_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey addedSugarsAmdrKey = mgmt.makePropertyKey(dbPropNameAddedSugarsAmdr_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey caloriesSedentaryKey = mgmt.makePropertyKey(dbPropNameCaloriesSedentary_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey caloriesModeratelyActiveKey = mgmt.makePropertyKey(dbPropNameCaloriesModeratelyActive_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey caloriesActiveKey = mgmt.makePropertyKey(dbPropNameCaloriesActive_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey unitNameKey = mgmt.makePropertyKey(dbPropNameUnitName_c).dataType(String.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey nutrientNumberKey = mgmt.makePropertyKey(dbPropNameNutrientNumber_c).dataType(String.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey categoryKey = mgmt.makePropertyKey(dbPropNameCategory_c).dataType(String.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey dvRootKey = mgmt.makePropertyKey(dbPropNameDvRoot_c).dataType(String.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey abbreviationKey = mgmt.makePropertyKey(dbPropNameAbbreviation_c).dataType(String.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey systemNameKey = mgmt.makePropertyKey(dbPropNameSystemName_c).dataType(String.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey commonNameKey = mgmt.makePropertyKey(dbPropNameCommonName_c).dataType(String.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey commentKey = mgmt.makePropertyKey(dbPropNameComment_c).dataType(String.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey propertiesKey = mgmt.makePropertyKey(dbPropNameProperties_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey sourceKey = mgmt.makePropertyKey(dbPropNameSource_c).dataType(String.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey dataTypeKey = mgmt.makePropertyKey(dbPropNameDataType_c).dataType(String.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey ingredientNamesKey = mgmt.makePropertyKey(dbPropNameIngredientNames_c).dataType(String.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey brandOwnerKey = mgmt.makePropertyKey(dbPropNameBrandOwner_c).dataType(String.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey gtinUpcKey = mgmt.makePropertyKey(dbPropNameGtinUpc_c).dataType(String.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey stateKey = mgmt.makePropertyKey(dbPropNameState_c).dataType(String.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey portionsKey = mgmt.makePropertyKey(dbPropNamePortions_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey nutrientsKey = mgmt.makePropertyKey(dbPropNameNutrients_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey parentDescriptorKey = mgmt.makePropertyKey(dbPropNameParentDescriptor_c).dataType(String.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey matrixKey = mgmt.makePropertyKey(dbPropNameMatrix_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey topicKey = mgmt.makePropertyKey(dbPropNameTopic_c).dataType(String.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey timeUnitNameKey = mgmt.makePropertyKey(dbPropNameTimeUnitName_c).dataType(String.class).cardinality(VertexProperty.Cardinality.single).make();
            // The four time keys are Float-typed and bound only to the Recipe label, with
            // timeUnitName bound beside them on the same label.
            PropertyKey preparationTimeKey = mgmt.makePropertyKey(dbPropNamePreparationTime_c).dataType(Float.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey mixTimeKey = mgmt.makePropertyKey(dbPropNameMixTime_c).dataType(Float.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey passiveTimeKey = mgmt.makePropertyKey(dbPropNamePassiveTime_c).dataType(Float.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey cookTimeKey = mgmt.makePropertyKey(dbPropNameCookTime_c).dataType(Float.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey yieldKey = mgmt.makePropertyKey(dbPropNameYield_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey servingSizeKey = mgmt.makePropertyKey(dbPropNameServingSize_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey urlsKey = mgmt.makePropertyKey(dbPropNameUrls_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey directionsKey = mgmt.makePropertyKey(dbPropNameDirections_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey calendarNameKey = mgmt.makePropertyKey(dbPropNameCalendarName_c).dataType(String.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey locationKey = mgmt.makePropertyKey(dbPropNameLocation_c).dataType(String.class).cardinality(VertexProperty.Cardinality.single).make();
            // The variable is instantKey but the stored name is startTime. It is bound to both the
            // interface label and Meal, so both share this one Object-typed definition.
            PropertyKey instantKey = mgmt.makePropertyKey(dbPropNameStartTime_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey fullDayKey = mgmt.makePropertyKey(dbPropNameFullDay_c).dataType(Boolean.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey minimumDurationKey = mgmt.makePropertyKey(dbPropNameMinimumDuration_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey recurrenceRuleKey = mgmt.makePropertyKey(dbPropNameRecurrenceRule_c).dataType(String.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey recurrenceEndKey = mgmt.makePropertyKey(dbPropNameRecurrenceEnd_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey foodGroupsEuKey = mgmt.makePropertyKey(dbPropNameFoodGroupsEu_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey foodGroupsUsKey = mgmt.makePropertyKey(dbPropNameFoodGroupsUs_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey retentionFactorsKey = mgmt.makePropertyKey(dbPropNameRetentionFactors_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey yieldFactorsKey = mgmt.makePropertyKey(dbPropNameYieldFactors_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey calorieSourceKey = mgmt.makePropertyKey(dbPropNameCalorieSource_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey macroNutrientSourceKey = mgmt.makePropertyKey(dbPropNameDriMacroNutrientSource_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey mineralSourceKey = mgmt.makePropertyKey(dbPropNameMineralSource_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey vitaminSourceKey = mgmt.makePropertyKey(dbPropNameVitaminSource_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey aminoAcidSourceKey = mgmt.makePropertyKey(dbPropNameAminoAcidSource_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey nutrientUnitNamesKey = mgmt.makePropertyKey(dbPropNameNutrientUnitNames_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey groupsKey = mgmt.makePropertyKey(dbPropNameGroups_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey calorieNamesKey = mgmt.makePropertyKey(dbPropNameCalorieNames_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey macroNutrientNamesKey = mgmt.makePropertyKey(dbPropNameMacroNutrientNames_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey mineralNamesKey = mgmt.makePropertyKey(dbPropNameMineralNames_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey vitaminNamesKey = mgmt.makePropertyKey(dbPropNameVitaminNames_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey aminoAcidNamesKey = mgmt.makePropertyKey(dbPropNameAminoAcidNames_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey uncountableWordsKey = mgmt.makePropertyKey(dbPropNameUncountableWords_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey annotationKey = mgmt.makePropertyKey(dbPropNameAnnotation_c).dataType(String.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey optionalKey = mgmt.makePropertyKey(dbPropNameOptional_c).dataType(Boolean.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey indexKey = mgmt.makePropertyKey(dbPropNameIndex_c).dataType(Integer.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey stageKey = mgmt.makePropertyKey(dbPropNameStage_c).dataType(Integer.class).cardinality(VertexProperty.Cardinality.single).make();
            // calories is Float-typed and bound only to NutritionSummary. The three DRI calorie
            // keys above are separate keys of Object type.
            PropertyKey caloriesKey = mgmt.makePropertyKey(dbPropNameCalories_c).dataType(Float.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey userDefinedKey = mgmt.makePropertyKey(dbPropNameUserDefined_c).dataType(Boolean.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey versionKey = mgmt.makePropertyKey(dbPropNameVersion_c).dataType(String.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey initializedKey = mgmt.makePropertyKey(dbPropNameInitialized_c).dataType(Boolean.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey cleanedKey = mgmt.makePropertyKey(dbPropNameCleaned_c).dataType(Boolean.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey testModeKey = mgmt.makePropertyKey(dbPropNameTestMode_c).dataType(Boolean.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey unitToKeywordKey = mgmt.makePropertyKey(dbPropNameFuUnitToKeyword_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey keywordToUnitKey = mgmt.makePropertyKey(dbPropNameFuKeywordToUnit_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey alternateToKeywordKey = mgmt.makePropertyKey(dbPropNameFuAlternateToKeyword_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey keywordToAlternateKey = mgmt.makePropertyKey(dbPropNameFuKeywordToAlternates_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey unitsKey = mgmt.makePropertyKey(dbPropNameUnits_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey labelledUnitsKey = mgmt.makePropertyKey(dbPropNameLabelledUnits_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey aliasedUnitsKey = mgmt.makePropertyKey(dbPropNameAliasedUnits_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey dimensionsKey = mgmt.makePropertyKey(dbPropNameDimensions_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey dimensionDescriptionsKey = mgmt.makePropertyKey(dbPropNameDimensionDescriptions_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey metricUnitNamesKey = mgmt.makePropertyKey(dbPropNameMetricUnitNames_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey ukUnitNamesKey = mgmt.makePropertyKey(dbPropNameUkUnitNames_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey usUnitNamesKey = mgmt.makePropertyKey(dbPropNameUsUnitNames_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey unitConversionMapKey = mgmt.makePropertyKey(dbPropNameUnitConversionMap_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey scalableMetricMassUnitsKey = mgmt.makePropertyKey(dbPropNameScalableMetricMassUnits_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey scalableMetricLengthUnitsKey = mgmt.makePropertyKey(dbPropNameScalableMetricLengthUnits_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey scalableMetricAreaUnitsKey = mgmt.makePropertyKey(dbPropNameScalableMetricAreaUnits_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey scalableMetricVolumeUnitsKey = mgmt.makePropertyKey(dbPropNameScalableMetricVolumeUnits_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey scalableUsMassUnitsKey = mgmt.makePropertyKey(dbPropNameScalableUsMassUnits_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey scalableUsLengthUnitsKey = mgmt.makePropertyKey(dbPropNameScalableUsLengthUnits_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey scalableUsAreaUnitsKey = mgmt.makePropertyKey(dbPropNameScalableUsAreaUnits_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey scalableUsFluidVolumeUnitsKey = mgmt.makePropertyKey(dbPropNameScalableUsFluidVolumeUnits_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey scalableUsDryVolumeUnitsKey = mgmt.makePropertyKey(dbPropNameScalableUsDryVolumeUnits_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey scalableUkFluidVolumeUnitsKey = mgmt.makePropertyKey(dbPropNameScalableUkFluidVolumeUnits_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey scalableAlcoholVolumeUnitsKey = mgmt.makePropertyKey(dbPropNameScalableAlcoholVolumeUnits_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey unitScalingMapKey = mgmt.makePropertyKey(dbPropNameUnitScalingMap_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();
            PropertyKey convertibleDimensionsKey = mgmt.makePropertyKey(dbPropNameConvertibleDimensions_c).dataType(Object.class).cardinality(VertexProperty.Cardinality.single).make();

            // Vertex labels, each with the resident property.
            // Graph interface
            attemptedOperation = graphIfName;
            // The caller's name becomes a label beside the fixed ones, and isSchemaInDb looks for
            // exactly this name. A later check with a different interface name would report the
            // schema absent even though every other definition is present, and adding it again
            // would then fail on the existing names.
            VertexLabel dbGraphIf = mgmt.makeVertexLabel(graphIfName).make();
            // Seven keys are bound to the interface label; version, initialized, cleaned and
            // testMode are bound to no other label in this method.
            mgmt.addProperties(dbGraphIf, residentKey, descriptorKey, versionKey, instantKey, initializedKey, cleanedKey, testModeKey);
            // General Info
            attemptedOperation = dbNodeFoodUnitReference_c;
            // addProperties binds keys to a label. When the graph enforces schema constraints, a
            // vertex of that label may carry only bound keys, so a new stored field needs its key
            // made above and bound here. Every vertex label gets resident and descriptor.
            VertexLabel foodUnitReference = mgmt.makeVertexLabel(dbNodeFoodUnitReference_c).make();
            mgmt.addProperties(foodUnitReference, residentKey, fermaTypeKey, descriptorKey, unitToKeywordKey,
                    keywordToUnitKey, alternateToKeywordKey, keywordToAlternateKey, unitsKey, labelledUnitsKey,
                    aliasedUnitsKey, dimensionsKey, dimensionDescriptionsKey);
            attemptedOperation = dbNodeMeasurementReference_c;
            VertexLabel measurementReference = mgmt.makeVertexLabel(dbNodeMeasurementReference_c).make();
            mgmt.addProperties(measurementReference, residentKey, fermaTypeKey, descriptorKey,metricUnitNamesKey,
                    ukUnitNamesKey, usUnitNamesKey, unitConversionMapKey, scalableMetricMassUnitsKey,
                    scalableMetricLengthUnitsKey, scalableMetricAreaUnitsKey, scalableMetricVolumeUnitsKey,
                    scalableUsMassUnitsKey, scalableUsLengthUnitsKey, scalableUsAreaUnitsKey,
                    scalableUsFluidVolumeUnitsKey, scalableUsDryVolumeUnitsKey, scalableUkFluidVolumeUnitsKey,
                    scalableAlcoholVolumeUnitsKey, unitScalingMapKey, convertibleDimensionsKey);
            // Keyword
            attemptedOperation = dbNodeKeyword_c;
            // Each keyword kind is its own label; no label named Keyword is made. The plain kinds
            // carry only resident, descriptor and superClass, and superClass lets vertices of
            // different labels be found together through the bySuperClass index.
            VertexLabel kAttribute = mgmt.makeVertexLabel(dbNodeKeywordAttribute_c).make();
            mgmt.addProperties(kAttribute, residentKey, descriptorKey, superClassKey);
            VertexLabel kCategory = mgmt.makeVertexLabel(dbNodeKeywordCategory_c).make();
            mgmt.addProperties(kCategory, residentKey, descriptorKey, superClassKey);
            VertexLabel kCookingStyle = mgmt.makeVertexLabel(dbNodeKeywordCookingStyle_c).make();
            mgmt.addProperties(kCookingStyle, residentKey, descriptorKey, superClassKey);
            VertexLabel kCourse = mgmt.makeVertexLabel(dbNodeKeywordCourse_c).make();
            mgmt.addProperties(kCourse, residentKey, descriptorKey, superClassKey);
            VertexLabel kCuisine = mgmt.makeVertexLabel(dbNodeKeywordCuisine_c).make();
            mgmt.addProperties(kCuisine, residentKey, descriptorKey, superClassKey);
            VertexLabel kCustom = mgmt.makeVertexLabel(dbNodeKeywordCustom_c).make();
            mgmt.addProperties(kCustom, residentKey, descriptorKey, superClassKey);
            VertexLabel kDiet = mgmt.makeVertexLabel(dbNodeKeywordDiet_c).make();
            mgmt.addProperties(kDiet, residentKey, descriptorKey, superClassKey);
            VertexLabel kDishType = mgmt.makeVertexLabel(dbNodeKeywordDishType_c).make();
            mgmt.addProperties(kDishType, residentKey, descriptorKey, superClassKey);
            VertexLabel kEffect = mgmt.makeVertexLabel(dbNodeKeywordEffect_c).make();
            mgmt.addProperties(kEffect, residentKey, descriptorKey, superClassKey);
            VertexLabel kFood = mgmt.makeVertexLabel(dbNodeKeywordFood_c).make();
            // Food adds plural and varieties; varieties is also bound to FoodUnit and Ingredient,
            // so all three share its single Object-typed definition.
            mgmt.addProperties(kFood, residentKey, superClassKey, descriptorKey, pluralKey, varietiesKey);
            VertexLabel kFoodUnit = mgmt.makeVertexLabel(dbNodeKeywordFoodUnit_c).make();
            // FoodUnit carries the unit-conversion fields baseUnit, dimension, srcFactor,
            // srcOperation and srcUnitName, plus userDefined, a Boolean that only FoodUnit and
            // Nutrient share.
            mgmt.addProperties(kFoodUnit, residentKey, oidKey, descriptorKey, pluralKey, superClassKey,
                    baseUnitKey, dimensionKey, srcFactorKey, srcOperationKey, srcUnitNameKey, abbreviationsKey,
                    varietiesKey, alternatesKey, categoryKey, userDefinedKey);
            VertexLabel kOccasion = mgmt.makeVertexLabel(dbNodeKeywordOccasion_c).make();
            mgmt.addProperties(kOccasion, residentKey, descriptorKey, superClassKey);
            VertexLabel kNutrient = mgmt.makeVertexLabel(dbNodeKeywordNutrient_c).make();
            // Nutrient is the widest keyword label: beside the common keys it holds oid, numbering
            // and naming fields, a properties value, userDefined and alternate; alternate is also
            // bound to Source.
            mgmt.addProperties(kNutrient, residentKey, descriptorKey, superClassKey, oidKey,
                    unitNameKey, nutrientNumberKey, categoryKey, dvRootKey, abbreviationKey,
                    systemNameKey, commonNameKey, commentKey, propertiesKey, userDefinedKey, alternateKey);
            VertexLabel kRating = mgmt.makeVertexLabel(dbNodeKeywordRating_c).make();
            mgmt.addProperties(kRating, residentKey, descriptorKey, superClassKey, valueIntKey);
            VertexLabel kSeasonal = mgmt.makeVertexLabel(dbNodeKeywordSeasonal_c).make();
            mgmt.addProperties(kSeasonal, residentKey, descriptorKey, superClassKey);
            VertexLabel kSource = mgmt.makeVertexLabel(dbNodeKeywordSource_c).make();
            mgmt.addProperties(kSource, residentKey, descriptorKey, superClassKey, alternateKey);
            // Cooking
            attemptedOperation = dbNodeCookingReference_c;
            // The cooking reference label holds four Object-typed values for food groups and
            // factors, each stored as one single-cardinality value on the vertex.
            VertexLabel cookingReference = mgmt.makeVertexLabel(dbNodeCookingReference_c).make();
            mgmt.addProperties(cookingReference, residentKey, fermaTypeKey, descriptorKey, foodGroupsEuKey,
                    foodGroupsUsKey, retentionFactorsKey, yieldFactorsKey);
            // Diet
            attemptedOperation = dbNodeDietaryReference_c;
            // DietaryReference gets only the three common keys; the DRI labels after it hold the
            // per-nutrient values, each Object-typed.
            VertexLabel dietaryReference = mgmt.makeVertexLabel(dbNodeDietaryReference_c).make();
            mgmt.addProperties(dietaryReference, residentKey, fermaTypeKey, descriptorKey);
            VertexLabel driCalories = mgmt.makeVertexLabel(dbNodeDriCalories_c).make();
            mgmt.addProperties(driCalories, residentKey, fermaTypeKey, descriptorKey, caloriesSedentaryKey,
                    caloriesModeratelyActiveKey, caloriesActiveKey);
            VertexLabel driMacroNutrients = mgmt.makeVertexLabel(dbNodeDriMacroNutrients_c).make();
            mgmt.addProperties(driMacroNutrients, residentKey, fermaTypeKey, descriptorKey, waterKey,
                    proteinKey, carbohydrateKey, fatKey, linoleicAcidKey, alphaLinolenicAcidKey, fiberKey,
                    saturatedFatKey, addedSugarsKey, cholesterolKey, proteinAmdrKey, carbohydrateAmdrKey,
                    lipidAmdrKey, saturatedFatAmdrKey, addedSugarsAmdrKey);
            // DriContainer holds the per-group source and names keys rather than per-nutrient
            // values. Its macro-nutrient source key is stored as macroNutrientSource, without the
            // Dri prefix its constant carries.
            VertexLabel driContainer = mgmt.makeVertexLabel(dbNodeDriContainer_c).make();
            mgmt.addProperties(driContainer, residentKey, fermaTypeKey, descriptorKey, calorieSourceKey,
                    macroNutrientSourceKey, mineralSourceKey, vitaminSourceKey, aminoAcidSourceKey,
                    nutrientUnitNamesKey, groupsKey, calorieNamesKey, macroNutrientNamesKey, mineralNamesKey,
                    vitaminNamesKey, aminoAcidNamesKey);
            VertexLabel driMinerals = mgmt.makeVertexLabel(dbNodeDriMinerals_c).make();
            mgmt.addProperties(driMinerals, residentKey, fermaTypeKey, descriptorKey, boronKey,
                    calciumKey, chlorideKey, chromiumKey, copperKey, fluorideKey, iodineKey, ironKey,
                    magnesiumKey, manganeseKey, molybdenumKey, nickelKey, phosphorusKey, potassiumKey,
                    seleniumKey, sodiumKey, vanadiumKey, zincKey);
            VertexLabel driVitamins = mgmt.makeVertexLabel(dbNodeDriVitamins_c).make();
            mgmt.addProperties(driVitamins, residentKey, fermaTypeKey, descriptorKey, biotinKey,
                    cholineKey, folateKey, niacinKey, pantothenicAcidKey, riboflavinKey, thiaminKey,
                    vitaminAKey, vitaminB6Key, vitaminB12Key, vitaminCKey, vitaminDKey, vitaminEKey, vitaminKKey);
            VertexLabel driAminoAcids = mgmt.makeVertexLabel(dbNodeDriAminoAcids_c).make();
            mgmt.addProperties(driAminoAcids, residentKey, fermaTypeKey, descriptorKey, alanineKey,
                    arginineKey, asparticAcidKey, cysteineKey, glutamicAcidKey, glutamineKey, glycineKey,
                    histidineKey, hydroxyprolineKey, isoleucineKey, leucineKey, lysineKey,
                    methionineKey, methionineCysteineKey, phenylalanineKey, phenylalanineTyrosineKey,
                    prolineKey, serineKey, threonineKey, tryptophanKey, tyrosineKey, valineKey);
            // Population holds an age range as two Integer keys and an ageUnit string; the five
            // DRI value labels own Population vertices through owns edges declared further down.
            VertexLabel population = mgmt.makeVertexLabel(dbNodePopulation_c).make();
            mgmt.addProperties(population, residentKey, fermaTypeKey, descriptorKey,
                    sectionKey, minimumAgeKey, maximumAgeKey, ageUnitKey);
            // Recipe
            attemptedOperation = dbNodeRecipe_c;
            // Recipe is the busiest label in the connections below. It is the out-vertex of
            // composedOf, taggedWith and owns edges, and the in-vertex of uses edges from
            // Ingredient and Serving.
            VertexLabel recipe = mgmt.makeVertexLabel(dbNodeRecipe_c).make();
            mgmt.addProperties(recipe, residentKey, fermaTypeKey, descriptorKey, descriptionKey,
                    timeUnitNameKey, preparationTimeKey, mixTimeKey, passiveTimeKey, cookTimeKey, yieldKey,
                    servingSizeKey, directionsKey, sourceKey, urlsKey);
            // Ingredient and Substitute share amount and annotation; Ingredient also carries
            // varieties, the Boolean optional and the Integer stage.
            VertexLabel ingredient = mgmt.makeVertexLabel(dbNodeIngredient_c).make();
            mgmt.addProperties(ingredient, residentKey, fermaTypeKey, descriptorKey, amountKey, varietiesKey,
                    annotationKey, optionalKey, stageKey);
            VertexLabel substitute = mgmt.makeVertexLabel(dbNodeSubstitute_c).make();
            mgmt.addProperties(substitute, residentKey, fermaTypeKey, descriptorKey, amountKey, annotationKey);
            // Nutrition
            attemptedOperation = dbNodeNutrition_c;
            // Group is both ends of member edges and also joins to Nutrient keywords by member, so
            // groups can nest; comment and attributes are its only extra keys.
            VertexLabel group = mgmt.makeVertexLabel(dbNodeGroup_c).make();
            mgmt.addProperties(group, residentKey, fermaTypeKey, descriptorKey, commentKey, attributesKey);
            VertexLabel nutrientReference = mgmt.makeVertexLabel(dbNodeNutrientReference_c).make();
            mgmt.addProperties(nutrientReference, residentKey, fermaTypeKey, descriptorKey, propertiesKey);
            VertexLabel nutrition = mgmt.makeVertexLabel(dbNodeNutrition_c).make();
            mgmt.addProperties(nutrition, residentKey, fermaTypeKey, descriptorKey, stateKey, portionsKey, nutrientsKey);
            // NutritionSummary reuses the fat, cholesterol, sodium, carbohydrate and protein keys
            // that DriMacroNutrients and DriMinerals also carry, so one Object-typed definition
            // serves both uses.
            VertexLabel nutritionSummary = mgmt.makeVertexLabel(dbNodeNutritionSummary_c).make();
            mgmt.addProperties(nutritionSummary, residentKey, fermaTypeKey, descriptorKey, caloriesKey, fatKey,
                    cholesterolKey, sodiumKey, carbohydrateKey, proteinKey);
            // Language
            attemptedOperation = dbNodeLanguageReference_c;
            VertexLabel languageReference = mgmt.makeVertexLabel(dbNodeLanguageReference_c).make();
            mgmt.addProperties(languageReference, residentKey, fermaTypeKey, descriptorKey, uncountableWordsKey);
            // Meal
            attemptedOperation = dbNodeMeal_c;
            VertexLabel meal = mgmt.makeVertexLabel(dbNodeMeal_c).make();
            // Meal shares the startTime key with the interface label; its calendar, location,
            // duration and recurrence keys are bound to no other label.
            mgmt.addProperties(meal, residentKey, fermaTypeKey, descriptorKey, calendarNameKey, locationKey,
                    instantKey, fullDayKey, minimumDurationKey, recurrenceRuleKey, recurrenceEndKey);
            // Serving carries oid and amount; its label name is a literal constant rather than a
            // model class title.
            VertexLabel serving = mgmt.makeVertexLabel(dbNodeServing_c).make();
            mgmt.addProperties(serving, residentKey, fermaTypeKey, descriptorKey, oidKey, amountKey);
            // Profiles
            attemptedOperation = dbNodeProfile_c;
            VertexLabel conversionProfile = mgmt.makeVertexLabel(dbNodeConversionProfile_c).make();
            // superClass is bound to both profile labels, so they appear in the bySuperClass index
            // alongside the keyword labels.
            mgmt.addProperties(conversionProfile, residentKey, fermaTypeKey, superClassKey, descriptorKey, sourceKey, amountsKey);
            VertexLabel nutritionProfile = mgmt.makeVertexLabel(dbNodeNutritionProfile_c).make();
            mgmt.addProperties(nutritionProfile, residentKey, fermaTypeKey, superClassKey, oidKey, descriptorKey, dataTypeKey,
                    ingredientNamesKey, brandOwnerKey, gtinUpcKey, sourceKey);
            // Supplemental
            attemptedOperation = dbNodeNote_c;
            VertexLabel note = mgmt.makeVertexLabel(dbNodeNote_c).make();
            mgmt.addProperties(note, residentKey, fermaTypeKey, descriptorKey, parentDescriptorKey, sourceKey, matrixKey);
            // Quote is the only label with topic.
            VertexLabel quote = mgmt.makeVertexLabel(dbNodeQuote_c).make();
            mgmt.addProperties(quote, residentKey, fermaTypeKey, topicKey, descriptorKey, sourceKey);

            // Vertex indexes
            attemptedOperation = "fermaTypeIndexName_c";
            // A composite index answers exact-equality lookups, and a query uses it only when it
            // fixes every key in the index. This one finds vertices by ferma_type across all
            // labels. Its key is made in this same session, so there is no existing data to
            // reindex.
            JanusGraphIndex fermaTypeIndex = mgmt.buildIndex(fermaTypeIndexName_c, Vertex.class).addKey(fermaTypeKey).buildCompositeIndex();
            // LOCK makes JanusGraph take locks when indexed values change, which keeps the index
            // in step with the data on eventually consistent storage backends, at the cost of
            // slower writes.
            mgmt.setConsistency(fermaTypeIndex, ConsistencyModifier.LOCK);
            attemptedOperation = "superClassIndexName_c";
            JanusGraphIndex superClassIndex = mgmt.buildIndex(superClassIndexName_c, Vertex.class).addKey(superClassKey).buildCompositeIndex();
            mgmt.setConsistency(superClassIndex, ConsistencyModifier.LOCK);
            attemptedOperation = "descriptorByClassIndexName_c";
            // Unique over the pair: no two vertices may hold the same descriptor together with the
            // same ferma_type. For example, two vertices with descriptor apple and equal
            // ferma_type conflict, and the later transaction fails. The same descriptor under a
            // different ferma_type is allowed. A vertex lacking either key is left out of this
            // index, since a composite index only covers elements holding all its keys.
            JanusGraphIndex descriptorByClassIndex =
                    mgmt.buildIndex(descriptorByClassIndexName_c, Vertex.class)
                            .addKey(descriptorKey).addKey(fermaTypeKey).unique().buildCompositeIndex();
            // The unique index is locked too; this lock is what keeps the uniqueness rule when two
            // transactions write the same pair at the same time.
            mgmt.setConsistency(descriptorByClassIndex, ConsistencyModifier.LOCK);
            // Edge labels
            attemptedOperation = dbEdgeComposedOf_c;
            // ONE2MANY lets a vertex have many outgoing composedOf edges but at most one incoming
            // one. So an Ingredient has one parent, whether a Recipe or a Substitute, and a
            // Serving has one Meal. A second incoming edge is refused with an exception.
            // composedOf edges also carry the Integer index key.
            EdgeLabel composedOf = mgmt.makeEdgeLabel(dbEdgeComposedOf_c).multiplicity(Multiplicity.ONE2MANY).make();
            mgmt.addProperties(composedOf, fermaTypeKey, descriptorKey, destinationClassKey, indexKey);
            attemptedOperation = dbEdgeFeeds_c;
            // MANY2ONE allows at most one outgoing feeds edge per vertex, so a NutritionSummary
            // feeds at most one other summary, while any number may feed into it.
            EdgeLabel feeds = mgmt.makeEdgeLabel(dbEdgeFeeds_c).multiplicity(Multiplicity.MANY2ONE).make();
            mgmt.addProperties(feeds, fermaTypeKey, descriptorKey, destinationClassKey);
            attemptedOperation = dbEdgeMember_c;
            // MULTI allows several member edges even between the same two vertices; member edges
            // also carry the index key, which its vertex-centric index sorts on.
            EdgeLabel member = mgmt.makeEdgeLabel(dbEdgeMember_c).multiplicity(Multiplicity.MULTI).make();
            mgmt.addProperties(member, fermaTypeKey, descriptorKey, destinationClassKey, indexKey);
            attemptedOperation = dbEdgeOwns_c;
            // owns is MULTI as well, so an owner may hold several vertices of one label, and the
            // schema does not stop two owners from sharing the same target.
            EdgeLabel owns = mgmt.makeEdgeLabel(dbEdgeOwns_c).multiplicity(Multiplicity.MULTI).make();
            mgmt.addProperties(owns, fermaTypeKey, descriptorKey, destinationClassKey);
            attemptedOperation = dbEdgeReplaces_c;
            // SIMPLE allows at most one replaces edge between any given pair of vertices, while a
            // Substitute may still replace several different foods.
            EdgeLabel replaces = mgmt.makeEdgeLabel(dbEdgeReplaces_c).multiplicity(Multiplicity.SIMPLE).make();
            mgmt.addProperties(replaces, fermaTypeKey, descriptorKey, destinationClassKey, indexKey);
            attemptedOperation = dbEdgeTaggedWith_c;
            EdgeLabel taggedWith = mgmt.makeEdgeLabel(dbEdgeTaggedWith_c).multiplicity(Multiplicity.MULTI).make();
            mgmt.addProperties(taggedWith, fermaTypeKey, descriptorKey, destinationClassKey);
            attemptedOperation = dbEdgeUses_c;
            // uses is MANY2ONE, so each Ingredient or Serving has at most one outgoing uses edge.
            // The limit counts Food and Recipe targets together, because multiplicity belongs to
            // the edge label and not to each connection.
            EdgeLabel uses = mgmt.makeEdgeLabel(dbEdgeUses_c).multiplicity(Multiplicity.MANY2ONE).make();
            mgmt.addProperties(uses, fermaTypeKey, descriptorKey, destinationClassKey);
            attemptedOperation = dbEdgeVariant_c;
            // variant is ONE2MANY and runs Food to Food, so a Food has at most one incoming
            // variant edge, while one Food may be the source of many.
            EdgeLabel variant = mgmt.makeEdgeLabel(dbEdgeVariant_c).multiplicity(Multiplicity.ONE2MANY).make();
            mgmt.addProperties(variant, fermaTypeKey, descriptorKey, destinationClassKey);
            // And here are some edge indexes
            attemptedOperation = byTypeEdgeIndexName_c;
            // Graph-wide edge indexes, on ferma_type and on ferma_type with destinationClass, find
            // edges without starting from a vertex; as with vertex indexes, a query must fix every
            // key of an index to use it.
            JanusGraphIndex typeEdgeIndex = mgmt.buildIndex(byTypeEdgeIndexName_c, Edge.class).addKey(fermaTypeKey).buildCompositeIndex();
            mgmt.setConsistency(typeEdgeIndex, ConsistencyModifier.LOCK);
            attemptedOperation = byTypeDestEdgeIndexName_c;
            JanusGraphIndex typeDestEdgeIndex = mgmt.buildIndex(byTypeDestEdgeIndexName_c, Edge.class)
                    .addKey(fermaTypeKey).addKey(destinationClassKey).buildCompositeIndex();
            mgmt.setConsistency(typeDestEdgeIndex, ConsistencyModifier.LOCK);

            attemptedOperation = composedOfByDescriptorRelTypeIndexName_c;
            // Vertex-centric indexes sort a vertex's edges of one label by the given keys, which
            // speeds traversals from a vertex that filter on those keys. BOTH covers edges seen
            // from either end. Each edge label gets one such index on descriptor and one on
            // destinationClass.
            mgmt.buildEdgeIndex(composedOf, composedOfByDescriptorRelTypeIndexName_c, Direction.BOTH, descriptorKey);
            attemptedOperation = composedOfByDestinationClassRelTypeIndexName_c;
            // With two keys, the index sorts by destinationClass and then by index. A query from a
            // Recipe that fixes destinationClass and filters or orders by index can be served from
            // it. member and replaces, the other labels that carry the index key, get the same
            // pair.
            mgmt.buildEdgeIndex(composedOf, composedOfByDestinationClassRelTypeIndexName_c, Direction.BOTH, destinationClassKey, indexKey);
            attemptedOperation = feedsByDescriptorRelTypeIndexName_c;
            mgmt.buildEdgeIndex(feeds, feedsByDescriptorRelTypeIndexName_c, Direction.BOTH, descriptorKey);
            attemptedOperation = feedsByDestinationClassRelTypeIndexName_c;
            mgmt.buildEdgeIndex(feeds, feedsByDestinationClassRelTypeIndexName_c, Direction.BOTH, destinationClassKey);
            attemptedOperation = memberByDescriptorRelTypeIndexName_c;
            mgmt.buildEdgeIndex(member, memberByDescriptorRelTypeIndexName_c, Direction.BOTH, descriptorKey);
            attemptedOperation = memberByDestinationClassRelTypeIndexName_c;
            mgmt.buildEdgeIndex(member, memberByDestinationClassRelTypeIndexName_c, Direction.BOTH, destinationClassKey, indexKey);
            attemptedOperation = ownsByDescriptorRelTypeIndexName_c;
            mgmt.buildEdgeIndex(owns, ownsByDescriptorRelTypeIndexName_c, Direction.BOTH, descriptorKey);
            attemptedOperation = ownsByDestinationClassRelTypeIndexName_c;
            mgmt.buildEdgeIndex(owns, ownsByDestinationClassRelTypeIndexName_c, Direction.BOTH, destinationClassKey);
            attemptedOperation = replacesByDescriptorRelTypeIndexName_c;
            mgmt.buildEdgeIndex(replaces, replacesByDescriptorRelTypeIndexName_c, Direction.BOTH, descriptorKey);
            attemptedOperation = replacesByDestinationClassRelTypeIndexName_c;
            mgmt.buildEdgeIndex(replaces, replacesByDestinationClassRelTypeIndexName_c, Direction.BOTH, destinationClassKey, indexKey);
            attemptedOperation = taggedWithByDescriptorRelTypeIndexName_c;
            mgmt.buildEdgeIndex(taggedWith, taggedWithByDescriptorRelTypeIndexName_c, Direction.BOTH, descriptorKey);
            attemptedOperation = taggedWithByDestinationClassRelTypeIndexName_c;
            mgmt.buildEdgeIndex(taggedWith, taggedWithByDestinationClassRelTypeIndexName_c, Direction.BOTH, destinationClassKey);
            attemptedOperation = usesByDescriptorRelTypeIndexName_c;
            mgmt.buildEdgeIndex(uses, usesByDescriptorRelTypeIndexName_c, Direction.BOTH, descriptorKey);
            attemptedOperation = usesByDestinationClassRelTypeIndexName_c;
            mgmt.buildEdgeIndex(uses, usesByDestinationClassRelTypeIndexName_c, Direction.BOTH, destinationClassKey);
            attemptedOperation = variantByDescriptorRelTypeIndexName_c;
            mgmt.buildEdgeIndex(variant, variantByDescriptorRelTypeIndexName_c, Direction.BOTH, descriptorKey);
            attemptedOperation = variantByDestinationClassRelTypeIndexName_c;
            mgmt.buildEdgeIndex(variant, variantByDestinationClassRelTypeIndexName_c, Direction.BOTH, destinationClassKey);

            // The conn strings only name the step for a failure log; each connection is defined by
            // the edge label and the two vertex labels passed to addConnection.
            String connFoodComposedOfRecipe_c = "connFoodComposedOfRecipe";
            attemptedOperation = "addConnection:" + connFoodComposedOfRecipe_c;
            // addConnection(edge, out, in) declares that the edge label may run from the first
            // vertex label to the second. When schema constraints are enforced, an edge between an
            // undeclared pair of labels is refused. Here composedOf runs from Recipe to
            // Ingredient.
            mgmt.addConnection(composedOf, recipe, ingredient);
            String connRecipeTaggedWithCategory_c = "connRecipeTaggedWithCategory";
            attemptedOperation = "addConnection:" + connRecipeTaggedWithCategory_c;
            // Recipe may be tagged with eleven keyword labels, from Category through Seasonal,
            // including Effect and Rating; Attribute, Food, FoodUnit, Nutrient and Source are not
            // among them.
            mgmt.addConnection(taggedWith, recipe, kCategory);
            String connRecipeTaggedWithCookingStyle_c = "connRecipeTaggedWithCookingStyle";
            attemptedOperation = "addConnection:" + connRecipeTaggedWithCookingStyle_c;
            mgmt.addConnection(taggedWith, recipe, kCookingStyle);
            String connRecipeTaggedWithCourse_c = "connRecipeTaggedWithCourse";
            attemptedOperation = "addConnection:" + connRecipeTaggedWithCourse_c;
            mgmt.addConnection(taggedWith, recipe, kCourse);
            String connRecipeTaggedWithCuisine_c = "connRecipeTaggedWithCuisine";
            attemptedOperation = "addConnection:" + connRecipeTaggedWithCuisine_c;
            mgmt.addConnection(taggedWith, recipe, kCuisine);
            String connRecipeTaggedWithCustom_c = "connRecipeTaggedWithCustom";
            attemptedOperation = "addConnection:" + connRecipeTaggedWithCustom_c;
            mgmt.addConnection(taggedWith, recipe, kCustom);
            String connRecipeTaggedWithDiet_c = "connRecipeTaggedWithDiet";
            attemptedOperation = "addConnection:" + connRecipeTaggedWithDiet_c;
            mgmt.addConnection(taggedWith, recipe, kDiet);
            String connRecipeTaggedWithDishType_c = "connRecipeTaggedWithDishType";
            attemptedOperation = "addConnection:" + connRecipeTaggedWithDishType_c;
            mgmt.addConnection(taggedWith, recipe, kDishType);
            String connRecipeTaggedWithNutrient_c = "connRecipeTaggedWithNutrient";
            attemptedOperation = "addConnection:" + connRecipeTaggedWithNutrient_c;
            // This connection joins Recipe to the Effect label; the string beside it only feeds
            // the log message.
            mgmt.addConnection(taggedWith, recipe, kEffect);
            String connRecipeTaggedWithOccasion_c = "connRecipeTaggedWithOccasion";
            attemptedOperation = "addConnection:" + connRecipeTaggedWithOccasion_c;
            mgmt.addConnection(taggedWith, recipe, kOccasion);
            String connRecipeTaggedWithRating_c = "connRecipeTaggedWithRating";
            attemptedOperation = "addConnection:" + connRecipeTaggedWithRating_c;
            mgmt.addConnection(taggedWith, recipe, kRating);
            String connRecipeTaggedWithSeasonal_c = "connRecipeTaggedWithSeasonal";
            attemptedOperation = "addConnection:" + connRecipeTaggedWithSeasonal_c;
            mgmt.addConnection(taggedWith, recipe, kSeasonal);

            String connRecipeOwnsCp_c = "connRecipeOwnsCp";
            attemptedOperation = "addConnection:" + connRecipeOwnsCp_c;
            // Recipe and Food each own a ConversionProfile and a Nutrition through owns, and
            // NutritionProfile also owns Nutrition, so a Nutrition vertex may sit under any of
            // these three kinds.
            mgmt.addConnection(owns, recipe, conversionProfile);
            String connRecipeOwnsNutrition_c = "connRecipeOwnsNutrition";
            attemptedOperation = "addConnection:" + connRecipeOwnsNutrition_c;
            mgmt.addConnection(owns, recipe, nutrition);
            String connIngredientUsesFood_c = "connIngredientUsesFood";
            attemptedOperation = "addConnection:" + connIngredientUsesFood_c;
            // An Ingredient uses either a Food or a Recipe, so a recipe can serve as an ingredient
            // of another recipe; the MANY2ONE rule still allows only one of the two per
            // Ingredient.
            mgmt.addConnection(uses, ingredient, kFood);
            String connIngredientUsesRecipe_c = "connIngredientUsesRecipe";
            attemptedOperation = "addConnection:" + connIngredientUsesRecipe_c;
            mgmt.addConnection(uses, ingredient, recipe);
            String connFoodOwnsCp_c = "connFoodOwnsCp";
            attemptedOperation = "addConnection:" + connFoodOwnsCp_c;
            mgmt.addConnection(owns, kFood, conversionProfile);
            String connFoodOwnsNutrition_c = "connFoodOwnsNutrition";
            attemptedOperation = "addConnection:" + connFoodOwnsNutrition_c;
            mgmt.addConnection(owns, kFood, nutrition);
            String connFoodVariantFood_c = "connFoodVariantFood";
            attemptedOperation = "addConnection:" + connFoodVariantFood_c;
            mgmt.addConnection(variant, kFood, kFood);
            String connSubstituteReplacesFood_c = "connSubstituteReplacesFood";
            attemptedOperation = "addConnection:" + connSubstituteReplacesFood_c;
            // Substitute replaces Food, may be tagged with Attribute or CookingStyle, and is
            // composed of Ingredients. The composedOf rule counts Recipe and Substitute parents
            // together for each Ingredient.
            mgmt.addConnection(replaces, substitute, kFood);
            String connSubstituteTaggedWithAttribute_c = "connSubstituteTaggedWithAttribute";
            attemptedOperation = "addConnection:" + connSubstituteTaggedWithAttribute_c;
            mgmt.addConnection(taggedWith, substitute, kAttribute);
            String connSubstituteTaggedWithCookingStyle_c = "connSubstituteTaggedWithCookingStyle";
            attemptedOperation = "addConnection:" + connSubstituteTaggedWithCookingStyle_c;
            mgmt.addConnection(taggedWith, substitute, kCookingStyle);
            String connSubstituteComposedOfIngredient_c = "connSubstituteComposedOfIngredient";
            attemptedOperation = "addConnection:" + connSubstituteComposedOfIngredient_c;
            mgmt.addConnection(composedOf, substitute, ingredient);

            String connConversionProfileTaggedWithAttribute_c = "connConversionProfileTaggedWithAttribute";
            attemptedOperation = "addConnection:" + connConversionProfileTaggedWithAttribute_c;
            mgmt.addConnection(taggedWith, conversionProfile, kAttribute);
            String connNpOwnsNutrition_c = "connNpOwnsNutrition";
            attemptedOperation = "addConnection:" + connNpOwnsNutrition_c;
            mgmt.addConnection(owns, nutritionProfile, nutrition);
            String connDriCaloriesOwnsPopulation_c = "connDriCaloriesOwnsPopulation";
            attemptedOperation = "addConnection:" + connDriCaloriesOwnsPopulation_c;
            // Each of the five DRI value labels owns Population vertices; DriContainer and
            // DietaryReference get no connection in this method.
            mgmt.addConnection(owns, driCalories, population);
            String connDriMacroNutrientsOwnsPopulation_c = "connDriMacroNutrientsOwnsPopulation";
            attemptedOperation = "addConnection:" + connDriMacroNutrientsOwnsPopulation_c;
            mgmt.addConnection(owns, driMacroNutrients, population);
            String connDriMineralsOwnsPopulation_c = "connDriMineralsOwnsPopulation";
            attemptedOperation = "addConnection:" + connDriMineralsOwnsPopulation_c;
            mgmt.addConnection(owns, driMinerals, population);
            String connDriVitaminsOwnsPopulation_c = "connDriVitaminsOwnsPopulation";
            attemptedOperation = "addConnection:" + connDriVitaminsOwnsPopulation_c;
            mgmt.addConnection(owns, driVitamins, population);
            String connDriAminoAcidsOwnsPopulation_c = "connDriAminoAcidsOwnsPopulation";
            attemptedOperation = "addConnection:" + connDriAminoAcidsOwnsPopulation_c;
            mgmt.addConnection(owns, driAminoAcids, population);
            String connGroupMemberGroup_c = "connGroupMemberGroup";
            attemptedOperation = "addConnection:" + connGroupMemberGroup_c;
            // member lets a Group contain other Groups and Nutrient keywords. Since member is
            // MULTI and carries the index key, a group's members can be read in order through its
            // vertex-centric index.
            mgmt.addConnection(member, group, group);
            String connGroupMemberNutrient_c = "connGroupMemberNutrient";
            attemptedOperation = "addConnection:" + connGroupMemberNutrient_c;
            mgmt.addConnection(member, group, kNutrient);

            String connMealComposedOfServing_c = "connMealComposedOfServing";
            attemptedOperation = "addConnection:" + connMealComposedOfServing_c;
            // Meal is composed of Servings, and Meal and Serving each own a NutritionSummary; like
            // an Ingredient, a Serving uses either a Food or a Recipe.
            mgmt.addConnection(composedOf, meal, serving);
            String connMealOwnsNs_c = "connMealOwnsNs";
            attemptedOperation = "addConnection:" + connMealOwnsNs_c;
            mgmt.addConnection(owns, meal, nutritionSummary);
            String connServingUsesFood_c = "connServingUsesFood";
            attemptedOperation = "addConnection:" + connServingUsesFood_c;
            mgmt.addConnection(uses, serving, kFood);
            String connServingUsesRecipe_c = "connServingUsesRecipe";
            attemptedOperation = "addConnection:" + connServingUsesRecipe_c;
            mgmt.addConnection(uses, serving, recipe);
            String connServingOwnsNs_c = "connServingOwnsNs";
            attemptedOperation = "addConnection:" + connServingOwnsNs_c;
            mgmt.addConnection(owns, serving, nutritionSummary);
            String connNsFeedsNs_c = "connNsFeedsNs";
            attemptedOperation = "addConnection:" + connNsFeedsNs_c;
            // feeds runs from NutritionSummary to NutritionSummary. With MANY2ONE, each summary
            // has at most one outgoing feeds edge, so following feeds from any summary never
            // branches.
            mgmt.addConnection(feeds, nutritionSummary, nutritionSummary);

            // The single commit makes every key, label, index and connection above take effect
            // together; if it or any earlier call throws, control goes to the catch and none of
            // them are committed. Labels such as Note, Quote, CookingReference and the other
            // reference labels get no connection here.
            mgmt.commit();
            success = true;
        } catch (Exception e) {
            // The level check skips building the message arguments, including the exception's
            // string form, when error logging is off.
            if (getLogger().isErrorEnabled()) {
                // Logs the exception's simple class name, the step last recorded in
                // attemptedOperation, then Lit.eol_c followed by the exception's toString.
                getLogger().error("{} occurred during {}: {}", e.getClass().getSimpleName(), attemptedOperation, Lit.eol_c + e);
            }
        }
        // The caller sees only true or false; the log is the one record of which step failed.
        return success;
    }

    /**
     * Stored property names. applySchema creates keys under these strings, so changing a value
     * gives new schemas a different key name, while graphs built earlier keep the old name and
     * reads through the new constant would not see their data.
     */
    String dbPropNameResident_c = "resident";
    String dbPropNameAbbreviations_c = "abbreviations";
    String dbPropNameAlternate_c = "alternate";
    String dbPropNameAlternates_c = "alternates";
    String dbPropNameAttributes_c = "attributes";
    String dbPropNameDescriptor_c = "descriptor";
    String dbPropNameDescription_c = "description";
    String dbPropNameDestinationClass_c = "destinationClass";
    String dbPropNamePlural_c = "plural";
    String dbPropNameDimension_c = "dimension";
    /**
     * The only snake_case stored name among the keys; the vertex type index, the unique descriptor
     * index and both edge indexes are built on it.
     */
    String dbPropNameFermaType_c = "ferma_type";
    String dbPropNameOid_c = "oid";
    String dbPropNameBaseUnit_c = "baseUnit";
    String dbPropNameSrcFactor_c = "srcFactor";
    String dbPropNameSrcOperation_c = "srcOperation";
    String dbPropNameSrcUnitName_c = "srcUnitName";
    String dbPropNameSuperClass_c = "superClass";
    String dbPropNameValue_c = "value";
    String dbPropNameVarieties_c = "varieties";
    String dbPropNameSection_c = "section";
    String dbPropNameMinimumAge_c = "minimumAge";
    String dbPropNameMaximumAge_c = "maximumAge";
    String dbPropNameAgeUnit_c = "ageUnit";
    String dbPropNameBiotin_c = "biotin";
    String dbPropNameCholine_c = "choline";
    String dbPropNameFolate_c = "folate";
    String dbPropNameNiacin_c = "niacin";
    String dbPropNamePantothenicAcid_c = "pantothenicAcid";
    String dbPropNameRiboflavin_c = "riboflavin";
    String dbPropNameThiamin_c = "thiamin";
    String dbPropNameVitaminA_c = "vitaminA";
    String dbPropNameVitaminB6_c = "vitaminB6";
    String dbPropNameVitaminB12_c = "vitaminB12";
    String dbPropNameVitaminC_c = "vitaminC";
    String dbPropNameVitaminD_c = "vitaminD";
    String dbPropNameVitaminE_c = "vitaminE";
    String dbPropNameVitaminK_c = "vitaminK";
    String dbPropNameBoron_c = "boron";
    String dbPropNameCalcium_c = "calcium";
    String dbPropNameChloride_c = "chloride";
    String dbPropNameChromium_c = "chromium";
    String dbPropNameCopper_c = "copper";
    String dbPropNameFluoride_c = "fluoride";
    String dbPropNameIodine_c = "iodine";
    String dbPropNameIron_c = "iron";
    String dbPropNameMagnesium_c = "magnesium";
    String dbPropNameManganese_c = "manganese";
    String dbPropNameMolybdenum_c = "molybdenum";
    String dbPropNameNickel_c = "nickel";
    String dbPropNamePhosphorus_c = "phosphorus";
    String dbPropNamePotassium_c = "potassium";
    String dbPropNameSelenium_c = "selenium";
    String dbPropNameSodium_c = "sodium";
    String dbPropNameVanadium_c = "vanadium";
    String dbPropNameZinc_c = "zinc";
    String dbPropNameAlanine_c = "alanine";
    String dbPropNameArginine_c = "arginine";
    String dbPropNameAsparticAcid_c = "asparticAcid";
    String dbPropNameCysteine_c = "cysteine";
    String dbPropNameGlutamicAcid_c = "glutamicAcid";
    String dbPropNameGlutamine_c = "glutamine";
    String dbPropNameGlycine_c = "glycine";
    String dbPropNameHistidine_c = "histidine";
    String dbPropNameHydroxyproline_c = "hydroxyproline";
    String dbPropNameIsoleucine_c = "isoleucine";
    String dbPropNameLeucine_c = "leucine";
    String dbPropNameLysine_c = "lysine";
    String dbPropNameMethionine_c = "methionine";
    String dbPropNameMethionineCysteine_c = "methionineCysteine";
    String dbPropNamePhenylalanine_c = "phenylalanine";
    String dbPropNamePhenylalanineTyrosine_c = "phenylalanineTyrosine";
    String dbPropNameProline_c = "proline";
    String dbPropNameSerine_c = "serine";
    String dbPropNameThreonine_c = "threonine";
    String dbPropNameTryptophan_c = "tryptophan";
    String dbPropNameTyrosine_c = "tyrosine";
    String dbPropNameValine_c = "valine";
    String dbPropNameAlphaLinolenicAcid_c = "alphaLinolenicAcid";
    String dbPropNameCarbohydrate_c = "carbohydrate";
    String dbPropNameFiber_c = "fiber";
    String dbPropNameLinoleicAcid_c = "linoleicAcid";
    String dbPropNameProtein_c = "protein";
    String dbPropNameWater_c = "water";
    String dbPropNameSaturatedFat_c = "saturatedFat";
    String dbPropNameAddedSugars_c = "addedSugars";
    String dbPropNameFat_c = "fat";
    String dbPropNameCholesterol_c = "cholesterol";
    String dbPropNameAddedSugarsAmdr_c = "addedSugarsAmdr";
    String dbPropNameCarbohydrateAmdr_c = "carbohydrateAmdr";
    String dbPropNameProteinAmdr_c = "proteinAmdr";
    String dbPropNameSaturatedFatAmdr_c = "saturatedFatAmdr";
    String dbPropNameLipidAmdr_c = "lipidAmdr";
    String dbPropNameCaloriesSedentary_c = "caloriesSedentary";
    String dbPropNameCaloriesModeratelyActive_c = "caloriesModeratelyActive";
    String dbPropNameCaloriesActive_c = "caloriesActive";
    String dbPropNameUnitName_c = "unitName";
    String dbPropNameNutrientNumber_c = "nutrientNumber";
    String dbPropNameCategory_c = "category";
    String dbPropNameDvRoot_c = "dvRoot";
    String dbPropNameProperties_c = "properties";
    String dbPropNameAbbreviation_c = "abbreviation";
    String dbPropNameSystemName_c = "systemName";
    String dbPropNameCommonName_c = "commonName";
    String dbPropNameComment_c = "comment";
    String dbPropNameSource_c = "source";
    String dbPropNameAmount_c = "amount";
    String dbPropNameAmounts_c = "amounts";
    String dbPropNameDataType_c = "dataType";
    String dbPropNameIngredientNames_c = "ingredientNames";
    String dbPropNameBrandOwner_c = "brandOwner";
    String dbPropNameGtinUpc_c = "gtinUpc";
    String dbPropNameState_c = "state";
    String dbPropNamePortions_c = "portions";
    String dbPropNameNutrients_c = "nutrients";
    String dbPropNameParentDescriptor_c = "parentDescriptor";
    String dbPropNameMatrix_c = "matrix";
    String dbPropNameTopic_c = "topic";
    String dbPropNameCalendarName_c = "calendarName";
    String dbPropNameLocation_c = "location";
    String dbPropNameFullDay_c = "fullDay";
    String dbPropNameMinimumDuration_c = "minimumDuration";
    String dbPropNameRecurrenceRule_c = "recurrenceRule";
    String dbPropNameRecurrenceEnd_c = "recurrenceEnd";
    String dbPropNameStartTime_c = "startTime";

    String dbPropNameTimeUnitName_c = "timeUnitName";
    String dbPropNamePreparationTime_c = "preparationTime";
    String dbPropNameMixTime_c = "mixTime";
    String dbPropNamePassiveTime_c = "passiveTime";
    String dbPropNameCookTime_c = "cookTime";
    String dbPropNameYield_c = "yield";
    String dbPropNameServingSize_c = "servingSize";
    String dbPropNameCalorieSource_c = "calorieSource";
    /**
     * The constant carries a Dri prefix, but the stored name is plain macroNutrientSource.
     */
    String dbPropNameDriMacroNutrientSource_c = "macroNutrientSource";
    String dbPropNameMineralSource_c = "mineralSource";
    String dbPropNameVitaminSource_c = "vitaminSource";
    String dbPropNameAminoAcidSource_c = "aminoAcidSource";
    String dbPropNameFoodGroupsEu_c = "foodGroupsEu";
    String dbPropNameFoodGroupsUs_c = "foodGroupsUs";
    String dbPropNameRetentionFactors_c = "retentionFactors";
    String dbPropNameYieldFactors_c = "yieldFactors";
    String dbPropNameNutrientUnitNames_c = "nutrientUnitNames";
    String dbPropNameGroups_c = "groups";
    String dbPropNameAminoAcidNames_c = "aminoAcidNames";
    String dbPropNameCalorieNames_c = "calorieNames";
    String dbPropNameMacroNutrientNames_c = "macroNutrientNames";
    String dbPropNameMineralNames_c = "mineralNames";
    String dbPropNameVitaminNames_c = "vitaminNames";
    String dbPropNameUncountableWords_c = "uncountableWords";
    String dbPropNameAnnotation_c = "annotation";
    String dbPropNameOptional_c = "optional";
    String dbPropNameIndex_c = "index";
    String dbPropNameStage_c = "stage";
    String dbPropNameCalories_c = "calories";
    String dbPropNameUserDefined_c = "userDefined";
    String dbPropNameVersion_c = "version";
    String dbPropNameInitialized_c = "initialized";
    String dbPropNameCleaned_c = "cleaned";
    String dbPropNameTestMode_c = "testMode";
    String dbPropNameFuUnitToKeyword_c = "fuUnitToKeyword";
    String dbPropNameFuKeywordToUnit_c = "fuKeywordToUnit";
    String dbPropNameFuAlternateToKeyword_c = "fuAlternateToKeyword";
    /**
     * The constant ends in Alternates, while the stored name is the singular fuKeywordToAlternate;
     * only the stored string matters to the graph.
     */
    String dbPropNameFuKeywordToAlternates_c = "fuKeywordToAlternate";
    String dbPropNameUnits_c = "units";
    String dbPropNameLabelledUnits_c = "labelledUnits";
    String dbPropNameAliasedUnits_c = "aliasedUnits";
    String dbPropNameDimensions_c = "dimensions";
    String dbPropNameDimensionDescriptions_c = "dimensionDescriptions";
    String dbPropNameMetricUnitNames_c = "metricUnitNames";
    String dbPropNameUkUnitNames_c = "ukUnitNames";
    String dbPropNameUsUnitNames_c = "usUnitNames";
    String dbPropNameUnitConversionMap_c = "unitConversionMap";
    String dbPropNameScalableMetricMassUnits_c = "scalableMetricMassUnits";
    String dbPropNameScalableMetricLengthUnits_c = "scalableMetricLengthUnits";
    String dbPropNameScalableMetricAreaUnits_c = "scalableMetricAreaUnits";
    String dbPropNameScalableMetricVolumeUnits_c = "scalableMetricVolumeUnits";
    String dbPropNameScalableUsMassUnits_c = "scalableUsMassUnits";
    String dbPropNameScalableUsLengthUnits_c = "scalableUsLengthUnits";
    String dbPropNameScalableUsAreaUnits_c = "scalableUsAreaUnits";
    String dbPropNameScalableUsFluidVolumeUnits_c = "scalableUsFluidVolumeUnits";
    String dbPropNameScalableUsDryVolumeUnits_c = "scalableUsDryVolumeUnits";
    String dbPropNameScalableUkFluidVolumeUnits_c = "scalableUkFluidVolumeUnits";
    String dbPropNameScalableAlcoholVolumeUnits_c = "scalableAlcoholVolumeUnits";
    String dbPropNameUnitScalingMap_c = "unitScalingMap";
    String dbPropNameConvertibleDimensions_c = "convertibleDimensions";

    /**
     * Vertex label names are taken from each model class's title_c, so changing a title gives new
     * schemas a different label name, and lookups by the new name miss vertices in graphs built
     * before.
     */
    String dbNodeConversionProfile_c = ConversionProfile.title_c;
    String dbNodeCookingReference_c = CookingReference.title_c;
    String dbNodeDietaryReference_c = DietaryReference.title_c;
    String dbNodeDriCalories_c = DriCalories.title_c;
    String dbNodeDriMacroNutrients_c = DriMacroNutrients.title_c;
    String dbNodeDriContainer_c = DriContainer.title_c;
    String dbNodeDriMinerals_c = DriMinerals.title_c;
    String dbNodeDriVitamins_c = DriVitamins.title_c;
    String dbNodeDriAminoAcids_c = DriAminoAcids.title_c;
    String dbNodeFoodUnitReference_c = FoodUnitReference.title_c;
    String dbNodeGroup_c = Group.title_c;
    /**
     * applySchema makes no vertex label under this name; it uses it only to tag the keyword step
     * in the failure log.
     */
    String dbNodeKeyword_c = Keyword.title_c;
    String dbNodeKeywordAttribute_c = Attribute.title_c;
    String dbNodeKeywordCategory_c = Category.title_c;
    String dbNodeKeywordCookingStyle_c = CookingStyle.title_c;
    String dbNodeKeywordCourse_c = Course.title_c;
    String dbNodeKeywordCuisine_c = Cuisine.title_c;
    String dbNodeKeywordCustom_c = Custom.title_c;
    String dbNodeKeywordDiet_c = Diet.title_c;
    String dbNodeKeywordDishType_c = DishType.title_c;
    String dbNodeKeywordEffect_c = Effect.title_c;
    String dbNodeKeywordFood_c = Food.title_c;
    String dbNodeKeywordFoodUnit_c = FoodUnit.title_c;
    String dbNodeKeywordOccasion_c = Occasion.title_c;
    String dbNodeKeywordNutrient_c = Nutrient.title_c;
    String dbNodeKeywordRating_c = Rating.title_c;
    String dbNodeKeywordSeasonal_c = Seasonal.title_c;
    String dbNodeKeywordSource_c = Source.title_c;
    String dbNodeLanguageReference_c = LanguageReference.title_c;
    String dbNodeMeal_c = Meal.title_c;
    String dbNodeMeasurementReference_c = MeasurementReference.title_c;
    String dbNodeNote_c = Note.title_c;
    String dbNodeNutrientReference_c = NutrientReference.title_c;
    String dbNodeNutrition_c = Nutrition.title_c;
    String dbNodeNutritionSummary_c = NutritionSummary.title_c;
    String dbNodeNutritionProfile_c = NutritionProfile.title_c;
    String dbNodePopulation_c = Population.title_c;
    /**
     * A literal that applySchema uses only to tag the profile step for logging; the profile labels
     * themselves come from ConversionProfile and NutritionProfile.
     */
    String dbNodeProfile_c = "Profile";
    String dbNodeQuote_c = Quote.title_c;
    String dbNodeRecipe_c = Recipe.title_c;
    String dbNodeSubstitute_c = Substitute.title_c;
    String dbNodeIngredient_c = Ingredient.title_c;
    /**
     * Serving's label is a literal rather than a model title; the two property names after it are
     * stored key names placed among the label constants.
     */
    String dbNodeServing_c = "Serving";
    String dbPropNameUrls_c = "urls";
    String dbPropNameDirections_c = "directions";

    /**
     * Edge label names come from each link class's managedObject_c; changing one affects schemas
     * built afterwards just as changing a vertex label title does.
     */
    String dbEdgeComposedOf_c = ComposedOf.managedObject_c;
    String dbEdgeFeeds_c = Feeds.managedObject_c;
    String dbEdgeMember_c = Member.managedObject_c;
    String dbEdgeOwns_c = Owns.managedObject_c;
    String dbEdgeReplaces_c = Replaces.managedObject_c;
    String dbEdgeTaggedWith_c = TaggedWith.managedObject_c;
    String dbEdgeUses_c = Uses.managedObject_c;
    String dbEdgeVariant_c = Variant.managedObject_c;

    /**
     * Stored index names, which must stay distinct from one another. The unique descriptor index
     * is named byDescriptor even though its key pair also includes ferma_type.
     */
    String descriptorByClassIndexName_c = "byDescriptor";
    String fermaTypeIndexName_c = "byFermaType";
    String superClassIndexName_c = "bySuperClass";
    String byTypeDestEdgeIndexName_c = "byTypeDestEdge";
    String byTypeEdgeIndexName_c = "byTypeEdge";
    String composedOfByDestinationClassRelTypeIndexName_c = "composedOfByDestinationClassRelType";
    String composedOfByDescriptorRelTypeIndexName_c = "composedOfByDescriptorRelType";
    String feedsByDestinationClassRelTypeIndexName_c = "feedsByDestinationClassRelType";
    String feedsByDescriptorRelTypeIndexName_c = "feedsByDescriptorRelType";
    String memberByDestinationClassRelTypeIndexName_c = "memberByDestinationClassRelType";
    String memberByDescriptorRelTypeIndexName_c = "memberByDescriptorRelType";
    String ownsByDestinationClassRelTypeIndexName_c = "ownsByDestinationClassRelType";
    String ownsByDescriptorRelTypeIndexName_c = "ownsByDescriptorRelType";
    String replacesByDestinationClassRelTypeIndexName_c = "replacesByDestinationClassRelType";
    String replacesByDescriptorRelTypeIndexName_c = "replacesByDescriptorRelType";
    String taggedWithByDestinationClassRelTypeIndexName_c = "taggedWithByDestinationClassRelType";
    String taggedWithByDescriptorRelTypeIndexName_c = "taggedWithByDescriptorRelType";
    String usesByDestinationClassRelTypeIndexName_c = "usesByDestinationClassRelType";
    String usesByDescriptorRelTypeIndexName_c = "usesByDescriptorRelType";
    String variantByDescriptorRelTypeIndexName_c = "variantByDescriptorRelType";
    String variantByDestinationClassRelTypeIndexName_c = "variantByDestinationClassRelType";
}
