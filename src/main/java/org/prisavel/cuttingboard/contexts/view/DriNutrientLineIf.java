package org.prisavel.cuttingboard.contexts.view;

import org.prisavel.cuttingboard.model.diet.Dri;
import org.prisavel.cuttingboard.model.diet.DriDemographical;
import org.prisavel.cuttingboard.model.diet.Population;
import org.prisavel.cuttingboard.utility.measure.Amount;

/** A table row presenting the dietary reference intakes of one population. */
public interface DriNutrientLineIf extends LineIf<DriDemographical> {
    /**
     * @return the intake as text: the daily value, else the range lower to upper limit, else the upper limit;
     * empty when unavailable.
     */
    static String toText(Dri dri) {
        String text = "";
        if (dri != null && dri != Dri.getUnavailable()) {
            Amount value = dri.getDailyValue();
            Amount lower = dri.getLowerLimit();
            Amount upper = dri.getUpperLimit();
            if (value != null) {
                text = value.toTextLine();
            } else if (lower != null && upper != null) {
                text = lower.getValue() + " - " + upper.toTextLine();
            } else if (upper != null) {
                text = "UL " + upper.toTextLine();
            } else if (lower != null) {
                text = "LL " + lower.toTextLine();
            }
        }
        return text;
    }

    /** @return the population descriptor, or empty. */
    static String toText(Population population) {
        return population == null || population.getDescriptor() == null ? "" : population.getDescriptor();
    }
}
