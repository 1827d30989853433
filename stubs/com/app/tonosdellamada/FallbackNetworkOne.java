package com.app.tonosdellamada;

/**
 * Stand-in for ad network One of the fallback chain (see AbsentFallbackNetwork).
 */
public final class FallbackNetworkOne extends AbsentFallbackNetwork {
}
