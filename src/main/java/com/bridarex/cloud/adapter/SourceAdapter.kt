/*
 * Lists source choices as pill cards, each pairing an optional icon with an optional device
 * entity, and highlights one of them. Position 0 is always labelled as the liked entry. Later rows
 * show the device name, or the library label when no device is set. selectedPosition is the only
 * state: setSelectedPosition stores it and redraws every row, and convert compares each row's
 * layout position with it to choose highlighted or plain colours.
 */
package com.bridarex.cloud.adapter

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.widget.TextViewCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bridarex.baselib.database.entity.DeviceInfoEntity
import com.bridarex.cloud.R

class SourceAdapter(data: MutableList<Pair<Drawable?, DeviceInfoEntity?>>) :
    BaseQuickAdapter<Pair<Drawable?, DeviceInfoEntity?>, BaseViewHolder>(
        R.layout.cloud_adapter_source, data
    ) {

    @Suppress("DEPRECATION")
    override fun convert(helper: BaseViewHolder, item: Pair<Drawable?, DeviceInfoEntity?>) {
        val sourceView: AppCompatTextView = helper.itemView.findViewById(R.id.sourceView)
        val sourceCardView: CardView = helper.itemView.findViewById(R.id.sourceCardView)
        // The first row ignores item.second, so a device placed there is never named.
        if (helper.layoutPosition == 0) {
            sourceView.text = mContext.resources.getString(R.string.mine_liked)
        } else {
            if (item.second == null) {
                sourceView.text = mContext.resources.getString(R.string.baby_main_rg_library)
            } else {
                val d = item.second!!
                sourceView.text = d.deviceName
            }
        }
        // A null first drawable clears the left icon, so a recycled view does not keep the
        // previous row's icon.
        sourceView.setCompoundDrawablesWithIntrinsicBounds(item.first, null, null, null)
        // Both branches set card colour, text colour and icon tint, so a recycled holder never
        // keeps the other state's styling.
        if (selectedPosition == helper.layoutPosition) {
            sourceCardView.setCardBackgroundColor(getColor2(R.color.growth_tips_color))
            sourceView.setTextColor(getColor2(R.color.white))
            TextViewCompat.setCompoundDrawableTintList(
                sourceView,
                mContext.getColorStateList(R.color.white)
            )
        } else {
            sourceCardView.setCardBackgroundColor(getColor2(R.color.color_F7))
            sourceView.setTextColor(getColor2(R.color.basis_gray_2))
            TextViewCompat.setCompoundDrawableTintList(
                sourceView,
                mContext.getColorStateList(R.color.basis_gray_2)
            )
        }
    }

    /**
     * Starts at 0, so the first row is highlighted until setSelectedPosition is called; a position
     * outside the list matches no row and highlights nothing.
     */
    private var selectedPosition: Int = 0

    fun getSelectedPosition(): Int = selectedPosition

    @SuppressLint("NotifyDataSetChanged")
    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        // Rebinds every row, so the old selection loses its highlight and the new one gains it in
        // the same pass.
        notifyDataSetChanged()
    }

    @Suppress("DEPRECATION")
    fun getColor2(resId: Int): Int = mContext.resources.getColor(resId, null)
}
