/*
 * Keeps one process-wide, nullable baby info list in the companion object, so any code can read or
 * replace it without holding the Application instance; passing null clears it.
 */
package com.bridarex.height_weight.base

import android.app.Application
import com.bridarex.baselib.bean.BabyInfoListRes

class HeiWeiApplication : Application() {

    companion object {
        /**
         * 宝宝
         */
        private var babyInfoList: BabyInfoListRes? = null

        fun getBabyInfoList(): BabyInfoListRes? {
            return babyInfoList
        }

        fun setBabyInfoList(babyInfoList: BabyInfoListRes?) {
            this.babyInfoList = babyInfoList
        }
    }
}
