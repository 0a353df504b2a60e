package app.babydata

import com.bridarex.baselib.util.UrlParamUtil

/**
 * The request parameters of a baby's height or weight data (bind/recorder/): type 0 is height, 1
 * weight. With sealed set they go as the {"data": ...} map that postAsync sends as it is.
 */
object BabyWhParams {

    fun buildWhParams(type: Int, babyId: String, birthday: String, sealed: Boolean): Map<String, String> =
        seal(hashMapOf("type" to type.toString(), "babyId" to babyId, "dateBirth" to birthday), sealed)

    fun buildListParams(type: Int, userUid: String, babyId: String, pageNum: Int, pageSize: Int, includeExtra: Boolean): Map<String, String> =
        seal(hashMapOf("type" to type.toString(), "userId" to userUid, "babyId" to babyId,
            "pageNum" to pageNum.toString(), "pageSize" to pageSize.toString()), includeExtra)

    private fun seal(params: Map<String, String>, sealed: Boolean): Map<String, String> =
        if (sealed) UrlParamUtil.toDataMap(params) else params
}
