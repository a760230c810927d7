package org.prisavel.cuttingboard.contexts.view;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.prisavel.cuttingboard.io.network.fdc.Fdc;
import org.prisavel.cuttingboard.utility.measure.Amount;

/**
 * A row of a component (nutrient) query: the amount of one nutrient in one FDC food.
 * The baseline row gives the amount per 100 base units (g or ml); portion rows, made from the baseline, give it for
 * one of the food's portions. A negative quantity or weight means unknown and shows blank.
 */
public final class ComponentQueryLine {
    private final StringProperty sourceId_c = new SimpleStringProperty();
    private final StringProperty dataType_c = new SimpleStringProperty();
    private final StringProperty edibleId_c = new SimpleStringProperty();
    private final StringProperty edibleIdType_c = new SimpleStringProperty();
    private final StringProperty description_c = new SimpleStringProperty();
    private final StringProperty servingWeight_c = new SimpleStringProperty();
    private final StringProperty servingSizeWeightUnit_c = new SimpleStringProperty();
    private final StringProperty servingSize_c = new SimpleStringProperty();
    private final StringProperty perServingSize_c = new SimpleStringProperty();
    private final StringProperty per100UnitServing_c = new SimpleStringProperty();
    private final StringProperty perDesiredPortion_c = new SimpleStringProperty("");
    private final Integer fdcId;
    private final boolean baseline;
    private final Float quantityPer100UnitServing;
    private final Float quantityPerServingSize;

    /**
     * The baseline row.
     * @param quantity the nutrient amount per 100 base units
     */
    public ComponentQueryLine(Integer fdcId, String dataType, String edibleId, String description, Float servingWeight,
                              String servingSizeWeightUnit, String servingSize, Float quantity) {
        this(fdcId, dataType, edibleId, description, servingWeight, servingSizeWeightUnit, servingSize, quantity, true);
    }

    /**
     * A portion row of the baseline's food.
     * @param servingWeight the portion weight in base units
     * @param quantityPer100UnitServing the nutrient amount per 100 base units
     */
    public ComponentQueryLine(ComponentQueryLine baseline, Float servingWeight, String servingSizeWeightUnit,
                              String servingSize, Float quantityPer100UnitServing) {
        this(baseline.getFdcId(), baseline.getDataType(), baseline.getEdibleId(), baseline.getDescription(), servingWeight,
            servingSizeWeightUnit, servingSize, quantityPer100UnitServing, false);
    }

    private ComponentQueryLine(Integer fdcId, String dataType, String edibleId, String description, Float servingWeight,
                               String servingSizeWeightUnit, String servingSize, Float per100, boolean baseline) {
        this.fdcId = fdcId;
        this.baseline = baseline;
        this.quantityPer100UnitServing = per100;
        boolean known = per100 != null && per100 >= 0.0f;
        boolean weighed = servingWeight != null && servingWeight >= 0.0f;
        this.quantityPerServingSize = !known ? null
            : weighed ? per100 * servingWeight / Fdc.defaultPortionQuantityInBaseUnit_c : per100;
        sourceId_c.set(fdcId == null ? "" : fdcId.toString());
        dataType_c.set(dataType);
        edibleId_c.set(edibleId);
        edibleIdType_c.set(Fdc.DataTypeEnum.getIdType(dataType));
        description_c.set(description);
        servingWeight_c.set(weighed ? Amount.toDecimal1(servingWeight) : "");
        servingSizeWeightUnit_c.set(servingSizeWeightUnit == null ? "" : servingSizeWeightUnit);
        servingSize_c.set(servingSize == null ? "" : servingSize);
        perServingSize_c.set(known && weighed ? Amount.toDecimal2(quantityPerServingSize) : "");
        per100UnitServing_c.set(known ? Amount.toDecimal2(per100) : "");
    }

    public Integer getFdcId() { return fdcId; }

    public boolean isBaseline() { return baseline; }

    /** @return the nutrient amount per 100 base units, or null if unknown. */
    public Float getQuantityPer100UnitServing() { return quantityPer100UnitServing; }

    /** @return the nutrient amount per serving (per 100 base units when the serving weight is unknown), or null if unknown. */
    public Float getQuantityPerServingSize() { return quantityPerServingSize; }

    public String getSourceId() { return sourceId_c.get(); }
    public StringProperty sourceIdProperty() { return sourceId_c; }

    public String getDataType() { return dataType_c.get(); }
    public StringProperty dataTypeProperty() { return dataType_c; }

    public String getEdibleId() { return edibleId_c.get(); }
    public StringProperty edibleIdProperty() { return edibleId_c; }

    public String getEdibleIdType() { return edibleIdType_c.get(); }
    public StringProperty edibleIdTypeProperty() { return edibleIdType_c; }

    public String getDescription() { return description_c.get(); }
    public StringProperty descriptionProperty() { return description_c; }

    public String getServingWeight() { return servingWeight_c.get(); }
    public StringProperty servingWeightProperty() { return servingWeight_c; }

    public String getServingSizeWeightUnit() { return servingSizeWeightUnit_c.get(); }
    public StringProperty servingSizeWeightUnitProperty() { return servingSizeWeightUnit_c; }

    public String getServingSize() { return servingSize_c.get(); }
    public StringProperty servingSizeProperty() { return servingSize_c; }

    public String getPerServingSize() { return perServingSize_c.get(); }
    public StringProperty perServingSizeProperty() { return perServingSize_c; }

    public String getPer100UnitServing() { return per100UnitServing_c.get(); }
    public StringProperty per100UnitServingProperty() { return per100UnitServing_c; }

    public String getPerDesiredPortion() { return perDesiredPortion_c.get(); }
    public void setPerDesiredPortion(Float quantity) {
        perDesiredPortion_c.set(quantity == null || quantity < 0.0f ? "" : Amount.toDecimal2(quantity));
    }
    public void setPerDesiredPortionText(String text) { perDesiredPortion_c.set(text); }
    public StringProperty perDesiredPortionProperty() { return perDesiredPortion_c; }
}
