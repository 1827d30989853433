package com.app.tonosdellamada;

/**
 * Stand-in for ad network Three of the fallback chain (see AbsentFallbackNetwork).
 */
public final class FallbackNetworkThree extends AbsentFallbackNetwork {
}
