package com.bridarex.device.data

import java.util.ArrayList

// 定义数据类
data class DeviceAccessRecordsData(
    val date: String,
    val data: ArrayList<DeviceAccessData>
)
