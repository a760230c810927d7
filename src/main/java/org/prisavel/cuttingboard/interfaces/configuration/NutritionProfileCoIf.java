package org.prisavel.cuttingboard.interfaces.configuration;

import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.interfaces.property.Named;
import org.prisavel.cuttingboard.model.profiles.NutritionProfile;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.language.MessageIf;
import org.slf4j.Logger;

/**
 * Nutrition profile (food product) configuration, shared by NutritionProfile and NutritionProfileData.
 */
public interface NutritionProfileCoIf extends Named {

	Logger getLogger();

	@Override
	String getDescriptor();

	Integer getPId();

	void setPId(Integer id);

	String getDataType();

	void setDataType(String dataType);

	String getIngredients();

	void setIngredients(String ingredients);

	String getBrandOwner();

	void setBrandOwner(String brandOwner);

	String getGtinUpc();

	void setGtinUpc(String gtinUpc);

	String getSource();

	<N extends NutritionCoIf> N getNutrition();

	<N extends NutritionCoIf> void setNutrition(N nutrition);

	/**
	 * A nutrition profile is valid when it has a descriptor and a valid nutrition.
	 *
	 * @param notify Notify the user if the profile is not valid
	 * @return True if valid
	 */
	default Boolean isValid(Boolean notify) {
		final NutritionCoIf nutrition = getNutrition();
		Boolean valid = Strings.isNotBlank(getDescriptor()) && nutrition != null && nutrition.isValid();
		if (!valid && notify) {
			UiUtility.issueUserAlertMissingItem(MessageIf.udDetailTagMissingItemNp_c, NutritionProfile.title_c,
					Strings.isBlank(getDescriptor()) ? "descriptor" : "nutrition");
		}
		if (getLogger().isDebugEnabled()) {
			getLogger().debug("Nutrition profile {} valid = {}", getDescriptor(), valid);
		}
		return valid;
	}
}
