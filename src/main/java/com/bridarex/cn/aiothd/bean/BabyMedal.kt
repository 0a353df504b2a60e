package com.bridarex.cn.aiothd.bean

/**
 * The baby medals (order/baby/getBabyDecoration).
 */
class BabyMedal(val is_success: Int, val msg: String?, val data: List<BabyMedalData>)

/**
 * One medal: the age milestone it marks, keyed as BabyMedalRepo.getAgeMilestones keys them ("3.5",
 * "1.0" ... "12.0"), and its picture's object name.
 */
class BabyMedalData(val month: String?, val coverImg: String?)
