/*
 * Holds one history gallery item parsed by Gson, with the same keys and types as
 * HistoricalGallery; private setters mean only deserialization sets values.
 */
package pl.renbelio.krzyzanowice.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class HistoryGallery {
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
     * An Int timestamp, so a non-integer or out-of-range JSON value makes Gson reject the payload.
     */
    @Expose
    @SerializedName("timestamp")
    var timestamp: Int? = null
        private set
}
