/*
 * Models a nested, serializable result: a total count plus date groups, each holding info records
 * with ids, video, thumbnail and image strings and creation data.
 */
package com.bridarex.baby2plus.data

import com.bridarex.baselib.bean.BaseBean
import java.io.Serializable

/**
 * Every nested class also implements Serializable, since one non-serializable level would make
 * writing the whole tree fail.
 */
class Baby2PlusMarvellousBean : BaseBean(), Serializable {
    var data = DataBeanX()

    class DataBeanX : Serializable {
        var total: Int = 0
        // Defaults to an empty list, so readers see no entries rather than null.
        var data: List<DataBean> = ArrayList()

        class DataBean : Serializable {
            var date: String = ""
            var info: List<InfoBean> = ArrayList()

            class InfoBean : Serializable {
                var babyId: String = ""
                var userId: String = ""
                var deviceId: String = ""
                var video: String = ""
                var thumbnail: String = ""
                var img: String = ""
                var createTime: String = ""
                var createUser: String = ""
                // Read-only with empty defaults, unlike the var fields above.
                val status: String = ""
                val secretName: String = ""
            }
        }
    }
}
