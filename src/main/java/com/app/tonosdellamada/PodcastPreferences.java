package com.app.tonosdellamada;

import android.content.Context;

final class PodcastPreferences {
    // The saved streaming mode; STREAM when none is saved.
    static StreamingMode getStreamingMode(Context context) {
        // A saved name that is no StreamingMode constant throws IllegalArgumentException.
        return StreamingMode.valueOf(context.getSharedPreferences("com.app.tonosdellamada.Podcast", Context.MODE_PRIVATE)
            .getString("STREAMING_MODE", StreamingMode.STREAM.name()));
    }
}
