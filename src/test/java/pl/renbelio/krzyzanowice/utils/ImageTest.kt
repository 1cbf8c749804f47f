/*
 * Robolectric tests of the Image helper: menu icons chosen by index, event category icons chosen
 * from words in a category name, and the size of map marker icons built for each type.
 */
package pl.renbelio.krzyzanowice.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pl.renbelio.krzyzanowice.R

@RunWith(RobolectricTestRunner::class)
class ImageTest {

    @Test
    fun eachMenuIndexHasItsIconAndAnyOtherGivesTheFaunaIcon() {
        val icons = listOf(R.drawable.ic_fauna, R.drawable.ic_zabytki, R.drawable.ic_meandry, R.drawable.ic_historia,
            R.drawable.ic_history_galleria, R.drawable.ic_miejsca, R.drawable.ic_atrakcje, R.drawable.ic_app_info, R.drawable.ic_trails)

        // Indices 1 to 9 give the nine listed icons in order, while 0 and 12 fall back to
        // ic_fauna, which is also index 1's icon.
        assertEquals(icons, (1..9).map { Image.getMenuIcon(it) })
        assertEquals(R.drawable.ic_fauna, Image.getMenuIcon(0))
        assertEquals(R.drawable.ic_fauna, Image.getMenuIcon(12))
    }

    @Test
    fun theCategoryIconGoesByTheFirstMatchingWordIgnoringCase() {
        assertEquals(R.drawable.ic_wszystkie, Image.getEventCategoriesIcon("Wszystkie"))
        assertEquals(R.drawable.ic_sport, Image.getEventCategoriesIcon("SPORT i rekreacja"))
        assertEquals(R.drawable.ic_kultura, Image.getEventCategoriesIcon("kultura"))
        assertEquals(R.drawable.ic_planerz, Image.getEventCategoriesIcon("W plenerze"))
        // "Sport - wszystkie" contains both sport and wszystkie yet gives ic_wszystkie, so
        // wszystkie is checked first whatever its place in the text; "Koncert" matches no word and
        // gives null.
        assertEquals(R.drawable.ic_wszystkie, Image.getEventCategoriesIcon("Sport - wszystkie"))
        assertNull(Image.getEventCategoriesIcon("Koncert"))
    }

    @Test
    fun markerIconsAre90By100ForTheKnownTypesOnly() {
        val context = RuntimeEnvironment.getApplication()
        for (type in listOf(1, 2, 3, 4, 5, 9)) {
            val icon = Image.createMapMarkerIcon(type, context)
            assertEquals(listOf(90, 100), listOf(icon.width, icon.height))
        }
        // Type 6 is outside the tested set, and the test expects createMapMarkerIcon to throw
        // NullPointerException for it.
        assertEquals(NullPointerException::class.java,
            runCatching { Image.createMapMarkerIcon(6, context) }.exceptionOrNull()?.javaClass)
    }
}
