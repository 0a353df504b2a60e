/*
 * Models a serializable, paged response: a total count plus a list of dated groups. Each group
 * holds records that link a baby, user and device to image, thumbnail and video strings. Every
 * nested class implements Serializable, so the whole tree can be serialized as one object.
 */
package com.bridarex.baby2.data

import com.bridarex.baselib.bean.BaseBean

import java.io.Serializable

class Baby2MarvellousBean : BaseBean(), Serializable {
    var data: DataBeanX = DataBeanX()

    class DataBeanX : Serializable {
        var total = 0
        // Starts as an empty list rather than null, so callers can iterate it directly.
        var data: MutableList<DataBean> = ArrayList()

        class DataBean : Serializable {
            var date = ""
            var info: MutableList<InfoBean> = ArrayList()

            class InfoBean : Serializable {
                val status = ""
                var babyId = ""
                var userId = ""
                var deviceId = ""
                var thumbnail = ""
                var img = ""
                var createTime = ""
                var createUser = ""
                val secretName = ""
                var video = ""
            }
        }
    }
}
