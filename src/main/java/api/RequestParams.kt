package api

import com.bridarex.baselib.util.RequestParamBuilder

/**
 * The request parameters of the height and weight page (bind/recorder/, bind/bind/choseBaby): type
 * is the page's flag, 0 for height and 1 for weight. The trailing flag the callers pass asks for a
 * signed request, which OkHttp3Utils.post makes.
 */
object RequestParams {

    fun babyInfoQuery(userId: String): String = RequestParamBuilder.buildUserParams(userId)

    fun lastRecordsParams(type: Int, userId: String, signed: Boolean): Map<String, String> =
        hashMapOf("type" to type.toString(), "userId" to userId)

    fun lastRecordByBabyParams(type: Int, babyId: String, signed: Boolean): Map<String, String> =
        hashMapOf("type" to type.toString(), "babyId" to babyId)

    fun deleteRecordParams(type: Int, recordId: String, signed: Boolean): Map<String, String> =
        hashMapOf("type" to type.toString(), "id" to recordId)

    fun confirmMarksParams(type: Int, babyId: String, marks: String, signed: Boolean): Map<String, String> =
        hashMapOf("type" to type.toString(), "babyId" to babyId, "marks" to marks)

    fun unbindDeviceParams(type: Int, userId: String, deviceId: String, signed: Boolean): Map<String, String> =
        hashMapOf("type" to type.toString(), "userId" to userId, "deviceId" to deviceId)

    fun chooseBabyParams(userId: String, babyId: String): Map<String, String> =
        RequestParamBuilder.buildUidBabyMap(userId, babyId)
}
