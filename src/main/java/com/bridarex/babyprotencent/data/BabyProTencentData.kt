package com.bridarex.babyprotencent.data

import com.bridarex.tencent_iot.data.BabyCameraData

/** The state of the baby camera of type 32 as its replies carry it. */
class BabyProTencentData : BabyCameraData()
