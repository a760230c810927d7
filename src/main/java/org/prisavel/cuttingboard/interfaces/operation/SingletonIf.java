/*
 * Declares a single untether operation for singleton implementations to provide.
 */
package org.prisavel.cuttingboard.interfaces.operation;

public interface SingletonIf
{

	void untether();
}
