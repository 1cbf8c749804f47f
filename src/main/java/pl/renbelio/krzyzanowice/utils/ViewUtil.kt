/*
 * Converts dp to whole pixels using system display density, rounded.
 */
package pl.renbelio.krzyzanowice.utils

import android.content.res.Resources
import kotlin.math.roundToInt

object ViewUtil {
    fun dp2px(dp: Float): Int {
        return (dp * Resources.getSystem().getDisplayMetrics().density).roundToInt()
    }
}
