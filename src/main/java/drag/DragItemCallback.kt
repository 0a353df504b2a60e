/*
 * ItemTouchHelper drives this callback in order: onSelectedChanged enlarges the picked card and
 * reports where the drag started, each onMove passes both adapter positions to the listener before
 * the adapter animates the move, and clearView sets the drop scale and reports the end. Both
 * scales start at 1, so without the setters the card keeps its size. The listener has to reorder
 * its own data, because the callback only tells the adapter which rows moved.
 */
package drag

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Long-press drag sorting of a device list: the held card is scaled by dragScale, every step is
 * reported to the listener and moved in the adapter, and the card goes back to dropScale on release.
 */
class DragItemCallback(private val adapter: RecyclerView.Adapter<*>?) : ItemTouchHelper.Callback() {

    interface OnDragListener {
        fun onMove(fromPosition: Int, toPosition: Int)
        fun onDragStart(position: Int)
        fun onDragEnd()
    }

    private var dragScale = 1f
    private var dropScale = 1f
    private var listener: OnDragListener? = null

    fun setDragScale(scale: Float) {
        dragScale = scale
    }

    fun setDropScale(scale: Float) {
        dropScale = scale
    }

    fun setOnDragListener(listener: OnDragListener?) {
        this.listener = listener
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // All four directions let a card move to any neighbouring slot, and swipe flags of 0 turn
        // swiping off, which is why onSwiped is empty.
        val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        return makeMovementFlags(dragFlags, 0)
    }

    override fun onMove(
        recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder
    ): Boolean {
        val from = viewHolder.bindingAdapterPosition
        val to = target.bindingAdapterPosition
        // The listener hears of the move before notifyItemMoved, so its data can already be in the
        // new order when the adapter animates, for example from 2 to 0.
        listener?.onMove(from, to)
        adapter?.notifyItemMoved(from, to)
        // Returning true tells ItemTouchHelper the move was accepted, so the drag continues from
        // the target's position.
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        // Idle and swipe states are ignored here, and a null holder comes with the idle state, so
        // only the start of a drag scales the card.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            viewHolder.itemView.scaleX = dragScale
            viewHolder.itemView.scaleY = dragScale
            listener?.onDragStart(viewHolder.bindingAdapterPosition)
        }
    }

    /**
     * This runs when the card is dropped or the drag is cancelled, so the drop scale is applied
     * and onDragEnd is reported in both cases.
     */
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        viewHolder.itemView.scaleX = dropScale
        viewHolder.itemView.scaleY = dropScale
        listener?.onDragEnd()
    }
}
