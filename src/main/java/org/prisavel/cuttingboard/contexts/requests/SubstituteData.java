/*
 * Carries the editable form of a recipe substitute: change and deletion flags, a managed database
 * object, index, descriptor, food descriptor, amount, attribute and cooking-style sets, nested
 * IngredientData keyed by ingredient index, and an annotation. reset() leaves insertion-ordered
 * empty collections and false flags. One factory makes a blank substitute with a default
 * descriptor and an invalid-amount placeholder; another copies a Substitute model and converts
 * each Ingredient. A third builds from raw parts, keeping Food-based ingredients and passing
 * through ones that allow being empty. getIngredientCollection renumbers the ingredients' indexes
 * in insertion order each time it is called.
 */
package org.prisavel.cuttingboard.contexts.requests;

import java.lang.invoke.MethodHandles;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.prisavel.cuttingboard.interfaces.configuration.DataRequestIf;
import org.prisavel.cuttingboard.interfaces.configuration.IngredientCoIf;
import org.prisavel.cuttingboard.interfaces.configuration.SubstituteCoIf;
import org.prisavel.cuttingboard.interfaces.operation.Edible;
import org.prisavel.cuttingboard.interfaces.property.AttributesIf;
import org.prisavel.cuttingboard.interfaces.property.CookingStylesIf;
import org.prisavel.cuttingboard.io.database.DbAbled;
import org.prisavel.cuttingboard.io.database.DbMutableIf;
import org.prisavel.cuttingboard.model.keywords.Food;
import org.prisavel.cuttingboard.model.recipe.Ingredient;
import org.prisavel.cuttingboard.model.recipe.Substitute;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.prisavel.cuttingboard.utility.measure.FoodUnitReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubstituteData
    implements AttributesIf, CookingStylesIf, DataRequestIf, IngredientsDataIf, SubstituteCoIf {
    private static final Class<?> class_c = MethodHandles.lookup().lookupClass();
    private static final Logger logger_c = LoggerFactory.getLogger(SubstituteData.class_c);

    private Boolean changed;
    /**
     * Stored as Object; getManaged casts it unchecked to whatever DbMutableIf type the caller
     * expects, so a mismatch surfaces only where the result is used.
     */
    private Object managed;
    private Boolean markedForClosure;
    private Boolean markedForDeletion;

    private Integer index;
    private String descriptor;

    private String foodDescriptor;
    private Amount amount;

    private LinkedHashSet<String> attributes;
    private LinkedHashSet<String> cookingStyles;
    /**
     * LinkedHashMap keeps insertion order, which getIngredientCollection follows when renumbering;
     * a put with an existing index replaces that ingredient.
     */
    private Map<Integer, IngredientData> ingredients;

    private String annotation;

    public SubstituteData(){
        reset();
    }
    /**
     * Flags start false and collections empty rather than null, so the getters can be iterated
     * right after construction.
     */
    public void reset(){
        this.changed = false;
        this.managed = null;
        this.markedForClosure = false;
        this.markedForDeletion = false;

        this.index = null;
        this.descriptor = null;

        this.foodDescriptor = null;
        this.amount = null;

        this.attributes = new LinkedHashSet<>();
        this.cookingStyles = new LinkedHashSet<>();
        this.ingredients = new LinkedHashMap<>();

        this.annotation = null;

    }

    @Override
    public Logger getLogger(){return logger_c;}




    @Override
    public Boolean isChanged() {
        return this.changed;
    }

    @Override
    public void setChanged(Boolean value) {
        this.changed = value;
    }

    @Override
    public <M extends DbMutableIf> M getManaged() {
        return (M)this.managed;
    }

    @Override
    public <M extends DbMutableIf> void setManaged(M manager) {
        this.managed = manager;
    }

    @Override
    public Boolean isMarkedForClosure() {
        return this.markedForClosure;
    }

    @Override
    public void setMarkedForClosure(Boolean closure) {
        this.markedForClosure = closure;
    }

    @Override
    public Boolean isMarkedForDeletion() {
        return this.markedForDeletion;
    }

    @Override
    public void setMarkedForDeletion(Boolean deletion) {
        this.markedForDeletion = deletion;
    }

    /**
     * Clears both marks together but leaves the changed flag as it is.
     */
    @Override
    public void resetMarkedFor() {
        this.markedForClosure = false;
        this.markedForDeletion = false;
    }

    @Override
    public Integer getIndex() {
        return this.index;
    }

    @Override
    public void setIndex(Integer index) {
        this.index = index;
    }
    @Override
    public String getDescriptor() {
        return this.descriptor;
    }
    @Override
    public Boolean setDescriptor(String descriptor) {
        this.descriptor = descriptor;
        return true;
    }







    @Override
    public String getFoodDescriptor(){
        return this.foodDescriptor;
    }
    /**
     * Returns the value just stored, so the call can be used inline.
     */
    public String setFoodDescriptor(String descriptor) {
        return (this.foodDescriptor = descriptor);
    }



    @Override
    public Amount getAmount(){
        return amount;
    }
    @Override
    public void setAmount(Amount amount){
        this.amount = amount;
    }




    @Override
    public LinkedHashSet<String> getAttributes() {
        return this.attributes;
    }

    /**
     * Stores a clone, so later changes to the caller's set do not reach this object, and the
     * argument must not be null; getAttributes and getAttributeDescriptors both return the stored
     * set itself.
     */
    @Override
    public void setAttributes(LinkedHashSet<String> attributes) {
        this.attributes = (LinkedHashSet<String>)attributes.clone();
    }

    @Override
    public LinkedHashSet<String> getAttributeDescriptors() {
        return this.attributes;
    }


    @Override
    public Map<Integer, IngredientData> getIngredients(){
        return this.ingredients;
    }
    @Override
    public void setIngredient(Map<Integer, IngredientData> ingredientMap){
        this.ingredients = ingredientMap;
    }
    @Override
    public Integer getIngredientCount(){
        return getIngredients().size();
    }
    /**
     * Renumbers indexes from 1 in insertion order on the stored ingredient objects while the map
     * keys stay as they were: ingredients keyed 4, 7 and 9 get indexes 1, 2 and 3. The result is
     * the map's live values view.
     */
    @Override
    public Collection<? extends IngredientCoIf> getIngredientCollection(){
        Integer count = 0;
        Collection<? extends IngredientCoIf> ingredients = getIngredients().values();
        for(IngredientCoIf i : ingredients)
            i.setIndex(count += 1);
        return ingredients;
    }



    @Override
    public String getAnnotation(){
        return this.annotation;
    }
    @Override
    public void setAnnotation(String value) {
        this.annotation = value;
    }



    @Override
    public LinkedHashSet<String> getCookingStyles() {
        return this.cookingStyles;
    }
    /**
     * Follows the same cloning rule as setAttributes, so the argument must not be null.
     */
    @Override
    public void setCookingStyles(LinkedHashSet<String> cookingStyles) {
        this.cookingStyles = (LinkedHashSet<String>)cookingStyles.clone();
    }
    @Override
    public LinkedHashSet<String> getCookingStyleDescriptors() {
        return this.cookingStyles;
    }


    /**
     * The food descriptor stays null, and the amount is FoodUnitReference's invalid-amount
     * placeholder until set.
     */
    public static SubstituteData create(Integer index){
        SubstituteData sData = new SubstituteData();
        sData.setIndex(index);
        sData.setDescriptor(DbAbled.getDefaultDescriptor(Substitute.title_c));
        sData.setAmount(FoodUnitReference.getInvalidAmount());

        return sData;
    }
    /**
     * The attribute and cooking-style sets are copied through the cloning setters.
     */
    public static SubstituteData create(Substitute substitute){
        SubstituteData sData = new SubstituteData();
        sData.setIndex(substitute.getIndex());
        sData.setDescriptor(substitute.getDescriptor());
        sData.setAmount(substitute.getAmount());

        sData.setAttributes(substitute.getAttributeDescriptors());
        sData.setCookingStyles(substitute.getCookingStyleDescriptors());

        sData.setAnnotation(substitute.getAnnotation());

        // ingredients
        Collection<? extends IngredientCoIf> ingredientList = substitute.getIngredientCollection();
        // Only Ingredient instances are converted; other elements are skipped, as are null results
        // from IngredientData.create. Each one is keyed by its own index, so two ingredients with
        // the same index leave only the later one.
        if(ingredientList != null)
            ingredientList.stream()
                    .filter(i -> Ingredient.class.isAssignableFrom(i.getClass()))
                    .map(i -> ((Ingredient)i))
                    .forEach(i -> {
                        IngredientData iData = IngredientData.create(i);
                        if(iData != null) {
                            sData.ingredients.put(i.getIndex(), iData);
                        }
                    });

        return sData;
    }
    /**
     * Assigns fields directly, so the attribute and cooking-style sets are shared with the caller
     * rather than cloned; a null set keeps the empty one from reset(). The ingredients collection
     * must not be null.
     */
    public static SubstituteData create(Integer sIndex, String descriptor, Amount amount, LinkedHashSet<String> attributes, LinkedHashSet<String> cookingStyles, Collection<? extends IngredientCoIf> ingredients, String annotation){
        SubstituteData sData = new SubstituteData();
        sData.index = sIndex;
        sData.descriptor = descriptor;
        sData.amount = amount;
        if(attributes != null)
            sData.attributes = attributes;
        if(cookingStyles != null)
            sData.cookingStyles = cookingStyles;

        // ingredients
        ingredients.stream()
            .forEach(i -> {
                Integer iIndex = i.getIndex();
                Edible edible = i.getEdible();
                // An ingredient whose edible is a Food is rebuilt as new IngredientData with no
                // nested substitutes. Otherwise, if it allows empty, the element itself is stored
                // and must be an IngredientData for the cast to succeed; anything else is dropped,
                // and a repeated index overwrites the earlier entry.
                IngredientData iData = (
                    (edible instanceof Food)
                        ? IngredientData.create(iIndex, i.getDescriptor(), i.getAmount(), (Food) edible,  i.getAnnotation(), null)
                        : (
                            // default (allows empty nested substitutes)
                            i.isAllowEmpty()
                                ? (IngredientData)i
                                : null
                        )
                );
                if(iData != null)
                    sData.ingredients.put(
                            iIndex,
                            iData
                    );
            });

        sData.annotation = annotation;


        return sData;
    }



}
