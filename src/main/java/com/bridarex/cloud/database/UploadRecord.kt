/*
 * Holds one upload_index row per queued item. It records the owner, the device and baby ids, the
 * local and remote file paths, and the upload state that UploadUtils moves forward.
 */
package com.bridarex.cloud.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "upload_index")
class UploadRecord {

    /**
     * Left at 0, Room assigns a new id on insert. saveOrUpdateFile copies a stored row's id here
     * before it updates.
     */
    @PrimaryKey(autoGenerate = true)
    var rowId: Long = 0

    @ColumnInfo(name = "userId")
    var userId: String = ""

    @ColumnInfo(name = "deviceId")
    var deviceId: String = ""

    @ColumnInfo(name = "babyId")
    var babyId: String = ""

    @ColumnInfo(name = "mediaType")
    var mediaType: Int = 0

    @ColumnInfo(name = "subType")
    var subType: Int = 0

    @ColumnInfo(name = "cloudUrl")
    var cloudUrl: String = ""

    @ColumnInfo(name = "img")
    var img: String = ""

    @ColumnInfo(name = "video")
    var video: String = ""

    @ColumnInfo(name = "secretName")
    var secretName: String = ""

    @ColumnInfo(name = "thumbnail")
    var thumbnail: String = ""

    @ColumnInfo(name = "createTime")
    var createTime: String = ""

    @ColumnInfo(name = "date")
    var date: String = ""

    /**
     * Holds milliseconds, set when the record is built, and the DAO listings sort by this value.
     */
    @ColumnInfo(defaultValue = "0", name = "updateTime")
    var updateTime: Long = 0L

    @ColumnInfo(defaultValue = "0", name = "uploadStatus")
    var uploadStatus: Int = 0   //0:等待传输  1:正在传输  2:传输完成  -1:传输失败
}
