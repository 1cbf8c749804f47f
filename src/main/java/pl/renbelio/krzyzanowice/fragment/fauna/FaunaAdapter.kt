package pl.renbelio.krzyzanowice.fragment.fauna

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
import pl.renbelio.krzyzanowice.model.Fauna
import pl.renbelio.krzyzanowice.model.Menu
import pl.renbelio.krzyzanowice.utils.Image

/**
 * Adapter wyświetlający listę fauny
 */
class FaunaAdapter(
        private var listener: Listener,
        private val items: ArrayList<Fauna>,
        private val menu: Menu,
        var context: Context

) : RecyclerView.Adapter<FaunaAdapter.VerticalRecyclerViewHolder>() {
    /**
     * Zainicjonowanie widoku pozycji listy
     *
     * @parent parent rodzic listy
     * @viewType TIP widoku
     * @return VerticalRecyclerViewHolder
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VerticalRecyclerViewHolder {
        // The row layout is shared with other galleries; only some of its views are used per row,
        // so every row inflates all of them.
        var view = LayoutInflater.from(parent.context).inflate(R.layout.view_item_gallerry_list, parent, false);

        return VerticalRecyclerViewHolder(view);
    }

    /**
     * Przypisanie wartości do listy
     *
     * @param holder Klasa opisująca pozycję listy
     * @param position Pozycja aktualnie renderowanej pozycji listy
     *
     * @return void
     */
    override fun onBindViewHolder(holder: VerticalRecyclerViewHolder, position: Int) {
        // The row's data is named flora here but holds a Fauna record.
        val flora = items[position]

        try{
            // Only the first row carries the section header (menu icon and name). The header is
            // hidden on other rows because holders are recycled.
            if(position == 0){
                holder.header.visibility = View.VISIBLE
                holder.image.setImageResource(Image.getMenuIcon(menu.index!!));
                holder.title.text = menu.name;
            } else {
                holder.header.visibility = View.GONE
            }

            // Only the last row shows the footer with the menu description. With a single item,
            // that row shows both header and footer. An empty list shows neither.
            if(position == items.size - 1){
                holder.footer.visibility = View.VISIBLE
                if(menu.desc != null){
                    // The description is loaded only when present. Otherwise the footer appears
                    // with an empty WebView.
                    initWebView(holder.desc, context, menu.desc!!)
                }
            } else {
                holder.footer.visibility = View.GONE
            }

            // The id is rebound on every bind, because the click listeners read it at click time.
            // A recycled holder therefore always reports its current item.
            holder.id = flora.id!!
            // Names over 45 characters are cut and given an ellipsis. A 50-character name becomes
            // 45 characters plus "...", 48 in all.
            val name: String = if (flora.name!!.length > 45){
                flora.name!!.take(45) + "..."
            }else{
                flora.name!!
            }
            holder.name.text = name
        } catch (error: Throwable){

        }
    }

    fun initWebView(webView: WebView, ctx: Context, data: String){
        val settings = webView.settings

        settings.defaultFontSize = 50;

        settings.javaScriptEnabled = true;  // Cho phép chạy javascript trong webview
        settings.loadWithOverviewMode = true;   // Cho phép load tràn màn hình
        settings.useWideViewPort = true;    // Sử dụng cổng view rộng
        webView.scrollBarStyle = WebView.SCROLLBARS_OUTSIDE_OVERLAY;
        webView.isScrollbarFadingEnabled = false;   // Cho phép hiện scroll bar
        webView.loadDataWithBaseURL(null, data, "text/html; charset=utf-8", "UTF-8", null) //Load dữ liệu Html vào WebView
        settings.setAppCacheEnabled(true); //Cho phép sử dụng Cache
        settings.setCacheMode(WebSettings.LOAD_DEFAULT) //Cho phép load dữ liệu mặc định
        settings.setAppCachePath(ctx.getCacheDir().getPath()) //Đường dẫn tới Cache
        settings.setBlockNetworkImage(false) // Cho phép tải ảnh từ internet
        settings.setLoadsImagesAutomatically(true) // Cho phép hiển thị hình ảnh
        // setSafeBrowsingEnabled exists only from API 26, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(true) // Chế độ an toàn cho webview mặc định true
        }

        settings
                .apply {
                    useWideViewPort = true // Sử dụng cổng rộng cho html ( ex: viewport)
                    loadWithOverviewMode = true // Sử dụng chế độ tràn màn hình
                    javaScriptCanOpenWindowsAutomatically = true // Cho phép sử dụng js mở cửa sổ
                    mediaPlaybackRequiresUserGesture = false // Cho phép các thành phần multimedia html5 tự chạy
                    domStorageEnabled = true // Cho phép sử dụng kho dữ liệu của DOM
                    setSupportMultipleWindows(true) // Hỗ trợ trình duyệt đa cửa sổ
                    setLoadWithOverviewMode(true)
                    allowContentAccess = true // Cho phép web truy cập dữ liệu trên điện thoại
                    setGeolocationEnabled(true) // Cho phép vị trí địa lý
                    allowUniversalAccessFromFileURLs = false // Không cho phép truy cập từ files bất kì
                    allowFileAccess = false // Không cho phép truy cập các file trong bộ nhớ
                }

        webView.fitsSystemWindows = true

        // The client keeps links inside the description from navigating, and restyles the page
        // once it has loaded.
        webView.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(
                    view: WebView,
                    requestUrl: String?
            ): Boolean {
                // Returning true consumes every link request, so tapping a link leaves the
                // description in place.
                return true
            }

            // The view is made visible only once the page has finished loading.
            override fun onPageFinished(view: WebView?, url: String?) {
                try{
                    webView.visibility = View.VISIBLE

                    // Appends a stylesheet to the page head. Its !important rules override the
                    // HTML's own colour, alignment, line height and font size, so 48px text wins
                    // over defaultFontSize.
                    var js = "var style = document.createElement('style'); style.innerHTML = '" +
                            "*{color:#006563!important; font-family: Roboto, Arial, Helvetica, sans-serif;text-align: left!important; line-height: 60px!important;font-size:48px!important;}" +
                            "'; document.head.appendChild(style);";

                    webView.evaluateJavascript(js, null);

                } catch(error: Error){
                    // If restyling throws, super.onPageFinished is skipped.
                    return
                } catch(exception: Exception){
                    return
                }
                super.onPageFinished(view, url)
            }

        }
    }

    /**
     * Liczba elementów listy
     *
     * @return Int
     */
    override fun getItemCount(): Int {
        return items.size;
    }

    /**
     * Klasa opisująca pozycję listy
     *
     */
    inner class VerticalRecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        lateinit var header: LinearLayout;
        lateinit var image: ImageView;
        lateinit var title: TextView;
        lateinit var desc: WebView;


        lateinit var name: TextView;
        lateinit var wrap: LinearLayout;

        /**
         * Stays -1 until the first bind, so a click before binding reports -1.
         */
        var id: Int = -1;

        lateinit var footer: LinearLayout;
        lateinit var galleryFauna: LinearLayout;
        lateinit var galleryFaunaName: TextView;
        lateinit var galleryFlora: LinearLayout;
        lateinit var galleryFloraName: TextView;

        init {

            header = itemView.findViewById(R.id.item_list_gallery_header);
            image = itemView.findViewById(R.id.item_gallery_list_image);
            title = itemView.findViewById(R.id.item_list_gallery_title);
            desc = itemView.findViewById(R.id.item_gallery_list_web_view);

            name = itemView.findViewById(R.id.item_gallery_list_name);
            wrap = itemView.findViewById(R.id.item_gallery_list_wrap);

            footer = itemView.findViewById(R.id.item_list_gallery_footer);
            galleryFauna = itemView.findViewById(R.id.item_list_gallery_button_fauna);
            galleryFaunaName = itemView.findViewById(R.id.item_list_gallery_button_fauna_name);
            galleryFlora = itemView.findViewById(R.id.item_list_gallery_button_flora);
            galleryFloraName = itemView.findViewById(R.id.item_list_gallery_button_flora_name);


            wrap.setOnClickListener(object: View.OnClickListener{
                override fun onClick(view: View?) {
                    listener.onSelect(id);
                }
            });

            galleryFauna.setOnClickListener(object: View.OnClickListener{
                override fun onClick(view: View?) {
                    // The second argument tells the listener which gallery was chosen: 1 for the
                    // fauna button.
                    listener.onGallery(id, 1);
                }
            });

            galleryFlora.setOnClickListener(object: View.OnClickListener{
                override fun onClick(view: View?) {
                    // The flora button passes 0.
                    listener.onGallery(id, 0);
                }
            });

        }

    }

    interface Listener {
        fun onSelect(index: Int)
        fun onGallery(index: Int, type: Int)
    }
}
