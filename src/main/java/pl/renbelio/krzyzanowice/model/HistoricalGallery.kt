/*
 * Models one historical gallery item read from JSON, with each property tied to its key by
 * @SerializedName and written only by Gson, since setters are private.
 */
package pl.renbelio.krzyzanowice.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class HistoricalGallery{
    @Expose
    @SerializedName("author")
    var author: String? = null
        private set
    @Expose
    @SerializedName("banner")
    var banner: String? = null
        private set
    @Expose
    @SerializedName("id")
    var id: Int? = null
        private set
    @Expose
    @SerializedName("name")
    var name: String? = null
        private set
    @Expose
    @SerializedName("status")
    var status: Int? = null
        private set
    /**
     * Typed Int, so the JSON value must be an integer within Int range or parsing fails.
     */
    @Expose
    @SerializedName("timestamp")
    var timestamp: Int? = null
        private set
}
