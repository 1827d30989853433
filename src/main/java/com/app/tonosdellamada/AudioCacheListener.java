/*
 * Receives each status change an audio cache map makes to an entry.
 */
package com.app.tonosdellamada;

interface AudioCacheListener {
    void onStatusChanged(String uri, CacheState state);
}
