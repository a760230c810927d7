package org.prisavel.cuttingboard.ui.interfaces;

import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;

import org.prisavel.cuttingboard.model.diet.DietaryReference;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.prisavel.cuttingboard.utility.measure.MeasurementReference;

/**
 * The Interface ControllerNutritionIf.
 */
public interface ControllerNutritionIf extends ControllerIf {

	/** The zero grams constant. */
	public static final String zeroGrams_c = "0.0 g";

	/** The name inset. */
	public static final Insets nameLayoutInset_c = new Insets(0, 0, 0, 2);

	/** The amount inset. */
	public static final Insets amountLayoutInset_c = new Insets(0, 100, 0, 0);

	/** The pdv inset. */
	public static final Insets pdvLayoutInset_c = new Insets(0, 5, 0, 0);

	/** The separator inset. */
	public static final Insets separatorInset_c = new Insets(0, 5, 0, 2);


	/**
	 * Sets the property of daily value labels in a nutrition facts window.
	 *
	 * @param amount
	 *            the amount
	 * @param amountLabel
	 *            the amount label
	 * @param nutrientDvName
	 *            the nutrient name for daily value
	 * @param pdvTextFlow
	 *            the %DV text flow
	 * @param zeroOut
	 *            the flag to display a zeroed out field
	 * @param hideUndefined
	 *            the flag to hide undefined
	 * @param measScale
	 *            the flag to scale measures
	 * @param numSignificantDigits
	 *            the number of significant digits
	 * @return the success flag
	 */
	public default Boolean setDailyValueProperties(final Amount amount, final Label amountLabel,
			final String nutrientDvName, final TextFlow pdvTextFlow, final Boolean zeroOut,
			final Boolean hideUndefined, final Boolean measScale, final Integer numSignificantDigits) {
		Boolean success = false;
		String amountAsString = "unk";
		
		// The shared unknown text stays in place when amount is null, so the %DV shows as unknown.
		Text pdv = unknownText_c;
		
		if (amount != null) {
			final DietaryReference dr = DietaryReference.getInstance();
			// The %DV comes from the unscaled amount, so measure scaling below changes only the
			// displayed amount.
			pdv = dr.getNutrientDailyValuePercent(nutrientDvName, amount, "unk");
		
			Amount displayAmount = amount;
			if (measScale) {
				final MeasurementReference mr = MeasurementReference.getInstance();
				displayAmount = mr.scale(amount);
			}
			amountAsString = Utility.getAmountAsString(displayAmount, numSignificantDigits, false);
		}
		
		// With zeroOut, any amount still shown as "unk" (a null amount included) is shown as zero
		// grams instead.
		if (zeroOut && amountAsString.equalsIgnoreCase("unk")) {
			amountAsString = zeroGrams_c;
		}
		amountLabel.setText(amountAsString);
		
		GridPane.setHalignment(pdvTextFlow, HPos.RIGHT);
		GridPane.setMargin(pdvTextFlow, pdvLayoutInset_c);
		pdvTextFlow.setTextAlignment(TextAlignment.RIGHT);

		// When hidden, the flow's existing children are left as they were.
		if (hideUndefined && pdv.equals(unknownText_c)) {
			pdvTextFlow.setVisible(false);
		} else {
			final ObservableList<Node> children = pdvTextFlow.getChildren();
			// Clearing first keeps a single %DV child across repeated calls.
			children.clear();
			// JavaFX moves a node that is added to a second parent, so adding the shared constant
			// would take it out of another flow. A copy with the same text and fill is added
			// instead.
			if (pdv == unknownText_c) {
				pdv = ControllerIf.createText(unknownText_c.getText(), (Color) unknownText_c.getFill());	// a node has one parent
			}
			children.add(pdv);
		}
		// Every path that returns normally returns true.
		success = true;
		
		return success;
	}
}
