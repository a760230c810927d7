/*
 * Accumulates the total amount of one nutrient and counts how many amounts were added to it. A
 * percentage of a daily-value amount is computed whenever the amount or the daily value is set.
 * createAggregate builds one zeroed metric per known nutrient, keyed by descriptor, ready for add
 * calls.
 */
package org.prisavel.cuttingboard.contexts;

import java.lang.invoke.MethodHandles;

import org.prisavel.cuttingboard.model.keywords.Nutrient;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.prisavel.cuttingboard.utility.measure.AmountFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NutrientMetric {

    private static final Class<NutrientMetric> class_c = (Class<NutrientMetric>)MethodHandles.lookup().lookupClass();
        private static final Logger logger_c           = LoggerFactory.getLogger(class_c);

    /**
     * Used as the prefix in stringify.
     */
    public static final String title_c = class_c.getSimpleName();

    String descriptor;
    Amount amount;
    Float percentDV;
    Amount dvAmount;
    /**
     * Starts at 0 and is raised by one on each add call.
     */
    Integer count;  // how many instances added together

    /**
     * Starts from a zero amount in the nutrient's unit, with no daily value; createAggregate uses
     * this form.
     */
    private NutrientMetric(String descriptor, String unitName) {
        super();

        this.descriptor = descriptor;
        Amount a = AmountFactory.createAmount(0f, unitName);
        this.amount = a;
        this.percentDV = 0f;
        this.dvAmount = null;
        this.count = 0;
    }
    /**
     * Holds only a daily-value reference; the amount stays null until setAmount is called.
     */
    private NutrientMetric(String descriptor, Amount dvAmount) {
        super();

        this.descriptor = descriptor;
        this.amount = null;
        this.percentDV = 0f;
        this.dvAmount = dvAmount;
        this.count = 0;
    }
    public NutrientMetric(String descriptor, String unitName, Amount dvAmount) {
        super();

        this.descriptor = descriptor;
        Amount a = AmountFactory.createAmount(0f, unitName);
        this.amount = a;
        this.percentDV = 0f;
        this.dvAmount = dvAmount;
        this.count = 0;
    }

    // getters and setters
    public String getDescriptor() { return this.descriptor; }
    public void setDescriptor(String v) { this.descriptor = v; }
    public Amount getAmount() { return this.amount; }
    /**
     * Recomputes percentDV from the new amount and the current daily value; a null result is
     * stored as 0.
     */
    public void setAmount(Amount v) {
        this.amount = v;
        setPercentDV( amount.calculatePercent( dvAmount));
    }
    public Float getPercentDV() { return this.percentDV; }
    public void setPercentDV(Float v) {
        if (v == null) {
            this.percentDV = 0f;
        } else {
            this.percentDV = v;
        }
    }
    public Amount getDvAmount() { return this.dvAmount; }
    /**
     * Recomputes the percentage against the current amount, so the amount must already be set.
     */
    public void setDvAmount(Amount v) {
       this.dvAmount = v;
        setPercentDV( amount.calculatePercent( dvAmount));
    }
    public Integer getCount() { return this.count; }
    public void setCount(Integer v) { this.count = v; }

    /**
     * Produces text such as "NutrientMetric[name, amount, percent, dv, count]"; String.valueOf
     * prints a missing daily value as "null".
     */
    public String stringify() {
            StringBuffer sb = new StringBuffer(title_c);
        sb.append("[");
            sb.append(descriptor);
            sb.append(", "); sb.append(amount.toString());
            sb.append(", "); sb.append(percentDV);
            sb.append(", "); sb.append(String.valueOf(dvAmount));
            sb.append(", "); sb.append(count);
        sb.append("]");
        return sb.toString();
        }

    /**
     * Replaces the amount with the sum and raises count, so two calls on a new metric give count
     * 2. percentDV is not updated here; only setAmount and setDvAmount recompute it.
     */
    public Amount add(Amount that) {
        amount = amount.add( that);
        count += 1;
        return amount;
    }

    /**
     * Creates one entry per nutrient returned by Nutrient.getAll, keyed by descriptor, each at
     * zero in that nutrient's unit with count 0.
     */
    public static Aggregate<NutrientMetric> createAggregate() {

        Aggregate<NutrientMetric> aggregate = new Aggregate<>();

        for (Nutrient n : Nutrient.getAll()) {
            String d = n.getDescriptor();
            aggregate.add(d, new NutrientMetric(d, n.getUnitName()));
        }

        return aggregate;
    }

}
