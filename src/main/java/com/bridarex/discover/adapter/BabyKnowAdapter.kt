/*
 * Binds each article row from its item and lets the page empty the list.
 */
package com.bridarex.discover.adapter

import com.bridarex.baselib.util.GlideProvider
import com.bridarex.discover.R
import com.bridarex.discover.data.BabyKnowData.DataBean.KnowsBean.ItemsBean
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * The Discover page's parenting articles of one tab: picture and title, the title greyed once read.
 */
class BabyKnowAdapter(items: List<ItemsBean>) :
    BaseQuickAdapter<ItemsBean, BaseViewHolder>(R.layout.item_baby_know, items.toMutableList()) {

    override fun convert(helper: BaseViewHolder, item: ItemsBean) {
        helper.setText(R.id.knowTitleTv, item.title)
        // The colour is picked at each bind, so a row whose item turns read shows grey only once
        // that row is bound again.
        helper.setTextColor(R.id.knowTitleTv, mContext.getColor(if (item.isRead) R.color.basis_gray else R.color.black))
        // When getRequestManager returns null, no picture is loaded for the row.
        GlideProvider.getRequestManager(mContext)?.load(item.img)?.into(helper.getView(R.id.knowImageIv))
    }

    fun clearData() {
        // Swaps in a new empty list; the list passed to the constructor was already a copy.
        setNewData(mutableListOf())
    }
}
