/*
 * Shows historical gallery entries as image tiles in a RecyclerView and reports taps back through
 * Listener. onBindViewHolder loads each entry's banner with Picasso and copies its url, name and
 * author into the holder. The holder's click handler passes those stored strings to the listener
 * instead of looking the item up by position.
 */
package pl.renbelio.krzyzanowice.fragment.historyGallery

import android.content.ContentValues.TAG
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

import pl.renbelio.krzyzanowice.R
import pl.renbelio.krzyzanowice.model.HistoricalGallery
import pl.renbelio.krzyzanowice.model.Menu

class HistoryGalleryAdapter(
    private var listener: Listener,
    array: ArrayList<HistoricalGallery>,
    private var menu: Menu,
    ctx: Context
) : RecyclerView.Adapter<HistoryGalleryAdapter.VerticalRecyclerViewHolder>() {

    private var items: ArrayList<HistoricalGallery> = array
    var context: Context = ctx

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VerticalRecyclerViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.view_item_gallery, parent, false)
        return VerticalRecyclerViewHolder(
            view
        )
    }

    override fun onBindViewHolder(holder: VerticalRecyclerViewHolder, position: Int) {
        val gallery = items[position]
        try {
            // A null banner makes !! throw here, and the catch below prints the stack trace, so no
            // load is started for this row.
            Picasso.get().load(gallery.banner!!)
                .into(holder.image, object : Callback {
                    override fun onSuccess() {
                        Log.d(TAG, "success")
                    }

                    // When a load fails, the logo drawable is shown instead. This happens only on
                    // Lollipop and later, because Context.getDrawable(int) needs API 21.
                    override fun onError(e: Exception) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            holder.image.setImageDrawable(
                                context.getDrawable(
                                    R.drawable.ic_logo
                                )
                            )
                        }
                    }
                })
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            // The click handler reads these fields, so they must be refreshed on each bind. A
            // missing name or author becomes a single space.
            holder.url = gallery.banner!!
            holder.name = gallery.name ?: " "
            holder.author = gallery.author ?: " "
        } catch (ignored: Throwable) {

        }
    }

    override fun getItemCount(): Int = items.size

    inner class VerticalRecyclerViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var url = ""
        var name = ""
        var image: ImageView = itemView.findViewById(R.id.item_gallery_image)
        var author = ""

        init {
            // Reads url, name and author when the click happens, so a click reports whatever the
            // most recent bind stored in this holder.
            itemView.setOnClickListener {
                listener.onSelect(
                    url, name, author
                )
            }
        }
    }

    interface Listener {
        fun onSelect(url: String, name: String, author: String)
    }

}
