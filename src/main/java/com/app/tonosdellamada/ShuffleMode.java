/*
 * The two play orders, SEQUENTIAL and SHUFFLE.
 */
package com.app.tonosdellamada;

public enum ShuffleMode {
    SEQUENTIAL, SHUFFLE
}
