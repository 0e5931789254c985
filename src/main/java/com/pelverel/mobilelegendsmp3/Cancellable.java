package com.pelverel.mobilelegendsmp3;

/**
 * A long-running task that another thread can ask to stop.
 */
interface Cancellable {

    void cancel();

    boolean isCancelled();
}
