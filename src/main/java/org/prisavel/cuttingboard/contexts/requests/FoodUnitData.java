/*
 * Editing copy of a food unit that adds three plain fields to the keyword data: the unit it
 * derives from, the operation and the factor, all of which start out null.
 */
package org.prisavel.cuttingboard.contexts.requests;

import org.prisavel.cuttingboard.interfaces.configuration.FoodUnitCoIf;

/** Data request (editing copy) of a FoodUnit: adds the derivation (source unit, operation and factor). */
public class FoodUnitData extends KeywordData implements FoodUnitCoIf {
    private String derivationUnitName;
    private String derivationOperation;
    private Double derivationFactor;

    public FoodUnitData() {
        super();
        // Calling reset here leaves the derivation fields null from construction on, the same
        // state that a later reset restores.
        reset();
    }

    @Override
    public void reset() {
        // Clears the inherited keyword state first, then the derivation fields.
        super.reset();
        derivationUnitName = null;
        derivationOperation = null;
        derivationFactor = null;
    }

    @Override
    public String getDerivationUnitName() { return derivationUnitName; }

    public void setDerivationUnitName(String unitName) { derivationUnitName = unitName; }

    @Override
    public String getDerivationOperation() { return derivationOperation; }

    public void setDerivationOperation(String operation) { derivationOperation = operation; }

    @Override
    public Double getDerivationFactor() { return derivationFactor; }

    public void setDerivationFactor(Double factor) { derivationFactor = factor; }
}
