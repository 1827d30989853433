/*
 * Holds one shared ConstructorTokenAlt, created when this class initializes.
 */
package com.app.tonosdellamada;

final class ConstructorTokenAltHolder {
    public static final ConstructorTokenAlt token = new ConstructorTokenAlt((byte) 0);
}
