/*
 * Builds every endpoint address for the magic box's HTTP calls by passing a fixed relative path
 * through one private helper, so all addresses get the same prefix and form from UrlUtils. Each
 * function builds its string again on every call; nothing is cached.
 */
package com.bridarex.magicbox.http

import urls.UrlUtils

/** The addresses of the magic box's calls on the vendor API (ServerConfig's base URL). */
object ApiUrls {
    /**
     * Every endpoint goes through here, and each path is written without a leading slash, for
     * example "printer/api/record/createRaw".
     */
    private fun url(path: String) = UrlUtils.doGetUrl(path, 0)

    fun bindBefore() = url("bind/bind/bindBefore")
    fun unbindDevice() = url("bind/bind/unBindDevice")
    fun otaVersion() = url("printer/api/ota/version")
    fun sketch() = url("printer/api/image/sketch")
    fun createVoiceRealtimeSession() = url("printer/api/voice/session")
    fun stickerTextToImage() = url("printer/api/image/sticker")
    fun drawingTextToImage() = url("printer/api/image/drawing")
    fun getDeviceParams() = url("printer/api/device/params")
    fun setupDeviceParams() = url("printer/api/device/setupParams")
    fun addPrintRecordFavorite() = url("printer/api/favorite/add")
    fun removeFavorite() = url("printer/api/favorite/remove")
    fun printRecordFavoriteList() = url("printer/api/favorite/list")
    fun printRecordIsFavorite() = url("printer/api/favorite/isFavorite")
    fun printListByUser() = url("printer/api/record/listByUser")
    fun deletePrintRecord() = url("printer/api/record/delete")
    fun createRaw() = url("printer/api/record/createRaw")
    fun enlightenmentDirList() = url("printer/api/enlightenment/dirList")
    fun enlightenmentDirContent() = url("printer/api/enlightenment/dirContent")
    fun imageLabelList() = url("printer/api/memo/imageLabelList")
}
