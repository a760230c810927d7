/*
 * Holds the nutrient vocabulary for the nutrition model as string constants, grouped into
 * macronutrients, vitamins, fatty acids in number:number notation, minerals, nutrition-label
 * spellings and element-with-symbol spellings. It also holds energy conversion factors and energy
 * identifier codes. Every field is implicitly public static final, so each class that implements
 * or names the interface reads the same values. The only logic is resolve, which turns a raw
 * nutrient name and a unit abbreviation into a generic name plus a unit-specific name. It does
 * this only for the energy, vitamin D and oligosaccharide families, whose entries differ mainly by
 * unit.
 */
package org.prisavel.cuttingboard.model.nutrition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.prisavel.cuttingboard.model.keywords.Nutrient;
import org.prisavel.cuttingboard.utility.measure.FoodUnitReference;

/**
 * Fields declared here carry no modifiers but are implicitly public, static and final. An
 * implementing class can use them unqualified; other classes reach them as NrIf.name.
 */
public interface NrIf {
    /**
     * Takes its value from Nutrient.title_c instead of a literal, so the two names can never drift
     * apart.
     */
    String nutrient_c =                         Nutrient.title_c;
    /**
     * The value column is indented to place each name beneath the broader name above it. For
     * example, Amino Acid sits under Protein, which sits under Macronutrient. The indentation is
     * layout only and no code here reads it.
     */
    String macronutrient_c =                    "Macronutrient";
    String protein_c =                              "Protein";
    String aminoAcid_c =                                "Amino Acid";
    String lipid_c =                                "Lipid";
    String lipidTotal_c =                               "Lipid, total";
    String saturated_c =                                "Saturated";
    String saturatedTotal_c =                               "Saturated, total";
    String trans_c =                                    "Trans";
    String transTotal_c =                                   "Trans, total";
    String monounsaturated_c =                          "Monounsaturated";
    String monounsaturatedTotal_c =                         "Monounsaturated, total";
    String polyunsaturated_c =                          "Polyunsaturated";
    String polyunsaturatedTotal_c =                         "Polyunsaturated, total";
    String individualFattyAcid_c =                  "Individual fatty acid";
    String carbohydrate_c =                         "Carbohydrate";
    String carbohydrateTotal_c =                        "Carbohydrate, total";
    String sugar_c =                            "Sugar";
    String monosaccharide_c =                       "Monosaccharide";
    String disaccharide_c =                     "Disaccharide";
    String oligosaccharides_c =                 "Oligosaccharides";
    /**
     * resolve returns these two unit-tagged names as the specific name for an MG or G unit. In
     * both cases the generic name it pairs them with is oligosaccharides_c.
     */
    String oligosaccharidesMg_c =                   "Oligosaccharides (MG)";
    String oligosaccharidesG_c =                    "Oligosaccharides (G)";
    String polysaccharide_c =                   "Polysaccharide";
    String fiber_c =                            "Fiber";
    String soluble_c =                              "Soluble";
    String insoluble_c =                                "Insoluble";
    String water_c =                            "Water";
    String mineralMajor_c =                     "Mineral, Major";
    String ashAndOtherSolids_c =                    "Ash and other solids";
    String organicAcids_c =                     "Organic acids";

    String micronutrient_c =                    "Micronutrient";
    String mineralTrace_c =                         "Mineral, Trace";
    String vitamin_c =                          "Vitamin";
    String fatsolubleVitamin_c =                    "Fat-soluble vitamin";
    String a_c =                                        "A";
    String retinolActivityEquivalent_c =                    "Retinol Activity Equivalent";
    String carotenoid_c =                               "Carotenoid";
    String d_c =                                        "D";
    /**
     * This value starts with "Vitamin D", so resolve puts it in the vitamin D family. With the
     * unit that matches FoodUnitReference.unitNameAbbrUg_c it is not one of the three pass-through
     * forms and resolves to fdcVitamin_D2D3_UG_c; with IU it resolves to fdcVitamin_D2D3_IU_c.
     */
    String dPrehormone_c =                                 "Vitamin D, prehormone";
    String e_c =                                        "E";
    String k_c =                                        "K";
    String waterSolubleVitamin_c =                  "Water-soluble vitamin";
    String b1_c  =                                      "B1";
    String b2_c =                                       "B2";
    String b3_c =                                       "B3";
    String b5_c  =                                      "B5";
    String b6_c =                                       "B6";
    String b7_c =                                       "B7";

    String b9_c =                                       "B9";
    String b12_c =                                      "B12";
    String c_c =                                        "C";
    /**
     * Differs from fdcVitamin_C_Total_c, whose text continues with "ascorbic acid", so exact-text
     * matching treats them as two separate names.
     */
    String cTotal_c =                                       "Vitamin C, total";

    String choline_c =                                  "Choline";
    String compound_c =                             "Compound";
    String betaine_c =                              "Betaine";
    String bioactive_c =                        "Bioactive";
    String flavonoid_c =                            "Flavonoid";
    String flavonol_c =                                 "Flavonol";

    String catechin_c =                                "Catechin";
    String tannin_c =                               "Tannin";
    String phenolicAcid_c =                         "Phenolic Acid";

    String miscellaneous_c =                    "Miscellaneous";

    String drug_c =                             "Drug";

    String inorganic_c =                            "Inorganic";

    String salt_c =                                     "Salt";
    String nitrate_c =                                      "Nitrate";

    String organic_c =                              "Organic";
    String acid_c =                                         "Acid";
    String alkaloid_c =                                     "Alkaloid";
    String ester_c =                                        "Ester";
    String intermediate_c =                                 "Intermediate";

    String steroid_c =                              "Steroid";
    String zoosterol_c =                                "Zoosterol";
    String phytosterol_c =                              "Phytosterol";
    String ergosterol_c =                               "Ergosterol";

    String sugarAlcohol_c =                         "Sugar alcohol";
    String sugarAlcoholTotal_c =                        "Sugar alcohol, total";

    String characteristic_c =                   "Characteristic";

    String energy_c =                           "Energy";
    /**
     * These four are the specific names the energy branch of resolve can produce. A KCAL unit
     * gives energyKcal_c unless the incoming name contains "Atwater", and a KJ unit always gives
     * energyKj_c. energyAgf_c and energyAsf_c come out only when a KCAL name is passed through
     * unchanged, so they equal the result only when the incoming text matches them exactly.
     */
    String energyAgf_c =                            "Energy (Atwater General Factors)";
    String energyAsf_c =                            "Energy (Atwater Specific Factors)";
    String energyKcal_c =                           "Energy (KCAL)";
    String energyKj_c =                             "Energy (KJ)";

    String density_c =                          "Density";
    String acidity_c =                          "Acidity";
    String oxygenRadicalAbsorptionCapacity_c =  "Oxygen Radical Absorption Capacity";
    String component_c =                        "Component";
    String alcohol_c =                              "Alcohol";
    String caffeine_c =                             "Caffeine";
    String cholesterol_c =                          "Cholesterol";
    String placeholder_c =                          "Placeholder";
    String mineral_c =                              "Mineral";
    String mineralOther_c                           = "Mineral, Other";

// ---
// Nutrition Facts

    String calories_c =                         "Calories";
    String other_c =                            "Other";


    /**
     * The constant names copy the digits of their values with underscores. For example,
     * mufa_18_1_11_t_c holds "MUFA 18:1-11 t (18:1t n-7)". An extra c before the final _c mirrors
     * a trailing c in the value, as mufa_16_1_c_c holds "MUFA 16:1 c".
     */
    String mufa_12_1_c =                            "MUFA 12:1";
    String mufa_14_1_c =                            "MUFA 14:1";
    String mufa_14_1_c_c =                          "MUFA 14:1 c";
    String mufa_15_1_c =                            "MUFA 15:1";
    String mufa_16_1_c =                            "MUFA 16:1";
    String mufa_16_1_c_c =                          "MUFA 16:1 c";
    String mufa_17_1_c =                            "MUFA 17:1";
    String mufa_17_1_c_c =                          "MUFA 17:1 c";
    String mufa_18_1_c =                            "MUFA 18:1";
    String mufa_18_1_c_c =                          "MUFA 18:1 c";
    String mufa_18_1_11_c_c =                       "MUFA 18:1-11 c (18:1c n-7)";
    String mufa_18_1_11_t_c =                       "MUFA 18:1-11 t (18:1t n-7)";
    String mufa_20_1_c =                            "MUFA 20:1";
    String mufa_20_1_c_c =                          "MUFA 20:1 c";
    String mufa_22_1_c =                            "MUFA 22:1";
    String mufa_22_1_c_c =                          "MUFA 22:1 c";
    String mufa_22_1_n11_c =                        "MUFA 22:1 n-11";
    String mufa_22_1_n9_c =                         "MUFA 22:1 n-9";
    String mufa_24_1_c_c =                          "MUFA 24:1 c";


    String pufa_2_4_c_c   =                         "PUFA 2:4 c";
    String pufa_2_4_n3_c  =                         "PUFA 2:4 n-3";
    String pufa_2_4_n6_c  =                         "PUFA 2:4 n-6";
    String pufa_2_5_c_c   =                         "PUFA 2:5 c";
    String pufa_2_5_n3_c =                          "PUFA 2:5 n-3 (EPA)";
    String pufa_16_2_c   =                          "PUFA 16:2";

    String pufa_18_2_c   =                          "PUFA 18:2";
    String pufa_18_2_c_c  =                         "PUFA 18:2 c";
    String pufa_18_2_ct_c =                         "PUFA 18:2 c,t";
    String pufa_18_2_clas_c =                       "PUFA 18:2 CLAs";

    String pufa_18_2_i_c  =                         "PUFA 18:2 i";
    String pufa_18_2_n6_cc_c =                      "PUFA 18:2 n-6 c,c";
    String pufa_18_2_tc_c =                         "PUFA 18:2 t,c";
    String pufa_18_3_c =                            "PUFA 18:3";
    String pufa_18_3_c_c =                          "PUFA 18:3 c";
    String pufa_18_3_n3_ccc_c =                     "PUFA 18:3 n-3 c,c,c (ALA)";
    String pufa_18_3_n6_ccc_c =                     "PUFA 18:3 n-6 c,c,c";
    String pufa_18_3i_c =                           "PUFA 18:3i";
    String pufa_18_4_c =                            "PUFA 18:4";

    String pufa_20_2_c_c  =                         "PUFA 20:2 c";
    String pufa_20_c_n6_cc_c =                      "PUFA 20:2 n-6 c,c";
    String pufa_20_3_c   =                          "PUFA 20:3";
    String pufa_20_3_c_c  =                         "PUFA 20:3 c";
    String pufa_20_3_n3_c  =                        "PUFA 20:3 n-3";
    String pufa_20_3_n6_c  =                        "PUFA 20:3 n-6";
    String pufa_20_3_n9_c  =                        "PUFA 20:3 n-9";
    String pufa_20_4_c    =                         "PUFA 20:4";
    String pufa_20_4_n6_c  =                        "PUFA 20:4 n-6";
    String pufa_20_5_n3_c   =                       "PUFA 20:5 n-3"        ;

    String pufa_21_5_c =                            "PUFA 21:5";
    String pufa_22_2_c =                            "PUFA 22:2";
    String pufa_22_3_c =                            "PUFA 22:3";
    String pufa_22_4_c =                            "PUFA 22:4";

    String pufa_22_5_c_c  =                         "PUFA 22:5 c";
    String pufa_22_5_n3_c =                         "PUFA 22:5 n-3 (DPA)";

    String pufa_22_6_c_c   =                        "PUFA 22:6 c";
    String pufa_22_6_n3_c  =                        "PUFA 22:6 n-3 (DHA)";


    /**
     * There is one SFA constant for each first number from 4 to 24, with no gaps and a second
     * number of 0 throughout.
     */
    String sfa_4_0_c =                             "SFA 4:0";
    String sfa_5_0_c =                             "SFA 5:0";
    String sfa_6_0_c =                             "SFA 6:0";
    String sfa_7_0_c =                             "SFA 7:0";
    String sfa_8_0_c =                             "SFA 8:0";
    String sfa_9_0_c =                             "SFA 9:0";
    String sfa_10_0_c =                             "SFA 10:0";
    String sfa_11_0_c =                             "SFA 11:0";
    String sfa_12_0_c =                             "SFA 12:0";
    String sfa_13_0_c =                             "SFA 13:0";
    String sfa_14_0_c =                             "SFA 14:0";
    String sfa_15_0_c =                             "SFA 15:0";
    String sfa_16_0_c =                             "SFA 16:0";
    String sfa_17_0_c =                             "SFA 17:0";
    String sfa_18_0_c =                             "SFA 18:0";
    String sfa_19_0_c =                             "SFA 19:0";
    String sfa_20_0_c =                            "SFA 20:0";
    String sfa_21_0_c =                            "SFA 21:0";
    String sfa_22_0_c =                            "SFA 22:0";
    String sfa_23_0_c =                            "SFA 23:0";
    String sfa_24_0_c =                            "SFA 24:0";

    /**
     * Every TFA value carries a t marker after its number pair, and t,t where two markers are
     * written out.
     */
    String tfa_14_1_t_c =                             "TFA 14:1 t";
    String tfa_16_1_t_c =                             "TFA 16:1 t";
    String tfa_17_1_t_c =                             "TFA 17:1 t";
    String tfa_18_1_t_c =                             "TFA 18:1 t";

    String tfa_18_2_t_c =                             "TFA 18:2 t";
    String tfa_18_2_t_NFD_c =                        "TFA 18:2 t not further defined";
    String tfa_18_2_tt_c =                            "TFA 18:2 t,t";
    String tfa_18_3_t_c =                             "TFA 18:3 t";
    String tfa_20_1_t_c =                             "TFA 20:1 t";
    String tfa_22_1_t_c =                             "TFA 22:1 t";


    /**
     * These plain element names have counterparts further down written as element, comma and
     * symbol, such as Calcium beside "Calcium, Ca". Text matching succeeds only against the
     * spelling set the incoming data actually uses.
     */
    String boron_c =                                "Boron";
    String calcium_c =                              "Calcium";
    String chloride_c =                             "Chloride";
    String chromium_c =                             "Chromium";
    String copper_c =                               "Copper";
    String fluoride_c =                             "Fluoride";
    String folate_c =                               "Folate";
    String iodine_c =                               "Iodine";

    String iron_c =                                 "Iron";
    String magnesium_c =                            "Magnesium";
    String manganese_c =                            "Manganese";
    String molybdenum_c =                           "Molybdenum";
    String nickel_c =                               "Nickel";
    String phosphorus_c =                           "Phosphorus";
    String potassium_c =                            "Potassium";
    String selenium_c =                             "Selenium";
    String sodium_c =                               "Sodium";

    String vitamin_A_c =                            "Vitamin A";
    String vitamin_A_RAE_c =                            "Vitamin A (RAE)";
    String vitamin_A_IU_c =                             "Vitamin A (IU)";

    String vitamin_B1_c =                           "Vitamin B1";

    String vitamin_B2_c =                           "Vitamin B2";
    String vitamin_B3_c =                           "Vitamin B3";
    String vitamin_B5_c =                           "Vitamin B5";
    String vitamin_B6_c =                           "Vitamin B6";
    String vitamin_B7_c =                           "Vitamin B7";
    String vitamin_B9_c =                            "Vitamin B9";
    String vitamin_B12_c =                          "Vitamin B12";
    String vitamin_C_c =                            "Vitamin C";
    /**
     * resolve uses this as the generic name for every input that starts with "Vitamin D". That
     * includes this value itself, vitamin_D_IU_c and each fdcVitamin_D constant.
     */
    String vitamin_D_c =                              "Vitamin D";
    /**
     * Passing this name to resolve with unit IU returns (Vitamin D, Vitamin D (D2 + D3),
     * International Units), not this constant. Only the three single-form D names are ever passed
     * through.
     */
    String vitamin_D_IU_c =                              "Vitamin D (IU)";
    String vitamin_E_IU_c =                              "Vitamin E (IU)";
    String vitamin_K_c =                              "Vitamin K";
    String vanadium_c =                             "Vanadium";
    String zinc_c =                                 "Zinc";

    /**
     * Alternate wordings of totals sit side by side. Note that totalSugarsIncludingNLEA_Alt_c
     * holds "Total Sugars", which does not repeat the wording of its partner.
     */
    String totalLipid_c =                         "Total lipid (fat)";
    String totalFat_c =                           "Total fat (NLEA)";
    String totalTransFat_c =                      "Fatty acids, total trans";
    String totalSaturatedFat_c =                  "Fatty acids, total saturated";
    String totalMonounsaturatedFat_c =            "Fatty acids, total monounsaturated";
    String totalPolyunsaturatedFat_c =            "Fatty acids, total polyunsaturated";
    String totalUnsaturatedFat_c =                "Fatty acids, total unsaturated";
    String totalFattyAcidsTransmonoenoic_c =      "Fatty acids, total trans-monoenoic";
    String totalFattyAcidsTransdienoic_c =        "Fatty acids, total trans-dienoic";
    String totalFattyAcidsTranspolyenoic_c =      "Fatty acids, total trans-polyenoic";
    String fiberTotalDietary_c =                  "Fiber, total dietary";
    String fiberTotalDietaryAoac2011dot25_c =     "Total dietary fiber (AOAC 2011.25)";
    String fiberSoluble_c =                        "Fiber, soluble";
    String fiberInsoluble_c = "Fiber, insoluble";
    String totalSugars_c =                        "Sugars, Total";
    String totalSugars_Alt_c =                    "Sugars, Total NLEA";
    String totalSugarsIncludingNLEA_c =           "Sugars, total including NLEA";
    String totalSugarsIncludingNLEA_Alt_c =       "Total Sugars";
    String totalSugarAlcohols_c =                 "Total sugar alcohols";
    String totalCholine_c =                       "Choline, total";
    String addedSugars_c =                        "Sugars, added";
    String nutritionLabelTotalWater_c =           "Total Water";
    String nutritionLabelTotalFiber_c =           "Total Fiber";
    String nutritionLabelLinoleicAcid_c =         "Linoleic Acid";
    /**
     * The value holds a non-ASCII Greek letter. The source must be compiled in an encoding that
     * keeps it, and input text must use that same character to compare equal.
     */
    String nutritionLabelAlphaLinoleicAcid_c =    "α-Linolenic Acid";

    /**
     * Element names here pair the element with its chemical symbol after a comma, e.g. "Iron, Fe".
     * Each string is matched as whole text, never split on the comma.
     */
    String fdcBoron_c =                         "Boron, B";
    String fdcCalcium_c =                       "Calcium, Ca";
    String fdcChlorine_c =                      "Chlorine, Cl";
    String fdcChromium_c =                      "Chromium, Cr";
    String fdcCobalt_c =                        "Cobalt, Co";
    String fdcCopper_c =                        "Copper, Cu";
    String fdcFluoride_c =                      "Fluoride, F";
    String fdcIodine_c =                        "Iodine, I";
    String fdcIron_c =                          "Iron, Fe";
    String fdcMagnesium_c =                     "Magnesium, Mg";
    String fdcManganese_c =                     "Manganese, Mn";
    String fdcMolybdenum_c =                     "Molybdenum, Mo";
    String fdcNickel_c =                         "Nickel, Ni";
    String fdcNitrogen_c =                       "Nitrogen, N";
    String fdcPhosphorus_c =                     "Phosphorus, P";
    String fdcPotassium_c =                      "Potassium, K";
    String fdcSelenium_c =                       "Selenium, Se";
    String fdcSodium_c =                         "Sodium, Na";
    String fdcSulfur_c =                        "Sulfur, S";
    String fdcZinc_c =                           "Zinc, Zn";
    String fdcAluminum_c =                      "Aluminum, Al";
    String fdcAntimony_c =                      "Antimony, Sb";
    String fdcArsenic_c =                       "Arsenic, As";
    String fdcBarium_c =                        "Barium, Ba";
    String fdcBeryllium_c =                     "Beryllium, Be";
    String fdcBromine_c =                       "Bromine, Br";
    String fdcCadmium_c =                        "Cadmium, Cd";
    String fdcGold_c =                           "Gold, Au";
    String fdcLead_c =                           "Lead, Pb";
    String fdcLithium_c =                        "Lithium, Li";
    String fdcMercury_c =                        "Mercury, Hg";
    String fdcRubidium_c =                        "Rubidium, Rb";
    String fdcSilicon_c =                        "Silicon, Si";
    String fdcSilver_c =                        "Silver, Ag";
    String fdcStrontium_c =                        "Strontium, Sr";
    String fdcTin_c =                             "Tin, Sn";
    String fdcTitanium_c =                          "Titanium, Ti";
    String fdcVanadium_c =                            "Vanadium, V";
    /**
     * Holds the same text as totalCholine_c. An equals test or a map keyed by value therefore
     * cannot tell these two constants apart.
     */
    String fdcCholine_c =                                "Choline, total";

    String fdcVitamin_A_RE_c =                          "Vitamin A, RE";
    String fdcVitamin_A_RAE_c =                        "Vitamin A, RAE";
    String fdcVitamin_A_IU_c =                          "Vitamin A, IU";
    String fdcRetinol_c =                               "Retinol";
    String fdcCarotene_alpha_c =                        "Carotene, alpha";
    String fdcCarotene_beta_c =                         "Carotene, beta";
    String fdcCryptoxanthin_beta_c =                      "Cryptoxanthin, beta";
    String fdcLycopene_c =                              "Lycopene";
    String fdcLuteinZeaxanthin_c =                      "Lutein + zeaxanthin";
    String fdcVitamin_B6_c =                          "Vitamin B-6";
    String fdcVitamin_B6_pyridoxine_c =               "Vitamin B-6, pyridoxine, alcohol form";
    String fdcVitamin_B6_pyridoxal_c =               "Vitamin B-6, pyridoxal, aldehyde form";
    String fdcVitamin_B6_pyridoxamine_c =               "Vitamin B-6, pyridoxamine, amine form";
    /**
     * The irregular spacing around the plus signs is part of the text, so input must match it
     * character for character.
     */
    String fdcVitamin_B6_allThree_c =         "Vitamin B-6, N411 + N412 +N413";

    String fdcFolate_total_c =              "Folate, total";
    String fdcFolate_free_c =               "Folate, free";
    String fdcFolate_notMthfc =             "Folate, not 5-MTHF";
    String fdcFolate_dfe_c =                "Folate, DFE";
    String fdcFolate_food_c =               "Folate, food";
    String fdcFolate_acid_c =                 "Folic acid";

    String fdcVitamin_B12_c =                   "Vitamin B-12";
    String fdcVitamin_B12_added_c =               "Vitamin B-12, added";
    String fdcVitamin_B12_intrinsic_c =           "Vitamin B-12, intrinsic";

    String fdcVitamin_C_Total_c =           "Vitamin C, total ascorbic acid";
    String fdcVitamin_C_added_c =                    "Vitamin C, added";
    String fdcVitamin_C_intrinsic_c =                 "Vitamin C, intrinsic";
    String fdcVitamin_C_dehydroAscorbicAcid_c =  "Vitamin C, dehydro ascorbic acid";
    String fdcVitamin_C_reducedAscorbicAcid_c =  "Vitamin C, reduced ascorbic acid";

    /**
     * resolve returns fdcVitamin_D2D3_UG_c for the unit matching
     * FoodUnitReference.unitNameAbbrUg_c and fdcVitamin_D2D3_IU_c for IU. Each is paired with the
     * generic vitamin_D_c.
     */
    String fdcVitamin_D2D3_UG_c =                "Vitamin D (D2 + D3)";
    String fdcVitamin_D2D3_IU_c =                "Vitamin D (D2 + D3), International Units";
    /**
     * With the unit matching FoodUnitReference.unitNameAbbrUg_c, resolve returns these three names
     * as given, not the combined name. With IU they still collapse to fdcVitamin_D2D3_IU_c.
     */
    String fdcVitamin_D2_c =                       "Vitamin D2 (ergocalciferol)";
    String fdcVitamin_D3_c =                       "Vitamin D3 (cholecalciferol)";
    String fdcVitamin_D4_c =                        "Vitamin D4";
    String fdcVitamin_E_c =                       "Vitamin E";
    String fdcVitamin_E_added_c =                 "Vitamin E, added";
    String fdcVitamin_E_intrinsic_c =             "Vitamin E, intrinsic";
    String fdcVitamin_E_at_c =                    "Vitamin E (alpha-tocopherol)";
    String fdcVitamin_E_label_c =                 "Vitamin E (label entry primarily)";

    String fdcVitamin_K_menaquinone_c =           "Vitamin K (Menaquinone-4)";
    String fdcVitamin_K_dihydrophylloquinone_c =  "Vitamin K (Dihydrophylloquinone)";
    String fdcVitamin_K_phylloquinone_c =         "Vitamin K (phylloquinone)";

    String fdcThiamin_c =                         "Thiamin";
    String fdcThiamin_added_c =                         "Thiamin, added";
    String fdcThiamin_intrinsic_c =                       "Thiamin, intrinsic";

    String fdcRiboflavin_c =                      "Riboflavin";
    String fdcRiboflavin_added_c =                      "Riboflavin, added";
    String fdcRiboflavin_intrinsic_c =                    "Riboflavin, intrinsic";

    String fdcNiacin_c =                         "Niacin";
    String fdcNiacin_added_c =                         "Niacin, added";
    String fdcNiacin_intrinsic_c =                         "Niacin, intrinsic";
    String fdcNiacin_tryptophan_c =                           "Niacin from tryptophan, determined";
    String fdcNiacin_equ_c =                       "Niacin equivalent N406 +N407";

    String fdcPantothenicAcid_c =                 "Pantothenic Acid";
    String fdcBiotin_c =                          "Biotin";

    String fdcAlanine_c =           "Alanine";
    String fdcArginine_c =           "Arginine";
    String fdcAsparticAcid_c =           "Aspartic acid";
    String fdcCysteine_c =           "Cysteine";
    String fdcGlutamicAcid_c =           "Glutamic acid";
    String fdcGlutamine_c =           "Glutamine";
    String fdcGlycine_c =           "Glycine";
    String fdcHistidine_c =           "Histidine";
    String fdcHydroxyproline_c =           "Hydroxyproline";
    String fdcIsoleucine_c =           "Isoleucine";
    String fdcLeucine_c =           "Leucine";
    String fdcLysine_c =           "Lysine";
    String fdcMethionine_c =           "Methionine";
    String fdcMethionineCystine_c =           "Cysteine and methionine(sulfer containig AA)";
    String fdcPhenylalanine_c =           "Phenylalanine";
    String fdcPhenylalanineTyrosine_c =           "Phenylalanine and tyrosine (aromatic  AA)";
    String fdcProline_c =           "Proline";
    String fdcSerine_c =           "Serine";
    String fdcThreonine_c =           "Threonine";
    String fdcTryptophan_c =           "Tryptophan";
    String fdcTyrosine_c =           "Tyrosine";
    String fdcValine_c =           "Valine";

    String fdcAlcoholEthyl_c =           "Alcohol, ethyl";

    String fdcAdjustedProtein_c =                 "Adjusted Protein";

    String aminoAcids_c =                         "Amino acids";
    String carbohydrates_c =                      "Carbohydrates";
    String carbohydrateByDifference_c =           "Carbohydrate, by difference";
    String carbohydrateBySummation_c =            "Carbohydrate, by summation";
    String carbohydrateOther_c =                  "Carbohydrate, other";
    String lipids_c =                            "Lipids";
    String minerals_c =                            "Minerals";
    /**
     * Spelled differently from oligosaccharides_c, so resolve's "Oligosaccharides" prefix test
     * does not match this heading and it resolves to null.
     */
    String oligiosaccharides_c =                   "Oligiosaccharides";
    String otherCarotenoids_c =                    "Other carotenoids";
    String proximates_c =                          "Proximates";
    String tocopherolsAndTocotrienols_c =          "Tocopherols and tocotrienols";
    String vitamins_c =                          "Vitamins";

//------------
// energy aggregation

    Float cfCarbohydrateExclPolyols_Kj_c = 17.0F;
    /**
     * These factors are boxed Float objects. They unbox automatically in arithmetic, but ==
     * between two Float objects compares identity, not value, so compare them with equals or
     * floatValue. resolve does not read them.
     */
    Float cfPolyols_Kj_c =                 10.0F;
    Float cfProtein_Kj_c =                 17.0F;
    Float cfFat_Kj_c =                     37.0F;
    Float cfSalatrims_Kj_c =               25.0F;
    Float cfAlcoholEthanol_Kj_c =          29.0F;
    Float cfOrganicAcid_Kj_c =             13.0F;
    Float cfFiber_Kj_c =                    8.0F;



    /**
     * String identifiers for the four energy names, kept as text so that they compare with equals.
     * energyIds_c and energyAtwaterIds_c gather them into lists.
     */
    String idEnergyAgf_c =                                     "2047";
    String idEnergyAsf_c =                                     "2048";
    String idEnergyKcal_c =                                     "1008";
    String idEnergyKj_c =                                     "1062";

    /**
     * A second set of string codes for the same four energy kinds, held apart from the identifiers
     * above; resolve uses neither set.
     */
    String numberEnergyAgf_c =                                     "957";
    String numberEnergyAsf_c =                                     "958";
    String numberEnergyKcal_c =                                     "208";
    String numberEnergyKj_c =                                     "268";

    /**
     * optionalAggregates_c and energyIds_c list their entries in the same order: kcal, kJ, then
     * the two Atwater kinds. Index i in each therefore refers to the same energy kind, and an edit
     * to one list should keep that alignment. Each ArrayList is a single shared object whose
     * contents stay modifiable, so a change made through it is seen by every user.
     */
    List<String> optionalAggregates_c =      new ArrayList<>(Arrays.asList(energyKcal_c, energyKj_c, energyAgf_c,energyAsf_c));
    List<String> energyIds_c =               new ArrayList<>(Arrays.asList(idEnergyKcal_c, idEnergyKj_c, idEnergyAgf_c,idEnergyAsf_c));
    /**
     * Holds only the two Atwater identifiers, a subset of energyIds_c that uses the same string
     * objects.
     */
    List<String> energyAtwaterIds_c =          new ArrayList<>(Arrays.asList(idEnergyAgf_c, idEnergyAsf_c));

    /**
     * Immutable pair that resolve returns. genericName is the family name and specificName is the
     * unit-specific or passed-through name. In every instance resolve builds, both fields are
     * non-null.
     */
    record ResolvedName(String genericName, String specificName) { }

    // Maps a nutrient name and its unit to a generic and a unit-specific name; null if the unit is not recognized.
    static public ResolvedName resolve(String name, String unitNameAbbr) {
        // Null is also the result when the name falls in none of the three families. For example,
        // Protein with unit G never enters a branch and returns null.
        ResolvedName resolvedName = null;
        String genericName = null;
        String specificName = null;
        // The prefix tests are case-sensitive and run in order, and name must be non-null or
        // startsWith throws NullPointerException. unitNameAbbr is dereferenced only inside a
        // matched family, so a null unit throws only for names in one of the three families.
        if (name.startsWith("Energy")) {
            genericName = energy_c;
            // KCAL is matched ignoring case, so kcal and Kcal also qualify.
            if (unitNameAbbr.equalsIgnoreCase("KCAL")) {
                specificName = energyKcal_c;
                // Atwater names keep their own text so the two Atwater variants stay distinct. For
                // example, Energy (Atwater General Factors) with KCAL resolves to (Energy, Energy
                // (Atwater General Factors)). contains is case-sensitive, so a lower-case
                // "atwater" falls back to energyKj_c's sibling energyKcal_c.
                if (name.contains("Atwater"))
                    specificName = name;
            } else if (unitNameAbbr.equalsIgnoreCase("KJ")) {
                // Under KJ every energy name, Atwater or not, collapses to energyKj_c. Any other
                // unit, such as G, leaves specificName null and the method returns null.
                specificName = energyKj_c;
            }
        } else if (name.startsWith("Vitamin D")) {
            genericName = vitamin_D_c;
            // IU takes precedence over which vitamin D form is named. For example, Vitamin D3
            // (cholecalciferol) with IU resolves to (Vitamin D, Vitamin D (D2 + D3), International
            // Units).
            if (unitNameAbbr.equalsIgnoreCase("IU")) {
                specificName = fdcVitamin_D2D3_IU_c;
            } else if (unitNameAbbr.equalsIgnoreCase(FoodUnitReference.unitNameAbbrUg_c)) {
                // This default applies to the unit that matches
                // FoodUnitReference.unitNameAbbrUg_c, ignoring case. It covers the combined entry
                // and other D names such as Vitamin D, prehormone; any unit other than this or IU
                // leaves the result null.
                specificName = fdcVitamin_D2D3_UG_c;
                // Only the three exact single-form names keep their own text. This equals is
                // case-sensitive, so a differently cased D2 name falls back to the combined name.
                if (name.equals(fdcVitamin_D2_c) || name.equals(fdcVitamin_D3_c) || name.equals(fdcVitamin_D4_c))
                    specificName = name;
            }
        } else if (name.startsWith("Oligosaccharides")) {
            // Matches oligosaccharides_c and both unit-tagged forms by prefix, since all three
            // begin with the same word.
            genericName = oligosaccharides_c;
            // Oligosaccharides with unit mg resolves to (Oligosaccharides, Oligosaccharides (MG)).
            // G and MG are both compared ignoring case.
            if (unitNameAbbr.equalsIgnoreCase("G")) {
                specificName = oligosaccharidesG_c;
            } else if (unitNameAbbr.equalsIgnoreCase("MG")) {
                specificName = oligosaccharidesMg_c;
            }
        }
        // genericName is always set whenever specificName is, so testing specificName alone
        // decides whether a pair exists.
        if (specificName != null) {
            resolvedName = new ResolvedName(genericName, specificName);
        }

        return resolvedName;
    }

}
