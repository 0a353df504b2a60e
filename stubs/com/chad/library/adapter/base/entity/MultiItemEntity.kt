// Stand-in for BaseRecyclerViewAdapterHelper 2.9.x (see BaseQuickAdapter.java): a row of a
// multi-type list tells its type, which picks the row layout.
package com.chad.library.adapter.base.entity

interface MultiItemEntity {
    val itemType: Int
}
