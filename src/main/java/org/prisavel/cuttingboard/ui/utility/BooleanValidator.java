package org.prisavel.cuttingboard.ui.utility;

import javafx.beans.property.BooleanProperty;

import com.dlsc.formsfx.model.validators.CustomValidator;

import org.prisavel.cuttingboard.ui.ControllerPreferences;

/**
 * Validator of a Boolean preference setting, deferring the decision to the owning view.
 * <P>
 * With one property, the new value is valid if the owner accepts it; with two properties,
 * the combination of both current values is validated by the owner.
 */
public class BooleanValidator extends CustomValidator<Boolean> {

	public BooleanValidator(ControllerPreferences.SettingValidator owner, String errorMessage) {
		super(value -> Boolean.TRUE.equals(owner.valid(value)), errorMessage);
	}

	public BooleanValidator(ControllerPreferences.SettingValidator owner, BooleanProperty first, BooleanProperty second, String errorMessage) {
		super(value -> Boolean.TRUE.equals(owner.valid(first, second)), errorMessage);
	}
}
