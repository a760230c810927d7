/*
 * Enumerates the four operational states of the application, each carrying a display descriptor,
 * and resolves text to a state without regard to case through a lookup table built once when the
 * enum class initializes.
 */
package org.prisavel.cuttingboard;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *  The valid Operational State values of the application
 */
public enum OperationalState {
	none_c               ("None"), 
	initializing_c       ("Initializing"), 
	running_c            ("Running"), 
	closing_c            ("Closing");    

    private final static Map<String, OperationalState> enumMap_c;
    
	private String descriptor;

    static 
    {
        Map<String, OperationalState> nameToEnumMap = new ConcurrentHashMap<> ();
        
        for (OperationalState e : OperationalState.values ()) 
        { 
        	String d = e.getDescriptor ();
            nameToEnumMap.put (d, e);
            nameToEnumMap.put (d.toUpperCase(), e);
        }
        enumMap_c = Collections.unmodifiableMap (nameToEnumMap);
    }
    
	/**
	 * Upper-cases the input before lookup, so "running" or "Running" both yield running_c; null or
	 * unknown text gives null.
	 */
	public static OperationalState get (String name) { return name != null ? enumMap_c.get (name.toUpperCase ()) : null; }
	
    OperationalState(String descriptor)
    {
    	this.descriptor = descriptor;
    }
    
    public String getDescriptor()
    {
        return this.descriptor;
    }
}
