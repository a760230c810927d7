/*
 * Converts raw schema.org values typed as EnergyAmount into Amount objects for the JSON-LD
 * deserializer. A single shared INSTANCE is used, and text is parsed with the unit name "Kcal"
 * passed to AmountFactory.parse.
 */
package org.prisavel.cuttingboard.io.network.schema.datatype;

import com.weedow.schemaorg.commons.model.JsonLdDataType;
import com.weedow.schemaorg.serializer.converter.impl.AbstractConverter;

import org.prisavel.cuttingboard.utility.measure.Amount;
import org.prisavel.cuttingboard.utility.measure.AmountFactory;

public class EnergyAmountConverter extends AbstractConverter {

    public static final EnergyAmountConverter INSTANCE = new EnergyAmountConverter();

	private EnergyAmountConverter() {
		// Prevent instantiation
	}

	@Override
	public boolean supports(Class<? extends JsonLdDataType<?>> jsonLdDataType, Class<?> targetType)
	{
		// The data type must equal EnergyAmount exactly, and the target must be Integer or String.
		return (Integer.class.isAssignableFrom(targetType) || String.class.isAssignableFrom(targetType)) && EnergyAmount.class.equals(jsonLdDataType);
	}

    @Override
    public Amount getValue(Object source) {
        return of(source);
    }

	/**
	 * An existing Amount is returned as is. Anything else goes through toString, so 250 is parsed
	 * as "250", and a null source throws NullPointerException.
	 */
	public static Amount of(Object source) {
        Amount amount = null;
        if (source instanceof Amount)
            amount = (Amount)source;
        else
        {
            String text = source.toString();
            amount = AmountFactory.parse(text, "Kcal");
        }
        return amount;
	}

}
