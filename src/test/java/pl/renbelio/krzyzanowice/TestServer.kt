package pl.renbelio.krzyzanowice

import android.os.Looper
import com.google.gson.JsonParser
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf
import java.util.Collections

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

    fun reset() {
        answers.clear()
        requests.clear()
    }

    /** Answers POST /[path] with body type [type] by [json]. */
    fun answer(path: String, type: String, json: String, code: Int = 200) {
        answers["/$path $type"] = MockResponse().setResponseCode(code).setBody(json)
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
