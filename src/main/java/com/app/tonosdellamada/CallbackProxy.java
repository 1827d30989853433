package com.app.tonosdellamada;

/**
 * Holds the screen's callback so that service callbacks can reach the screen through it.
 */
final class CallbackProxy {
    /**
     * Set once at construction; the proxy always hands out the same Runnable.
     */
    final Runnable callback;

    CallbackProxy(Runnable callback) {
        this.callback = callback;
    }
}
