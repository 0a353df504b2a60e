package com.bridarex.cn.aiothd.bean

/**
 * One product the user can add (user/hmbb/product/list): its product id, which picks the pairing
 * guide, its device type, which picks the group it is listed in, and its small picture.
 */
class AddDeviceResMsgBean(val productId: String = "", val deviceType: Int = 0, val smallImg: String = "")
