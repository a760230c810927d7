/*
 * Read and write access to an element's descriptor (name).
 */
package org.prisavel.cuttingboard.interfaces.property;

/**
 * Descriptor (name) contract.
 */
public interface Named {

	String getDescriptor();

	Boolean setDescriptor(String descriptor);
}
