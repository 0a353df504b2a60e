package com.bridarex.baby2new.data

import com.bridarex.tencent_iot.data.BabyCameraData

/** The state of the baby camera of types 34 and 38 as its replies carry it. */
class Baby2NewData : BabyCameraData()
