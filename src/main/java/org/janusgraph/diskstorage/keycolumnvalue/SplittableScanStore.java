package org.janusgraph.diskstorage.keycolumnvalue;

import org.janusgraph.diskstorage.BackendException;

/**
 * A store whose key scans can be split into several parts.
 */
public interface SplittableScanStore {

    /**
     * @return the number of splits used for an unordered scan
     */
    int getUnorderedScanSplitCount();

    /**
     * Retrieves the keys of this store that fall into the given split.
     *
     * @param query filter restricting the returned columns
     * @param txh   Transaction
     * @param splitCount The total number of splits
     * @param split The current split
     * @return Iterator on the keys of the given split that match the query
     */
    KeyIterator getKeysForSplit(SliceQuery query, StoreTransaction txh, int splitCount, int split) throws BackendException;
}
