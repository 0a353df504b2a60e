/*
 * Models a date-grouped media list: a total count, then per-date groups of InfoBean records
 * holding IDs, creator, image, thumbnail and video strings.
 */
package com.bridarex.baby3.data

import com.bridarex.baselib.bean.BaseBean
import java.io.Serializable

/**
 * Every nested class is also Serializable, so the whole tree can be serialized together; defaults
 * avoid nulls.
 */
class Baby3MarvellousBean : BaseBean(),Serializable {

    var data = DataBeanX()

    class DataBeanX : Serializable {
        var total= 0

        var data: List<DataBean> = arrayListOf()
        class DataBean : Serializable {

            var info: MutableList<InfoBean> = arrayListOf()
            var date = ""

            class InfoBean : Serializable {

                var babyId=""
                var userId = ""
                var deviceId = ""
                var thumbnail = ""
                var img = ""
                var createTime = ""
                var createUser = ""
                /**
                 * status and secretName are val, so they stay empty strings.
                 */
                val status=""
                val secretName = ""
                var video = ""
            }
        }
    }
}
