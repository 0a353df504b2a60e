/*
 * Room row for material_cache; an id of 0 lets Room assign the next key on insert.
 */
package com.bridarex.time_diary.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "material_cache")
class MaterialCacheEntity {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    var uri: String = ""
    var createTime: String = ""
}
