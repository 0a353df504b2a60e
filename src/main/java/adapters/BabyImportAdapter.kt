package adapters

import android.widget.CheckBox
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bridarex.baselib.util.ScreenUtils
import com.bridarex.feed_diary.R
import com.bridarex.feed_diary.data.FeedBaby
import com.bridarex.feed_diary.data.Info

/**
 * The babies of the user's devices that can be brought into the care diary, each with a check
 * box. A tap ticks or unticks a baby, as long as the diary keeps to five babies, and hands on the
 * positions ticked.
 */
class BabyImportAdapter(
    babies: List<Info>,
    private val diaryBabies: List<FeedBaby>,
    private val onSelectedChanged: (ArrayList<Int>) -> Unit
) : BaseQuickAdapter<Info, BaseViewHolder>(R.layout.diary_adapter_import_baby, babies) {

    private val selected = ArrayList<Int>()

    init {
        setOnItemClickListener { _, _, position ->
            if (selected.contains(position)) {
                selected.remove(position)
            } else if (diaryBabies.size + selected.size < 5) {
                selected.add(position)
            }
            notifyDataSetChanged()
            onSelectedChanged(ArrayList(selected))
        }
    }

    override fun convert(helper: BaseViewHolder, item: Info) {
        helper.getView<CheckBox>(R.id.importCheck).apply {
            text = "${item.nickname}  ${ScreenUtils.getAge(item.dateBirth)}"
            isChecked = selected.contains(helper.layoutPosition)
            // The row takes the tap.
            isClickable = false
        }
    }
}
