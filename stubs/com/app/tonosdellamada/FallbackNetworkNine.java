package com.app.tonosdellamada;

/**
 * Stand-in for ad network Nine of the fallback chain (see AbsentFallbackNetwork).
 */
public final class FallbackNetworkNine extends AbsentFallbackNetwork {
}
