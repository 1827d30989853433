/*
 * Token whose only non-private constructor takes a byte it ignores.
 */
package com.app.tonosdellamada;

public final class ConstructorToken {
    private ConstructorToken() {
    }

    ConstructorToken(byte ignored) {
        this();
    }
}
