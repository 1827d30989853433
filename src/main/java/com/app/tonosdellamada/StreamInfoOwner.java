package com.app.tonosdellamada;

/**
 * What StreamInfo entries belong to.
 */
interface StreamInfoOwner {
}
