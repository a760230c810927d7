/*
 * Holds a conversion profile's descriptor, source and equivalent amounts as request data, all
 * stored through inherited setters and read through the conversion-profile interface.
 */
package org.prisavel.cuttingboard.contexts.requests;

import java.util.Set;

import org.prisavel.cuttingboard.interfaces.configuration.ConversionProfileCoIf;
import org.prisavel.cuttingboard.utility.measure.AmountComponents;
import org.slf4j.Logger;

public class ConversionProfileData extends MoData implements ConversionProfileCoIf {
    public ConversionProfileData() {
        super();
    }

    /**
     * Runs the no-argument constructor first, so base setup finishes before the three setters
     * store their values.
     */
    public ConversionProfileData(String descriptor, String source, Set<AmountComponents> equivalentAmounts) {
        this();
        setDescriptor(descriptor);
        setSource(source);
        setAmounts(equivalentAmounts);
    }

    @Override
    public Logger getLogger() { return logger_c; }
}
