/*
 * Wraps each server call of the magic box app in one suspend function: it builds a string-keyed
 * parameter map, sends it through ApiClient as a POST or GET, and turns a successful response body
 * into a typed response object with GsonUtils. Every function then asks ResponseChecker whether a
 * fresh login is needed and, if so, opens the login screen through Router, but it still returns
 * the parsed object to its caller. A response that is not successful yields null, so callers must
 * treat null (transport failure) apart from an error carried inside the parsed object. The current
 * user id is read from AppConfig on each call and falls back to an empty string when none is
 * stored.
 */
package com.bridarex.magicbox.http

import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.Utils
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.bean.BaseBean
import com.bridarex.baselib.bean.BaseRespAnyData
import com.bridarex.baselib.bean.BaseRespStringData
import com.bridarex.baselib.bean.reqDataToMapString
import com.bridarex.magicbox.R
import com.bridarex.magicbox.app.AppConfig
import com.bridarex.magicbox.data.DeviceParamsSettingsData
import com.bridarex.magicbox.data.EnlightenmentCategoryRespData
import com.bridarex.magicbox.data.EnlightenmentContentRespData
import com.bridarex.magicbox.data.MemoImageLabelRespData
import com.bridarex.magicbox.data.OtaVersionRespData
import com.bridarex.magicbox.data.PrintCreateReqData
import com.bridarex.magicbox.data.PrintCreateRespData
import com.bridarex.magicbox.data.PrintFavoriteRespData
import com.bridarex.magicbox.data.PrintImageTypeQy
import com.bridarex.magicbox.data.PrintListByUserReqData
import com.bridarex.magicbox.data.PrintListByUserRespData
import com.bridarex.magicbox.data.PrintRecordFavoriteListRespData
import com.bridarex.magicbox.data.PrintRemoveFavoriteListRespData
import com.bridarex.magicbox.data.PrintRemoveFavoriteRespData
import com.bridarex.magicbox.data.WebsocketRespData
import com.bridarex.magicbox.ui.dialog.SceneType
import network.ApiClient
import resource.ResourceUtils
import response.ResponseChecker

/**
 * Has no fields of its own, so every function reads the user id and resource strings at call time
 * rather than caching them.
 */
object MagicBoxHttpUtils {

    /**
     * Sends the user id with localized default names for the device, logo and scene, read from
     * string resources when the call is made, so they follow the app's current language; the time
     * zone value is always sent empty.
     */
    suspend fun bindBefore(): BaseRespStringData? {
        val resp = ApiClient.post(
            ApiUrls.bindBefore(), mapOf(
                "userId" to (AppConfig.getUserId() ?: ""),
                "deviceName" to ResourceUtils.getString(R.string.dev_default_name_magic_box),
                "logoName" to ResourceUtils.getString(R.string.common_default),
                "sceneName" to ResourceUtils.getString(R.string.common_default),
                "timeZome" to ""
            )
        )
        // The relogin check runs inside apply, so it only adds a side effect: the same parsed
        // object is returned whether or not the login screen was opened. return@apply leaves just
        // the lambda, not bindBefore.
        return if (resp.isSuccessful()) {
            GsonUtils.fromJson(resp.body, BaseRespStringData::class.java).apply {
                if (!ResponseChecker.needRelogin(this)) return@apply
                Router.jumpToLogin(Utils.getApp(), true, true)
            }
        } else null
    }

    /**
     * printerType goes out as its decimal string, e.g. 2 becomes "2"; the user id is sent under
     * the key uId here, not the userId key that bindBefore uses.
     */
    suspend fun unbindDevice(printerType: Int, deviceId: String): BaseRespStringData? {
        val resp = ApiClient.post(
            ApiUrls.unbindDevice(), mapOf(
                "uId" to (AppConfig.getUserId() ?: ""),
                "deviceId" to deviceId,
                "deviceType" to printerType.toString()
            )
        )
        return if (resp.isSuccessful()) {
            GsonUtils.fromJson(resp.body, BaseRespStringData::class.java).apply {
                if (!ResponseChecker.needRelogin(this)) return@apply
                Router.jumpToLogin(Utils.getApp(), true, true)
            }
        } else null
    }

    /**
     * Only the device type and hardware type are sent, both as decimal strings, e.g. mcuDevType 3
     * is sent as "3".
     */
    suspend fun otaVersion(printerType: Int, deviceId: String?, mcuDevType: Int): OtaVersionRespData? {
        val resp = ApiClient.post(
            ApiUrls.otaVersion(), mapOf(
                "deviceType" to printerType.toString(),
                "hwType" to mcuDevType.toString()
            )
        )
        return if (resp.isSuccessful()) {
            GsonUtils.fromJson(resp.body, OtaVersionRespData::class.java).apply {
                if (!ResponseChecker.needRelogin(this)) return@apply
                Router.jumpToLogin(Utils.getApp(), true, true)
            }
        } else null
    }

    /**
     * Posts a single image URL; the server's result string comes back inside the
     * BaseRespStringData wrapper.
     */
    suspend fun sketch(imgUrl: String): BaseRespStringData? {
        val resp = ApiClient.post(
            ApiUrls.sketch(), mapOf(
                "url" to imgUrl
            )
        )
        return if (resp.isSuccessful()) {
            GsonUtils.fromJson(resp.body, BaseRespStringData::class.java).apply {
                if (!ResponseChecker.needRelogin(this)) return@apply
                Router.jumpToLogin(Utils.getApp(), true, true)
            }
        } else null
    }

    /**
     * The user id, or an empty string when none is stored, is sent under the key deviceId, and the
     * reply is read as WebsocketRespData.
     */
    suspend fun createVoiceRealtimeSession(): WebsocketRespData? {
        val resp = ApiClient.post(
            ApiUrls.createVoiceRealtimeSession(), mapOf(
                "deviceId" to (AppConfig.getUserId() ?: "")
            )
        )
        return if (resp.isSuccessful()) {
            GsonUtils.fromJson(resp.body, WebsocketRespData::class.java).apply {
                if (!ResponseChecker.needRelogin(this)) return@apply
                Router.jumpToLogin(Utils.getApp(), true, true)
            }
        } else null
    }

    /**
     * The scene type only chooses the endpoint; the body is the same single text field for both
     * scenes.
     */
    suspend fun textToImage(sceneType: SceneType, text: String): BaseRespStringData? {
        val resp = ApiClient.post(
            when (sceneType) {
                SceneType.STICKER -> ApiUrls.stickerTextToImage()
                SceneType.DRAWING -> ApiUrls.drawingTextToImage()
            }, mapOf("text" to text)
        )
        return if (resp.isSuccessful()) {
            GsonUtils.fromJson(resp.body, BaseRespStringData::class.java).apply {
                if (!ResponseChecker.needRelogin(this)) return@apply
                Router.jumpToLogin(Utils.getApp(), true, true)
            }
        } else null
    }

    /**
     * Reads one device's parameters for the current user; the reply comes back as a string payload
     * in BaseRespStringData.
     */
    suspend fun getDeviceParams(deviceId: String): BaseRespStringData? {
        val resp = ApiClient.post(
            ApiUrls.getDeviceParams(), mapOf(
                "uId" to (AppConfig.getUserId() ?: ""),
                "deviceId" to deviceId
            )
        )

        return if (resp.isSuccessful()) {
            GsonUtils.fromJson(resp.body, BaseRespStringData::class.java).apply {
                if (!ResponseChecker.needRelogin(this)) return@apply
                Router.jumpToLogin(Utils.getApp(), true, true)
            }
        } else null
    }

    /**
     * The settings object is turned into a JSON string and sent as one form value, not as nested
     * fields. A deviceName is sent only when given (the rename page gives it).
     */
    suspend fun setupDeviceParams(
        printerType: Int,
        deviceId: String,
        styleId: String,
        textStyleId: String,
        deviceName: String? = null
    ): BaseRespAnyData? {
        // permissionStatus is always sent as "0". With deviceName null the spread adds nothing and
        // the map has five keys; with "Kitchen" it gains a sixth entry, deviceName to "Kitchen".
        val resp = ApiClient.post(
            ApiUrls.setupDeviceParams(), mapOf(
                "uId" to (AppConfig.getUserId() ?: ""),
                "deviceId" to deviceId,
                "deviceType" to printerType.toString(),
                "settings" to GsonUtils.toJson(
                    DeviceParamsSettingsData(styleId, textStyleId)
                ),
                "permissionStatus" to "0",
                *(deviceName?.let { arrayOf("deviceName" to it) } ?: emptyArray())
            )
        )

        return if (resp.isSuccessful()) {
            GsonUtils.fromJson(resp.body, BaseRespAnyData::class.java).apply {
                if (!ResponseChecker.needRelogin(this)) return@apply
                Router.jumpToLogin(Utils.getApp(), true, true)
            }
        } else null
    }

    /**
     * A null printRecordId drops its key, and so does an imgUrl that is null or empty, while
     * userId is always sent. For example, printRecordId 42 with imgUrl "" sends only printRecordId
     * "42" and userId.
     */
    suspend fun addPrintRecordFavorite(
        printRecordId: Long?,
        imgUrl: String?
    ): BaseRespAnyData? {
        val resp = ApiClient.post(
            ApiUrls.addPrintRecordFavorite(), mapOf(
                *(printRecordId?.let {
                    arrayOf(
                        "printRecordId" to it.toString()
                    )
                } ?: emptyArray()),
                *(if (!imgUrl.isNullOrEmpty()) {
                    arrayOf(
                        "imageUrl" to imgUrl
                    )
                } else emptyArray()),
                "userId" to (AppConfig.getUserId() ?: ""),
            )
        )
        return if (resp.isSuccessful()) {
            GsonUtils.fromJson(resp.body, BaseRespAnyData::class.java).apply {
                if (!ResponseChecker.needRelogin(this)) return@apply
                Router.jumpToLogin(Utils.getApp(), true, true)
            }
        } else null
    }

    /**
     * Shares its endpoint with removeFavoriteList but sends single-item keys instead of a
     * favoriteIds list. A non-null recordId is sent twice, under id and favoriteRecordId, with the
     * same decimal string; the other two keys follow the same drop-when-absent rule as
     * addPrintRecordFavorite.
     */
    suspend fun removePrintRecordFavorite(
        recordId: Long?,
        printRecordId: Long?,
        imgUrl: String?
    ): PrintRemoveFavoriteRespData? {
        val resp = ApiClient.post(
            ApiUrls.removeFavorite(), mapOf(
                *(recordId?.let {
                    arrayOf(
                        "id" to it.toString(),
                        "favoriteRecordId" to it.toString()
                    )
                } ?: emptyArray()),
                *(printRecordId?.let {
                    arrayOf(
                        "printRecordId" to it.toString()
                    )
                } ?: emptyArray()),
                *(if (!imgUrl.isNullOrEmpty()) {
                    arrayOf(
                        "imageUrl" to imgUrl
                    )
                } else emptyArray()),
                "userId" to (AppConfig.getUserId() ?: ""),
            )
        )

        return if (resp.isSuccessful()) {
            GsonUtils.fromJson(resp.body, PrintRemoveFavoriteRespData::class.java).apply {
                if (!ResponseChecker.needRelogin(this)) return@apply
                Router.jumpToLogin(Utils.getApp(), true, true)
            }
        } else null
    }

    /**
     * Sends a GET whose query map comes from PrintListByUserReqData through reqDataToMapString, so
     * that extension decides how a null deviceId or userQuery is encoded. Because the optional
     * parameters come first, callers that skip them must pass pageNum and pageSize by name.
     */
    suspend fun printListByUser(
        deviceId: String? = null,
        userQuery: String? = null,
        pageNum: Int,
        pageSize: Int,
    ): PrintListByUserRespData? {
        val resp = ApiClient.get(
            ApiUrls.printListByUser(),
                PrintListByUserReqData(
                    userId = AppConfig.getUserId() ?: "",
                    deviceId = deviceId,
                    userQuery = userQuery,
                    pageNum = pageNum,
                    pageSize = pageSize
                ).reqDataToMapString()
        )

        return if (resp.isSuccessful()) {
            GsonUtils.fromJson(resp.body, PrintListByUserRespData::class.java).apply {
                if (!ResponseChecker.needRelogin(this)) return@apply
                Router.jumpToLogin(Utils.getApp(), true, true)
            }
        } else null
    }

    /**
     * Deletion goes out as a GET with the id in the query, and the reply is read as the plain
     * BaseBean.
     */
    suspend fun deletePrintRecord(id: Long): BaseBean? {
        val resp = ApiClient.get(
            ApiUrls.deletePrintRecord(), mapOf(
                "id" to id.toString()
            )
        )

        return if (resp.isSuccessful()) {
            GsonUtils.fromJson(resp.body, BaseBean::class.java).apply {
                if (!ResponseChecker.needRelogin(this)) return@apply
                Router.jumpToLogin(Utils.getApp(), true, true)
            }
        } else null
    }

    /**
     * Posts the whole request object, flattened into a string map by reqDataToMapString; this
     * function adds no user id itself, so any user id has to come from req.
     */
    suspend fun createRaw(req: PrintCreateReqData): PrintCreateRespData? {
        val resp = ApiClient.post(
            ApiUrls.createRaw(), req.reqDataToMapString()
        )

        return if (resp.isSuccessful()) {
            GsonUtils.fromJson(resp.body, PrintCreateRespData::class.java).apply {
                if (!ResponseChecker.needRelogin(this)) return@apply
                Router.jumpToLogin(Utils.getApp(), true, true)
            }
        } else null
    }

    /**
     * Fetches the current user's favorites in a single request with no paging parameters.
     */
    suspend fun printRecordFavoriteList(): PrintRecordFavoriteListRespData? {
        val resp = ApiClient.get(
            ApiUrls.printRecordFavoriteList(), mapOf(
                "userId" to (AppConfig.getUserId() ?: "")
            )
        )

        return if (resp.isSuccessful()) {
            GsonUtils.fromJson(resp.body, PrintRecordFavoriteListRespData::class.java).apply {
                if (!ResponseChecker.needRelogin(this)) return@apply
                Router.jumpToLogin(Utils.getApp(), true, true)
            }
        } else null
    }

    /**
     * Fetches the categories under parentId, which is sent as a decimal string.
     */
    suspend fun enlightenmentDirList(
        parentId: Int,
    ): EnlightenmentCategoryRespData? {
        val resp = ApiClient.get(
            ApiUrls.enlightenmentDirList(), mapOf(
                "parentId" to parentId.toString()
            )
        )

        return if (resp.isSuccessful()) {
            GsonUtils.fromJson(resp.body, EnlightenmentCategoryRespData::class.java).apply {
                if (!ResponseChecker.needRelogin(this)) return@apply
                Router.jumpToLogin(Utils.getApp(), true, true)
            }
        } else null
    }

    /**
     * Pages through the content of one directory; all three numbers are sent as decimal strings,
     * e.g. page 2 of size 10 sends pageNum "2" and pageSize "10".
     */
    suspend fun enlightenmentDirContent(
        dirId: Int,
        pageNum: Int,
        pageSize: Int,
    ): EnlightenmentContentRespData? {
        val resp = ApiClient.get(
            ApiUrls.enlightenmentDirContent(), mapOf(
                "dirId" to dirId.toString(),
                "pageNum" to pageNum.toString(),
                "pageSize" to pageSize.toString()
            )
        )

        return if (resp.isSuccessful()) {
            GsonUtils.fromJson(resp.body, EnlightenmentContentRespData::class.java).apply {
                if (!ResponseChecker.needRelogin(this)) return@apply
                Router.jumpToLogin(Utils.getApp(), true, true)
            }
        } else null
    }

    /**
     * With no arguments it asks for the first page of 20 labels and sends no keyword.
     */
    suspend fun getImageLabelList(
        keyword: String? = null,
        pageNum: Int = 1,
        pageSize: Int = 20,
    ): MemoImageLabelRespData? {
        val resp = ApiClient.get(
            ApiUrls.imageLabelList(), buildMap {
                // Only a null keyword is left out; an empty string is still sent as the keyword
                // value.
                keyword?.let {
                    put("keyword", keyword)
                }
                put("pageNum", pageNum.toString())
                put("pageSize", pageSize.toString())
            }
        )

        return if (resp.isSuccessful()) {
            GsonUtils.fromJson(resp.body, MemoImageLabelRespData::class.java).apply {
                if (!ResponseChecker.needRelogin(this)) return@apply
                Router.jumpToLogin(Utils.getApp(), true, true)
            }
        } else null
    }

    /**
     * Uses the same optional-key pattern as addPrintRecordFavorite but as a GET; when both
     * identifiers are absent, only userId is sent.
     */
    suspend fun printRecordIsFavorite(
        recordId: Long?,
        imgUrl: String? = null,
    ): PrintFavoriteRespData? {
        val resp = ApiClient.get(
            ApiUrls.printRecordIsFavorite(), mapOf(
                *(recordId?.let {
                    arrayOf(
                        "printRecordId" to it.toString()
                    )
                } ?: emptyArray()),
                *(if (!imgUrl.isNullOrEmpty()) {
                    arrayOf(
                        "imageUrl" to imgUrl
                    )
                } else emptyArray()),
                "userId" to (AppConfig.getUserId() ?: "")
            )
        )

        return if (resp.isSuccessful()) {
            GsonUtils.fromJson(resp.body, PrintFavoriteRespData::class.java).apply {
                if (!ResponseChecker.needRelogin(this)) return@apply
                Router.jumpToLogin(Utils.getApp(), true, true)
            }
        } else null
    }

    /**
     * The ids are joined with commas and no spaces, e.g. [3, 7, 9] becomes "3,7,9"; an empty list
     * sends an empty string under favoriteIds.
     */
    suspend fun removeFavoriteList(
        favoriteRecordIds: List<Long>
    ): PrintRemoveFavoriteListRespData? {
        val resp = ApiClient.post(
            ApiUrls.removeFavorite(), mapOf(
                "favoriteIds" to favoriteRecordIds.joinToString(","),
                "userId" to (AppConfig.getUserId() ?: "")
            )
        )

        return if (resp.isSuccessful()) {
            GsonUtils.fromJson(resp.body, PrintRemoveFavoriteListRespData::class.java).apply {
                if (!ResponseChecker.needRelogin(this)) return@apply
                Router.jumpToLogin(Utils.getApp(), true, true)
            }
        } else null
    }

}
