/*
 * Turns a point's marker colour name into a bitmap for use as a map marker icon.
 */
package pl.renbelio.lublinlrot.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.core.content.ContextCompat
import pl.renbelio.lublinlrot.R

object Image {

    /** The marker drawable for a colour name (as in the list), drawn at its own size. */
    fun createMapMarkerIcon(marker: String, context: Context): Bitmap {
        // Unknown or misspelled colour names fall back to the generic marker.
        val id = when (marker) {
            "pomaranczowy" -> R.drawable.ic_map_marker_one
            "zolty" -> R.drawable.ic_map_marker_two
            "niebieski" -> R.drawable.ic_map_marker_three
            "zielony" -> R.drawable.ic_map_marker_four
            else -> R.drawable.map_marker_inny
        }
        val drawable = ContextCompat.getDrawable(context, id)
        // createBitmap rejects zero sizes, so a missing drawable, or one without an intrinsic
        // size, yields a 1 by 1 transparent bitmap.
        val width = (drawable?.intrinsicWidth ?: 1).coerceAtLeast(1)
        val height = (drawable?.intrinsicHeight ?: 1).coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        if (drawable != null) {
            drawable.setBounds(0, 0, width, height)
            drawable.draw(Canvas(bitmap))
        }
        return bitmap
    }
}
