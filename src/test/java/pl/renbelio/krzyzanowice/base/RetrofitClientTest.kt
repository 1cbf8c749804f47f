/*
 * Calls each RetrofitClient endpoint synchronously through execute() against TestServer. It checks
 * the path and body each one posts and the model fields Gson fills from the answer. Every test
 * gets a fresh client after reset(), and body() builds the posted JSON with the given type and the
 * language "cz".
 */
package pl.renbelio.krzyzanowice.base

import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.renbelio.krzyzanowice.TestServer

@RunWith(RobolectricTestRunner::class)
class RetrofitClientTest {

    private lateinit var client: RetrofitClient

    @Before
    fun setUp() {
        TestServer.reset()
        // reset() touches TestServer first, so its server is started and its url system properties
        // are set before the client is made.
        client = RetrofitClient.create()
    }

    /**
     * Properties are added type first, then lang, matching the order in the recorded body strings
     * that the tests compare exactly.
     */
    private fun body(type: String) = JsonObject().apply {
        addProperty("type", type)
        addProperty("lang", "cz")
    }

    @Test
    fun postsTypeAndLanguageToItsPathAndParsesTheAnswer() {
        // The assertions show geo_name arriving as geoName, and the extra sub_title_cz field
        // doesn't stop parsing.
        TestServer.answer("krzyzanowice", "menu", """[{"id":3,"index":8,"position":2,"name":"O obci","sub_title_cz":"x","geo_name":"Úřad"}]""")

        val menu = client.getDataMenu(body("menu")).execute().body()!!.single()

        assertEquals(listOf("""/krzyzanowice {"type":"menu","lang":"cz"}"""), TestServer.requests)
        assertEquals(listOf(3, 8, 2), listOf(menu.id, menu.index, menu.position))
        assertEquals("O obci", menu.name)
        assertEquals("Úřad", menu.geoName)
    }

    @Test
    fun everyListCallParsesItsModel() {
        // One entry answers all twelve types, and each call reads a different field. For example,
        // latitude is read as a Double compared with no tolerance, is_pdf as isPdf and iFrame as
        // frame.
        val entry = """[{"id":7,"name":"N","gallery":"4","latitude":49.9,"is_pdf":1,"iFrame":"v","image":"/a;/b",
            "start_date":"2026-12-17","author":"A","type":1,"www":"https://w"}]"""
        for (type in listOf("fauna", "fauna_gallery", "monuments", "meandry", "history", "history_gallery",
                "historical_gallery", "places", "attractions", "trails", "event", "gallery")) {
            TestServer.answer("krzyzanowice", type, entry)
        }
        assertEquals("4", client.getDataFauna(body("fauna")).execute().body()!![0].gallery)
        assertEquals(1, client.getDataFaunaGallery(body("fauna_gallery")).execute().body()!![0].type)
        assertEquals(49.9, client.getDataMonuments(body("monuments")).execute().body()!![0].latitude!!, 0.0)
        assertEquals("N", client.getDataMeandry(body("meandry")).execute().body()!![0].name)
        assertEquals("4", client.getDataHistory(body("history")).execute().body()!![0].gallery)
        assertEquals("A", client.getDataHistoryGallery(body("history_gallery")).execute().body()!![0].author)
        assertEquals("A", client.getDataHistoricalGallery(body("historical_gallery")).execute().body()!![0].author)
        assertEquals("https://w", client.getDataPlaces(body("places")).execute().body()!![0].www)
        val attraction = client.getDataAttractions(body("attractions")).execute().body()!![0]
        assertEquals(listOf<Any?>(1, "v"), listOf(attraction.isPdf, attraction.frame))
        assertEquals(7, client.getDataTrails(body("trails")).execute().body()!![0].id)
        assertEquals("2026-12-17", client.getDataEvent(body("event")).execute().body()!![0].startDate)
        assertEquals("/a;/b", client.getDataGallery(body("gallery")).execute().body()!![0].image)
        // One POST per call, twelve in all, each on /krzyzanowice.
        assertEquals(12, TestServer.requests.count { it.startsWith("/krzyzanowice ") })
    }

    @Test
    fun objectsAndCategoriesHaveTheirOwnPaths() {
        // The type key may hold a semicolon: the dispatcher matches on "/objects places;fauna".
        // Here gallery is a number and is read back as 5.
        TestServer.answer("objects", "places;fauna", """[{"id":2,"type":4,"gallery":5,"www":null}]""")
        TestServer.answer("category", "event", """["Sport","Kultura"]""")

        val objects = client.getDataObjects(body("places;fauna")).execute().body()!!
        val categories = client.getDataEventCategories(body("event")).execute().body()!!

        assertEquals(listOf(4, 5), listOf(objects[0].type, objects[0].gallery))
        assertEquals(listOf("Sport", "Kultura"), categories)
        assertEquals(listOf("""/objects {"type":"places;fauna","lang":"cz"}""", """/category {"type":"event","lang":"cz"}"""),
            TestServer.requests)
    }

    @Test
    fun anUnsuccessfulAnswerHasNoBody() {
        // No answer is set for trails, so the dispatcher replies 404 and the response has no body.
        val response = client.getDataTrails(body("trails")).execute()

        assertFalse(response.isSuccessful)
        assertNull(response.body())
    }
}
