package org.prisavel.cuttingboard.interfaces.property;

/**
 * Free-text note on an ingredient or a substitute.
 */
public interface AnnotatedIf {

	String getAnnotation();

	void setAnnotation(String annotation);
}
