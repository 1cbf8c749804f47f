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
 * Thin wrapper over the app's default SharedPreferences. Every write uses apply(), so readers see
 * the new value at once while the disk write finishes in the background.
 */
class Preferences(context: Context) {
    /**
     * The default preferences file is shared by any code that requests it, so these keys can be
     * read or overwritten elsewhere.
     */
    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * A missing key reads as "". As with any SharedPreferences getter, a key stored under another
     * type throws ClassCastException instead of returning the default.
     */
    fun getString(name: String): String {
        return preferences.getString(name, "")!!.trim()
    }

    /**
     * The default goes through toString below, so an absent key with def = 5 yields "5" and with
     * def = null yields "null". The result is trimmed either way.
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
     * A null value is stored as the text "null", not as a removal of the key.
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
        // Skips opening an editor when the key is already absent.
        if (has(name)) {
            preferences.edit().remove(name).apply()
        }
    }

    /**
     * Wipes every key in the default preferences, including all the JSON lists below.
     */
    fun clear() {
        preferences.edit().clear().apply()
    }

    // Strings are stored trimmed; anything else (including null) via its string form
    private fun <T> toString(value: T): String {
        return if (value is String)
            value.trim()
        else
            value.toString()
    }

    /**
     * Each list is stored as one JSON string and replaced whole on every put. An empty list is
     * written as "[]", which reads back as an empty list.
     */
    fun putMenuArray(array: ArrayList<Menu>) {
        preferences.edit().putString("menu", Gson().toJson(array)).apply()
    }

    /**
     * Nothing stored reads back as a new empty list. Stored text that Gson cannot parse as this
     * type makes fromJson throw.
     */
    fun getMenuArray(): ArrayList<Menu> {
        val myString: String = preferences.getString("menu", "")!!
        return if (myString.isEmpty()) {
            ArrayList()
        } else {
            // The anonymous TypeToken subclass keeps the element type past erasure. Without it
            // Gson would fill the list with maps instead of Menu objects.
            val arrayList: ArrayList<Menu> = Gson().fromJson(myString, object : TypeToken<ArrayList<Menu>>() {}.type)
            arrayList
        }

    }

    fun putFaunaArray(array: ArrayList<Fauna>) {
        preferences.edit().putString("fauna", Gson().toJson(array)).apply()
    }

    fun getFaunaArray(): ArrayList<Fauna> {
        val myString: String = preferences.getString("fauna", "")!!
        return if (myString.isEmpty()) {
            ArrayList()
        } else {
            // The nullable markers in the type token do not change the runtime type. A JSON null
            // entry comes back as a null element whichever token form is used.
            val arrayList: ArrayList<Fauna> = Gson().fromJson(
                myString,
                object : TypeToken<ArrayList<Fauna?>?>() {}.type
            )
            arrayList
        }

    }

    fun putMonumentsArray(array: ArrayList<Monuments>) {
        preferences.edit().putString("monuments", Gson().toJson(array)).apply()
    }

    fun getMonumentsArray(): ArrayList<Monuments> {
        val myString: String = preferences.getString("monuments", "")!!
        return if (myString.isEmpty()) {
            ArrayList()
        } else {
            val arrayList: ArrayList<Monuments> = Gson().fromJson(
                myString,
                object : TypeToken<ArrayList<Monuments?>?>() {}.type
            )
            arrayList
        }

    }

    fun putMeandryArray(array: ArrayList<Meandry>) {
        preferences.edit().putString("meandry", Gson().toJson(array)).apply()
    }

    fun getMeandryArray(): ArrayList<Meandry> {
        val myString: String = preferences.getString("meandry", "")!!
        return if (myString.isEmpty()) {
            ArrayList()
        } else {
            val arrayList: ArrayList<Meandry> = Gson().fromJson(myString, object : TypeToken<ArrayList<Meandry>>() {}.type)
            arrayList
        }

    }

    fun putHistoryArray(array: ArrayList<History>) {
        preferences.edit().putString("history", Gson().toJson(array)).apply()
    }

    fun getHistoryArray(): ArrayList<History> {
        val myString: String = preferences.getString("history", "")!!
        return if (myString.isEmpty()) {
            ArrayList()
        } else {
            val arrayList: ArrayList<History> = Gson().fromJson(myString, object : TypeToken<ArrayList<History>>() {}.type)
            arrayList
        }

    }

    fun putPlacesArray(array: ArrayList<Places>) {
        preferences.edit().putString("places", Gson().toJson(array)).apply()
    }

    fun getPlacesArray(): ArrayList<Places> {
        val myString: String = preferences.getString("places", "")!!
        return if (myString.isEmpty()) {
            ArrayList()
        } else {
            val arrayList: ArrayList<Places> = Gson().fromJson(myString, object : TypeToken<ArrayList<Places>>() {}.type)
            arrayList
        }

    }

    /**
     * The key is "HistoricalGallery", distinct from "HistoryGallery" further down. Keys are
     * case-sensitive, so reads and writes must match exactly.
     */
    fun putHistoricalGalleryArray(array: ArrayList<HistoricalGallery>) {
        preferences.edit().putString("HistoricalGallery", Gson().toJson(array)).apply()
    }

    fun getHistoricalGalleryArray(): ArrayList<HistoricalGallery> {
        val myString: String = preferences.getString("HistoricalGallery", "")!!
        return if (myString.isEmpty()) {
            ArrayList()
        } else {
            val arrayList: ArrayList<HistoricalGallery> = Gson().fromJson(
                myString,
                object : TypeToken<ArrayList<HistoricalGallery?>?>() {}.type
            )
            arrayList
        }

    }

    fun putAttractionsArray(array: ArrayList<Attractions>) {
        preferences.edit().putString("attractions", Gson().toJson(array)).apply()
    }

    fun getAttractionsArray(): ArrayList<Attractions> {
        val myString: String = preferences.getString("attractions", "")!!
        return if (myString.isEmpty()) {
            ArrayList()
        } else {
            val arrayList: ArrayList<Attractions> = Gson().fromJson(
                myString,
                object : TypeToken<ArrayList<Attractions?>?>() {}.type
            )
            arrayList
        }

    }

    fun putEventsArray(array: ArrayList<Event>) {
        preferences.edit().putString("events", Gson().toJson(array)).apply()
    }

    fun getEventsArray(): ArrayList<Event> {
        val myString: String = preferences.getString("events", "")!!
        return if (myString.isEmpty()) {
            ArrayList()
        } else {
            val arrayList: ArrayList<Event> = Gson().fromJson(myString, object : TypeToken<ArrayList<Event>>() {}.type)
            arrayList
        }

    }

    fun putGalleryArray(array: ArrayList<Gallery>) {
        preferences.edit().putString("gallery", Gson().toJson(array)).apply()
    }

    fun getGalleryArray(): ArrayList<Gallery> {
        val myString: String = preferences.getString("gallery", "")!!
        return if (myString.isEmpty()) {
            ArrayList()
        } else {
            val arrayList: ArrayList<Gallery> = Gson().fromJson(myString, object : TypeToken<ArrayList<Gallery>>() {}.type)
            arrayList
        }

    }

    fun putObjectsArray(array: ArrayList<Objects>) {
        preferences.edit().putString("objects", Gson().toJson(array)).apply()
    }

    fun getObjectsArray(): ArrayList<Objects> {
        val myString: String = preferences.getString("objects", "")!!
        return if (myString.isEmpty()) {
            ArrayList()
        } else {
            val arrayList: ArrayList<Objects> = Gson().fromJson(myString, object : TypeToken<ArrayList<Objects>>() {}.type)
            arrayList
        }

    }

    fun putTrailsArray(array: ArrayList<Trails>) {
        preferences.edit().putString("trails", Gson().toJson(array)).apply()
    }

    fun getTrailsArray(): ArrayList<Trails> {
        val myString: String = preferences.getString("trails", "")!!
        return if (myString.isEmpty()) {
            ArrayList()
        } else {
            val arrayList: ArrayList<Trails> = Gson().fromJson(myString, object : TypeToken<ArrayList<Trails>>() {}.type)
            arrayList
        }

    }

    fun putGalleryFaunaArray(array: ArrayList<FaunaGallery>) {
        preferences.edit().putString("faunaGallery", Gson().toJson(array)).apply()
    }

    fun getGalleryFaunaArray(): ArrayList<FaunaGallery> {
        val myString: String = preferences.getString("faunaGallery", "")!!
        return if (myString.isEmpty()) {
            ArrayList()
        } else {
            val arrayList: ArrayList<FaunaGallery> = Gson().fromJson(
                myString,
                object : TypeToken<ArrayList<FaunaGallery?>?>() {}.type
            )
            arrayList
        }

    }

    /**
     * The flora list reuses the FaunaGallery type but lives under its own key, "floraGallery",
     * separate from "faunaGallery".
     */
    fun putGalleryFloraArray(array: ArrayList<FaunaGallery>) {
        preferences.edit().putString("floraGallery", Gson().toJson(array)).apply()
    }

    fun getGalleryFloraArray(): ArrayList<FaunaGallery> {
        val myString: String = preferences.getString("floraGallery", "")!!
        return if (myString.isEmpty()) {
            ArrayList()
        } else {
            val arrayList: ArrayList<FaunaGallery> = Gson().fromJson(
                myString,
                object : TypeToken<ArrayList<FaunaGallery?>?>() {}.type
            )
            arrayList
        }

    }

    fun putHistoryGalleryArray(array: ArrayList<HistoryGallery>) {
        preferences.edit().putString("HistoryGallery", Gson().toJson(array)).apply()
    }

    fun getHistoryGalleryArray(): ArrayList<HistoryGallery> {
        val myString: String = preferences.getString("HistoryGallery", "")!!
        return if (myString.isEmpty()) {
            ArrayList()
        } else {
            val arrayList: ArrayList<HistoryGallery> = Gson().fromJson(
                myString,
                object : TypeToken<ArrayList<HistoryGallery?>?>() {}.type
            )
            arrayList
        }

    }

}
