package com.pelverel.mobilelegendsmp3;

/**
 * A {@link Cancellable} that only records the request; the task checks it between steps.
 */
class CancellationFlag implements Cancellable {

    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
