package com.app.tonosdellamada;

/**
 * A cached file to delete, with the service to report to.
 */
final class FileDeleteRequest {
    final AudioCacheService service;
    final String uri;
    /**
     * Only reported back; the task deletes the path given to execute.
     */
    final String path;

    FileDeleteRequest(AudioCacheService service, String uri, String path) {
        this.service = service;
        this.uri = uri;
        this.path = path;
    }
}
