/*
 * Holds one food search result as a row of JavaFX string properties, one per table column, all
 * kept as text, including the score and the date. Each value is stored at construction, except the
 * identifier type, which is derived from the data type. The row's descriptor is its entity id, so
 * code that works through the Named interface identifies a row by that id.
 */
package org.prisavel.cuttingboard.contexts.view;

import javafx.beans.property.SimpleStringProperty;

import org.prisavel.cuttingboard.interfaces.property.Named;
import org.prisavel.cuttingboard.io.network.fdc.Fdc;

public class FoodQueryLine implements Named {
    /**
     * Every column is a separate observable property, so a bound table cell refreshes when its
     * setter runs.
     */
    private final SimpleStringProperty entityId_c;
    private final SimpleStringProperty description_c;
    private final SimpleStringProperty foodCategory_c;
    private final SimpleStringProperty scientificName_c;
    private final SimpleStringProperty retentionFactored_c;
    private final SimpleStringProperty additionalDescriptions_c;
    private final SimpleStringProperty dataType_c;
    private final SimpleStringProperty publishedDate_c;
    private final SimpleStringProperty brandOwner_c;
    private final SimpleStringProperty identifier_c;
    private final SimpleStringProperty identifierType_c;
    private final SimpleStringProperty allHighlightFields_c;
    private final SimpleStringProperty score_c;
    private final SimpleStringProperty ingredients_c;

    /**
     * Arguments are positional strings in a fixed order, and foodId fills the identifier column.
     * There is no identifier-type argument, because that value is computed from dataType.
     */
    public FoodQueryLine(String entityId, String description, String foodCategory, String scientificName, String retentionFactored, String additionalDescriptions, String dataType, String publishedDate, String brandOwner, String foodId, String allHighlightFields, String score, String ingredients) {
        this.entityId_c = new SimpleStringProperty(entityId);
        this.description_c = new SimpleStringProperty(description);
        this.foodCategory_c = new SimpleStringProperty(foodCategory);
        this.scientificName_c = new SimpleStringProperty(scientificName);
        this.retentionFactored_c = new SimpleStringProperty(retentionFactored);
        this.additionalDescriptions_c = new SimpleStringProperty(additionalDescriptions);
        this.dataType_c = new SimpleStringProperty(dataType);
        this.publishedDate_c = new SimpleStringProperty(publishedDate);
        this.brandOwner_c = new SimpleStringProperty(brandOwner);
        this.identifier_c = new SimpleStringProperty(foodId);
        // Derived once here, so a later setDataType leaves this column unchanged unless
        // setIdentifierType is also called.
        this.identifierType_c = new SimpleStringProperty(Fdc.DataTypeEnum.getIdType(dataType));
        this.allHighlightFields_c = new SimpleStringProperty(allHighlightFields);
        this.score_c = new SimpleStringProperty(score);
        this.ingredients_c = new SimpleStringProperty(ingredients);
    }

    /**
     * The Named descriptor is the entity id, not the human-readable description.
     */
    @Override
    public String getDescriptor() { return getEntityId(); }

    @Override
    public Boolean setDescriptor(String d) { setEntityId(d); return Boolean.TRUE; }

    public String getEntityId() { return entityId_c.get(); }
    public void setEntityId(String id) { entityId_c.set(id); }
    public String getDescription() { return description_c.get(); }
    public void setDescription(String description) { this.description_c.set(description); }
    public String getFoodCategory() { return foodCategory_c.get(); }
    public void setFoodCategory(String category) { this.foodCategory_c.set(category); }
    public String getScientificName() { return scientificName_c.get(); }
    public void setScientificName(String scientificName) { this.scientificName_c.set(scientificName); }
    public String getRetentionFactored() { return retentionFactored_c.get(); }
    public void setRetentionFactored(String retentionFactored) { this.retentionFactored_c.set(retentionFactored); }
    public String getAdditionalDescriptions() { return additionalDescriptions_c.get(); }
    public void setAdditionalDescriptions(String additionalDescriptions) { this.additionalDescriptions_c.set(additionalDescriptions); }
    public String getDataType() { return dataType_c.get(); }
    public void setDataType(String dataType) { this.dataType_c.set(dataType); }
    public String getPublishedDate() { return publishedDate_c.get(); }
    public void setPublishedDate(String publishedDate) { this.publishedDate_c.set(publishedDate); }
    public String getBrandOwner() { return brandOwner_c.get(); }
    /**
     * Setter for the brand-owner column. Code that finds setters by name must use this exact
     * spelling.
     */
    public void setaBrandOwner(String brandOwner) { this.brandOwner_c.set(brandOwner); }
    public String getIdentifier() { return identifier_c.get(); }
    public void setIdentifier(String id) { this.identifier_c.set(id); }
    public String getIdentifierType() { return identifierType_c.get(); }
    /**
     * Overrides the value derived from the data type at construction.
     */
    public void setIdentifierType(String idType) { this.identifierType_c.set(idType); }
    public String getAllHighlightFields() { return allHighlightFields_c.get(); }
    public void setAllHighlightFields(String allHighlightFields) { this.allHighlightFields_c.set(allHighlightFields); }
    public String getScore() { return score_c.get(); }
    public void setScore(String score) { this.score_c.set(score); }
    public String getIngredients() { return ingredients_c.get(); }
    public void setIngredients(String ingredients) { this.ingredients_c.set(ingredients); }
}
