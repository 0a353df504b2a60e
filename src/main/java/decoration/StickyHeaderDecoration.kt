package decoration

import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.bounds.BoundsProvider

/**
 * Keeps the header row (view type 0) of the group at the top of a grouped list drawn over the
 * list, pushed up by the next header as it arrives. index and bounds tell PinnedHeaderRecyclerView
 * which header is pinned and where, so a tap on it reaches its click listener.
 */
class StickyHeaderDecoration : RecyclerView.ItemDecoration(), BoundsProvider {

    override var index: Int = -1
        private set
    override var bounds: Rect? = null
        private set

    private var headerHolder: RecyclerView.ViewHolder? = null

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val adapter = parent.adapter
        val first = if (parent.childCount > 0) parent.getChildAt(0) else null
        val firstPosition = first?.let { parent.getChildAdapterPosition(it) } ?: RecyclerView.NO_POSITION
        if (adapter == null || firstPosition == RecyclerView.NO_POSITION) {
            index = -1
            bounds = null
            return
        }
        var headerPosition = firstPosition
        while (headerPosition >= 0 && adapter.getItemViewType(headerPosition) != 0) headerPosition--
        if (headerPosition < 0) {
            index = -1
            bounds = null
            return
        }
        val holder = headerHolder ?: adapter.createViewHolder(parent, 0).also { headerHolder = it }
        adapter.bindViewHolder(holder, headerPosition)
        val header = holder.itemView
        header.measure(
            View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        header.layout(0, 0, header.measuredWidth, header.measuredHeight)
        var offset = 0
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position > headerPosition && position != RecyclerView.NO_POSITION &&
                adapter.getItemViewType(position) == 0
            ) {
                if (child.top < header.measuredHeight) offset = child.top - header.measuredHeight
                break
            }
        }
        c.save()
        c.translate(0f, offset.toFloat())
        header.draw(c)
        c.restore()
        index = headerPosition
        bounds = Rect(0, offset, header.measuredWidth, offset + header.measuredHeight)
    }
}
