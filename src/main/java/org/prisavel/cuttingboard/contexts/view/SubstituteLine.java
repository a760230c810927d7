/*
 * Shows one recipe substitute as a row of JavaFX properties: the food, amount text, numeric
 * quantity and unit, index, descriptor, attribute and cooking-style text lines, annotation, and
 * ingredient description. Lines come from one of two create methods, built from either the
 * Substitute model or its SubstituteData. Each create links both objects by reading the other
 * through getDataRequest or getManaged. The two update methods refresh every property from one
 * source and relink only that source. The substitute and substituteData fields back both the named
 * accessors and the interface accessors.
 */
package org.prisavel.cuttingboard.contexts.view;

import javafx.beans.property.FloatProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.contexts.requests.SubstituteData;
import org.prisavel.cuttingboard.model.recipe.Substitute;
import org.prisavel.cuttingboard.utility.measure.Amount;

public class SubstituteLine implements AmountLineIf<Substitute,SubstituteData>,
        AnnotatedLineIf<Substitute,SubstituteData>,
        AttributesLineIf<Substitute,SubstituteData>,
        CookingStylesLineIf<Substitute,SubstituteData>
{
    /**
     * amount_c holds the amount as ready text, while quantity_c and unitName_c hold the same
     * amount split into a number and a unit name.
     */
    private final SimpleStringProperty food_c = new SimpleStringProperty();
    private final SimpleStringProperty amount_c = new SimpleStringProperty();
    /**
     * Held as an int property, so getIndex never returns null.
     */
    private final SimpleIntegerProperty index_c = new SimpleIntegerProperty();
    private final FloatProperty quantity_c = new SimpleFloatProperty();
    private final StringProperty unitName_c = new SimpleStringProperty();
    private final SimpleStringProperty descriptor_c = new SimpleStringProperty();
    private final SimpleStringProperty attributes_c = new SimpleStringProperty();
    private final SimpleStringProperty cookingStyles_c = new SimpleStringProperty();
    private final SimpleStringProperty annotation_c = new SimpleStringProperty();
    private final SimpleStringProperty description_c = new SimpleStringProperty();
    private Substitute substitute;
    private SubstituteData substituteData;

    /**
     * Sets every property from the given values with no model or data request linked. The create
     * methods link them afterwards.
     */
    private SubstituteLine(String food,String amount,Integer index,Float quantity,String unitName,String descriptor,String attributes,String cookingStyles,String annotation,String description) {
        setFood(food);
        setAmount(amount);
        // A null index throws NullPointerException here when it is unboxed.
        setIndex(index);
        setQuantity(quantity);
        setUnitName(unitName);
        setDescriptor(descriptor);
        setAttributes(attributes);
        setCookingStyles(cookingStyles);
        // A null or blank annotation is stored as an empty string.
        setAnnotation(Strings.isNotBlank(annotation)?annotation:"");
        setDescription(description);
        this.substitute = null;
        this.substituteData = null;
    }

    public String getFood() { return food_c.get(); }
    public void setFood(String descriptor) { food_c.set(descriptor); }
    public String getAmount() { return amount_c.get(); }
    public void setAmount(String amount) { amount_c.set(amount); }
    public Integer getIndex() { return index_c.get(); }
    public void setIndex(Integer index) { index_c.set(index); }

    @Override public FloatProperty quantityProperty() {
        return quantity_c;
    }
    @Override public StringProperty unitNameProperty() {
        return unitName_c;
    }

    // AttributesLineIf
    @Override public StringProperty attributesProperty() {
        return attributes_c;
    }

    // CookingStylesLineIf
    @Override public StringProperty cookingStylesProperty() {
        return cookingStyles_c;
    }

    @Override public SubstituteData getDataRequest() {
        return substituteData;
    }

    @Override public void setDataRequest(SubstituteData data) {
        this.substituteData = data;
    }

    @Override public String getDescriptor() {
        return descriptor_c.get();
    }
    /**
     * Always returns true, and the descriptor is not checked.
     */
    @Override public Boolean setDescriptor(String descriptor) {
        this.descriptor_c.set(descriptor);
        return true;
    }

    @Override public String getAttributes() {
        return attributes_c.get();
    }

    @Override public void setAttributes(String text) {
        attributes_c.set(text);
    }

    @Override public String getCookingStyles() {
        return cookingStyles_c.get();
    }

    @Override public void setCookingStyles(String text) {
        cookingStyles_c.set(text);
    }

    @Override public StringProperty annotationProperty() {
        return annotation_c;
    }

    // Substitute
    public String getDescription() {
        return this.description_c.get();
    }
    public void setDescription(String description) {
        this.description_c.set(description);
    }
    public Substitute getSubstitute() {
        return this.substitute;
    }
    public void setSubstitute(Substitute s) {
        this.substitute = s;
    }
    public SubstituteData getSubstituteData() {
        return this.substituteData;
    }
    public void setSubstituteData(SubstituteData s) {
        this.substituteData = s;
    }

    /**
     * Returns the same field as getSubstitute, and getDataRequest likewise returns substituteData.
     */
    @Override public Substitute getManaged() {
        return this.substitute;
    }
    @Override public void setManaged(Substitute m) {
        substitute = m;
    }

    // SubstituteLine implementation
    public static SubstituteLine create(Substitute s) {
        // The substitute must carry a non-null Amount. The quantity comes from its positive float
        // value, and the description from the ingredients text line.
        Amount amount = s.getAmount();
        SubstituteLine sl = new SubstituteLine(s.getFoodDescriptor(),s.getAmountText(),s.getIndex(),amount.getValueAsPositiveFloat().floatValue(),amount.getUnitName(),s.getDescriptor(),s.getAttributesDescriptorAsTextLine(), s.getCookingStyleDescriptorAsTextLine(),s.getAnnotation(),s.getIngredientsTextLine());
        sl.setSubstitute(s);
        // The model's data request is cast to SubstituteData, so a request of any other type
        // throws ClassCastException.
        sl.setSubstituteData((SubstituteData) s.getDataRequest());
        return sl;
    }

    public static SubstituteLine create(SubstituteData s) {
        Amount amount = s.getAmount();
        SubstituteLine sl = new SubstituteLine(s.getFoodDescriptor(),s.getAmountText(),s.getIndex(),amount.getValueAsPositiveFloat().floatValue(),amount.getUnitName(),s.getDescriptor(),s.getAttributesDescriptorAsTextLine(),s.getCookingStyleDescriptorAsTextLine(),s.getAnnotation(),s.getIngredientsTextLine());
        sl.setSubstituteData(s);
        // The managed object is cast back to Substitute. If it is null, the line is left without a
        // model.
        sl.setSubstitute((Substitute) s.getManaged());
        return sl;
    }

    /**
     * Refreshes every property from the data and relinks it as the data request, leaving the
     * substitute link unchanged. Null input is ignored. Unlike the constructor, this passes the
     * annotation on without turning a blank one into an empty string.
     */
    public void update(SubstituteData s) {
        if (s != null) {
            setFood(s.getFoodDescriptor());
            setAmount(s.getAmountText());
            Amount amount = s.getAmount();
            setQuantity(amount.getValueAsPositiveFloat().floatValue());
            setUnitName(amount.getUnitName());
            setIndex(s.getIndex());
            setDescriptor(s.getDescriptor());
            setAttributes(s.getAttributesDescriptorAsTextLine());
            setCookingStyles(s.getCookingStyleDescriptorAsTextLine());
            setAnnotation(s.getAnnotation());
            setDescription(s.getIngredientsTextLine());
            setSubstituteData(s);
        }
    }
    /**
     * Refreshes from the model object and relinks it, leaving the data request unchanged. Null
     * input is ignored.
     */
    @Override public void update(Substitute s) {
        if (s != null) {
            // The food name is read through the model's food object, whereas the data-based update
            // uses getFoodDescriptor. A substitute whose getFood returns null throws
            // NullPointerException here.
            setFood(s.getFood().getDescriptor());
            setAmount(s.getAmountText());
            Amount amount = s.getAmount();
            setQuantity(amount.getValueAsPositiveFloat().floatValue());
            setUnitName(amount.getUnitName());
            setIndex(s.getIndex());
            setDescriptor(s.getDescriptor());
            setAttributes(s.getAttributesDescriptorAsTextLine());
            setCookingStyles(s.getCookingStyleDescriptorAsTextLine());
            setAnnotation(s.getAnnotation());
            setDescription(s.getIngredientsTextLine());
            setSubstitute(s);
        }
    }
}
