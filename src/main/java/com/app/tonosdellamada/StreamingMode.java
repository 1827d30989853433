/*
 * A one-value enum whose only mode is STREAM.
 */
package com.app.tonosdellamada;

public enum StreamingMode {
    STREAM
}
