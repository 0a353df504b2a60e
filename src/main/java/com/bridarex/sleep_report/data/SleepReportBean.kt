/*
 * Holds one day's sleep report as a tree of serializable beans: an optional data section carries
 * four labelled strings, lists of cry and movement time strings, sleep sessions and sleep-quality
 * entries. Custom getters turn null into an empty string or an empty list, so readers of these
 * properties never get null back.
 */
package com.bridarex.sleep_report.data

import com.bridarex.baselib.bean.BaseBean

import java.io.Serializable

/**
 * describe :  睡眠报告日报实体
 */
class SleepReportBean : BaseBean(),Serializable {

    var data: DataBean? = null


    /**
     * Each nested type implements Serializable because Java serialization of the report needs
     * every non-null object it reaches to be serializable.
     */
    class DataBean : Serializable {

        var formula: FormulaBean? = null


        /**
         * When the field is null, the getter builds a new empty list on each call, so anything
         * added to that list is not kept. The same holds for the other list getters.
         */
        var cryTimes: List<String>? = null
            get() {
                return field ?: mutableListOf()
            }

        var movingTimes: List<String>? = null
            get() {
                return field ?: mutableListOf()
            }
        var sleepInfos: List<SleepInfosBean>? = null
            get() {
                return field ?: mutableListOf()
            }
        var sleepQualityResults: List<SleepQualityBean>? = null
            get() {
                return field ?: mutableListOf()
            }

        class FormulaBean : Serializable {
            /**
             * The field starts empty but can still become null through the setter. The getter then
             * still yields an empty string, as in the other string properties.
             */
            var ANGER_BABY: String? = ""
                get() {
                    return field ?: ""
                }

            var SUPER_SLEEP_BABY: String? = ""
                get() {
                    return field ?: ""
                }

            var SUPER_VOICE_BABY: String? = ""
                get() {
                    return field ?: ""
                }

            var VITALITY_BABY: String? = ""
                get() {
                    return field ?: ""
                }
        }

        class SleepInfosBean : Serializable {

            var sleepId: String? = ""
                get() {
                    return field ?: ""
                }

            var wakeSleepTime: String? = ""
                get() {
                    return field ?: ""
                }
            var asleepSleepTime: String? = ""
                get() {
                    return field ?: ""
                }

            var sleepDuration: Int = 0
        }

        class SleepQualityBean : Serializable {

            var outTime: String? = ""
                get() {
                    return field ?: ""
                }

            var inTime: String? = ""
                get() {
                    return field ?: ""
                }
            var sleepId: String? = ""
                get() {
                    return field ?: ""
                }

            var timeNumber: Int = 0
            var type: Int = 0
        }
    }
}
