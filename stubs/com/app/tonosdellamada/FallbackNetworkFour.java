package com.app.tonosdellamada;

/**
 * Stand-in for ad network Four of the fallback chain (see AbsentFallbackNetwork).
 */
public final class FallbackNetworkFour extends AbsentFallbackNetwork {
}
