package org.prisavel.cuttingboard.utility.measure;

import javax.measure.Quantity;

/**
 * Quantity type token of the application's amounts, for AmountFactory.getInstance.
 */
public interface AmountIf extends Quantity<AmountIf> {
}
