/*
 * Scales bitmaps to the screen width stored by init, turning landscape images upright.
 */
package com.caldevex.market.client.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

public class ImageProcessor {

    static private int screenWidth;

    public static void init(Context ctx) {
        screenWidth = ctx.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * @param bitmap
     * @return scaled bitmap or the origin bitmap
     */
    public static Bitmap genSnapShotBitmap(Bitmap bitmap) {
        // init must run first to set screenWidth. The new height keeps the aspect ratio through
        // integer division: on a 1080-pixel screen, an 800x400 source gives 1080x540 with sx and
        // sy both 1.35, and the 90° turn then yields a 540x1080 bitmap.
        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();

        // 原始图片缩放等比例缩放至Screen宽度
        int newWidth = screenWidth;
        int newHeight = (newWidth * srcHeight) / srcWidth;

        float sx = (float) newWidth / (float) srcWidth;
        float sy = (float) newHeight / (float) srcHeight;
        Matrix matrix = new Matrix();
        matrix.postScale(sx, sy);
        // 如果原始图片w>h，将其旋转90°
        if (srcWidth > srcHeight){
            matrix.postRotate(90);
        }
        return Bitmap.createBitmap(bitmap, 0, 0, srcWidth, srcHeight, matrix, true);
    }

}
