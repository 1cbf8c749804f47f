/*
 * Holds one history entry deserialized by Gson from the JSON keys named in @SerializedName;
 * private setters leave reflective field writes as the only source of values.
 */
package pl.renbelio.krzyzanowice.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class History{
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
    @Expose
    @SerializedName("name")
    var name: String? = null
        private set
    /**
     * Kept as raw text; no conversion to a date happens here.
     */
    @Expose
    @SerializedName("timestamp")
    var timestamp: String? = null
        private set
}
