/*
 * Models a three-level result: a total count, then a list of dated groups, then the media records
 * in each group, with thumbnail, image and video fields. Every level implements Serializable, so
 * the whole tree can be passed wherever a serializable value is required.
 */
package com.bridarex.babyprotencent.data

import com.bridarex.baselib.bean.BaseBean

import java.io.Serializable

class BabyProTencentMarvellousBean() : BaseBean(), Serializable {
    /**
     * Never null, because it starts as an empty DataBeanX.
     */
    var data = DataBeanX()

    class DataBeanX() : Serializable {
        var total: Int = 0
        var data: MutableList<DataBean> = mutableListOf()

        class DataBean : Serializable {
            var date = ""
            var info: MutableList<InfoBean> = mutableListOf()

            class InfoBean : Serializable {
                var babyId: String = ""
                var userId: String = ""
                var deviceId: String = ""
                var thumbnail: String = ""
                var img: String = ""
                var createTime: String = ""
                var createUser: String = ""
                val status: String = ""
                val secretName: String = ""
                var video: String = ""
            }
        }
    }
}
