/*
 * Contract for objects that carry an Amount that can be read and replaced.
 */
package org.prisavel.cuttingboard.interfaces.property;

import org.prisavel.cuttingboard.utility.measure.Amount;

public interface QuantifiableIf {
    Amount getAmount();
    void setAmount(Amount amount);
}
