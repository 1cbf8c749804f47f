/*
 * Binds a list of History entries into RecyclerView rows, framed by a header and a footer taken
 * from one Menu. Every row is inflated from one layout and filled in onBindViewHolder. The first
 * row also shows the menu icon and name. The last row also renders the menu description as HTML in
 * a WebView set up by initWebView. Each holder keeps its bound entry's id and passes row and
 * flora-button clicks to the Listener with that id.
 */
package pl.renbelio.krzyzanowice.fragment.history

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
import pl.renbelio.krzyzanowice.model.History
import pl.renbelio.krzyzanowice.model.Menu
import pl.renbelio.krzyzanowice.utils.Image

/**
 * items is read by position and size, so changing it needs the matching RecyclerView notify call.
 */
class HistoryAdapter(
    var listener: Listener,
    private var items: ArrayList<History>,
    private var menu: Menu,
    var context: Context
) :
    RecyclerView.Adapter<HistoryAdapter.VerticalRecyclerViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VerticalRecyclerViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because RecyclerView attaches the row view itself; viewType is
        // ignored.
        val viewData = inflater.inflate(R.layout.view_item_gallerry_list, parent, false)
        return VerticalRecyclerViewHolder(viewData)
    }

    override fun onBindViewHolder(holder: VerticalRecyclerViewHolder, position: Int) {
        val data = items[position]
        try {
            // A one-item list shows both header and footer on the same row. The explicit GONE
            // branches matter because holders are recycled, so a reused row could otherwise still
            // show a header or footer.
            if (position == 0) {
                holder.header.visibility = View.VISIBLE
                holder.image.setImageResource(
                    Image.getMenuIcon(
                        menu.index!!
                    )
                )
                holder.title.text = menu.name
            } else {
                holder.header.visibility = View.GONE
            }
            if (position == items.size - 1) {
                holder.footer.visibility = View.VISIBLE
                initWebView(holder.desc, context, menu.desc!!)
            } else {
                holder.footer.visibility = View.GONE
            }
            // Any Throwable below, including from the !! assertions, is caught and ignored. A row
            // with a null field then keeps what was set before the throw, and can keep an id from
            // an earlier binding.
            holder.id = data.id!!
            // A 50-character name shows its first 45 characters plus "...", 48 in all, while a
            // 45-character name is shown whole.
            holder.name.text = if (data.name!!.length > 45) data.name!!.take(45) + "..." else data.name
            holder.galleryFauna.visibility = View.GONE
            holder.galleryFloraName.text = context.getString(R.string.list_gallery)
        }
        catch (e: Throwable) {
        }
    }

    /**
     * Loading starts before most of the settings below are applied, and the same WebSettings
     * object is written repeatedly, so later assignments overwrite earlier ones.
     */
    fun initWebView(webView: WebView, ctx: Context, data: String) {
        webView.settings.defaultFontSize = 50
        webView.settings.javaScriptEnabled = true
        // this will enable the javascipt settings

        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true

        webView.isScrollbarFadingEnabled = false

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY)

        webView.loadDataWithBaseURL(null, data, "text/html; charset=utf-8", "UTF-8", null);

        val settings = webView.settings

        settings.setAppCacheEnabled(true)
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.setAppCachePath(ctx.cacheDir.path)

        settings.blockNetworkImage = false
        settings.loadsImagesAutomatically = true

        // safeBrowsingEnabled exists only from API 26, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.safeBrowsingEnabled = true  // api 26
        }

        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true


        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.mediaPlaybackRequiresUserGesture = false
        settings.domStorageEnabled = true
        settings.setSupportMultipleWindows(true)
        settings.loadWithOverviewMode = true
        settings.allowContentAccess = true
        settings.setGeolocationEnabled(true)
        settings.allowUniversalAccessFromFileURLs = true
        settings.allowFileAccess = true

        webView.fitsSystemWindows = true

        // Returning true keeps any navigation the page requests from loading in this WebView.
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {

                return true
            }

            /*
             * this is the method which will let you know that the page is finished
             */
            override fun onPageFinished(view: WebView?, url: String?) {

                try {
                    webView.visibility = View.VISIBLE
                    // Injects a stylesheet that overrides the description's text styling
                    val js =
                        "var style = document.createElement('style'); style.innerHTML = '" +
                                "*{color:#006563!important; " +
                                "font-family: Roboto, Arial, Helvetica, sans-serif;" +
                                "text-align: left!important; line-height: 60px!important;" +
                                "font-size:48px!important;}" +
                                "'; document.head.appendChild(style);"

                    // The rule applies !important to every element so it overrides the page's own
                    // styles; errors while running it are caught and dropped.
                    webView.evaluateJavascript(js, null);
                    super.onPageFinished(view, url)

                }
                catch (e: java.lang.Error) {
                } catch (e: java.lang.Exception) {
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Click handlers are set once and read id at click time, so a recycled holder reports the id
     * of its current entry.
     */
    inner class VerticalRecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var header: LinearLayout = itemView.findViewById(R.id.item_list_gallery_header)
        var image: ImageView = itemView.findViewById(R.id.item_gallery_list_image)
        var title: TextView = itemView.findViewById(R.id.item_list_gallery_title)
        var desc: WebView = itemView.findViewById(R.id.item_gallery_list_web_view)
        var name: TextView = itemView.findViewById(R.id.item_gallery_list_name)
        var wrap: LinearLayout = itemView.findViewById(R.id.item_gallery_list_wrap)

        var footer: LinearLayout = itemView.findViewById(R.id.item_list_gallery_footer)
        var galleryFauna: LinearLayout = itemView.findViewById(R.id.item_list_gallery_button_fauna)
        var galleryFlora: LinearLayout = itemView.findViewById(R.id.item_list_gallery_button_flora)

        var galleryFloraName: TextView = itemView.findViewById(R.id.item_list_gallery_button_flora_name)

        /**
         * Stays -1 until a bind reaches the id assignment.
         */
        var id = -1


        init {

            wrap.setOnClickListener { listener.onSelect(id) }

            galleryFlora.setOnClickListener { listener.onGallery(id, 1) }
        }
    }

    interface Listener {
        fun onSelect(index: Int)

        /**
         * type is 1 when the flora button is clicked, which is the only caller shown.
         */
        fun onGallery(index: Int, type : Int)
    }
}
