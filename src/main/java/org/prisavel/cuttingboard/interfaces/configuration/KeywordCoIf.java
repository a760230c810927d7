/*
 * Gives keyword configurations a default validity check based on the user tag extracted from the
 * descriptor. When that tag is blank and notify is true, it raises a generic missing-item alert
 * for the keyword kinds listed in the switch. Food, FoodUnit and Nutrient kinds get no alert here.
 * Implementations supply the logger, descriptor and keyword class that the check reads.
 */
package org.prisavel.cuttingboard.interfaces.configuration;

import java.text.MessageFormat;

import javafx.scene.control.Alert;

import javax.measure.Quantity;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.interfaces.property.Named;
import org.prisavel.cuttingboard.model.keywords.Keyword;
import org.prisavel.cuttingboard.model.keywords.KeywordEnum;
import org.prisavel.cuttingboard.ui.ControllerKeyword;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.prisavel.cuttingboard.utility.DemarcatedDescriptor;
import org.slf4j.Logger;

public interface KeywordCoIf extends Named {
    Logger getLogger();

    @Override
    String getDescriptor();
    Class<? extends Keyword> getKeywordClass();

    /**
     * Indicates whether this item is "valid" meaning, not including user-entered data,
     * it has a descriptor.
     *
     * @param notify Notify the user if this item is not valid
     *
     * @return Boolean value of TRUE if this item is valid, or FALSE if the item is invalid.
     */
    default <Q extends Quantity<Q>> Boolean isValid(Boolean notify) {
        Boolean valid = false;

        final String descriptor = getDescriptor();
        // Only the extracted user tag counts, so a descriptor whose tag is blank is invalid even
        // if the full descriptor text is not.
        if (Strings.isNotBlank(DemarcatedDescriptor.extract(descriptor).userTag())) { // not a new one's placeholder
            valid = true;
        }

        final Class<? extends Keyword> keywordClass = getKeywordClass();
        // Alerts are considered only for invalid items with a known class; a valid item or a null
        // class goes straight to the debug log.
        if (keywordClass != null && !valid) {
            if (notify && KeywordEnum.contains(keywordClass)) {
                // The kind is looked up by fully qualified class name, after contains has
                // confirmed that the class is registered.
                final KeywordEnum type = KeywordEnum.get(keywordClass.getName());

                switch (type) {
                    case Food_c:
                    case FoodUnit_c:
                    case Nutrient_c:
                        // no-op; independently-flagged
                        break;
                    case Attribute_c:
                    case Category_c:
                    case CookingStyle_c:
                    case Course_c:
                    case Cuisine_c:
                    case Custom_c:
                    case Diet_c:
                    case DishType_c:
                    case Effect_c:
                    case Occasion_c:
                    case Rating_c:
                    case Seasonal_c:
                    case Source_c:
                        final String msg = MessageFormat.format(TextI18n.getString("ControllerKeyword.MISSING_ITEM_GENERIC"),
                            Keyword.title_c,
                            ControllerKeyword.managedObject_c);
                        UiUtility.issueUserAlert(msg,
                            Keyword.title_c,
                            "Missing Item(s)",
                            Alert.AlertType.INFORMATION);
                        break;
                    // This branch is reached for enum constants not listed above and only logs a
                    // warning, so the user sees no alert for such kinds.
                    default:
                        if (getLogger().isWarnEnabled()) {
                            getLogger().warn("No action performed for unknown keyword class name, {}",
                                keywordClass.getSimpleName());
                        }
                        break;
                }
            }
        }

        if (getLogger().isDebugEnabled()) {
            getLogger().debug("DR valid = {}", valid);
        }
        return valid;
    }
}
