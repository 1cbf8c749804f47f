/*
 * Shows a list of monuments in a RecyclerView, loaded from the network when one is available and
 * from the list cached in preferences otherwise. onShown stores the position, onCreate uses it to
 * pick the matching menu entry and registers back handling, and onViewCreated binds the views and
 * chooses network or cache. A successful response is saved to preferences and then read back to
 * build the adapter, and every failure path shows the error view. Selecting a row opens
 * MonumentsDetail with that row's index.
 */
package pl.renbelio.krzyzanowice.fragment.monuments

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
import pl.renbelio.krzyzanowice.model.Menu
import pl.renbelio.krzyzanowice.model.Monuments
import pl.renbelio.krzyzanowice.utils.AvailableNetwork
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MonumentsFragment: BaseFragment() {

    private lateinit var adapter: MonumentsAdapter
    private lateinit var back: ImageView
    private lateinit var title: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var errorWrap: LinearLayout
    private lateinit var progressBar: ProgressBar

    companion object {

        private val TAG = MonumentsFragment::class.java.simpleName

        /**
         * Lives in the companion object, so all instances share one client, which is built on
         * first use only.
         */
        val client: RetrofitClient by lazy { RetrofitClient.create() }

    }

    override fun getLayout(): Int {
        return layout
    }

    /**
     * Must run before onCreate, because getMenu there matches menu entries against this stored
     * position.
     */
    override fun onShown(position: Int, id: Int) {
        this.position = position
        Log.e(TAG, position.toString())
    }

    private val layout = R.layout.fragment_list
    private var position = -1
    private lateinit var menu: Menu

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        menu = getMenu()

        // Registered with this fragment as lifecycle owner, so the callback goes away with the
        // fragment; while active, back removes this fragment.
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                removeFragment(this@MonumentsFragment)
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        init(view)

        // When online, the cache is not read here and a fresh request is made. When offline, a
        // non-empty cached list is shown, and an empty one shows the error view.
        if (AvailableNetwork().verifyAvailableNetwork(getMainActivity()!!)) {
            getData()
        } else {
            if (preferences.getMonumentsArray().isNotEmpty()) {
                initAdapter(preferences.getMonumentsArray())
            } else {
                success(false)
            }
        }

    }

    private fun init(view: View) {
        title = view.findViewById(R.id.fragment_list_title)
        title.text = getMenu().name
        progressBar = view.findViewById(R.id.fragment_list_progress_bar)
        recyclerView = view.findViewById(R.id.fragment_list_rv)
        errorWrap = view.findViewById(R.id.fragment_list_error_wrap)
        back = view.findViewById(R.id.fragment_list_back)
        // Goes through the activity's back handling, so the callback registered in onCreate
        // decides what happens.
        back.setOnClickListener {
            getMainActivity()!!.onBackPressed()
        }
    }
    
    /**
     * Both branches hide the progress bar, and only the flag decides whether the error wrap is
     * visible.
     */
    private fun success(success: Boolean) {
        if (success) {
            progressBar.visibility = View.GONE
            errorWrap.visibility = View.GONE
        } else {
            progressBar.visibility = View.GONE
            errorWrap.visibility = View.VISIBLE
        }
    }

    /**
     * Keeps entries whose non-null index equals position and takes the first. For example, with
     * position 3 it returns the first entry with index 3. If nothing matches, indexing [0] throws
     * IndexOutOfBoundsException.
     */
    private fun getMenu(): Menu {
        return preferences.getMenuArray().filter {
            it.index != null && it.index == position
        }[0]
    }

    private fun initAdapter(array: ArrayList<Monuments>) {
        success(true)

        val listener = object : MonumentsAdapter.Listener {
            override fun onSelect(index: Int) {
                addFragment(MonumentsDetail(), index, 0)
            }
        }

        // Relies on menu having been set in onCreate before the view exists.
        adapter = MonumentsAdapter(listener, array, menu, requireContext())
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter
    }

    private fun getData() {
        try {
            client.getDataMonuments(getJsonObject("monuments", getCurrentLanguage()))
                .enqueue(object : Callback<ArrayList<Monuments>> {
                    override fun onResponse(call: Call<ArrayList<Monuments>>, response: Response<ArrayList<Monuments>>) {
                        // Ignores responses that arrive after the fragment is no longer added,
                        // when its views and context may not be usable.
                        if (!isAdded) return
                        if (response.isSuccessful) {
                            // Saves the body and then rebuilds from preferences, so the list on
                            // screen is the cached copy. The !! assumes a successful response
                            // always has a body.
                            preferences.putMonumentsArray(response.body()!!)
                            initAdapter(preferences.getMonumentsArray())
                        } else {
                            success(false)
                        }
                    }
                    override fun onFailure(call: Call<ArrayList<Monuments>>, e: Throwable) {
                        Log.e(TAG, e.message)
                        success(false)
                    }
                })
        } catch (e: IOException) {
            Log.e(TAG, e.message)
            success(false)
        }
    }

}
