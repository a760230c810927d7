package org.prisavel.cuttingboard.io.formats.xml;

/**
 * An object that supports both XML import and XML export.
 */
public interface XmlAbled extends XmlImportable, XmlExportable {
}
