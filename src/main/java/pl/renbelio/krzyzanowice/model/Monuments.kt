/*
 * Holds one monument record deserialized by Gson, with each property bound to its JSON key through
 * @SerializedName; setters are private, so values come only from parsing.
 */
package pl.renbelio.krzyzanowice.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Monuments{
    @Expose
    @SerializedName("address")
    var address: String? = null
        private set
    @Expose
    @SerializedName("banner")
    var banner: String? = null
        private set
    @Expose
    @SerializedName("desc")
    var desc: String? = null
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
     * Coordinates are nullable Doubles; Gson reads a JSON number or numeric string, and a missing
     * key leaves null here.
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
    /**
     * Kept as a string, so the phone number's formatting stays exactly as sent.
     */
    @Expose
    @SerializedName("phone")
    var phone: String? = null
        private set
    @Expose
    @SerializedName("timestamp")
    var timestamp: String? = null
        private set
}
