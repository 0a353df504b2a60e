/*
 * Each function puts its arguments into a HashMap under fixed key names, hands the map to
 * UrlParamUtil.toQueryString and returns the resulting string. Numbers become their decimal text,
 * so a sex of 1 is sent as "1". Java code can call the @JvmStatic functions as
 * RequestParams.buildX(...), and it must reach the others through RequestParams.INSTANCE. HashMap
 * keeps no insertion order, so the map passed on does not follow the order of the assignments.
 */
package app.shared

import com.bridarex.baselib.util.UrlParamUtil

/**
 * Builds request parameters with RequestBodyUtils.
 */
object RequestParams {
    @JvmStatic
    fun buildBabyParams(
        dateBirth: String, nickname: String, sex: Int, userId: String,
        deviceId: String, id: String, img: String, babyGenderName: String,
        top: Int, parentingTop: Int
    ): String {
        // Each of the ten arguments is put in the map as given, empty strings included.
        val params = HashMap<String, String>()
        params["dateBirth"] = dateBirth
        params["nickname"] = nickname
        params["sex"] = sex.toString()
        params["userId"] = userId
        params["deviceId"] = deviceId
        params["id"] = id
        params["img"] = img
        params["babyGenderName"] = babyGenderName
        params["top"] = top.toString()
        params["parentingTop"] = parentingTop.toString()
        return UrlParamUtil.toQueryString(params)
    }

    /**
     * Builds a single-entry map under "id".
     */
    fun buildIdParams(id: String): String {
        val params = HashMap<String, String>()
        params["id"] = id
        return UrlParamUtil.toQueryString(params)
    }

    @JvmStatic
    fun buildBabyUpdateParams(
        id: String, dateBirth: String, deviceId: String,
        img: String, nickname: String, sex: Int, userId: String
    ): String {
        // Unlike buildBabyParams, the update sends neither babyGenderName nor top nor
        // parentingTop.
        val params = HashMap<String, String>()
        params["id"] = id
        params["dateBirth"] = dateBirth
        params["deviceId"] = deviceId
        params["img"] = img
        params["nickname"] = nickname
        params["sex"] = sex.toString()
        params["userId"] = userId
        return UrlParamUtil.toQueryString(params)
    }

    fun buildAnnouncementPageParams(announcementId: String, number: Int, page: Int, userId: String): String {
        // number and page are turned to text without any range check, so values of 0 or below go
        // through unchanged.
        val params = HashMap<String, String>()
        params["announcementId"] = announcementId
        params["number"] = number.toString()
        params["page"] = page.toString()
        params["userId"] = userId
        return UrlParamUtil.toQueryString(params)
    }

    fun buildAnnouncementLinkParams(announcementId: String, link: String, userId: String): String {
        val params = HashMap<String, String>()
        params["announcementId"] = announcementId
        params["link"] = link
        params["userId"] = userId
        return UrlParamUtil.toQueryString(params)
    }

    @JvmStatic
    fun buildVersionParams(appType: String, useVersionNo: String, userId: String, loginName: String): String {
        val params = HashMap<String, String>()
        params["appType"] = appType
        params["useVersionNo"] = useVersionNo
        params["userId"] = userId
        params["loginName"] = loginName
        return UrlParamUtil.toQueryString(params)
    }

    @JvmStatic
    fun buildAddressParams(account: String, address: String, location: String): String {
        val params = HashMap<String, String>()
        params["account"] = account
        params["address"] = address
        params["location"] = location
        return UrlParamUtil.toQueryString(params)
    }

    fun buildUserIdParams(userId: String): String {
        // This gives the same result as buildUserParams for the same userId, but only
        // buildUserParams is a static method for Java callers.
        val params = HashMap<String, String>()
        params["userId"] = userId
        return UrlParamUtil.toQueryString(params)
    }

    fun buildDeviceParams(deviceId: String, userId: String, type: Int, deviceType: Int): String {
        val params = HashMap<String, String>()
        // deviceType is added only when type is 0. With type 1 the map holds only deviceId and
        // uId; with type 0 and a deviceType of 5 it also holds deviceType "5".
        if (type == 0) params["deviceType"] = deviceType.toString()
        params["deviceId"] = deviceId
        // The user id goes out under the key uId, not userId.
        params["uId"] = userId
        return UrlParamUtil.toQueryString(params)
    }

    @JvmStatic
    fun buildUserParams(userId: String): String {
        val params = HashMap<String, String>()
        params["userId"] = userId
        return UrlParamUtil.toQueryString(params)
    }

    @JvmStatic
    fun buildDeviceCmdParams(deviceId: String, cmd: String): String {
        val params = HashMap<String, String>()
        params["deviceId"] = deviceId
        params["cmd"] = cmd
        return UrlParamUtil.toQueryString(params)
    }

    @JvmStatic
    fun buildDeviceIdsParams(uId: String, deviceIds: String): String {
        val params = HashMap<String, String>()
        params["uId"] = uId
        // deviceIds goes into the map as a single value and is not split.
        params["deviceIds"] = deviceIds
        return UrlParamUtil.toQueryString(params)
    }
}
