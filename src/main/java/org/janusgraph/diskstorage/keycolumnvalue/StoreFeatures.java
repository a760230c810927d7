package org.janusgraph.diskstorage.keycolumnvalue;

import java.util.Comparator;

import org.janusgraph.diskstorage.StaticBuffer;
import org.janusgraph.diskstorage.configuration.Configuration;
import org.janusgraph.diskstorage.util.time.TimestampProviders;

/**
 * Lists the features available for a particular store.
 */
public interface StoreFeatures {

    /**
     * @return whether scans are supported by this store
     */
    public boolean hasScan();

    /**
     * @return whether unordered scans are supported by this store
     */
    public boolean hasUnorderedScan();

    /**
     * Whether this store supports consistent scans.
     */
    public boolean hasConsistentScan();

    /**
     * Whether this store supports ordered scans.
     */
    public boolean hasOrderedScan();

    /**
     * @return whether multi key queries are supported by this store
     */
    public boolean hasMultiQuery();

    /**
     * Whether the store has built-in locking capability.
     *
     * @return whether the store provides a locking mechanism
     */
    public boolean hasLocking();

    /**
     * @return boolean - indicating whether store can handle batch mutations
     */
    public boolean hasBatchMutation();

    /**
     * Whether this store is key-ordered.
     */
    public boolean isKeyOrdered();

    /**
     * The key order of scans; {@code null} unless overridden.
     */
    default Comparator<StaticBuffer> getScanKeyOrder() {
        // Returns null unless an implementation overrides it, so callers must handle a null
        // comparator.
        return null;
    }

    /**
     * Whether this store is a distributed data store that splits up the data across machines.
     */
    public boolean isDistributed();

    /**
     * Whether this store's operations support transaction isolation.
     */
    public boolean hasTxIsolation();

    /**
     * Whether this store allows partitioning of keys by local partition.
     */
    public boolean hasLocalKeyPartition();

    /**
     * Whether this store is key-consistent.
     */
    public boolean isKeyConsistent();

    /**
     * Whether the store supports mutation timestamps.
     */
    public boolean hasTimestamps();

    /**
     * The preferred {@link TimestampProviders} for this backend.
     */
    public TimestampProviders getPreferredTimestamps();

    /**
     * Whether this store supports cell-level TTL
     */
    public boolean hasCellTTL();

    /**
     * Whether this store supports store-level TTL
     */
    public boolean hasStoreTTL();

    /**
     * Whether this store supports visibility for edges and properties
     */
    public boolean hasVisibility();

    /**
     * Whether this store supports persisting data.
     */
    public boolean supportsPersistence();

    /**
     * Returns the Configuration for key consistent tx management.
     */
    public Configuration getKeyConsistentTxConfig();

    /**
     * Returns the Configuration for local-key consistent tx management.
     */
    public Configuration getLocalKeyConsistentTxConfig();

    /**
     * Returns the Configuration applied to transactions opened for scans, next to the
     * key-consistent and local-key-consistent configurations above.
     */
    public Configuration getScanTxConfig();

    /**
     * Whether this store supports interruption.
     */
    public boolean supportsInterruption();

    /**
     * Whether the store supports optimistic locking. It is declared without the public modifier,
     * which changes nothing, since interface methods are implicitly public.
     */
    boolean hasOptimisticLocking();

    /**
     * Whether the store has an optimized path for deleting a whole row at once.
     */
    public boolean hasOptimizedWholeRowDeletion();

}
