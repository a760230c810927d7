package org.apache.commons.rng.simple.internal;

/**
 * Converts a seed.
 * @param <T> Type of the input data.
 * @param <R> Return type.
 */
@FunctionalInterface
public interface SeedConverter<T, R> {
    /**
     * Converts the seed.
     *
     * @param seed Seed of the generator.
     * @return the start state of the generator.
     */
    R convert(T seed);
}
