/*
 * Loads numbered slots on demand on an executor, so that each slot is loaded successfully at most
 * once; all per-slot flags are guarded by this object's lock. request passes a slot and its
 * neighbour to start, which skips any slot that is running, done or backing off, and skips
 * everything after close. The worker sends non-null results to the listener, and after an
 * exception it blocks the slot for 15 seconds.
 */
package com.calranix.select;

import java.util.concurrent.Executor;

final class CatalogDemand {
    /**
     * Cleared by close; checked both before a slot is queued and again when the worker runs.
     */
    boolean active = true;
    final boolean[] done;
    final Executor executor;
    final Listener listener;
    final Loader loader;
    /**
     * All slot arrays have length count; start with an index outside 0..count-1 throws.
     */
    final boolean[] running;
    final long[] retryAt;

    interface Listener {
        void ready(int index, Object value);
    }

    interface Loader {
        Object load(int index) throws Exception;
    }

    CatalogDemand(int count, Executor executor, Loader loader, Listener listener) {
        this.running = new boolean[count];
        this.done = new boolean[count];
        this.retryAt = new long[count];
        this.executor = executor;
        this.loader = loader;
        this.listener = listener;
    }

    void close() {
        synchronized (this) {
            this.active = false;
        }
    }

    // Starts the requested slot and the one after it
    void request(int first) {
        // A negative first is clamped to 0, e.g. first = -1 starts only slot 0; the length check
        // stops at the last slot.
        int index = Math.max(0, first);
        while (index < this.running.length && index <= first + 1) {
            start(index);
            index++;
        }
    }

    void start(final int index) {
        synchronized (this) {
            if (!this.active || this.running[index] || this.done[index] || System.currentTimeMillis() < this.retryAt[index]) {
                return;
            }
            // Set inside the lock so that two callers cannot queue the same slot twice.
            this.running[index] = true;
        }
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (CatalogDemand.this) {
                    // Checked again because close may run between queueing and execution.
                    if (!CatalogDemand.this.active) {
                        CatalogDemand.this.running[index] = false;
                        return;
                    }
                }
                Object value = null;
                try {
                    value = CatalogDemand.this.loader.load(index);
                    boolean success;
                    synchronized (CatalogDemand.this) {
                        CatalogDemand.this.running[index] = false;
                        // A null result clears running but sets neither done nor retryAt, so the
                        // next request tries the slot again at once.
                        success = CatalogDemand.this.active && value != null;
                        if (success) {
                            CatalogDemand.this.done[index] = true;
                        }
                    }
                    if (success) {
                        // Called outside the lock, on the executor's thread.
                        CatalogDemand.this.listener.ready(index, value);
                    }
                } catch (Exception failure) {
                    // Back off before this slot may be tried again
                    synchronized (CatalogDemand.this) {
                        CatalogDemand.this.running[index] = false;
                        // E.g. a failure at time 1000 makes start ignore this slot until time
                        // 16000.
                        CatalogDemand.this.retryAt[index] = System.currentTimeMillis() + 15000;
                    }
                }
            }
        });
    }
}
