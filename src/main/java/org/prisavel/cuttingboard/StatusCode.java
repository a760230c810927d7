/*
 * Lists the three outcome codes and resolves a descriptor string back to its constant without
 * regard to case.
 */
package org.prisavel.cuttingboard;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 *  The valid Status Code values
 */
public enum StatusCode {
	success_c            ("Success"), 
	regenerate_c         ("Regenerate"), 
	cancelled_c          ("Cancelled");    

    private final static Map<String, StatusCode> enumMap_c;
    /**
     * Declared before the static block so it already exists when the block fills it; moved below,
     * it would still be null there.
     */
    private static Set<String> all_c = new LinkedHashSet<String>();
    
	private String descriptor;

    static 
    {
        Map<String, StatusCode> nameToEnumMap = new ConcurrentHashMap<> ();
        
        for (StatusCode e : StatusCode.values ()) 
        { 
        	String d = e.getDescriptor ();
            nameToEnumMap.put (d, e);
            // Both spellings are stored, but get uppercases its input, so lookups only hit the
            // uppercase entries: "success" becomes "SUCCESS" and finds success_c.
            nameToEnumMap.put (d.toUpperCase(), e);
            all_c.add (d);
        }
        enumMap_c = Collections.unmodifiableMap (nameToEnumMap);
    }
    
	/**
	 * Returns null for a null name or an unknown descriptor.
	 */
	public static StatusCode get (String name) { return name != null ? enumMap_c.get (name.toUpperCase ()) : null; }
	/**
	 * Returns the set filled by the static block, in declaration order: Success, Regenerate,
	 * Cancelled.
	 */
	public static Set<String> getStatusCodes () { return all_c; }
	
    StatusCode(String descriptor)
    {
    	this.descriptor = descriptor;
    }
    
    public String getDescriptor()
    {
        return this.descriptor;
    }
}
