package org.apache.commons.rng.simple.internal;

/**
 * Converter specialized in delivering the entropy represented by the seed
 * into an array of a given size.
 * @param <T> Type of the input data.
 * @param <R> Return type.
 */
public interface Seed2ArrayConverter<T, R>
    extends SeedConverter<T, R> {
    /**
     * Converts the seed into an array.
     *
     * @param seed Seed of the generator.
     * @param size Size of the array.
     * @return the start state of the generator.
     */
    R convert(T seed, int size);
}
