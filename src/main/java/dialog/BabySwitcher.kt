package dialog

import android.app.Activity
import android.app.AlertDialog
import com.bridarex.baselib.bean.BabyInfoListRes.BabyInfoListResDetail
import com.bridarex.cn.aiothd.R

/**
 * The Discover page's baby chooser: one row per baby (the checked one marked); a tap picks that
 * baby, "edit" opens the marked baby's profile, "add" a new one.
 */
class BabySwitcher {

    fun show(
        activity: Activity?,
        babies: List<BabyInfoListResDetail>,
        onSelect: (Int) -> Unit,
        onEdit: (Int) -> Unit,
        onAdd: () -> Unit
    ) {
        activity ?: return
        val names = babies.map { it.nickname ?: "" }.toTypedArray()
        var checked = babies.indexOfFirst { it.isChecked || it.parentingTop == 1 }.coerceAtLeast(0)
        AlertDialog.Builder(activity)
            .setTitle(R.string.baby_switch)
            .setSingleChoiceItems(names, if (babies.isEmpty()) -1 else checked) { dialog, which ->
                checked = which
                dialog.dismiss()
                onSelect(which)
            }
            .setNeutralButton(R.string.baby_edit) { _, _ -> if (babies.isNotEmpty()) onEdit(checked) }
            .setPositiveButton(R.string.add_baby_info) { _, _ -> onAdd() }
            .show()
    }
}
