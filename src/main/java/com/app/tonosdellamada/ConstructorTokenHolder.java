/*
 * Holds one shared ConstructorToken, created when this class initializes.
 */
package com.app.tonosdellamada;

final class ConstructorTokenHolder {
    public static final ConstructorToken token = new ConstructorToken((byte) 0);
}
