package org.apache.commons.rng.simple.internal;

/**
 * Identity converter.
 * @param <T> Type of the input data.
 */
public class NoOpConverter<T> implements SeedConverter<T, T> {
    /** {@inheritDoc} */
    @Override
    public T convert(T seed) {
        // Returns the same object, so a mutable seed stays shared with the caller.
        return seed;
    }
}
