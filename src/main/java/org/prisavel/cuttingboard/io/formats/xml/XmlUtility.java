package org.prisavel.cuttingboard.io.formats.xml;

/**
 * Marks a nested, XML-capable part of an importable (directions, ingredients, nutrition...)
 * that is read and written by its owner rather than imported on its own.
 */
public interface XmlUtility {
}
