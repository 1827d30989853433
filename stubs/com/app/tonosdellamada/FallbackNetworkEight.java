package com.app.tonosdellamada;

/**
 * Stand-in for ad network Eight of the fallback chain (see AbsentFallbackNetwork).
 */
public final class FallbackNetworkEight extends AbsentFallbackNetwork {
}
