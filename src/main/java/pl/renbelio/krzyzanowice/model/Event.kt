/*
 * Holds one event record deserialized by Gson, pairing each property with its JSON key; private
 * setters mean values arrive only through Gson writing the backing fields directly, and any key
 * missing from the payload leaves its property null.
 */
package pl.renbelio.krzyzanowice.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Event{
    @Expose
    @SerializedName("address")
    var address: String? = null
        private set

    @Expose
    @SerializedName("banner")
    var banner: String? = null
        private set

    @Expose
    @SerializedName("category")
    var category: String? = null
        private set

    @Expose
    @SerializedName("desc")
    var desc: String? = null
        private set


    @Expose
    @SerializedName("email")
    var email: String? = null
        private set

    /**
     * Start and end dates stay raw strings, so any date parsing or ordering of events is left to
     * whoever reads them.
     */
    @Expose
    @SerializedName("end_date")
    var endDate: String? = null
        private set

    @Expose
    @SerializedName("gallery")
    var gallery: String? = null
        private set

    @Expose
    @SerializedName("id")
    var id: Int? = null
        private set

    /**
     * Coordinates are Double; Gson accepts a JSON number or a numeric string here, and anything
     * else aborts parsing.
     */
    @Expose
    @SerializedName("latitude")
    var latitude: Double? = null
        private set


    @Expose
    @SerializedName("longitude")
    var longitude: Double? = null
        private set

    @Expose
    @SerializedName("name")
    var name: String? = null
        private set

    @Expose
    @SerializedName("phone")
    var phone: String? = null
        private set

    @Expose
    @SerializedName("show_banner")
    var showBanner: Int? = null
        private set

    @Expose
    @SerializedName("start_date")
    var startDate: String? = null
        private set

    @Expose
    @SerializedName("timestamp")
    var timestamp: String? = null
        private set

    @Expose
    @SerializedName("url")
    var url: String? = null
        private set
}
