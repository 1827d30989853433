package com.app.tonosdellamada;

import android.view.View;

final class ViewLookup {
    /**
     * The view inside root with the given id, or null for a null root or a zero id.
     */
    static View find(View root, int id) {
        // findViewById also checks root itself, and gives null when nothing matches.
        return root == null || id == 0 ? null : root.findViewById(id);
    }
}
