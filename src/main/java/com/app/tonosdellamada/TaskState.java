package com.app.tonosdellamada;

/**
 * State of a playlist store or expander task.
 */
public enum TaskState {
    /**
     * PENDING and RUNNING name a task not yet done; the other three name how one ended.
     */
    PENDING, RUNNING, FINISHED, FAILED, CANCELLED
}
