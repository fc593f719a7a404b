package app.random;

import intrinsics.NullChecks;
import randomsupport.DelegatingRandom;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Returns the calling thread's own generator, so no Random instance is shared or contended across
 * threads.
 */
public final class ThreadLocalRandomSource extends DelegatingRandom {
    @Override
    public final Random random() {
        ThreadLocalRandom current = ThreadLocalRandom.current();
        NullChecks.checkExpressionNotNull(current, "current()");
        return current;
    }
}
