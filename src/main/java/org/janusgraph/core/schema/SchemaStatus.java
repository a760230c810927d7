package org.janusgraph.core.schema;

/**
 * Enum defining the possible status of a schema element
 */
public enum SchemaStatus {
    /**
     * The schema element is installed.
     */
    INSTALLED,
    /**
     * The schema element has been registered.
     */
    REGISTERED,
    /**
     * The schema element is ready for use
     */
    ENABLED,
    /**
     * The schema element is disabled.
     */
    DISABLED,
    /**
     * The schema element has been discarded.
     */
    DISCARDED, WRITE_ONLY_ENABLED;

    /**
     * Whether this status indicates "stability"; every status except {@link #INSTALLED} is stable.
     */
    public boolean isStable() {
        // Only INSTALLED is unstable. REGISTERED, ENABLED, DISABLED, DISCARDED and
        // WRITE_ONLY_ENABLED all report stable.
        return this != INSTALLED;
    }

}
