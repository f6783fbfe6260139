/*
 * Static helpers: setOf forwards fixed-arity calls to Set.of, which rejects null and duplicate
 * elements, and closeResource closes a resource according to its runtime type, shutting down
 * executors through shutdownAndAwait.
 */
package com.fendatix.lampshade;

import android.content.res.TypedArray;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public final class Backports {
    public static Set setOf(Object a, Object b) { return Set.of(a, b); }
    public static Set setOf(Object a, Object b, Object c) { return Set.of(a, b, c); }
    public static Set setOf(Object a, Object b, Object c, Object d) { return Set.of(a, b, c, d); }
    public static Set setOf(Object a, Object b, Object c, Object d, Object e) { return Set.of(a, b, c, d, e); }
    public static Set setOf(Object a, Object b, Object c, Object d, Object e, Object f) { return Set.of(a, b, c, d, e, f); }
    public static Set setOf(Object a, Object b, Object c, Object d, Object e, Object f, Object g, Object h) {
        return Set.of(a, b, c, d, e, f, g, h);
    }

    /**
     * The type checks run in order, so an object that is both AutoCloseable and an ExecutorService
     * is closed through close(). Any other type, including null, ends in unsupported's
     * IllegalArgumentException.
     */
    public static void closeResource(Object resource) throws Exception {
        if (resource instanceof AutoCloseable closeable) closeable.close();
        else if (resource instanceof ExecutorService executor) shutdownAndAwait(executor);
        else if (resource instanceof TypedArray typedArray) typedArray.recycle();
        else unsupported(resource);
    }

    public static void shutdownAndAwait(ExecutorService executor) {
        // The common pool is never shut down, and an executor that has already terminated needs no
        // work.
        if (executor == ForkJoinPool.commonPool() || executor.isTerminated()) return;
        boolean interrupted = false;
        executor.shutdown();
        // Waits in one-day slices until the executor terminates. The first interrupt triggers
        // shutdownNow once, and waiting then resumes.
        for (boolean terminated = false; !terminated;) {
            try { terminated = executor.awaitTermination(1, TimeUnit.DAYS); }
            catch (InterruptedException e) {
                if (!interrupted) {
                    executor.shutdownNow();
                    interrupted = true;
                }
            }
        }
        // Restores the interrupt status that the loop swallowed, so callers still see it.
        if (interrupted) Thread.currentThread().interrupt();
    }

    public static void unsupported(Object resource) { throw new IllegalArgumentException(); }
}
