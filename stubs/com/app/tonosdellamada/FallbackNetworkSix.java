package com.app.tonosdellamada;

/**
 * Stand-in for ad network Six of the fallback chain (see AbsentFallbackNetwork).
 */
public final class FallbackNetworkSix extends AbsentFallbackNetwork {
}
