/*
 * Reads and upserts membership rows keyed by userId. save copies an existing row's id onto the
 * entity, so a second save for the same userId updates that row instead of inserting a new one.
 */
package com.bridarex.vip.database

import android.content.Context
import store.VipInfoEntity

object VipRepository {
    fun queryByUserId(context: Context, userId: String) = VipDatabase.getDatabase(context).getVipDao().getByUserId(userId)

    fun save(context: Context, entity: VipInfoEntity) {
        val dao = VipDatabase.getDatabase(context).getVipDao()
        val old = dao.getByUserId(entity.userId)

        if (old != null) {
            entity.id = old.id
            dao.update(entity)
        } else {
            dao.insert(entity)
        }
    }
}
