package store

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One row of happy_music_user: the membership last seen for a user (VipDatabase_Impl creates the
 * table with these columns).
 */
@Entity(tableName = "happy_music_user", indices = [Index("id")])
class VipInfoEntity {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    var userId: String = ""
    var phone: String = ""
    var memberExpirationTime: String = ""
    var isMemberExpiration: Boolean = true
    var systemTimestamp: String = ""
}
