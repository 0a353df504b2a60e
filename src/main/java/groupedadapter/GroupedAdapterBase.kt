package groupedadapter

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import group.GroupEntity

/**
 * A list of groups shown flat: each group's header row (view type 0) followed by its child rows
 * (view type 1). positions maps each row to its group and child (-1 for the header).
 */
abstract class GroupedAdapterBase<G, C, VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {

    @JvmField
    val groups = ArrayList<GroupEntity<G, C>>()
    @JvmField
    val positions = ArrayList<Position>()

    class Position(val groupPosition: Int, val childPosition: Int)

    @SuppressLint("NotifyDataSetChanged")
    fun setData(data: List<GroupEntity<G, C>>) {
        val copy = ArrayList(data)
        groups.clear()
        groups.addAll(copy)
        positions.clear()
        groups.forEachIndexed { groupPosition, group ->
            positions.add(Position(groupPosition, -1))
            group.children.indices.forEach { positions.add(Position(groupPosition, it)) }
        }
        notifyDataSetChanged()
    }

    /** setData under the name that other lists call. */
    fun setGroupList(data: List<GroupEntity<G, C>>) = setData(data)

    /** setData from any thread: the list is handed to the main thread, where the rows are redrawn. */
    fun attachGroupList(data: List<GroupEntity<G, C>>) {
        Handler(Looper.getMainLooper()).post { setData(data) }
    }

    override fun getItemCount(): Int = positions.size

    override fun getItemViewType(position: Int): Int =
        if (positions[position].childPosition < 0) 0 else 1
}
