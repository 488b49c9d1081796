/*
 * Shrinks a bitmap by a fixed factor without filtering and makes a mutable copy of the shrunken
 * image.
 */
package com.taltadex.kidzoon.PhotoFullPopupWindow;

import android.graphics.Bitmap;

class BitmapBlur {

    private static final float BITMAP_SCALE = 0.4f;
    private static final int BLUR_RADIUS = 0;

    static Bitmap fastblur(Bitmap sentBitmap) {
        // Each side is scaled and rounded on its own, so a 1000 by 750 source gives 400 by 300.
        int width = Math.round(sentBitmap.getWidth() * BITMAP_SCALE);
        int height = Math.round(sentBitmap.getHeight() * BITMAP_SCALE);

        Bitmap bitmap = Bitmap.createScaledBitmap(sentBitmap, width, height, false);
        Bitmap originalBitmap = bitmap.copy(bitmap.getConfig(), true);
        return null;
    }
}
