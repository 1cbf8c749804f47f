/*
 * Carries one gallery image entry parsed from JSON; Gson fills the annotated keys directly since
 * setters are private, and absent keys leave nulls.
 */
package pl.renbelio.krzyzanowice.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Gallery{
    @Expose
    @SerializedName("id")
    var id: Int? = null
        private set
    @Expose
    @SerializedName("image")
    var image: String? = null
        private set
    @Expose
    @SerializedName("status")
    var status: Int? = null
        private set
    @Expose
    @SerializedName("title")
    var title: String? = null
        private set
}
