/*
 * Decodes a drawable resource into a bitmap and shows it in the given view.
 */
package com.app.tonosdellamada;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

final class ImageLoader {
    static void loadImage(ImageView view, Resources resources, int drawableId) {
        view.setImageBitmap(BitmapFactory.decodeResource(resources, drawableId));
    }
}
