/*
 * Turns an IngredientData request into an editable ingredient row for a recipe view. The
 * constructor copies amount, unit, edible kind and descriptor, varieties, attributes, annotation,
 * optional flag and stage into JavaFX properties, which the line interfaces expose to table cells.
 * The request object and the managed Ingredient are kept alongside the properties so edits can be
 * related back to them.
 */
package org.prisavel.cuttingboard.contexts.view;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.FloatProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleFloatProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.contexts.requests.IngredientData;
import org.prisavel.cuttingboard.interfaces.operation.Edible;
import org.prisavel.cuttingboard.model.recipe.Ingredient;
import org.prisavel.cuttingboard.utility.Utility;

public final class IngredientLine implements
        AmountLineIf<Ingredient, IngredientData>,
        AnnotatedLineIf<Ingredient, IngredientData>,
        AttributesLineIf<Ingredient, IngredientData>,
        EdibleLineIf<Ingredient, IngredientData>
{
    /**
     * The _c properties back the visible columns, and stage backs the recipe-stage column.
     */
    private final IntegerProperty index_c = new SimpleIntegerProperty();
    private final FloatProperty quantity_c = new SimpleFloatProperty();
    private final StringProperty unitName_c = new SimpleStringProperty();
    private final StringProperty edibleType_c = new SimpleStringProperty();
    private final StringProperty edibleDescriptor_c = new SimpleStringProperty();
    private final StringProperty variety_c = new SimpleStringProperty();
    private final StringProperty attributes_c = new SimpleStringProperty();
    private final StringProperty annotation_c = new SimpleStringProperty();
    private final BooleanProperty optional_c = new SimpleBooleanProperty();
    private final IntegerProperty stage = new SimpleIntegerProperty();
    /**
     * Request this row was built from. getDataRequest and getIngredient both return it.
     */
    private IngredientData ingredientData = null;
    /**
     * Model ingredient associated with the request, copied from it at construction.
     */
    private Ingredient ingredient = null;

    private IngredientLine(IngredientData i) {
        setIndex(i.getIndex());
        // The amount goes through getValueAsPositiveFloat, so the quantity column holds the
        // positive float form of the amount.
        setQuantity(i.getAmount().getValueAsPositiveFloat());
        setUnitName(i.getUnitName());
        // Edible type is a one-letter code: "R" for a recipe and "F" otherwise. isRecipe depends
        // on exactly "R".
        setEdibleType( i.isRecipe() ? "R" : "F");
        Edible edible = i.getEdible();
        // Descriptor fallback order: the attached edible's descriptor, then the cached recipe
        // descriptor if it is not blank, then an empty string. This lets a recipe reference with
        // no loaded edible still show its name.
        String descriptor = edible != null ? edible.getDescriptor() : Strings.isNotBlank(i.getCachedRecipeDescriptor()) ? i.getCachedRecipeDescriptor() : "";
        setEdibleDescriptor(descriptor);
        // Varieties and attribute descriptors are each collapsed into one line of text by
        // Utility.toTextLine.
        setVarieties(Utility.toTextLine(i.getVarieties()));
        setAttributes(Utility.toTextLine(i.getAttributeDescriptors()));
        String annotation = i.getAnnotation();
        // A blank or null annotation is stored as an empty string so the cell never holds null.
        setAnnotation(Strings.isNotBlank(annotation) ? annotation : "");
        setOptional(i.getOptional());
        setStage(i.getStage());
        setIngredient(i);
        setManaged(i.getManaged());
    }

    @Override
    public String getDescriptor() { return null; }

    @Override
    public Boolean setDescriptor(String name) { return Boolean.FALSE; }


    public Integer getIndex() { return index_c.get(); }
    public void setIndex(Integer i) { index_c.set(i); }
    public IntegerProperty indexProperty() { return index_c; }

    @Override
    public FloatProperty quantityProperty() { return quantity_c; }
    @Override
    public StringProperty unitNameProperty() { return unitName_c; }

    @Override
    public IngredientData getDataRequest() { return ingredientData; }
    @Override
    public void setDataRequest(IngredientData request) { ingredientData = request; }

    /**
     * Throws NullPointerException if the edible type has been set to null after construction.
     */
    public Boolean isRecipe() { return getEdibleType().equals("R"); }
    @Override
    public StringProperty edibleTypeProperty() { return edibleType_c; }

    @Override
    public StringProperty edibleDescriptorProperty() { return edibleDescriptor_c; }

    public String getVariety() { return variety_c.get(); }
    public void setVarieties(String v) { variety_c.set(v); }
    public StringProperty varietyProperty() { return variety_c; }

    @Override
    public String getAttributes() { return attributes_c.get(); }
    @Override
    public void setAttributes(String a) { attributes_c.set(a); }
    @Override
    public StringProperty attributesProperty() { return attributes_c; }

    @Override
    public StringProperty annotationProperty() { return annotation_c; }
    public Boolean getOptional() { return optional_c.get(); }
    public void setOptional(Boolean o) { optional_c.set(o); }
    public BooleanProperty optionalProperty() { return optional_c; }

    public Integer getStage() { return stage.get(); }
    /**
     * A null stage goes through setValue, which JavaFX stores as zero, because the primitive set
     * cannot take null.
     */
    public void setStage(Integer value) { if (value != null) { stage.set(value); } else { stage.setValue(null); } }
    public IntegerProperty stageProperty() { return stage; }

    public IngredientData getIngredient() { return ingredientData; }
    public void setIngredient(IngredientData i) { ingredientData = i; }

    public static IngredientLine create(IngredientData i) {
        return new IngredientLine(i);
    }

    @Override
    public Ingredient getManaged() { return ingredient; }
    @Override
    public void setManaged(Ingredient i) { ingredient = i; }

    @Override
    public void update(Ingredient m) {

    }
}
