/*
 * Describes one fauna entry as Gson maps it from JSON, with keys bound through @SerializedName and
 * private setters so only deserialization fills the fields.
 */
package pl.renbelio.krzyzanowice.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Fauna {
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
     * A missing latitude or longitude key leaves that property null, so callers must check both
     * before using the coordinates.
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
