/*
 * Holds one menu entry as Gson parses it from JSON, mixing display text, contact details, links
 * and a location given both as a coordinates string and as a geo name and address; private setters
 * leave parsing as the only writer.
 */
package pl.renbelio.krzyzanowice.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Menu {
    /**
     * Coordinates come as one string rather than separate numbers, so any split into latitude and
     * longitude must be done by the reader.
     */
    @Expose
    @SerializedName("coordinates")
    var coordinates: String? = null
        private set
    @Expose
    @SerializedName("desc")
    var desc: String? = null
        private set
    @Expose
    @SerializedName("email")
    var email: String? = null
        private set
    @Expose
    @SerializedName("facebook")
    var facebook: String? = null
        private set
    @Expose
    @SerializedName("geo_address")
    var geoAddress: String? = null
        private set
    @Expose
    @SerializedName("geo_name")
    var geoName: String? = null
        private set
    @Expose
    @SerializedName("id")
    var id: Int? = null
        private set
    /**
     * No ordering is applied here; any sort by index or position is left to the code that reads
     * the list.
     */
    @Expose
    @SerializedName("index")
    var index: Int? = null
        private set
    @Expose
    @SerializedName("instagram")
    var instagram: String? = null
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
    @SerializedName("position")
    var position: Int? = null
        private set
    @Expose
    @SerializedName("status")
    var status: Int? = null
        private set
    @Expose
    @SerializedName("sub_title_cz")
    var subTitleCz: String? = null
        private set
    @Expose
    @SerializedName("twitter")
    var twitter: String? = null
        private set
    @Expose
    @SerializedName("url")
    var url: String? = null
        private set
}
