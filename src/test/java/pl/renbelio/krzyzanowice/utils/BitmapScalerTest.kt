/*
 * Robolectric tests of BitmapScaler resizing a 200 by 150 bitmap, and of ViewUtil.dp2px at a set
 * screen density.
 */
package pl.renbelio.krzyzanowice.utils

import android.graphics.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class BitmapScalerTest {

    private val bitmap = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888)

    private fun size(b: Bitmap) = listOf(b.width, b.height)

    @Test
    fun scaleBitmapStretchesToTheExactSize() {
        assertEquals(listOf(50, 300), size(BitmapScaler().scaleBitmap(bitmap, 50, 300)))
    }

    @Test
    fun fittingKeepsTheAspectRatioAndTruncates() {
        // Height 100 gives width 200*100/150 = 133.3, cut to 133; width 99 gives height 150*99/200
        // = 74.25, cut to 74.
        assertEquals(listOf(133, 100), size(BitmapScaler().scaleToFitHeight(bitmap, 100)))
        assertEquals(listOf(99, 74), size(BitmapScaler().scaleToFitWidth(bitmap, 99)))
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun dp2pxGoesByTheSystemDensity() {
        assertEquals(32, ViewUtil.dp2px(16f))
        // xhdpi means density 2, so 1.4 dp is 2.8 px, and the expected 3 shows the result is
        // rounded, not truncated.
        assertEquals(3, ViewUtil.dp2px(1.4f))
    }
}
