/*
 * Retrofit service for the app's content API, plus a create() function that builds a client for
 * it. Each method POSTs a JsonObject body, such as one from getJsonObject, and returns an
 * unstarted Call whose list Gson decodes into the model type in the signature. Most methods share
 * the krzyzanowice path, so in the shown code those requests differ only by body and expected
 * element type; category and objects have their own paths.
 */
package pl.renbelio.krzyzanowice.base

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import java.util.ArrayList
import pl.renbelio.krzyzanowice.model.Attractions
import pl.renbelio.krzyzanowice.model.Event
import pl.renbelio.krzyzanowice.model.Fauna
import pl.renbelio.krzyzanowice.model.FaunaGallery
import pl.renbelio.krzyzanowice.model.Gallery
import pl.renbelio.krzyzanowice.model.HistoricalGallery
import pl.renbelio.krzyzanowice.model.History
import pl.renbelio.krzyzanowice.model.HistoryGallery
import pl.renbelio.krzyzanowice.model.Meandry
import pl.renbelio.krzyzanowice.model.Menu
import pl.renbelio.krzyzanowice.model.Monuments
import pl.renbelio.krzyzanowice.model.Objects
import pl.renbelio.krzyzanowice.model.Places
import pl.renbelio.krzyzanowice.model.Trails
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface RetrofitClient {


    companion object {
        fun create(): RetrofitClient {
            // Lenient parsing lets Gson accept JSON that strict mode rejects, such as unquoted
            // names.
            val gson: Gson = GsonBuilder()
                .setLenient()
                .create()
            // Each call to create builds a new Retrofit instance. The base URL comes from the
            // krzyzanowice.api.url system property when it is set, and it must end with a slash so
            // the relative paths below resolve against it. Enqueued callbacks are posted to the
            // main looper, so they can update views directly. Converters are tried in order: the
            // scalars converter handles only strings and primitives, so list and JsonObject types
            // fall through to Gson.
            val retrofit = Retrofit.Builder()
                .baseUrl(System.getProperty("krzyzanowice.api.url", "http://203.0.113.10:8000/"))
                .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create()) .build()
            return retrofit.create(RetrofitClient::class.java)
        }
    }

    /**
     * Adds a literal request header named Body, while the Gson converter serializes the payload as
     * JSON; the response decodes to a list of plain strings.
     */
    @Headers("Body: x-www-form-urlencoded")
    @POST("category")
    abstract fun getDataEventCategories(@Body body: JsonObject): Call<ArrayList<String>>


    @Headers("Body: x-www-form-urlencoded")
    @POST("krzyzanowice")
    abstract fun getDataMenu(@Body body: JsonObject): Call<ArrayList<Menu>>

    @Headers("Body: x-www-form-urlencoded")
    @POST("krzyzanowice")
    abstract fun getDataPlaces(@Body body: JsonObject): Call<ArrayList<Places>>

    @Headers("Body: x-www-form-urlencoded")
    @POST("krzyzanowice")
    abstract fun getDataMeandry(@Body body: JsonObject): Call<ArrayList<Meandry>>

    @Headers("Body: x-www-form-urlencoded")
    @POST("krzyzanowice")
    abstract fun getDataTrails(@Body body: JsonObject): Call<ArrayList<Trails>>

    @Headers("Body: x-www-form-urlencoded")
    @POST("krzyzanowice")
    abstract fun getDataHistory(@Body body: JsonObject): Call<ArrayList<History>>

    @Headers("Body: x-www-form-urlencoded")
    @POST("krzyzanowice")
    abstract fun getDataAttractions(@Body body: JsonObject): Call<ArrayList<Attractions>>

    /**
     * Posts to the objects path rather than the shared krzyzanowice path.
     */
    @Headers("Body: x-www-form-urlencoded")
    @POST("objects")
    abstract fun getDataObjects(@Body body: JsonObject): Call<ArrayList<Objects>>

    @Headers("Body: x-www-form-urlencoded")
    @POST("krzyzanowice")
    abstract fun getDataEvent(@Body body: JsonObject): Call<ArrayList<Event>>

    @Headers("Body: x-www-form-urlencoded")
    @POST("krzyzanowice")
    abstract fun getDataMonuments(@Body body: JsonObject): Call<ArrayList<Monuments>>

    @Headers("Body: x-www-form-urlencoded")
    @POST("krzyzanowice")
    abstract fun getDataGallery(@Body body: JsonObject): Call<ArrayList<Gallery>>

    @Headers("Body: x-www-form-urlencoded")
    @POST("krzyzanowice")
    abstract fun getDataHistoryGallery(@Body body: JsonObject): Call<ArrayList<HistoryGallery>>

    @Headers("Body: x-www-form-urlencoded")
    @POST("krzyzanowice")
    abstract fun getDataHistoricalGallery(@Body body: JsonObject): Call<ArrayList<HistoricalGallery>>

    @Headers("Body: x-www-form-urlencoded")
    @POST("krzyzanowice")
    abstract fun getDataFauna(@Body body: JsonObject): Call<ArrayList<Fauna>>

    @Headers("Body: x-www-form-urlencoded")
    @POST("krzyzanowice")
    abstract fun getDataFaunaGallery(@Body body: JsonObject): Call<ArrayList<FaunaGallery>>
}
