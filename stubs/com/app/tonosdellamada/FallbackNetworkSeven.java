package com.app.tonosdellamada;

/**
 * Stand-in for ad network Seven of the fallback chain (see AbsentFallbackNetwork).
 */
public final class FallbackNetworkSeven extends AbsentFallbackNetwork {
}
