/*
 * Token whose only non-private constructor takes a byte it ignores.
 */
package com.app.tonosdellamada;

public final class ConstructorTokenAlt {
    private ConstructorTokenAlt() {
    }

    ConstructorTokenAlt(byte ignored) {
        this();
    }
}
