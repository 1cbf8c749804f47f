/*
 * Robolectric tests of Preferences, which write values and model lists with its put methods and
 * read them back with the matching getters. The list helper builds the lists by parsing JSON with
 * Gson. The tests cover one key per list type, empty and never-stored lists, trimmed strings,
 * defaults for missing keys, and removing one key or all of them.
 */
package pl.renbelio.krzyzanowice.utils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pl.renbelio.krzyzanowice.model.Attractions
import pl.renbelio.krzyzanowice.model.Event
import pl.renbelio.krzyzanowice.model.Fauna
import pl.renbelio.krzyzanowice.model.FaunaGallery
import pl.renbelio.krzyzanowice.model.Gallery
import pl.renbelio.krzyzanowice.model.HistoricalGallery
import pl.renbelio.krzyzanowice.model.History
import pl.renbelio.krzyzanowice.model.HistoryGallery
import pl.renbelio.krzyzanowice.model.Meandry
import pl.renbelio.krzyzanowice.model.Menu
import pl.renbelio.krzyzanowice.model.Monuments
import pl.renbelio.krzyzanowice.model.Objects
import pl.renbelio.krzyzanowice.model.Places
import pl.renbelio.krzyzanowice.model.Trails

@RunWith(RobolectricTestRunner::class)
class PreferencesTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own Preferences
     * object over the Robolectric application.
     */
    private val preferences = Preferences(RuntimeEnvironment.getApplication())

    /**
     * Builds a JSON array with one object per name, with name and title set to that name and id 1,
     * and parses it as ArrayList<T>; because T is reified, the TypeToken carries the element type.
     * Title is set for Gallery, which is checked by title rather than name.
     */
    private inline fun <reified T> list(vararg names: String): ArrayList<T> =
        Gson().fromJson(names.joinToString(",", "[", "]") { """{"name":"$it","title":"$it","id":1}""" },
            object : TypeToken<ArrayList<T>>() {}.type)

    @Test
    fun eachListIsStoredUnderItsOwnKeyAndReadBackWhole() {
        // The menu gets two entries so that the read-back checks order and count, not just one
        // item.
        preferences.putMenuArray(list<Menu>("menu", "menu 2"))
        preferences.putFaunaArray(list<Fauna>("fauna"))
        preferences.putMonumentsArray(list<Monuments>("monuments"))
        preferences.putMeandryArray(list<Meandry>("meandry"))
        preferences.putHistoryArray(list<History>("history"))
        preferences.putPlacesArray(list<Places>("places"))
        preferences.putHistoricalGalleryArray(list<HistoricalGallery>("historical"))
        preferences.putAttractionsArray(list<Attractions>("attractions"))
        preferences.putEventsArray(list<Event>("events"))
        preferences.putGalleryArray(list<Gallery>("gallery"))
        preferences.putObjectsArray(list<Objects>("objects"))
        preferences.putTrailsArray(list<Trails>("trails"))
        preferences.putGalleryFaunaArray(list<FaunaGallery>("fauna gallery"))
        // Flora takes the same FaunaGallery type as fauna; the different names show that the two
        // lists do not overwrite each other.
        preferences.putGalleryFloraArray(list<FaunaGallery>("flora gallery"))
        preferences.putHistoryGalleryArray(list<HistoryGallery>("history gallery"))

        assertEquals(listOf("menu", "menu 2"), preferences.getMenuArray().map { it.name })
        assertEquals("fauna", preferences.getFaunaArray().single().name)
        assertEquals("monuments", preferences.getMonumentsArray().single().name)
        assertEquals("meandry", preferences.getMeandryArray().single().name)
        assertEquals("history", preferences.getHistoryArray().single().name)
        assertEquals("places", preferences.getPlacesArray().single().name)
        assertEquals("historical", preferences.getHistoricalGalleryArray().single().name)
        assertEquals("attractions", preferences.getAttractionsArray().single().name)
        assertEquals("events", preferences.getEventsArray().single().name)
        assertEquals("gallery", preferences.getGalleryArray().single().title)
        assertEquals("objects", preferences.getObjectsArray().single().name)
        assertEquals("trails", preferences.getTrailsArray().single().name)
        assertEquals("fauna gallery", preferences.getGalleryFaunaArray().single().name)
        assertEquals("flora gallery", preferences.getGalleryFloraArray().single().name)
        assertEquals("history gallery", preferences.getHistoryGalleryArray().single().name)
    }

    @Test
    fun anEmptyOrNeverStoredListReadsAsEmpty() {
        // Trails is stored as an empty list, while menu and flora are never written here, so both
        // ways of reading back an empty list are covered.
        preferences.putTrailsArray(ArrayList())

        assertTrue(preferences.getTrailsArray().isEmpty())
        // Another test stores a menu list, so this check relies on nothing carrying over between
        // tests.
        assertTrue(preferences.getMenuArray().isEmpty())
        assertTrue(preferences.getGalleryFloraArray().isEmpty())
    }

    @Test
    fun stringsAreTrimmedAndMissingKeysGiveTheDefaults() {
        preferences.putString("LANG", "  cz ")
        preferences.putInt("count", 3)

        assertEquals("cz", preferences.getString("LANG"))
        // With no default, a missing key gives an empty string, 0, 0L or false. A given default is
        // returned instead, and getString turns the Int 5 into "5".
        assertEquals("", preferences.getString("missing"))
        assertEquals("5", preferences.getString("missing", 5))
        assertEquals(3, preferences.getInt("count"))
        assertEquals(0, preferences.getInt("missing"))
        assertEquals(7, preferences.getInt("missing", 7))
        assertEquals(0L, preferences.getLong("missing"))
        assertEquals(9L, preferences.getLong("missing", 9L))
        assertFalse(preferences.getBoolean("missing"))
        assertTrue(preferences.getBoolean("missing", true))
    }

    @Test
    fun removeDropsOneKeyAndClearDropsAll() {
        preferences.putString("LANG", "pl")
        preferences.putMenuArray(list<Menu>("menu"))

        preferences.remove("LANG")
        assertFalse(preferences.has("LANG"))
        // The key "menu" exists, so putMenuArray stores under that key, and removing LANG left it
        // in place.
        assertTrue(preferences.has("menu"))

        preferences.clear()
        // Clear removes the menu key too, so the read falls back to an empty list.
        assertTrue(preferences.getMenuArray().isEmpty())
    }
}
