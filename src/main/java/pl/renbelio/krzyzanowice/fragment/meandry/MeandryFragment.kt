/*
 * Lists the Meandry records for the menu entry chosen by position. onViewCreated first binds the
 * views and finds that menu entry. If the device is online, it fetches the list through the shared
 * Retrofit client; if offline, it falls back to the array cached in preferences. In both cases the
 * list is built from the cached copy, since a successful fetch overwrites that cache. success
 * switches between the progress bar and the error panel, and selecting a row opens MeandryDetail
 * for that index.
 */
package pl.renbelio.krzyzanowice.fragment.meandry

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.IOException
import pl.renbelio.krzyzanowice.R
import pl.renbelio.krzyzanowice.base.BaseFragment
import pl.renbelio.krzyzanowice.base.RetrofitClient
import pl.renbelio.krzyzanowice.model.Meandry
import pl.renbelio.krzyzanowice.model.Menu
import pl.renbelio.krzyzanowice.utils.AvailableNetwork
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MeandryFragment : BaseFragment() {
    private val layout: Int = R.layout.fragment_list
    override fun getLayout(): Int {
        return layout
    }
    override fun onShown(position: Int, id: Int) {
        Log.e(TAG, position.toString())
        this.position = position
    }

    private var position: Int = -1

    private lateinit var title: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: MeandryAdapter
    private lateinit var errorWrap: LinearLayout
    private lateinit var back: ImageView

    companion object{
        private val TAG = MeandryFragment::class.java.simpleName
        private const val API_PARAMETER = "meandry"

        /**
         * Created on first use and shared by every instance of this fragment.
         */
        val client by lazy { RetrofitClient.create() }
    }

    /**
     * getTitle sets this during init, and initAdapter reads it, so init must run before any
     * adapter is built.
     */
    private lateinit var menu: Menu

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                removeFragment(this@MeandryFragment)
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        init(view)

        // Online, fetch fresh data. Offline, reuse the cached list if it has entries; otherwise
        // show the error panel.
        if (AvailableNetwork().verifyAvailableNetwork(getMainActivity()!!)){
            getData(position)
        } else {
            if (preferences.getMeandryArray().isNotEmpty()) {
                initAdapter(preferences.getMeandryArray())
            } else {
                success(false)
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun init(view: View) {
        title = view.findViewById(R.id.fragment_list_title)
        // Requires a menu entry that matches position. The lookup also fills menu.
        title.text = getTitle()!!.name
        progressBar = view.findViewById(R.id.fragment_list_progress_bar)
        recyclerView = view.findViewById(R.id.fragment_list_rv)
        errorWrap = view.findViewById(R.id.fragment_list_error_wrap)
        back = view.findViewById(R.id.fragment_list_back)
        back.setOnClickListener(View.OnClickListener { getMainActivity()!!.onBackPressed() })
    }

    /**
     * Both cases hide the progress bar. true hides the error panel, and false shows it.
     */
    private fun success(success: Boolean){
        if (success){
            progressBar.visibility = View.GONE
            errorWrap.visibility = View.GONE
        } else {
            progressBar.visibility = View.GONE
            errorWrap.visibility = View.VISIBLE
        }
    }

    /**
     * Returns the first menu entry whose non-null index equals position and stores it in menu. If
     * nothing matches, it returns null and menu stays unset.
     */
    private fun getTitle(): Menu?{
        var item: Menu? = null
        preferences.getMenuArray().forEach {
            if(it.index != null && it.index == position){
                item = it
                menu = it
                return item
            }
        }
        return item
    }

    private fun initAdapter(array: ArrayList<Meandry>){
        success(true)
        adapter = MeandryAdapter(object : MeandryAdapter.Listener {
            override fun onSelect(index: Int) {
                // The selected index goes to MeandryDetail, which matches it against Meandry.id. 0
                // is passed as the second argument.
                addFragment(MeandryDetail(), index, 0)
            }
        }, array, menu, requireContext())
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = layoutManager
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter

    }

    private fun getData(menuIndex: Int){
        try {
            val call: Call<ArrayList<Meandry>> = client.getDataMeandry(getJsonObject(API_PARAMETER, getCurrentLanguage()))
            call.enqueue(object : Callback<ArrayList<Meandry>> {
                override fun onResponse(call: Call<ArrayList<Meandry>>, response: Response<ArrayList<Meandry>>) {
                    // The response can arrive after the fragment has left its activity. Stopping
                    // here keeps view and context access from running on a detached fragment.
                    if (!isAdded) return
                    if (response.isSuccessful) {
                        // The body is cached first and then read back. The list therefore shows
                        // the same data that the offline path and MeandryDetail's lookup later
                        // read.
                        preferences.putMeandryArray(response.body()!!)
                        initAdapter(preferences.getMeandryArray())
                    } else {
                        success(false)
                    }
                }
                // Network or conversion failures end here and show the error panel. The cache is
                // not shown on this path.
                override fun onFailure(call: Call<ArrayList<Meandry>>, t: Throwable) {
                    Log.e(TAG, t.message)
                    success(false)
                }
            })
        } catch (e: IOException) {
            Log.e(TAG, e.message)
            success(false)
        }
    }
}
