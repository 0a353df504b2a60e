/*
 * Models a nested response that extends BaseBean: a total count, then a list of date groups, each
 * holding a list of info records made only of string fields. All fields default to an empty
 * string, zero or an empty list, so a section that is never assigned reads as empty rather than
 * null. Each nested class also implements Serializable, because Java serialization needs every
 * object reachable through the fields to be serializable.
 */
package com.bridarex.baby2new.data

import com.bridarex.baselib.bean.BaseBean

import java.io.Serializable
import java.util.ArrayList

class Baby2NewMarvellousBean : BaseBean(), Serializable {
    /**
     * data : {"total":0,"data":[{"date":"","info":[{"deviceId":"","babyId":"","userId":"","video":"","thumbnail":"","img":"","createUser":"","createTime":""}]}]}
     */
    var data: DataBeanX = DataBeanX()

    class DataBeanX : Serializable {
        /**
         * total : 0
         * data : [{"date":"","info":[{"deviceId":"","babyId":"","userId":"","video":"","thumbnail":"","img":"","createUser":"","createTime":""}]}]
         */
        var total: Int = 0
        // Starts as an empty ArrayList, so callers can iterate without a null check.
        var data: List<DataBean> = ArrayList()

        class DataBean : Serializable {
            /**
             * date :
             * info : [{"deviceId":"","babyId":"","userId":"","video":"","thumbnail":"","img":"","createUser":"","createTime":""}]
             */
            var date: String = ""
            var info: List<InfoBean> = ArrayList()

            class InfoBean : Serializable {
                /**
                 * deviceId :
                 * babyId :
                 * userId :
                 * video :
                 * thumbnail :
                 * img :
                 * createUser :
                 * createTime :
                 */
                var deviceId: String = ""
                var babyId: String = ""
                var userId: String = ""
                var video: String = ""
                var thumbnail: String = ""
                var img: String = ""
                var createUser: String = ""
                var createTime: String = ""
                // These two are val with empty defaults, unlike the var fields above, so Kotlin
                // code cannot reassign them.
                val secretName: String = ""
                val status: String = ""

            }
        }
    }
}
