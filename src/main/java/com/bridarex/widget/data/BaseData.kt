/*
 * Holds shared constants: paired time and content keys for three categories, a placeholder type
 * label, steps and limits for millilitre, weight and height values, and fixed option lists.
 */
package com.bridarex.widget.data

object BaseData {

    /**
     * Keys come in time/content pairs, one pair each for parenting, outdoor and customize.
     */
    const val LAST_TIME = "parenting_last_time"
    const val LAST_CONTENT = "parenting_last_content"
    const val OUTDOOR_LAST_TIME = "outdoor_last_time"
    const val OUTDOOR_LAST_CONTENT = "outdoor_last_content"
    const val CUSTOMIZE_LAST_TIME = "customize_last_time"
    const val CUSTOMIZE_LAST_CONTENT = "customize_last_content"
    const val DEFAULT_TYPE = "请选择"
    /**
     * Millilitres run from DEFAULT_ML 0 to MAX_ML 500 in steps of 5, which gives 101 values.
     */
    const val STEP_ML = 5
    const val MAX_ML = 500
    const val DEFAULT_ML = 0
    /**
     * Weight from 2.0 to 120.0 kg in 0.01 steps spans 11801 values; height from 45.0 to 220.0 cm
     * spans 17501.
     */
    const val WEIGHT_STEP = 0.01
    const val MIN_WEIGHT_KG = 2.0
    const val MAX_WEIGHT_KG = 120.0
    const val HEIGHT_STEP = 0.01
    const val MIN_HEIGHT_CM = 45.0
    const val MAX_HEIGHT_CM = 220.0

    val MAIN_OPTIONS = listOf("嘘嘘", "臭臭", "嘘嘘+臭臭", "干爽")

    /** 二级-嘘嘘 */
    val SUB1_PEE_OPTIONS = listOf("正常", "黄色", "红色", "浓茶色", "乳白色", "粉色")

    /** 二级-大便 */
    val SUB1_POOP_OPTIONS = listOf(
        "膏状", "泡沫样", "有奶瓣", "有食物残渣", "蛋花样",
        "水样便", "羊屎便", "含血便"
    )

    /** 三级-大便颜色 */
    val SUB2_POOP_OPTIONS = listOf(
        "黄色", "棕色", "红色",
        "黑色", "灰白色", "墨绿色", "绿色"
    )

    // 辅食名称
    val FOOD_LIST = listOf(
        "米粉", "面条", "红薯", "山药", "南瓜", "胡萝卜", "菠菜", "番茄", "土豆",
        "猪肉", "猪肝", "鱼肉", "鸡肉", "牛肉", "虾", "鸡蛋", "苹果", "香蕉", "猕猴桃", "火龙果"
    )
}
