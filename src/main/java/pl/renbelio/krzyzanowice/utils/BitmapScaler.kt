/*
 * Resizes bitmaps into new bitmaps, either stretched separately on each axis onto a fresh
 * ARGB_8888 canvas or scaled by one factor taken from a target width or height. Each method stands
 * alone and shares no state.
 */
package pl.renbelio.krzyzanowice.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint

class BitmapScaler {
    // stretch to the exact size, aspect ratio is not kept
    fun scaleBitmap(bitmap: Bitmap, wantedWidth: Int, wantedHeight: Int): Bitmap {


        var scaledBitmap = Bitmap.createBitmap(wantedWidth, wantedHeight, Bitmap.Config.ARGB_8888)
        // Per-axis factors; for example, a 100x50 source scaled to 200x200 gives ratioX 2 and
        // ratioY 4.
        val ratioX = wantedWidth / bitmap.width.toFloat()
        val ratioY = wantedHeight / bitmap.height.toFloat()
        val canvas = Canvas(scaledBitmap)


        val scaleMatrix = Matrix()
        scaleMatrix.setScale(ratioX, ratioY)

        canvas.drawBitmap(bitmap, scaleMatrix, Paint());
        return scaledBitmap

    }

    // scale and keep aspect ratio
    fun scaleToFitWidth(b: Bitmap, width:Int):Bitmap
    {
        val factor = width / b.width.toFloat()
        // The derived height is truncated by toInt; for example, 200x100 to width 50 gives factor
        // 0.25 and height 25.
        return Bitmap.createScaledBitmap(b, width, (b.height * factor).toInt(), true)
    }


    // scale and keep aspect ratio
    fun scaleToFitHeight(b:Bitmap, height:Int):Bitmap
    {
        val factor = height / b.height.toFloat()
        return Bitmap.createScaledBitmap(b, (b.width * factor).toInt(), height, true)
    }
}
