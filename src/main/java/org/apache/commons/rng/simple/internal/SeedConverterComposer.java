package org.apache.commons.rng.simple.internal;

/**
 * Composes a seed converter.
 * @param <T> Type of the input data.
 * @param <S> Intermediate type.
 * @param <R> Return type.
 */
public class SeedConverterComposer<T, S, R> implements SeedConverter<T, R> {
    /** First converter. */
    private final SeedConverter<T, S> first;
    /** Second converter. */
    private final SeedConverter<S, R> second;

    /**
     * Runs as second(first(seed)); the first converter's output type must be the second's input
     * type.
     */
    public SeedConverterComposer(SeedConverter<T, S> first,
                                 SeedConverter<S, R> second) {
        this.first = first;
        this.second = second;
    }

    /** {@inheritDoc} */
    @Override
    public R convert(T seed) {
        final S trans = first.convert(seed);
        // The intermediate value is passed on unchanged, including null.
        return second.convert(trans);
    }
}
