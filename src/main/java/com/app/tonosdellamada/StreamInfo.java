/*
 * Mutable stream record tied to its owner: name, URL, description and genre start as empty strings
 * and entries as an empty list; the byte constructor only forwards to the private one.
 */
package com.app.tonosdellamada;

import java.util.ArrayList;
import java.util.List;

final class StreamInfo {
    final StreamInfoOwner owner;
    String name = "";
    String url = "";
    String description = "";
    String genre = "";
    List entries = new ArrayList();

    private StreamInfo(StreamInfoOwner owner) {
        this.owner = owner;
    }

    StreamInfo(StreamInfoOwner owner, byte ignored) {
        this(owner);
    }
}
