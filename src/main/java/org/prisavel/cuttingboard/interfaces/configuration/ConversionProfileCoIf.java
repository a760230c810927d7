package org.prisavel.cuttingboard.interfaces.configuration;

import java.text.MessageFormat;

import javafx.scene.control.Alert;

import javax.measure.Unit;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.contexts.requests.ConversionProfileData;
import org.prisavel.cuttingboard.interfaces.property.Named;
import org.prisavel.cuttingboard.model.profiles.ConversionProfile;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.measure.Amount;
import org.prisavel.cuttingboard.utility.measure.AmountFactory;
import org.prisavel.cuttingboard.utility.measure.UnitHelper;
import org.slf4j.Logger;

import tech.units.indriya.internal.function.ScaleHelper;

/**
 * Contract for a conversion profile, which gives each unit an equivalent quantity so that amounts
 * in units that cannot be converted directly can still be converted.
 */
public interface ConversionProfileCoIf extends Named {
    // Constants
    Integer minNumberOfAmounts_c = 2;

    Logger getLogger();
    @Override
    String getDescriptor();
    @Override
    Boolean setDescriptor(String descriptor);
    Integer getAmountsCount();

    /**
     * Indicates whether this ConversionProfile is "valid" meaning, not including user-entered data,
     * it has a descriptor and there are enough Amounts for the conversion profile to work
     *
     * @param notify Notify the user if this item is not valid
     *
     * @return True if this Conversion Profile is valid
     */
    default Boolean isValid(Boolean notify) {
        Boolean valid = Boolean.FALSE;
        // Valid needs a non-blank descriptor and at least minNumberOfAmounts_c amounts. With 2,
        // one pair such as 1 cup and 240 g is the least that can relate two units.
        if (Strings.isNotBlank(getDescriptor()) && getAmountsCount() >= minNumberOfAmounts_c) {
            valid = Boolean.TRUE;
        }

        if (!valid && notify) {
            final String msg = MessageFormat.format(TextI18n.getString("ControllerConversionProfile.MISSING_ITEM"),
                "Conversion Profile",
                ConversionProfileData.minNumberOfAmounts_c);
            UiUtility.issueUserAlert(msg, ConversionProfile.title_c, "Missing Item(s)", Alert.AlertType.INFORMATION);
        }

        return valid;
    }

    /**
     * Obtain quantity of Conversion Profile amount by column reference
     * @param unit The unit reference
     * @return The amount when the unit is represented as the column value
     */
    default Float getEqAmountQuantity(Unit<?> unit) {
        // The default null means no quantity is known for the unit. convert then works only for
        // directly compatible units.
        return null;
    }

    default String getEquivalentAmountsText() {
        return null;
    }

    /**
     * Converts quantity to quantity in other measurement units supported by this Conversion Profile
     *
     * @param fromAmount The amount in the measurement to convert from
     * @param toUnit  The measurement to convert to
     */
    default Amount convert(Amount fromAmount, Unit<?> toUnit) {
        // Stays null when either argument is null, or when the units are incompatible and the
        // profile has no quantity for one of them.
        Amount toAmount = null;

        if (fromAmount != null && toUnit != null) {
            if (getLogger().isTraceEnabled()) {
                getLogger().trace("from = {}, to = {}, via cp = {}: {}",
                    fromAmount,
                    toUnit.getName(),
                    getDescriptor(),
                    getEquivalentAmountsText());
            }

            final Unit<?> fromUnit = fromAmount.getUnit();
            final Float cpToValue = getEqAmountQuantity(toUnit);
            final Float cpFromValue = getEqAmountQuantity(fromUnit);
            Float toValue = null;

            // If units are compatible we can convert directly (using ScaleHelper)
            if (UnitHelper.isCompatible(fromUnit, toUnit)) {
                toValue = ScaleHelper.convertTo(fromAmount.getQuantity(), toUnit).getValue().floatValue();
            }

            // If not, we are using the values from a conversion profile
            else if (cpToValue != null && cpFromValue != null) {
                // If we have a valid conversion profile we will apply it
                Float fromValue = fromAmount.getValue().floatValue();
                // Scales through the profile's equivalent pair. For 1 cup = 240 g, 2 cup to g
                // gives (2 / 1) * 240 = 480. A zero cpFromValue gives Infinity or NaN under float
                // rules, not an exception.
                toValue = (fromValue / cpFromValue) * cpToValue;

                if (getLogger().isTraceEnabled()) {
                    getLogger().trace("toValue = {}, fromValue = {}, fromUnit = {}, cpToValue = {}, cpFromValue = {}",
                        toValue,
                        fromValue,
                        fromUnit,
                        cpToValue,
                        cpFromValue);
                }
            }

            if (toValue != null) {
                toAmount = AmountFactory.createAmount(toValue, toUnit);
            }
        }

        return toAmount;
    }
}
