package org.apache.commons.rng.simple;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.rng.RestorableUniformRandomProvider;
import org.apache.commons.rng.core.RandomProviderDefaultState;

/**
 * A {@link Random} whose bits come from a generator created by a
 * {@link RandomSource}.
 * <p>
 * {@link Random#next(int)} is overridden to take its bits from the delegate,
 * so all other {@code Random} methods use the chosen generation algorithm.
 */
public final class JDKRandomBridge
    extends Random {
    /** Serialization version. */
    private static final long serialVersionUID = 20161107L;
    /** Source used to create the delegate. */
    private final RandomSource source;
    /**
     * Delegate used to support the provider.
     * Instance fields must be marked transient as Random and its parent are
     * Serializable.
     */
    private transient RestorableUniformRandomProvider delegate;
    /** Flag to mark initialisation as complete.
     * <p>
     * This will prevent errors when the super class constructor calls
     * {@link #setSeed(long)} before we have initialised the delegate.
     * <p>
     * Instance fields must be marked transient as Random and its parent are
     * Serializable.
     */
    private transient boolean isInitialized;
    /**
     * Lock used to protect the per-instance delegate.
     * <p>
     * Instance fields must be marked transient as Random and its parent are
     * Serializable.
     */
    private transient ReentrantLock instanceLock = new ReentrantLock();

    /**
     * Define a constructor to use the input generation algorithm as the
     * underlying generator for this class.
     *
     * @param source Algorithm providing a {@link Random} that this class is
     *          delegating from.
     * @param seed Parameter of the algorithm.
     */
    public JDKRandomBridge(RandomSource source, Object seed) {
        // Random's constructor calls setSeed before any field below is assigned; that call is
        // ignored because isInitialized is still false.
        super();
        this.source = source;
        this.delegate = source.create(seed);
        // Set last, so setSeed starts replacing the delegate only once the delegate exists.
        this.isInitialized = true;
    }

    /**
     * Reinitializes the generator by creating a new delegate from the
     * given seed.
     *
     * @param s Seed value.
     */
    @Override
    public synchronized void setSeed(long s) {
        // This method will be called by the super class during initialisation.
        // Ignore the call until we have created the delegate.
        if (isInitialized) {
            try {
                // next() uses only this lock, not the object monitor, so the lock is what orders a
                // reseed against concurrent draws.
                instanceLock.lock();
                // The long is boxed because create takes the seed as an object. The delegate is
                // replaced with a new one, not reseeded in place.
                delegate = source.create(Long.valueOf(s));
                // Reset the super class seed to zero (not used).
                super.setSeed(0L);
            } finally {
                instanceLock.unlock();
            }
        }
    }

    /**
     * Generates the next pseudorandom number.
     *
     * @param bits Number of bits of randomness.
     * @return random bits.
     */
    @Override
    protected int next(int bits) {
        try {
            instanceLock.lock();
            // Keeps the top bits of the 32-bit output, giving a value in [0, 2^bits). For example,
            // bits = 8 shifts right by 24 and leaves 0..255; bits = 32 shifts by 0.
            return delegate.nextInt() >>> (32 - bits);
        } finally {
            instanceLock.unlock();
        }
    }

    /**
     * Serializes the source together with the saved state of the delegate.
     *
     * @param out Output stream.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        try {
            instanceLock.lock();
            // Writes only the non-transient field, source. The delegate's state follows by hand.
            out.defaultWriteObject();

            // The delegate's saved state must be a RandomProviderDefaultState, or this cast throws
            // ClassCastException.
            final RandomProviderDefaultState state =
                (RandomProviderDefaultState) delegate.saveState();
            final byte[] bytes = state.getState();
            // Write array
            final int length = bytes.length;
            // The length prefix lets readObject allocate an array of exactly this size and read it
            // with readFully.
            out.writeInt(length);
            out.write(bytes);

        } finally {
            instanceLock.unlock();
        }
    }

    /**
     * De-serializes the source, recreates the delegate and restores its
     * saved state.
     *
     * @param in Input stream.
     */
    private void readObject(ObjectInputStream in) throws IOException,
                                                 ClassNotFoundException {
        in.defaultReadObject();

        // Transient fields are not restored by default, so recreate the lock
        // and the delegate before restoring the delegate's state.
        instanceLock = new ReentrantLock();
        // Created unseeded; the seed does not matter because restoreState replaces the whole state
        // next.
        delegate = source.create();

        // Read array
        final int length = in.readInt();
        final byte[] bytes = new byte[length];
        in.readFully(bytes);
        delegate.restoreState(new RandomProviderDefaultState(bytes));
        // This transient field is false after deserialization, so until this line setSeed calls
        // would be ignored.
        isInitialized = true;
    }
}
