/*
 * Renders a mixed list of the camera tile and phone pictures, choosing how to bind each position
 * by its GalleryItem subtype. The selection list is kept apart from the items, and a picture's
 * number is its index in that list plus one, found by matching grid positions. Taps only report
 * out through the three callbacks. The numbers change only after new lists come in through
 * updateData and updateSelection, each of which copies its list and redraws every cell.
 */
package adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bridarex.baselib.util.GlideProvider
import com.bridarex.smart_frame.R

/**
 * The photo picker's grid: the camera tile, then the phone's pictures, each with a check mark that
 * shows its place in the selection (pairs of grid position and file). A tap on a picture opens it,
 * a tap on its mark picks or drops it.
 */
class GalleryAdapter(
    private var items: List<GalleryItem>,
    private var selected: List<Pair<Int, String>>,
    private val onCameraClick: () -> Unit,
    private val onItemClick: (Int) -> Unit,
    private val onSelectChanged: (Int, GalleryItem.Image, Boolean) -> Unit
) : RecyclerView.Adapter<GalleryAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val picture: ImageView = view.findViewById(R.id.pictureView)
        val check: TextView = view.findViewById(R.id.checkView)
        val label: TextView = view.findViewById(R.id.labelView)
    }

    fun updateData(items: List<GalleryItem>) {
        // toList takes a snapshot, so later changes to the caller's list do not show until the
        // next update.
        this.items = items.toList()
        notifyDataSetChanged()
    }

    fun updateSelection(selected: List<Pair<Int, String>>) {
        this.selected = selected.toList()
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.smart_frame_item_picture, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        when (val item = items[position]) {
            is GalleryItem.Camera -> {
                // A recycled holder may have shown a picture, so the camera tile resets the image,
                // label and check.
                holder.picture.setImageResource(R.drawable.smart_frame_default_bg)
                holder.label.setText(R.string.smart_frame_take_photo)
                holder.check.visibility = View.GONE
                holder.itemView.setOnClickListener { onCameraClick() }
            }
            is GalleryItem.Image -> {
                GlideProvider.getRequestManager(holder.itemView.context)?.load(item.uri)?.into(holder.picture)
                // Clears any camera label a recycled holder still carries.
                holder.label.text = ""
                holder.check.visibility = View.VISIBLE
                // Example: with selected = [(5, a), (2, b)], position 2 has place 1 and shows "2".
                // A position not in the list shows an empty, unselected mark.
                val place = selected.indexOfFirst { it.first == position }
                holder.check.text = if (place >= 0) "${place + 1}" else ""
                holder.check.isSelected = place >= 0
                // bindingAdapterPosition is read at tap time, so the callback gets the cell's
                // current position even if items moved after binding.
                holder.itemView.setOnClickListener { onItemClick(holder.bindingAdapterPosition) }
                holder.check.setOnClickListener {
                    // The item's flag flips at once, but the shown number changes only after a new
                    // selection list is passed in.
                    item.selected = !item.selected
                    onSelectChanged(holder.bindingAdapterPosition, item, item.selected)
                }
            }
        }
    }
}
