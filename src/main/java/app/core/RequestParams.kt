/*
 * Builds query-string-shaped parameter strings for various server requests, with one builder per
 * request shape. Every builder fills a fresh HashMap<String, String> with its named fields,
 * turning Int arguments into decimal text. It hands the map to UrlParamUtil.toQueryString and
 * returns that output unchanged. The builders keep no state between calls, so they can be called
 * in any order. The @JvmStatic ones can also be called from Java as plain static methods.
 */
package app.core

import com.bridarex.baselib.util.UrlParamUtil
import java.util.HashMap

object RequestParams {
    @JvmStatic
    fun buildBabyProfileSign(
        dateBirth: String,
        nickname: String,
        sex: Int,
        userId: String,
        deviceId: String,
        id: String,
        img: String,
        babyGenderName: String,
        top: Int,
        parentingTop: Int
    ): String {
        // HashMap keeps no insertion order, so the order of these puts does not by itself fix the
        // key order in the result; that comes from the map and toQueryString.
        val allParams = HashMap<String, String>()
        allParams["dateBirth"] = dateBirth
        allParams["nickname"] = nickname
        // Int fields travel as their decimal text: sex = 1 becomes "1", and top = 0 becomes "0".
        allParams["sex"] = sex.toString()
        allParams["userId"] = userId
        allParams["deviceId"] = deviceId
        allParams["id"] = id
        allParams["img"] = img
        allParams["babyGenderName"] = babyGenderName
        allParams["top"] = top.toString()
        allParams["parentingTop"] = parentingTop.toString()
        return UrlParamUtil.toQueryString(allParams)
    }

    @JvmStatic
    fun buildBabyUpdateSign(
        id: String,
        dateBirth: String,
        deviceId: String,
        img: String,
        nickname: String,
        sex: Int,
        userId: String
    ): String {
        val allParams = HashMap<String, String>()
        allParams["id"] = id
        allParams["dateBirth"] = dateBirth
        allParams["deviceId"] = deviceId
        allParams["img"] = img
        allParams["nickname"] = nickname
        allParams["sex"] = sex.toString()
        allParams["userId"] = userId
        return UrlParamUtil.toQueryString(allParams)
    }

    /**
     * Single-key map keyed on "id"; the value is passed through exactly as given.
     */
    fun buildIdSign(id: String): String {
        val allParams = HashMap<String, String>()
        allParams["id"] = id
        return UrlParamUtil.toQueryString(allParams)
    }

    fun buildAnnouncementPageSign(
        announcementId: String,
        number: Int,
        page: Int,
        userId: String
    ): String {
        val allParams = HashMap<String, String>()
        allParams["announcementId"] = announcementId
        // Paging values are sent as text: number = 20 and page = 2 become "20" and "2".
        allParams["number"] = number.toString()
        allParams["page"] = page.toString()
        allParams["userId"] = userId
        return UrlParamUtil.toQueryString(allParams)
    }

    fun buildAnnouncementLinkSign(
        announcementId: String,
        link: String,
        userId: String
    ): String {
        val allParams = HashMap<String, String>()
        allParams["announcementId"] = announcementId
        // The link goes in as-is; any escaping of characters such as & or = is left to
        // toQueryString.
        allParams["link"] = link
        allParams["userId"] = userId
        return UrlParamUtil.toQueryString(allParams)
    }

    @JvmStatic
    fun buildLoginSign(
        appType: String,
        useVersionNo: String,
        userId: String,
        loginName: String
    ): String {
        val allParams = HashMap<String, String>()
        allParams["appType"] = appType
        allParams["useVersionNo"] = useVersionNo
        allParams["userId"] = userId
        allParams["loginName"] = loginName
        return UrlParamUtil.toQueryString(allParams)
    }

    @JvmStatic
    fun buildAddressSign(
        account: String,
        address: String,
        location: String
    ): String {
        val allParams = HashMap<String, String>()
        allParams["account"] = account
        allParams["address"] = address
        allParams["location"] = location
        return UrlParamUtil.toQueryString(allParams)
    }

    @JvmStatic
    fun buildUserIdSign(userId: String): String {
        val allParams = HashMap<String, String>()
        allParams["userId"] = userId
        return UrlParamUtil.toQueryString(allParams)
    }

    fun buildDeviceTypeSign(
        deviceId: String,
        userId: String,
        flag: Int,
        deviceType: Int
    ): String {
        val allParams = HashMap<String, String>()
        // Only flag == 0 adds deviceType; any other flag leaves that key out. For example, flag 0
        // with deviceType 3 adds deviceType="3", while flag 1 sends only deviceId and uId.
        if (flag == 0)
            allParams["deviceType"] = "" + deviceType
        allParams["deviceId"] = deviceId
        // The user id goes under the key "uId" here, unlike the builders that use "userId".
        allParams["uId"] = userId
        return UrlParamUtil.toQueryString(allParams)
    }

    fun buildUserSign(userId: String): String {
        val allParams = HashMap<String, String>()
        allParams["userId"] = userId
        return UrlParamUtil.toQueryString(allParams)
    }

    @JvmStatic
    fun buildDeviceCmdSign(deviceId: String, cmd: String): String {
        val allParams = HashMap<String, String>()
        allParams["deviceId"] = deviceId
        allParams["cmd"] = cmd
        return UrlParamUtil.toQueryString(allParams)
    }

    @JvmStatic
    fun buildDeviceIdsSign(uId: String, deviceIds: String): String {
        val allParams = HashMap<String, String>()
        allParams["uId"] = uId
        allParams["deviceIds"] = deviceIds
        return UrlParamUtil.toQueryString(allParams)
    }
}
