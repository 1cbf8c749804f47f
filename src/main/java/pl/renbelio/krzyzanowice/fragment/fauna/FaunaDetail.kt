package pl.renbelio.krzyzanowice.fragment.fauna

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import pl.renbelio.krzyzanowice.R
import pl.renbelio.krzyzanowice.base.BaseFragment
import pl.renbelio.krzyzanowice.gallery.GalleryActivity
import pl.renbelio.krzyzanowice.model.Fauna

/**
 * Fragment wyświetlający informację o faunie
 */
class FaunaDetail : BaseFragment() {

    //Nazwa klasy przydatna do debugowania programu
    companion object {
        private val TAG: String = FaunaDetail::class.java.getSimpleName()
    }

    /**
     * Finalne wartości do realizacji logiki fragmentu
     */
    private val layout: Int = R.layout.fragment_detail

    /**
     * Dane szczegółowe na temat zwierzęcia w obecnym fragmencie
     */
    private lateinit var data: Fauna;

    /**
     * ID zwierzęcia w bazie
     */
    private var position: Int = -1;

    /**
     * Funkcja zwracająca layout
     */
    override fun getLayout(): Int {
        return layout
    }

    /**
     * Funkcja przechwytuje pozycję przekazaną do fragmentu
     *
     * @param position ID wybranego zwierzęcia
     * @param id Nieużywane
     */
    override fun onShown(position: Int, id: Int) {
        this.position = position
        Log.e(TAG, position.toString())
    }

    /**
     * Funkcja cyklu życia fragmentu
     *
     * @param savedInstanceState zapisany stan fragmentu
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The callback is bound to this fragment's lifecycle and starts enabled. While the
        // fragment is active, back removes it instead of reaching the activity.
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(true) {

            override fun handleOnBackPressed() {
                removeFragment(this@FaunaDetail)
            }
        })

        // getObject must find a record here. onShown has to set position before onCreate; at the
        // default -1 a lookup that finds nothing throws on !!.
        data = getObject()!!
    }

    /**
     * Funkcja cyklu życia fragmentu
     *
     * @param v Widok fragmentu
     * @param savedInstanceState zapisany stan fragmentu
     */
    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)
        init()
    }

    /**
     * Zainicjowanie widoków oraz przypisanie wybranej wartości
     *
     * @return void
     */
    private fun init(){
        val title = requireView().findViewById<TextView>(R.id.fragment_detail_title)
        // The header title is cut to 40 characters plus "...". The name field below keeps the full
        // text.
        title.text = if (data.name!!.length > 40){
            data.name!!.take(40) + "..."
        }else{
            data.name
        }

        requireView().findViewById<ImageView>(R.id.fragment_detail_back).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                // Goes through the activity's back dispatch, so it reaches the callback registered
                // in onCreate.
                getMainActivity()!!.onBackPressed();
            }
        });

        val name = requireView().findViewById<TextView>(R.id.fragment_detail_name)
        name.text = data.name

        loadImage(data.banner!!, requireView().findViewById(R.id.fragment_detail_image))

        // The gallery icon appears only when the record has a gallery. Its value is passed to
        // GalleryActivity under the "position" extra.
        if(data.gallery != null){
            requireView().findViewById<ImageView>(R.id.fragment_detail_gallery).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.fragment_detail_gallery).setOnClickListener(object: View.OnClickListener{
                override fun onClick(view: View?) {
                    val intent = Intent(requireContext(), GalleryActivity::class.java);
                    intent.putExtra("position", data.gallery)
                    startActivity(intent);
                }
            });
        }

        if(data.desc != null){
            initWebView(requireView().findViewById(R.id.fragment_detail_web_view), requireContext(), data.desc!!)
        }


    }

    /**
     * Zwraca rekord zwierzęcia po ID
     *
     * @return Fauna
     */
    private fun getObject(): Fauna?{
        var data: Fauna? = null;
        // Linear scan on id; with duplicate ids the first match wins. faunaArray must be non-null.
        for (i in preferences.getFaunaArray()){
            if(i.id == position){
                data = i;
                break;
            }
        }

        return data;
    }
}
