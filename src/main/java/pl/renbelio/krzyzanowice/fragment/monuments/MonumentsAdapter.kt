/*
 * Shows a list of monuments as rows inflated from one gallery list layout, each row displaying the
 * item's name, possibly shortened. The first row also carries a header with the menu's icon and
 * name, and the last row carries a footer that renders the menu's HTML description in a WebView.
 * The view holder caches its view lookups and stores the bound item's id, which its click handler
 * later passes to the Listener. initWebView sets up the WebView, loads the HTML, and restyles the
 * page once loading finishes.
 */
package pl.renbelio.krzyzanowice.fragment.monuments

import android.content.Context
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
import pl.renbelio.krzyzanowice.model.Monuments
import pl.renbelio.krzyzanowice.utils.Image

/**
 * Where a row sits in items decides whether it shows the menu header or footer, so both depend on
 * the list's order.
 */
class MonumentsAdapter(
    private var listener: Listener,
    private var items: ArrayList<Monuments>,
    private var menu: Menu,
    var context: Context
) :
        RecyclerView.Adapter<MonumentsAdapter.VerticalRecyclerViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VerticalRecyclerViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.view_item_gallerry_list, parent, false)
        return VerticalRecyclerViewHolder(itemView)
    }

    /**
     * With three items, row 0 shows the header, row 2 shows the footer, and row 1 shows neither. A
     * single-item list shows both on the same row. Any exception thrown inside the try, such as
     * from a null forced with !!, ends binding for that row without an error.
     */
    override fun onBindViewHolder(holder: VerticalRecyclerViewHolder, position: Int) {
        val item = items[position]
        try {
            // Hidden at the start of each bind, so the fauna and flora buttons inside it are not
            // shown by this method.
            holder.galleryWrap.visibility = View.GONE
            // Both branches set visibility because holders are recycled, and a reused row could
            // otherwise keep an old header or footer.
            if (position == 0) {
                holder.header.visibility = View.VISIBLE
                holder.image.setImageResource(Image.getMenuIcon(menu.index!!))
                holder.title.text = menu.name
            } else {
                holder.header.visibility = View.GONE
            }

            if (position == items.size - 1) {
                holder.footer.visibility = View.VISIBLE
                // When the description is null, nothing is loaded into the footer's WebView.
                if(menu.desc != null) {
                    initWebView(holder.desc, context, menu.desc!!)
                }
            } else {
                holder.footer.visibility = View.GONE
            }

            // The click listener reads this value when the row is tapped, so it always reflects
            // the latest bind.
            holder.id = item.id!!
            // A 50-character name becomes its first 45 characters plus "...", and a name of
            // exactly 45 characters stays whole.
            holder.name.text = if (item.name!!.length > 45) item.name!!.take(45) + "..." else item.name
        } catch (e: Throwable) {
        }

    }

    fun initWebView(webView: WebView, ctx: Context, data:String){
        webView.settings.defaultFontSize = 50
        // JavaScript must stay on for the stylesheet injection in onPageFinished to run.
        webView.settings.javaScriptEnabled = true

        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY)
        webView.isScrollbarFadingEnabled = false

        // Renders the description string itself as UTF-8 HTML with no base URL.
        webView.loadDataWithBaseURL(
            null,
             data,
            "text/html; charset=utf-8", "UTF-8", null
        )

        with(webView.settings) {
            setAppCacheEnabled(true)
            cacheMode = WebSettings.LOAD_DEFAULT
            setAppCachePath(ctx.cacheDir.path)
            blockNetworkImage = false
            loadsImagesAutomatically = true

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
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

            webView.fitsSystemWindows = true

            webView.webViewClient = object : WebViewClient(){
                // Returning true tells the WebView not to load the URL itself, and nothing here
                // opens it elsewhere, so links inside the description do not navigate.
                override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                    return true
                }

                // If making the view visible or injecting the style throws, the method returns
                // before calling the superclass.
                override fun onPageFinished(view: WebView?, url: String?) {
                    try {
                        webView.visibility = View.VISIBLE
                        // Inject a stylesheet that overrides the page's colours and typography
                        webView.evaluateJavascript(
                            "var style = document.createElement('style'); style.innerHTML = '" +
                                    "*{color:#006563!important; font-family: Roboto, Arial, Helvetica, sans-serif;text-align: left!important; line-height: 60px!important;font-size:48px!important;}" +
                                    "'; document.head.appendChild(style);", null
                        );
                    }
                    catch (e:Throwable){
                        return
                    }
                    super.onPageFinished(view, url)
                }
            }


        }
    }

    /**
     * The header and footer live inside the first and last item rows, so they add no extra rows to
     * the count.
     */
    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * onSelect receives the tapped row's stored item id, not its adapter position.
     */
    interface Listener {
        fun onSelect(index: Int)
    }

    inner class VerticalRecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Stays -1 until a bind reaches the id assignment.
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

            wrap.setOnClickListener {
                listener.onSelect(id)
            }
        }
    }
}
