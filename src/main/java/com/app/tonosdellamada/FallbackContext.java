package com.app.tonosdellamada;

/**
 * What a fallback network is handed when asked to show; it carries nothing yet.
 */
final class FallbackContext {
}
