package com.app.tonosdellamada;

/**
 * Stand-in for ad network Five of the fallback chain (see AbsentFallbackNetwork).
 */
public final class FallbackNetworkFive extends AbsentFallbackNetwork {
}
