/*
 * Binds HistoryGallery items to gallery rows. Each banner is loaded with Picasso, and on a load
 * error the logo is shown instead (on API 21 and up). Each holder keeps the url, name and author
 * of the item it last bound, and a tap on the row hands these to the Listener.
 */
package pl.renbelio.krzyzanowice.fragment.history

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
import pl.renbelio.krzyzanowice.model.HistoryGallery

class HistoryGalleryAdapter (
    listener: Listener,
    array: ArrayList<HistoryGallery>,
    ctx: Context
) :
    RecyclerView.Adapter<HistoryGalleryAdapter.VerticalRecyclerViewHolder>() {

    /**
     * Internal so that the inner holder can call it from its click handler.
     */
    internal var listener: Listener = listener
    private var items: ArrayList<HistoryGallery> = array
    var context: Context = ctx


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VerticalRecyclerViewHolder {
        return VerticalRecyclerViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.view_item_gallery,
                parent, false
            )
        )
    }

    /**
     * If banner is null, the !! in both try blocks throws and is caught, so the holder keeps
     * whatever strings it held before.
     */
    override fun onBindViewHolder(holder: VerticalRecyclerViewHolder, position: Int) {
        val gallery = items[position]
        try{
            Picasso.get().load(gallery.banner!!).into(holder.image, object: Callback {
                override fun onSuccess() {
                    Log.d(TAG, "success")
                }
                override fun onError(e: Exception) {
                    // Context.getDrawable(int) needs API 21; below that the image is left as
                    // Picasso set it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        holder.image.setImageDrawable(context.getDrawable(R.drawable.ic_logo))
                    }
                }
            })
        }catch(e: Exception){
            e.printStackTrace()
        }
        try {
            holder.url = gallery.banner!!
            // A missing name becomes "***" and a missing author a single space.
            holder.name = gallery.name?:"***"
            holder.author = gallery.author?:" "
        } catch (e: Throwable) {
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    interface Listener{
        fun onSelect(url: String, name: String, author: String)
    }

    /**
     * The strings start empty and are overwritten on each bind. The click reads them when the tap
     * happens, so it reports the item currently shown.
     */
    inner class VerticalRecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var url: String = ""
        var name: String = ""
        var author: String = ""
        var image: ImageView = itemView.findViewById(R.id.item_gallery_image)

        init {
            // Set once per holder, not per bind; the fields it reads carry the current item.
            itemView.setOnClickListener {
                listener.onSelect(url,name,author)
            }
        }
    }
}
