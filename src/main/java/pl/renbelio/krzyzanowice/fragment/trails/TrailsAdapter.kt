/*
 * Shows a list of trails in a RecyclerView, reusing a gallery row layout for every item. The first
 * row also carries a header with the menu's icon and name, and the last row carries a footer that
 * renders the menu's HTML description in a WebView. Each holder keeps its bound trail id and
 * reports it to the Listener when the row's wrap is tapped. Any throw during binding is caught and
 * ignored, so the row keeps whatever was set before it.
 */
package pl.renbelio.krzyzanowice.fragment.trails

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

import pl.renbelio.krzyzanowice.R
import pl.renbelio.krzyzanowice.model.Menu
import pl.renbelio.krzyzanowice.model.Trails
import pl.renbelio.krzyzanowice.utils.Image

/**
 * The context is kept for the whole adapter lifetime and is used for the WebView cache path in
 * initWebView.
 */
class TrailsAdapter(private var listener: Listener, private var items: ArrayList<Trails>, private var menu: Menu, var context: Context)
    : RecyclerView.Adapter<TrailsAdapter.VerticalRecyclerViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VerticalRecyclerViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_item_gallerry_list, parent, false)
        return VerticalRecyclerViewHolder(view)
    }

    override fun onBindViewHolder(holder: VerticalRecyclerViewHolder, position: Int) {
        val item = items[position]

        try {
            //GALLERY
            holder.galleryWrap.visibility = View.GONE

            // Header and footer visibility is set in both branches because recycled holders keep
            // the previous row's state. With a single item, position 0 is also the last, so that
            // row shows both header and footer.
            if(position == 0) {
                holder.header.visibility = View.VISIBLE
                holder.image.setImageResource(Image.getMenuIcon(menu.index!!))
                holder.title.text = menu.name
            } else {
                holder.header.visibility = View.GONE
            }

            if(position == items.size - 1) {
                holder.footer.visibility = View.VISIBLE

                // A null description leaves the footer visible but its WebView unloaded.
                if(menu.desc != null) {
                    initWebView(holder.desc, context, menu.desc!!)
                }
            } else {
                holder.footer.visibility = View.GONE
            }

            // The trail id, not the adapter position, is what the click handler later passes to
            // onSelect.
            holder.id = item.id!!
            // A 50-character name becomes its first 45 characters plus "...", 48 in all. Names of
            // 45 characters or fewer are shown unchanged.
            holder.name.text = if (item.name!!.length >45) item.name!!.take(45) + "..." else item.name
        }
        catch ( tr : Throwable )
        {}
    }

    /**
     * Applies display and cache settings to the given WebView and loads the HTML string with no
     * base URL, then installs a client that blocks navigation and restyles the page once it has
     * loaded.
     */
    fun initWebView(webView: WebView, ctx: Context, data: String)
    {
        webView.settings.defaultFontSize = 50
        webView.settings.javaScriptEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY;
        webView.setScrollbarFadingEnabled(false);
        webView.loadDataWithBaseURL(null, data, "text/html; charset=utf-8", "UTF-8", null)

        webView.settings.apply{

            setAppCacheEnabled(true)
            cacheMode = WebSettings.LOAD_DEFAULT
            setAppCachePath(ctx.cacheDir.path)
            blockNetworkImage = false
            loadsImagesAutomatically = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                safeBrowsingEnabled = true
            }
            useWideViewPort = true
            loadWithOverviewMode = true
            javaScriptCanOpenWindowsAutomatically = true
            mediaPlaybackRequiresUserGesture = false
            domStorageEnabled = true
            setSupportMultipleWindows(true)
            loadWithOverviewMode = true
            allowContentAccess = true
            setGeolocationEnabled(true)
            allowUniversalAccessFromFileURLs = false
            allowFileAccess = false
        }
        webView.fitsSystemWindows = true
        webView.webViewClient = object : WebViewClient() {
            // Links inside the description are not followed
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                // Returning true tells the WebView the load is handled, so it stays on the
                // description.
                return true
            }

            // Makes the WebView visible only after the page has loaded, then injects a style
            // element whose !important rules override the description's own colours, alignment and
            // sizes.
            override fun onPageFinished(view: WebView?, url: String?) {
                try {
                    webView.visibility = View.VISIBLE
                    // Inject a stylesheet that overrides the description's text styling
                    var js : String = "var style = document.createElement('style'); style.innerHTML = '" +
                            "*{color:#006563!important; font-family: Roboto, Arial, Helvetica, sans-serif;" +
                            "text-align: left!important; line-height: 60px!important;" +
                            "font-size:48px!important;}" +
                            "'; document.head.appendChild(style);"
                    // The null callback means the script's result is ignored.
                    webView.evaluateJavascript(js, null)
                }
                catch ( tr : Throwable )
                { return }
                catch (tr: Exception) { return }
                // Reached only when the try block finished without throwing.
                super.onPageFinished(view, url)
            }
        }
    }

    /**
     * One row per trail; header and footer share the first and last rows instead of adding rows of
     * their own.
     */
    override fun getItemCount(): Int {
        return items.size
    }

    interface Listener {
        fun onSelect(index: Int)
    }

    /**
     * Declared inner so the click handler can reach the adapter's listener.
     */
    inner class VerticalRecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Stays -1 until the holder is first bound.
         */
        var id : Int = -1
        var header : LinearLayout = itemView.findViewById(R.id.item_list_gallery_header)
        var image : ImageView = itemView.findViewById(R.id.item_gallery_list_image)
        var title : TextView = itemView.findViewById(R.id.item_list_gallery_title)
        var desc : WebView = itemView.findViewById(R.id.item_gallery_list_web_view)
        var name: TextView = itemView.findViewById(R.id.item_gallery_list_name)
        var wrap: LinearLayout = itemView.findViewById(R.id.item_gallery_list_wrap)
        var footer : LinearLayout = itemView.findViewById(R.id.item_list_gallery_footer)
        //GALLERY
        var galleryWrap: LinearLayout = itemView.findViewById(R.id.item_list_gallery_wrap)
        var galleryFauna: LinearLayout = itemView.findViewById(R.id.item_list_gallery_button_fauna)
        var galleryFaunaName: TextView = itemView.findViewById(R.id.item_list_gallery_button_fauna_name)
        var galleryFlora: LinearLayout = itemView.findViewById(R.id.item_list_gallery_button_flora)
        var galleryFloraName: TextView = itemView.findViewById(R.id.item_list_gallery_button_flora_name)

        init {
            // The id is read when the click happens, so it reflects the holder's latest bind.
            wrap.setOnClickListener {
                listener.onSelect(id)
            }
        }
    }
}
