package pl.renbelio.krzyzanowice

import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.karumi.dexter.Dexter
import com.karumi.dexter.DexterActivity
import com.squareup.picasso.Picasso
import com.squareup.picasso.PicassoProvider
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.renbelio.krzyzanowice.base.BaseFragment
import pl.renbelio.krzyzanowice.gallery.ActivitySingleImage
import pl.renbelio.krzyzanowice.model.Menu
import pl.renbelio.krzyzanowice.utils.Preferences
import java.time.Duration
import java.util.Collections
import java.util.concurrent.TimeUnit

/**
 * One content server for the whole run: the app's Retrofit clients are made once per class loader,
 * so every test answers through this server, by request path and the body's "type".
 */
object TestServer {
    private val answers = Collections.synchronizedMap(HashMap<String, MockResponse>())

    /** The bodies ({"type", "lang"}) the app posted, each with its path first: "/objects {...}". */
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val body = request.body.readUtf8()
                requests.add("${request.path} $body")
                val type = if (body.isEmpty()) "" else JsonParser().parse(body).asJsonObject["type"].asString
                return answers["${request.path} $type"] ?: MockResponse().setResponseCode(404)
            }
        }
        start()
        System.setProperty("krzyzanowice.api.url", url("/").toString())
        System.setProperty("krzyzanowice.image.host", url("").toString().trimEnd('/'))
    }

    fun url(path: String): String = server.url(path).toString()

    /**
     * Forgets the last test's answers and requests, and does the host's part that Robolectric leaves out:
     * a device starts Picasso's provider (its context) with the app, and a new app has no Dexter check open.
     */
    fun reset() {
        answers.clear()
        requests.clear()
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        Dexter::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** Answers POST /[path] with body type [type] by [json], its body [delay] ms late. */
    fun answer(path: String, type: String, json: String, code: Int = 200, delay: Long = 0) {
        answers["/$path $type"] = MockResponse().setResponseCode(code).setBody(json).setBodyDelay(delay, TimeUnit.MILLISECONDS)
    }

    /** Drops the connection of POST /[path] with body type [type]: the request fails. */
    fun drop(path: String, type: String) {
        answers["/$path $type"] = MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
    }

    /** Runs the main looper until [condition] holds: the callbacks come from OkHttp's thread. */
    fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out; requests: $requests" }
            Thread.sleep(10)
        }
    }
}

/** Menu entries for every index HomeFragment opens, as the server answers "menu" (index 0 is the launch screen's). */
const val MENU = """[{"id":1,"index":1,"position":1,"name":"Fauna i flora","desc":"<p>Fauna</p>"},
{"id":2,"index":2,"position":2,"name":"Zabytki","desc":"<p>Zabytki</p>"},
{"id":3,"index":3,"position":3,"name":"Meandry Odry","desc":"<p>Meandry</p>"},
{"id":4,"index":4,"position":4,"name":"Historia","desc":"<p>Historia</p>"},
{"id":5,"index":5,"position":5,"name":"Galeria historyczna","desc":"<p>Galeria</p>"},
{"id":6,"index":6,"position":6,"name":"Miejsca","desc":"<p>Miejsca</p>"},
{"id":7,"index":7,"position":7,"name":"Atrakcje","desc":"<p>Atrakcje</p>"},
{"id":9,"index":9,"position":8,"name":"Szlaki","desc":"<p>Szlaki</p>"},
{"id":8,"index":8,"position":9,"name":"O gminie","desc":"<p>Urząd</p>","coordinates":"49.99192, 18.16903",
 "geo_name":"Urząd Gminy","geo_address":"ul. Główna 5","url":"https://www.krzyzanowice.pl","phone":"32 419 40 27",
 "email":"gmina@krzyzanowice.pl","facebook":"https://facebook.com/krzyzanowice","twitter":"0","instagram":null}]"""

/** Starts MainActivity as LaunchActivity's start button does, with [menu] cached as LaunchActivity caches it. */
fun startMain(menu: String = MENU): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    Preferences(app).putMenuArray(Gson().fromJson(menu, object : TypeToken<ArrayList<Menu>>() {}.type))
    Preferences(app).putString("LANG", "pl")
    return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
}

/** Runs what the main looper has due, layout passes included. */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

/** Pops the screen on top off the back stack at once (it is gone), then lets what it waited for (a late answer, an image) arrive. */
fun MainActivity.leave() {
    supportFragmentManager.popBackStackImmediate()
    repeat(8) { Thread.sleep(100); idle() }
}

/** The fragment on top of R.id.nav_host_fragment. */
fun MainActivity.top(): Fragment = supportFragmentManager.fragments.last()

/** The list (or grid) of the fragment_list screen on top. */
fun MainActivity.list(): RecyclerView = top().requireView().findViewById(R.id.fragment_list_rv)

/** Adds [fragment] as the app does and waits for it; true when it shows its list, false its error view. */
fun MainActivity.opens(fragment: BaseFragment, position: Int): Boolean {
    addFragmentFromMainActivity(fragment, this, position)
    idle()
    val error = top().requireView().findViewById<View>(R.id.fragment_list_error_wrap)
    TestServer.idleUntil { list().adapter != null || error.visibility == View.VISIBLE }
    return list().adapter != null
}

/**
 * The gallery grid on top holds [count] cells in three columns, and a tap on the cell at [position]
 * opens ActivitySingleImage with [extras] as its url, name and author.
 */
fun MainActivity.assertGridOpensImage(count: Int, position: Int, extras: List<String>) {
    assertEquals(count, list().adapter!!.itemCount)
    assertEquals(3, (list().layoutManager as GridLayoutManager).spanCount)
    list().findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    val intent = startedIntent()
    assertEquals(ActivitySingleImage::class.java.name, intent.component!!.className)
    assertEquals(extras, listOf("url", "name", "author").map { intent.getStringExtra(it) })
}

/** Taps the row at [position] of [list] (its click listener sits on the view with id [target]). */
fun tapRow(list: RecyclerView, position: Int, target: Int) {
    list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(target).performClick()
    idle()
}

/** Answers Dexter's request for [permission], which it makes through DexterActivity, with a denial; gives that activity. */
fun deny(permission: String): DexterActivity {
    val dexter = Robolectric.buildActivity(DexterActivity::class.java, startedIntent()).setup().get()
    dexter.onRequestPermissionsResult(42, arrayOf(permission), intArrayOf(PackageManager.PERMISSION_DENIED))
    idle()
    return dexter
}

/** No active network: AvailableNetwork reports offline. */
fun offline() {
    val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    shadowOf(connectivity).setActiveNetworkInfo(null)
}

/** The activity the app started last (Robolectric starts none itself). */
fun startedIntent(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
