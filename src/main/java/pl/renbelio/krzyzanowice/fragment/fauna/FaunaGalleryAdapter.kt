/*
 * Binds a list of FaunaGallery items to image rows and reports taps to a listener. Each holder
 * keeps the url, name and author of its current item in mutable fields that are refreshed on every
 * bind. Its click handler, installed once in init, reads those fields, so a recycled holder
 * reports the item it was last bound to. Picasso loads each banner asynchronously and falls back
 * to the logo drawable on error where the API level allows.
 */
package pl.renbelio.krzyzanowice.fragment.fauna

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import java.util.ArrayList

import pl.renbelio.krzyzanowice.R
import pl.renbelio.krzyzanowice.model.FaunaGallery

class FaunaGalleryAdapter(var listener: Listener, array: ArrayList<FaunaGallery>, ctx: Context) :
    RecyclerView.Adapter<FaunaGalleryAdapter.VerticalRecyclerViewHolder>() {

    var context = ctx

    interface Listener {
        fun onSelect(url: String, name: String, author: String)
    }

    private var items: ArrayList<FaunaGallery> = array

    inner class VerticalRecyclerViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * Empty until the first bind. A tap forwards whatever these three fields hold at that
         * moment.
         */
        var url = ""
        var name = ""
        var author = ""
        var image: ImageView = itemView.findViewById(R.id.item_gallery_image)

        /**
         * Set once per holder rather than on every bind, which relies on onBindViewHolder
         * overwriting the fields above.
         */
        init {
            itemView.setOnClickListener {
                listener.onSelect(url, name, author)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VerticalRecyclerViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.view_item_gallery, parent, false)
        return VerticalRecyclerViewHolder(view)
    }

    override fun onBindViewHolder(holder: VerticalRecyclerViewHolder, position: Int) {
        val item = items[position]
        try {
            // A null banner throws at the !! before any load starts. The catch below only prints
            // that exception.
            Picasso
                .get()
                .load(item.banner!!)
                .into(holder.image, object : Callback {
                    override fun onSuccess() {
                        Log.d(ContentValues.TAG, "success")
                    }

                    override fun onError(e: Exception?) {
                        // Context.getDrawable(int) exists from API 21 (Lollipop). Below that, a
                        // failed load leaves the image unchanged.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            holder.image.setImageDrawable(
                                context.getDrawable(R.drawable.ic_logo)
                            )
                        }
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            // A null banner throws here as well and returns before name and author are set, so the
            // holder keeps the previous item's values.
            holder.url = item.banner!!
            // A missing name or author becomes a single space rather than an empty string.
            holder.name = item.name ?: " "
            holder.author = item.author ?: " "
        } catch (e: Throwable) {
            return
        }

    }

    override fun getItemCount(): Int {
        return items.size
    }
}
