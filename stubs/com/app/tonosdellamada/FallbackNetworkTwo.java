package com.app.tonosdellamada;

/**
 * Stand-in for ad network Two of the fallback chain (see AbsentFallbackNetwork).
 */
public final class FallbackNetworkTwo extends AbsentFallbackNetwork {
}
