package com.app.tonosdellamada;

/**
 * A running track info task that a screen may cancel.
 */
interface PendingLoadTask {
    /**
     * Has the same signature as AsyncTask.cancel, so both track info tasks satisfy it unchanged.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
