/*
 * Holds one trail record that Gson fills from JSON via @SerializedName keys; private setters leave
 * deserialization as the only writer, and a missing key leaves its property null.
 */
package pl.renbelio.krzyzanowice.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Trails{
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
     * Both coordinates are nullable and independent of each other, so check each before use.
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
    @SerializedName("timestamp")
    var timestamp: String? = null
        private set
}
