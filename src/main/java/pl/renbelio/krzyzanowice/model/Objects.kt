/*
 * Holds one object record that Gson fills from JSON through @SerializedName keys; setters are
 * private.
 */
package pl.renbelio.krzyzanowice.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Objects{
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
    /**
     * gallery is an Int here, so the JSON value must be numeric; a non-numeric string makes Gson
     * fail the parse.
     */
    @Expose
    @SerializedName("gallery")
    var gallery: Int? = null
        private set
    @Expose
    @SerializedName("id")
    var id: Int? = null
        private set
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
    @SerializedName("timestamp")
    var timestamp: String? = null
        private set
    @Expose
    @SerializedName("type")
    var type: Int? = null
        private set
    /**
     * Typed Any, so Gson keeps whatever JSON arrives: a string as String, a number as Double, an
     * object as a map and an array as a list.
     */
    @Expose
    @SerializedName("www")
    var www: Any? = null
        private set
}
