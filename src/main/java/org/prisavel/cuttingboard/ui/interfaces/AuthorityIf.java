package org.prisavel.cuttingboard.ui.interfaces;

/**
 * Marks the classes (controllers and UI records) that may be named as an authority, see ControllerEnum.
 */
public interface AuthorityIf {
}
