/*
 * Holds one attraction record parsed from JSON by Gson; each field maps to its key through
 * @SerializedName, and the private setters leave Gson's reflective field writes as the only way
 * values arrive.
 */
package pl.renbelio.krzyzanowice.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Attractions{
    @Expose
    @SerializedName("banner")
    var banner: String? = null
        private set
    @Expose
    @SerializedName("desc")
    var desc: String? = null
        private set
    @Expose
    @SerializedName("iFrame")
    var frame: String? = null
        private set
    @Expose
    @SerializedName("id")
    var id: Int? = null
        private set
    /**
     * is_pdf arrives as a number, not a JSON boolean; a true or false value under that key makes
     * Gson fail the whole parse.
     */
    @Expose
    @SerializedName("is_pdf")
    var isPdf: Int? = null
        private set
    @Expose
    @SerializedName("name")
    var name: String? = null
        private set
    @Expose
    @SerializedName("pdf_file")
    var pdfFile: String? = null
        private set
    @Expose
    @SerializedName("status")
    var status: Int? = null
        private set
    @Expose
    @SerializedName("timestamp")
    var timestamp: String? = null
        private set
}
