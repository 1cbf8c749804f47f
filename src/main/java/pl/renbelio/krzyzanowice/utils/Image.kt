/*
 * Maps category names and numeric ids to drawable resources, and builds map marker bitmaps. The
 * three functions are independent. createMapMarkerIcon decodes a resource, scales it, and draws it
 * onto a fixed 90x100 canvas.
 */
package pl.renbelio.krzyzanowice.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import pl.renbelio.krzyzanowice.R

object Image {

    fun getEventCategoriesIcon(name: String): Int?
    {
        // The case-insensitive substring checks run in order, so the first matching keyword wins;
        // a name that matches none returns null.
        if (name.contains("wszystkie",true)) return R.drawable.ic_wszystkie
        else if (name.contains("sport",true)) return R.drawable.ic_sport
        else if (name.contains("kultura",true)) return R.drawable.ic_kultura
        else if (name.contains("plenerz",true)) return R.drawable.ic_planerz

       return null
    }

    fun createMapMarkerIcon(type: Int, context: Context): Bitmap {

        val bitmap = Bitmap.createBitmap(90, 100, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)


        val paint = Paint()
        paint.textSize = 30F
        paint.color = Color.WHITE

        var b:Bitmap? = null
        val options = BitmapFactory.Options()
        options.inMutable = true

        when (type) {
            1 -> b = BitmapFactory.decodeResource(context.resources, R.drawable.mapmarker_places, options)

            2 -> b = BitmapFactory.decodeResource(context.resources, R.drawable.mapmarker_meandry, options)

            3 -> b = BitmapFactory.decodeResource(context.resources, R.drawable.mapmarker_monuments, options)

            4 -> b = BitmapFactory.decodeResource(context.resources, R.drawable.mapmarker_fauna, options)

            5 -> b = BitmapFactory.decodeResource(context.resources, R.drawable.mapmarker_trails, options)

            9 -> b = BitmapFactory.decodeResource(context.resources, R.drawable.mapmarker_event, options)
        }
        // Only types 1 to 5 and 9 assign b; any other type leaves it null, and the !! then throws
        // a NullPointerException.
        b = Bitmap.createScaledBitmap(b!!, 90, 90, true)

        // The 90x90 icon is drawn 17 px left and 5 px down, so its leftmost 17 columns fall
        // outside the canvas and its bottom edge lands at y 95.
        canvas.drawBitmap(b, -17f, 5f, paint)

        return bitmap
    }

    fun getMenuIcon(id:Int):Int
    {
        when(id)
        {
            2-> return R.drawable.ic_zabytki
            3-> return R.drawable.ic_meandry
            4-> return R.drawable.ic_historia
            5-> return R.drawable.ic_history_galleria
            6-> return R.drawable.ic_miejsca
            7-> return R.drawable.ic_atrakcje
            8-> return R.drawable.ic_app_info
            9-> return R.drawable.ic_trails
        }
        // Ids 2 to 9 each have their own icon; any other id, including 1 and negatives, falls back
        // here.
        return R.drawable.ic_fauna
    }

}
