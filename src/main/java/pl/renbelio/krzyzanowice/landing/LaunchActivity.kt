/*
 * Drives the start screen: it saves the language from the intent, shows the version and then ends
 * on either the login panel or the no-connection panel. Online, a Retrofit request for the menu
 * runs asynchronously; its index-0 entries give the login title and an HTML description shown in a
 * WebView, while the other entries are cached in preferences. Offline, a non-empty cache shows the
 * login panel with no title, because the cache never holds index-0 entries, and an empty cache
 * shows the no-connection panel. The two buttons open LanguageActivity or MainActivity and disable
 * themselves until onStop.
 */
package pl.renbelio.krzyzanowice.landing

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.IOException
import pl.renbelio.krzyzanowice.MainActivity
import pl.renbelio.krzyzanowice.R
import pl.renbelio.krzyzanowice.base.BaseActivity
import pl.renbelio.krzyzanowice.base.RetrofitClient
import pl.renbelio.krzyzanowice.model.Menu
import pl.renbelio.krzyzanowice.utils.AvailableNetwork
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@Suppress("DEPRECATION")
class LaunchActivity : BaseActivity() {

    /**
     * Each property runs findViewById on every read rather than keeping the view; all reads here
     * come after setContentView in onCreate.
     */
    private val launch_app_logo get() = findViewById<ImageView>(R.id.launch_app_logo)
    private val launch_app_version get() = findViewById<TextView>(R.id.launch_app_version)
    private val launch_lang_button get() = findViewById<Button>(R.id.launch_lang_button)
    private val launch_start_button get() = findViewById<Button>(R.id.launch_start_button)
    private val launch_progress_wrap get() = findViewById<LinearLayout>(R.id.launch_progress_wrap)
    private val launch_login_wrap get() = findViewById<LinearLayout>(R.id.launch_login_wrap)
    private val launch_wifi_wrap get() = findViewById<LinearLayout>(R.id.launch_wifi_wrap)
    private val launch_title get() = findViewById<TextView>(R.id.launch_title)
    private val launch_web_view get() = findViewById<WebView>(R.id.launch_web_view)

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.setContentView(R.layout.activity_launch)

        // Applies the same rule as onConfigurationChanged to the starting orientation, since that
        // callback does not fire when the activity is first created.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            launch_app_logo.visibility = View.GONE
        } else {
            launch_app_logo.visibility = View.VISIBLE
        }

        // Runs before the network branch, so LANG is already saved when the menu request is built.
        getLang()

        launch_app_version.text = getVersionName()

        // Example: offline with three cached entries gives the login panel with no title or
        // description; offline with an empty cache gives the no-connection panel. Online, the
        // panel is chosen later in the request callback.
        if (AvailableNetwork().verifyAvailableNetwork(this)) {
            getMenu()
        } else if (preferences.getMenuArray().size > 0) {
            showLogin(preferences.getMenuArray())
        } else {
            showLogin(false, null, null)
        }

        launch_lang_button.setOnClickListener {
            // Disabling the tapped button keeps a second tap from starting the target again;
            // onStop turns it back on.
            it.isClickable = false
            startActivity(Intent(applicationContext, LanguageActivity::class.java))
            finish()
        }

        launch_start_button.setOnClickListener {
            it.isClickable = false
            startActivity(Intent(applicationContext, MainActivity::class.java))
            finish()
        }
    }

    /**
     * Reads the language code passed in the intent extras
     * and saves it to the preferences, falling back to "pl"
     */
    private fun getLang() {

        val extras = intent.extras
        if (extras != null) {
            val lang = extras.getString("lang")
            // A null code, from extras without a "lang" key, fails both comparisons too, so null
            // and "en" alike are saved as "pl".
            if (lang != "pl" && lang != "cz") {
                preferences.putString("LANG", "pl")
            } else {
                preferences.putString("LANG", lang)
            }
        } else {
            preferences.putString("LANG", "pl")
        }
    }


    private fun getMenu() {
        try {
            // Any IOException thrown here, before a callback runs, goes to the catch below and
            // ends on the no-connection panel.
            val call = client.getDataMenu(this.getJsonObject(API_PARAMETER, getCurrentLanguage()))
            call.enqueue(object : Callback<ArrayList<Menu>> {


                override fun onResponse(call: Call<ArrayList<Menu>>, response: Response<ArrayList<Menu>>) {
                    // A non-success answer has no body: it ends on the no-connection panel too.
                    if (!response.isSuccessful) {
                        showLogin(false, null, null)
                        return
                    }

                    // The full body, index-0 entries included, picks the panel first; only then is
                    // the cache built. Example: entries with indexes 0, 1 and 2 show entry 0 as
                    // title and description and cache entries 1 and 2.
                    showLogin(response.body()!!)
                    val menuArray = ArrayList<Menu>()
                    for (menu in response.body()!!) {
                        if (menu.index != 0) {
                            menuArray.add(menu)
                        }
                    }
                    preferences.putMenuArray(menuArray)
                }

                // Retrofit calls this for network errors and for failures to convert the body;
                // like an unsuccessful status, it ends on the no-connection panel.
                override fun onFailure(call: Call<ArrayList<Menu>>, e: Throwable) {

                    Log.e(TAG, e.message)

                    showLogin(false, null, null)
                }
            })

        } catch (e: IOException) {
            Log.e(TAG, e.message)


            showLogin(false, null, null)
        }

    }

    /**
     * Show login for the menu entries with index 0
     */
    private fun showLogin(menuArray: ArrayList<Menu>) {
        // Each index-0 entry calls showLogin, so with several the last one's title and description
        // remain. With none, as in the cached menu, the login panel shows without them.
        if (menuArray.none { it.index == 0 }) showLogin(true, null, null)
        for (menu in menuArray) {
            if (menu.index == 0) {
                showLogin(true, menu.name, menu.desc)
            }
        }
    }

    /**
     * true shows only the login panel and sets the title, which is blank when title is null; false
     * shows only the no-connection panel. Both hide the progress panel.
     */
    private fun showLogin(status: Boolean, title: String?, desc: String?) {
        if (status) {
            gone(launch_progress_wrap)
            visible(launch_login_wrap)
            gone(launch_wifi_wrap)

            launch_title.text = title

            // The WebView is filled only for a description other than null, "" or a single space;
            // otherwise its visibility stays as the layout set it. Example: " " leaves it
            // untouched, while two spaces are loaded.
            if (desc != null && desc != "" && desc != " ") {
                this.launch_web_view.visibility = View.VISIBLE
                initWebView(this.launch_web_view,applicationContext,desc)
            }
        } else {
            gone(launch_progress_wrap)
            gone(launch_login_wrap)
            visible(launch_wifi_wrap)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun initWebView(webView: WebView, ctx: Context, data: String) {

        webView.settings.setDefaultFontSize(50)
        webView.settings.javaScriptEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        webView.scrollBarStyle = WebView.SCROLLBARS_OUTSIDE_OVERLAY
        webView.isScrollbarFadingEnabled = false;

        webView.loadDataWithBaseURL(null, data, "text/html; charset=utf-8", "UTF-8", null);

        val webSettings: WebSettings = webView.settings
        webSettings.setAppCacheEnabled(true)
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        webSettings.setAppCachePath(ctx.cacheDir.path)
        webSettings.blockNetworkImage = false
        webSettings.loadsImagesAutomatically = true
        // The safe browsing setter exists only from API 26, hence the version check.
        if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.O
        ) webSettings.safeBrowsingEnabled = true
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
        webView.fitsSystemWindows = true;
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                try {
                    webView.visibility = View.VISIBLE;
                    // Injects a stylesheet that restyles the loaded description text
                    var js : String  = "var style = document.createElement('style'); style.innerHTML = '";
                    js += "*{color:#006563!important; font-family: Roboto, Arial, Helvetica, sans-serif;text-align: justify!important; line-height: 60px!important;font-size:48px!important;}";
                    js += "'; document.head.appendChild(style);";
                    webView.evaluateJavascript(js, null);
                } catch (e: Throwable) {
                    // If showing the view or running the script throws, the method returns early
                    // and super.onPageFinished is skipped.
                    return
                }
                super.onPageFinished(view, url)
            }


            // Returning true cancels every navigation the page starts, such as a tapped link, and
            // opens it nowhere else, so the view keeps showing the description.
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                return true
            }
        }
    }


        /**
         * Re-enables the buttons that their click handlers disabled.
         */
        override fun onStop() {
        launch_lang_button.isClickable = true
        launch_start_button.isClickable = true
        super.onStop()
    }

    /**
     * Leaves the screen without opening another activity, unlike LanguageActivity's back handler.
     */
    override fun onBackPressed() {
        finish()
    }


    /**
     * @param newConfig the new configuration
     * Listener for orientation
     */
    override fun onConfigurationChanged(newConfig: Configuration) {

        super.onConfigurationChanged(newConfig)
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.e("orientation", "ORIENTATION_LANDSCAPE")
            launch_app_logo.visibility = View.GONE
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            launch_app_logo.visibility = View.VISIBLE
            Log.e("orientation", "ORIENTATION_PORTRAIT")
        }
    }


    /**
     * client is built on first use by getMenu and then shared by every LaunchActivity instance;
     * TAG labels the error logs.
     */
    companion object {

        private const val API_PARAMETER = "menu"

        // Retrofit client
        val client: RetrofitClient by lazy { RetrofitClient.create() }
        private val TAG = LaunchActivity::class.java.simpleName
    }
}
