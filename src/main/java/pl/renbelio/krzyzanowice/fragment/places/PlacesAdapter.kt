/*
 * Shows a list of places as RecyclerView rows that all come from one layout, each with an optional
 * header, a name and an optional footer. The first row shows the header with the menu's icon and
 * name. The last row shows the footer, with the menu's HTML description rendered in a WebView.
 * Tapping a row's wrap passes the place id stored in that holder to the Listener given at
 * construction.
 */
package pl.renbelio.krzyzanowice.fragment.places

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
import pl.renbelio.krzyzanowice.model.Places
import pl.renbelio.krzyzanowice.utils.Image

/**
 * Holds the click listener and the places to show. It also holds the menu whose header and
 * description frame the list, and a context whose cache directory the WebView uses.
 */
class PlacesAdapter(
    private var listener: Listener,
    private var items: ArrayList<Places>,
    private var menu: Menu,
    var context: Context
) : RecyclerView.Adapter<PlacesAdapter.VerticalRecyclerViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VerticalRecyclerViewHolder {
        val rowView =
            LayoutInflater.from(parent.context).inflate(R.layout.view_item_gallerry_list, parent, false)
        return VerticalRecyclerViewHolder(rowView)
    }

    /**
     * Header and footer are chosen by position alone, so with a single item, position 0 is also
     * the last one and both are shown. If any !! meets a null (menu index, item id or item name),
     * binding stops at that step and the empty catch absorbs it.
     */
    override fun onBindViewHolder(holder: VerticalRecyclerViewHolder, position: Int) {
        val item = items[position]
        try {
            // The gallery section is hidden in every row.
            holder.galleryWrap.visibility = View.GONE
            if (position == 0) {
                holder.header.visibility = View.VISIBLE
                holder.image.setImageResource(Image.getMenuIcon(menu.index!!))
                holder.title.text = menu.name
            } else {
                holder.header.visibility = View.GONE
            }

            if (position == items.size - 1) {
                holder.footer.visibility = View.VISIBLE
                if (menu.desc != null) {
                    initWebView(holder.desc, context, menu.desc!!)
                }
            } else {
                holder.footer.visibility = View.GONE
            }
            holder.id = item.id!!
            // Names longer than 45 characters are cut to their first 45 and followed by "...". A
            // 50-character name therefore shows as 48 characters, while a name of exactly 45 stays
            // whole.
            holder.name.text = if (item.name!!.length > 45) {
                item.name!!.take(45) + "..."
            } else item.name
        } catch (error: Throwable) {
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class VerticalRecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Holds -1 until the first bind stores a place id. A tap before that reports -1.
         */
        var id: Int = -1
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
            // The click listener is registered once per holder. It reads id at tap time, so after
            // recycling it reports the place most recently bound to this row.
            wrap.setOnClickListener {
                listener.onSelect(this.id)
            }
        }
    }

    /**
     * Applies the WebView settings and loads the HTML string with a null base URL. It then
     * installs a client that stops link navigation and restyles the page once it has loaded.
     */
    fun initWebView(webView: WebView, ctx: Context, data: String) {
        val webSettings: WebSettings = webView.settings
        webSettings.defaultFontSize = 50
        webSettings.javaScriptEnabled = true
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        webView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        webView.isScrollbarFadingEnabled = false
        webView.loadDataWithBaseURL(null, data, "text/html; charset=utf-8", "UTF-8", null)

        webSettings.setAppCacheEnabled(true)
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        webSettings.setAppCachePath(ctx.cacheDir.path)
        webSettings.blockNetworkImage = false
        webSettings.loadsImagesAutomatically = true

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Safe browsing setting is available only for API >= 26
            webSettings.safeBrowsingEnabled = true;
        }

        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.mediaPlaybackRequiresUserGesture = false
        webSettings.domStorageEnabled = true
        webSettings.setSupportMultipleWindows(true)
        webSettings.loadWithOverviewMode = true
        webSettings.allowContentAccess = true
        webSettings.setGeolocationEnabled(true)
        webSettings.allowUniversalAccessFromFileURLs = false
        webSettings.allowFileAccessFromFileURLs = false
        webSettings.allowFileAccess = false
        webView.fitsSystemWindows = true

        webView.webViewClient = object : WebViewClient() {
            // Links inside the description are not followed
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                return true
            }

            // Shows the page and injects the app's text style into it
            override fun onPageFinished(view: WebView?, url: String?) {
                try {
                    webView.visibility = View.VISIBLE

                    // The rule targets every element with !important, so it overrides the page's
                    // own colour, alignment, line height and font size. It is inserted into a
                    // single-quoted JavaScript string, so it must contain no single quote or line
                    // break.
                    val css: String = "*{" +
                            "color:#006563!important; " +
                            "font-family: Roboto, Arial, Helvetica, sans-serif;" +
                            "text-align: left!important; " +
                            "line-height: 60px!important;"+
                            "font-size:48px!important;}"
                    // The script adds a style element to the document head. A null callback means
                    // its result is ignored.
                    webView.evaluateJavascript(
                            "var style = document.createElement('style'); " +
                                    "style.innerHTML = '" + css + "'; " +
                                    "document.head.appendChild(style);",
                            null
                    );
                } catch (error: Error) {
                    return
                } catch (error: Exception) {
                    return
                }
                // This is reached only when the styling step threw nothing.
                super.onPageFinished(view, url)

            }
        }
    }

    /**
     * Receives the place id of the tapped row, or -1 if that holder was never bound.
     */
    interface Listener {
        fun onSelect(index: Int)
    }


}
