/*
 * Binds a list of Meandry entries to RecyclerView rows, where each row shows a shortened name and
 * reports its entry id to the Listener when its wrap area is tapped. The first row also shows a
 * header with the menu's icon and name. The last row also shows a footer WebView that loads the
 * menu description as HTML. When the page finishes loading, the WebView extension injects a
 * stylesheet that overrides the page's fonts and colours, and it blocks link navigation.
 */
package pl.renbelio.krzyzanowice.fragment.meandry

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.io.IOException

import pl.renbelio.krzyzanowice.R
import pl.renbelio.krzyzanowice.model.Meandry
import pl.renbelio.krzyzanowice.model.Menu
import pl.renbelio.krzyzanowice.utils.Image

/**
 * Context is used only to supply the cache directory path for the footer WebView.
 */
class MeandryAdapter(listener: Listener, private var items: ArrayList<Meandry>, private var menu: Menu, ctx: Context) : RecyclerView.Adapter<MeandryAdapter.VerticalRecyclerViewHolder>() {
    private var listener = listener
    var context = ctx

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VerticalRecyclerViewHolder {
        return VerticalRecyclerViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_item_gallerry_list, parent, false))
    }

    override fun onBindViewHolder(holder: VerticalRecyclerViewHolder, position: Int) {

        val item = items[position]

        // Any throwable, including a failed !! on menu.index, item.id or item.name, is caught and
        // ignored, so binding stops at the step that threw.
        try {
            holder.galleryWrap.visibility = View.GONE

            // With a single item, position 0 is also items.size - 1, so that row shows both the
            // header and the footer.
            if (position == 0) {
                holder.header.visibility = View.VISIBLE
                holder.image.setImageResource(Image.getMenuIcon(menu.index!!))
                holder.title.text = menu.name
            } else holder.header.visibility = View.GONE

            if (position == items.size - 1){
                holder.footer.visibility = View.VISIBLE

                // When desc is null the footer is shown, but its WebView is not loaded during this
                // bind.
                if (menu.desc != null){
                    holder.desc.initWebView(context, menu.desc!!)
                }
            } else holder.footer.visibility = View.GONE

            // The click listener set in the holder's init reads this field when tapped, so the tap
            // reports the id from the latest bind.
            holder.id = item.id!!

            // Names longer than 45 characters are cut to 45 and given "..." appended, so a
            // 50-character name becomes 48 characters. A name of exactly 45 characters is kept
            // whole.
            holder.name.text = if (item.name!!.length > 45) item.name!!.take(45) + "..." else item.name

        } catch (e: Throwable) {

        }
    }

    /**
     * The HTML is loaded with a null base URL and no history URL. The settings that follow the
     * load call are applied to the same WebView afterwards.
     */
    fun WebView.initWebView(ctx: Context, data: String) {
        this.settings.defaultFontSize = 50
        this.settings.javaScriptEnabled = true
        this.settings.loadWithOverviewMode = true
        this.settings.useWideViewPort = true
        this.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        this.isScrollbarFadingEnabled = false
        this.loadDataWithBaseURL(null, data, "text/html; charset=utf-8", "UTF-8", null);
        this.settings.setAppCacheEnabled(true)
        this.settings.cacheMode = WebSettings.LOAD_DEFAULT
        this.settings.setAppCachePath(ctx.cacheDir.path)
        this.settings.blockNetworkImage = false
        this.settings.loadsImagesAutomatically = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.settings.safeBrowsingEnabled = true // api 26
        }
        this.settings.useWideViewPort = true
        this.settings.loadWithOverviewMode = true
        this.settings.javaScriptCanOpenWindowsAutomatically = true
        this.settings.mediaPlaybackRequiresUserGesture = false
        this.settings.domStorageEnabled = true
        this.settings.setSupportMultipleWindows(true)
        this.settings.loadWithOverviewMode = true
        this.settings.allowContentAccess = true
        this.settings.setGeolocationEnabled(true)
        this.settings.allowUniversalAccessFromFileURLs = false
        this.settings.allowFileAccess = false
        this.fitsSystemWindows = true

        this.webViewClient = object : WebViewClient() {
            // Shows the WebView and appends a style element whose !important rules force colour,
            // left alignment, a 60px line height and a 48px font size on every element.
            override fun onPageFinished(view: WebView?, url: String?) {
                try {
                    //@formatter:off
                    val js = "var style = document.createElement('style'); style.innerHTML = '" +
                            "*{color:#006563!important; font-family: Roboto, Arial, Helvetica, sans-serif;text-align: left!important; line-height: 60px!important;font-size:48px!important;}" +
                            "'; document.head.appendChild(style);"
                    //@formatter:on

                    this@initWebView.visibility = View.VISIBLE
                    this@initWebView.evaluateJavascript(js, null)

                } catch (e: IOException) {
                    // Each caught exception returns early, so super.onPageFinished is skipped.
                    return
                } catch (e: Error) {
                    return
                } catch (e: Exception) {
                    return
                }

                super.onPageFinished(view, url)
            }

            // Returning true stops the WebView from following any link tapped in the description.
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                return true
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    interface Listener {
        fun onSelect(index: Int)
    }

    /**
     * The holder is an inner class so its init block can reach the adapter's listener.
     */
    inner class VerticalRecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Stays -1 until onBindViewHolder reaches the id assignment.
         */
        var id = -1
        var header: LinearLayout = itemView.findViewById(R.id.item_list_gallery_header)
        var image: ImageView = itemView.findViewById(R.id.item_gallery_list_image)
        var title: TextView = itemView.findViewById(R.id.item_list_gallery_title)
        var desc: WebView = itemView.findViewById(R.id.item_gallery_list_web_view)
        var name: TextView = itemView.findViewById(R.id.item_gallery_list_name)
        var wrap: LinearLayout = itemView.findViewById(R.id.item_gallery_list_wrap)
        var footer: LinearLayout = itemView.findViewById(R.id.item_list_gallery_footer)
        var galleryWrap: LinearLayout = itemView.findViewById(R.id.item_list_gallery_wrap)
        var galleryFauna: LinearLayout = itemView.findViewById(R.id.item_list_gallery_button_fauna)
        var galleryFaunaName: TextView = itemView.findViewById(R.id.item_list_gallery_button_fauna_name)
        var galleryFlora: LinearLayout = itemView.findViewById(R.id.item_list_gallery_button_flora)
        var galleryFloraName: TextView = itemView.findViewById(R.id.item_list_gallery_button_flora_name)

        init {

            wrap.setOnClickListener { listener.onSelect(id) }
        }
    }
}
