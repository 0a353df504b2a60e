package com.bridarex.baby2.data

import com.bridarex.tencent_iot.data.BabyCameraData

/** The state of the baby camera of type 30 as its replies carry it. */
class Baby2Data : BabyCameraData()
