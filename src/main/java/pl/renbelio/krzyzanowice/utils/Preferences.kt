/*
 * Wraps the app's default SharedPreferences so callers can read and write single values and lists
 * of model objects by key. Reads without a default fall back to an empty string, false or zero.
 * Every write opens a fresh editor and ends with apply(), so the change is visible in memory at
 * once and reaches disk in the background. Lists are stored under fixed keys as JSON made by a new
 * Gson per call. Each get method parses its own key back through a TypeToken, and a key never
 * written yields an empty list, not null.
 */
package pl.renbelio.krzyzanowice.utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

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

/**
 * Instances built from any Context read the same default file, so two instances see each other's
 * writes and key names must not clash with other users of that file.
 */
class Preferences(context: Context) {
    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    fun getString(name: String): String {
        // The result is trimmed, so surrounding whitespace stored by other code never reaches
        // callers; the "" default is what is returned when the key is absent.
        return preferences.getString(name, "")!!.trim()
    }

    /**
     * The default goes through the same conversion as putString, so def = 5 yields "5" and def = "
     * x " yields "x" when the key is missing.
     */
    fun <T> getString(name: String, def: T): String {
        return preferences.getString(name, toString(def))!!.trim()
    }

    fun getBoolean(name: String): Boolean {
        return preferences.getBoolean(name, false)
    }

    fun getBoolean(name: String, def: Boolean): Boolean {
        return preferences.getBoolean(name, def)
    }

    fun getInt(name: String): Int {
        return preferences.getInt(name, 0)
    }

    fun getInt(name: String, def: Int): Int {
        return preferences.getInt(name, def)
    }

    fun getLong(name: String): Long {
        return preferences.getLong(name, 0)
    }

    fun getLong(name: String, def: Long): Long {
        return preferences.getLong(name, def)
    }

    /**
     * Any type is accepted but stored as text: putString(k, 42) stores "42" and putString(k, " a
     * ") stores "a", and reading back always gives a String.
     */
    fun <T> putString(name: String, value: T) {
        preferences.edit().putString(name, toString(value)).apply()
    }

    fun putBoolean(name: String, value: Boolean) {
        preferences.edit().putBoolean(name, value).apply()
    }

    fun putInt(name: String, value: Int) {
        preferences.edit().putInt(name, value).apply()
    }

    fun putLong(name: String, value: Long) {
        preferences.edit().putLong(name, value).apply()
    }

    fun has(name: String): Boolean {
        return preferences.contains(name)
    }

    fun remove(name: String) {
        // Checking first means an absent key opens no editor and queues no write.
        if (has(name)) {
            preferences.edit().remove(name).apply()
        }
    }

    fun clear() {
        // Wipes every key in the default file, including every list stored below and keys written
        // by other code sharing the file.
        preferences.edit().clear().apply()
    }

    // Strings are stored trimmed; anything else (including null) via its string form
    private fun <T> toString(value: T): String {
        // For example, putString(k, null) stores the four letters "null", and getString later
        // returns that text.
        return if (value is String)
            value.trim()
        else
            value.toString()
    }

    fun putMenuArray(array: ArrayList<Menu>) {
        // An empty list is stored as "[]", which is not empty text, so reading it back goes
        // through Gson and yields an empty list that way.
        preferences.edit().putString("menu", Gson().toJson(array)).apply()
    }

    fun getMenuArray(): ArrayList<Menu> {
        // An absent key gives "", which selects the empty-list branch below; any other stored text
        // is handed to Gson.
        val json: String = preferences.getString("menu", "")!!
        return if (json.isEmpty()) {
            ArrayList()
        } else {
            // The anonymous TypeToken subclass keeps the element type at runtime, so Gson builds
            // Menu objects instead of generic maps; text that is not valid JSON makes fromJson
            // throw.
            Gson().fromJson(json, object : TypeToken<ArrayList<Menu>>() {}.type)
        }

    }

    fun putFaunaArray(array: ArrayList<Fauna>) {
        preferences.edit().putString("fauna", Gson().toJson(array)).apply()
    }

    fun getFaunaArray(): ArrayList<Fauna> {
        val json: String = preferences.getString("fauna", "")!!
        return if (json.isEmpty()) {
            ArrayList()
        } else {
            // Kotlin's nullable markers do not change the runtime Type, so this parses the same
            // way as the non-null tokens in the other getters.
            Gson().fromJson(
                json,
                object : TypeToken<ArrayList<Fauna?>?>() {}.type
            )
        }

    }

    fun putMonumentsArray(array: ArrayList<Monuments>) {
        preferences.edit().putString("monuments", Gson().toJson(array)).apply()
    }

    fun getMonumentsArray(): ArrayList<Monuments> {
        val json: String = preferences.getString("monuments", "")!!
        return if (json.isEmpty()) {
            ArrayList()
        } else {
            Gson().fromJson(
                json,
                object : TypeToken<ArrayList<Monuments?>?>() {}.type
            )
        }

    }

    fun putMeandryArray(array: ArrayList<Meandry>) {
        preferences.edit().putString("meandry", Gson().toJson(array)).apply()
    }

    fun getMeandryArray(): ArrayList<Meandry> {
        val json: String = preferences.getString("meandry", "")!!
        return if (json.isEmpty()) {
            ArrayList()
        } else {
            Gson().fromJson(json, object : TypeToken<ArrayList<Meandry>>() {}.type)
        }

    }

    fun putHistoryArray(array: ArrayList<History>) {
        preferences.edit().putString("history", Gson().toJson(array)).apply()
    }

    fun getHistoryArray(): ArrayList<History> {
        val json: String = preferences.getString("history", "")!!
        return if (json.isEmpty()) {
            ArrayList()
        } else {
            Gson().fromJson(json, object : TypeToken<ArrayList<History>>() {}.type)
        }

    }

    fun putPlacesArray(array: ArrayList<Places>) {
        preferences.edit().putString("places", Gson().toJson(array)).apply()
    }

    fun getPlacesArray(): ArrayList<Places> {
        val json: String = preferences.getString("places", "")!!
        return if (json.isEmpty()) {
            ArrayList()
        } else {
            Gson().fromJson(json, object : TypeToken<ArrayList<Places>>() {}.type)
        }

    }

    fun putHistoricalGalleryArray(array: ArrayList<HistoricalGallery>) {
        // "HistoricalGallery" and "HistoryGallery" further down are separate keys holding separate
        // lists, and both start with a capital letter, unlike the other keys.
        preferences.edit().putString("HistoricalGallery", Gson().toJson(array)).apply()
    }

    fun getHistoricalGalleryArray(): ArrayList<HistoricalGallery> {
        val json: String = preferences.getString("HistoricalGallery", "")!!
        return if (json.isEmpty()) {
            ArrayList()
        } else {
            Gson().fromJson(
                json,
                object : TypeToken<ArrayList<HistoricalGallery?>?>() {}.type
            )
        }

    }

    fun putAttractionsArray(array: ArrayList<Attractions>) {
        // Replaces the whole stored list; there is no append, so callers pass the full set every
        // time.
        preferences.edit().putString("attractions", Gson().toJson(array)).apply()
    }

    fun getAttractionsArray(): ArrayList<Attractions> {
        val json: String = preferences.getString("attractions", "")!!
        return if (json.isEmpty()) {
            ArrayList()
        } else {
            Gson().fromJson(
                json,
                object : TypeToken<ArrayList<Attractions?>?>() {}.type
            )
        }

    }

    fun putEventsArray(array: ArrayList<Event>) {
        // Events share the same scheme as the other lists: one JSON string under the key "events".
        preferences.edit().putString("events", Gson().toJson(array)).apply()
    }

    fun getEventsArray(): ArrayList<Event> {
        val json: String = preferences.getString("events", "")!!
        return if (json.isEmpty()) {
            ArrayList()
        } else {
            Gson().fromJson(json, object : TypeToken<ArrayList<Event>>() {}.type)
        }

    }

    fun putGalleryArray(array: ArrayList<Gallery>) {
        preferences.edit().putString("gallery", Gson().toJson(array)).apply()
    }

    fun getGalleryArray(): ArrayList<Gallery> {
        val json: String = preferences.getString("gallery", "")!!
        return if (json.isEmpty()) {
            ArrayList()
        } else {
            Gson().fromJson(json, object : TypeToken<ArrayList<Gallery>>() {}.type)
        }

    }

    fun putObjectsArray(array: ArrayList<Objects>) {
        preferences.edit().putString("objects", Gson().toJson(array)).apply()
    }

    fun getObjectsArray(): ArrayList<Objects> {
        val json: String = preferences.getString("objects", "")!!
        return if (json.isEmpty()) {
            ArrayList()
        } else {
            Gson().fromJson(json, object : TypeToken<ArrayList<Objects>>() {}.type)
        }

    }

    fun putTrailsArray(array: ArrayList<Trails>) {
        preferences.edit().putString("trails", Gson().toJson(array)).apply()
    }

    fun getTrailsArray(): ArrayList<Trails> {
        val json: String = preferences.getString("trails", "")!!
        return if (json.isEmpty()) {
            ArrayList()
        } else {
            Gson().fromJson(json, object : TypeToken<ArrayList<Trails>>() {}.type)
        }

    }

    fun putGalleryFaunaArray(array: ArrayList<FaunaGallery>) {
        // Fauna gallery items are kept under "faunaGallery", apart from the flora list below, even
        // though both hold FaunaGallery items.
        preferences.edit().putString("faunaGallery", Gson().toJson(array)).apply()
    }

    fun getGalleryFaunaArray(): ArrayList<FaunaGallery> {
        val json: String = preferences.getString("faunaGallery", "")!!
        return if (json.isEmpty()) {
            ArrayList()
        } else {
            Gson().fromJson(
                json,
                object : TypeToken<ArrayList<FaunaGallery?>?>() {}.type
            )
        }

    }

    fun putGalleryFloraArray(array: ArrayList<FaunaGallery>) {
        // Flora gallery items use the FaunaGallery type but their own key "floraGallery", so
        // writing one gallery never overwrites the other.
        preferences.edit().putString("floraGallery", Gson().toJson(array)).apply()
    }

    fun getGalleryFloraArray(): ArrayList<FaunaGallery> {
        // Returns the same empty list as the other getters when nothing has been saved under
        // "floraGallery" yet.
        val json: String = preferences.getString("floraGallery", "")!!
        return if (json.isEmpty()) {
            ArrayList()
        } else {
            Gson().fromJson(
                json,
                object : TypeToken<ArrayList<FaunaGallery?>?>() {}.type
            )
        }

    }

    fun putHistoryGalleryArray(array: ArrayList<HistoryGallery>) {
        // Key spelled "HistoryGallery", distinct from "HistoricalGallery" above.
        preferences.edit().putString("HistoryGallery", Gson().toJson(array)).apply()
    }

    fun getHistoryGalleryArray(): ArrayList<HistoryGallery> {
        val json: String = preferences.getString("HistoryGallery", "")!!
        return if (json.isEmpty()) {
            ArrayList()
        } else {
            Gson().fromJson(
                json,
                object : TypeToken<ArrayList<HistoryGallery?>?>() {}.type
            )
        }

    }

}
