/*
 * Center-crops a bitmap to a square and draws it as an anti-aliased circle, as a Picasso
 * Transformation.
 */
package com.elravo.chat

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation

class CircleTransform : Transformation {
    private var x = 0
    private var y = 0
    override fun transform(source: Bitmap): Bitmap {
        val size = Math.min(source.width, source.height)
        // Example: for a 200×300 source, size is 200, x is 0 and y is 50.
        x = (source.width - size) / 2
        y = (source.height - size) / 2
        val squaredBitmap = Bitmap.createBitmap(source, x, y, size, size)
        // createBitmap can return the source itself when the crop covers all of it, so the source
        // is recycled only when a new bitmap was made.
        if (squaredBitmap != source) {
            source.recycle()
        }
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint()
        val shader =
                BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.shader = shader
        paint.isAntiAlias = true
        val r = size / 2f
        canvas.drawCircle(r, r, r, paint)
        squaredBitmap.recycle()
        return bitmap
    }

    override fun key(): String {
        // Built from the x and y of the latest transform call.
        return "circle(" + "x=" + x + ",y=" + y + ")"
    }
}
