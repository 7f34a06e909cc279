/*
 * Draws a bitmap as a round picture inside a white rim.
 */
package com.xd.sdklib.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

public class XDImageHelper {
    /** The bitmap cut to a circle inside a white ring borderWidth pixels wide. */
    public static Bitmap getCircularBitmapWithWhiteBorder(Bitmap bitmap, int borderWidth) {
        // The shorter side plus a rim on each side: a 100×80 bitmap with borderWidth 4 gives 88×88
        // and radius 44.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight()) + borderWidth * 2;
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        float radius = size / 2f;

        Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        border.setColor(Color.WHITE);
        canvas.drawCircle(radius, radius, radius, border);

        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // The shift puts the bitmap's top-left corner inside the rim. For 100×80 with border 4,
        // the inner circle of radius 40 spans 4 to 84 on both axes, and the bitmap covers x 4 to
        // 104 and y 4 to 84. The white disc then shows only as the rim. CLAMP repeats edge pixels
        // wherever the circle reaches past the bitmap.
        matrix.setTranslate(borderWidth, borderWidth);
        shader.setLocalMatrix(matrix);
        Paint image = new Paint(Paint.ANTI_ALIAS_FLAG);
        image.setShader(shader);
        canvas.drawCircle(radius, radius, radius - borderWidth, image);
        return output;
    }
}
