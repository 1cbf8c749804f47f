package pl.renbelio.krzyzanowice.utils

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Spacing of the gallery grids: half the spacing on every side of a cell, so neighbouring cells
 * are one full spacing apart.
 */
class GridDecoration(private val spacingPx: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(spacingPx / 2, spacingPx / 2, spacingPx / 2, spacingPx / 2)
    }
}
