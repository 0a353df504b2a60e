/*
 * Builds the option lists and lookup tables that the diary screens read, taking localized strings,
 * drawables and colors from the given Activity's resources on every call. The object holds no
 * state, so each call re-reads the resources and returns a new list or map. The list builders fix
 * positions that callers can index into. The get* lookups rebuild the same tables to turn a stored
 * display text back into a color or a position, so each builder and its matching lookup must keep
 * the same entries in the same order. getStatisticsNameByType alone uses no resources and maps the
 * type keys that initEventData also uses.
 */
package com.bridarex.feed_diary.data

import android.app.Activity
import android.graphics.drawable.Drawable
import com.bridarex.feed_diary.R
import java.util.ArrayList
import java.util.HashMap

object Manager {

    /**
     * Density 0 asks for the drawable at the resources' current screen density, and the null theme
     * means theme attributes inside the drawable are not resolved against any theme.
     */
    private fun getDrawable(activity: Activity, value: Int): Drawable? {
        return activity.resources.getDrawableForDensity(value, 0, null)
    }

    private fun getString(activity: Activity, value: Int): String {
        return activity.resources.getString(value)
    }

    /**
     * Entries stay in this display order. The first string of each entry matches a key in
     * getStatisticsNameByType's map, so renaming one here leaves that lookup returning null unless
     * the map is changed too.
     */
    fun initEventData(activity: Activity): List<EventRecordData> {
        val eventData = mutableListOf<EventRecordData>()
        eventData.add(EventRecordData("Breastfeeding", getDrawable(activity, R.drawable.diary_mother_milk),getString(activity, R.string.diary_mother_milk)))
        eventData.add(EventRecordData("Bottlefeeding",getDrawable(activity, R.drawable.diary_bottle_milk),getString(activity, R.string.diary_bottle_milk)))
        eventData.add(EventRecordData("Powderedmilk", getDrawable(activity, R.drawable.diary_power_milk),getString(activity, R.string.diary_power_milk)))
        eventData.add(EventRecordData("Complementaryfood", getDrawable(activity, R.drawable.diary_food),getString(activity, R.string.diary_food)))
        eventData.add(EventRecordData("Diapers", getDrawable(activity, R.drawable.diary_diaper),getString(activity, R.string.diary_diaper)))
        eventData.add(EventRecordData("Heightweight", getDrawable(activity, R.drawable.diary_hei_wei),getString(activity, R.string.diary_hei_wei)))
        eventData.add(EventRecordData("OutdoorActivity", getDrawable(activity, R.drawable.diary_action),getString(activity, R.string.diary_action)))
        eventData.add(EventRecordData("Parentingdiary", getDrawable(activity, R.drawable.diary_diary),getString(activity, R.string.diary_diary)))
        eventData.add(EventRecordData("Custom", getDrawable(activity, R.drawable.diary_custom),getString(activity, R.string.diary_custom)))
        return eventData
    }

    /**
     * Complementary food names in display order. Nothing here maps a name back to a position, so
     * reordering affects only how the list is shown.
     */
    fun initTypeData(activity: Activity): List<String> {
        val foodList = mutableListOf<String>()
        foodList.add(activity.resources.getString(R.string.diary_rice_noodles))
        foodList.add(activity.resources.getString(R.string.diary_noodle))
        foodList.add(activity.resources.getString(R.string.diary_sweet_potato))
        foodList.add(activity.resources.getString(R.string.diary_yam))
        foodList.add(activity.resources.getString(R.string.diary_pumpkin))
        foodList.add(activity.resources.getString(R.string.diary_carrot))
        foodList.add(activity.resources.getString(R.string.diary_spinach))
        foodList.add(activity.resources.getString(R.string.diary_tomato))
        foodList.add(activity.resources.getString(R.string.diary_potato))
        foodList.add(activity.resources.getString(R.string.diary_pork))
        foodList.add(activity.resources.getString(R.string.diary_pig_liver))
        foodList.add(activity.resources.getString(R.string.diary_fish))
        foodList.add(activity.resources.getString(R.string.diary_chicken))
        foodList.add(activity.resources.getString(R.string.diary_beef))
        foodList.add(activity.resources.getString(R.string.diary_shrimp))
        foodList.add(activity.resources.getString(R.string.diary_Eggs))
        foodList.add(activity.resources.getString(R.string.diary_apple))
        foodList.add(activity.resources.getString(R.string.diary_banana))
        foodList.add(activity.resources.getString(R.string.diary_kiwifruit))
        foodList.add(activity.resources.getString(R.string.diary_dragon_fruit))
        return foodList
    }

    /**
     * The range 0..90 is inclusive, so the list has 91 entries and index i holds "i分钟". For
     * example, index 15 is "15分钟" and the last index, 90, is "90分钟".
     */
    fun initTimesData(): List<String> {
        val array = mutableListOf<String>()
        for (item in 0..90){
            array.add("${item}分钟")
        }
        return array
    }

    /**
     * Counting from 0 to 500 in steps of 5 gives 101 entries, and index i holds i*5. For example,
     * index 30 is "150ml" and index 100 is "500ml". To find the position of a volume, divide it by
     * 5.
     */
    fun initMilkVolumeData(): List<String> {
        val list = mutableListOf<String>()
        for (item in 0..500 step 5){
            list.add("${item}ml")
        }
        return list
    }

    /**
     * The third entry is the pee and poop texts joined with "+". getDiaperStatusIndex builds the
     * same four entries in the same order, so any change here must be made there too, or the
     * indexes it returns will point at the wrong option.
     */
    fun initDiaperStatusData(activity: Activity): List<String> {
        val statusList = mutableListOf<String>()
        statusList.add(activity.resources.getString(R.string.diary_pee))
        statusList.add(activity.resources.getString(R.string.diary_poop))
        statusList.add(activity.resources.getString(R.string.diary_pee)+"+"+activity.resources.getString(R.string.diary_poop))
        statusList.add(activity.resources.getString(R.string.diary_diaper_dry))
        return statusList
    }

    fun initPoopVolumeData(activity: Activity): List<String> {
        val list = mutableListOf<String>()
        list.add(activity.resources.getString((R.string.diary_poop_volume_less)))
        list.add(activity.resources.getString((R.string.diary_poop_volume_normal)))
        list.add(activity.resources.getString((R.string.diary_poop_volume_many)))
        return list
    }

    /**
     * Each pair holds a display name and a resolved color int. The getColor calls pass a null
     * theme. getPeeColor rebuilds these same six name-to-color entries, so the two must change
     * together.
     */
    fun initPeeColors(activity: Activity): ArrayList<Pair<String, Int>> {
        val colorList = arrayListOf<Pair<String, Int>>()
        colorList.add(Pair(activity.resources.getString(R.string.diary_pee_white),activity.resources.getColor(R.color.diary_pee_white, null)))
        colorList.add(Pair(activity.resources.getString(R.string.diary_pee_pink),activity.resources.getColor(R.color.diary_pee_pink, null)))
        colorList.add(Pair(activity.resources.getString(R.string.diary_pee_normal),activity.resources.getColor(R.color.diary_pee_normal, null)))
        colorList.add(Pair(activity.resources.getString(R.string.diary_pee_yellow),activity.resources.getColor(R.color.diary_pee_yellow, null)))
        colorList.add(Pair(activity.resources.getString(R.string.diary_pee_red),activity.resources.getColor(R.color.diary_pee_red, null)))
        colorList.add(Pair(activity.resources.getString(R.string.diary_pee_tea),activity.resources.getColor(R.color.diary_pee_tea, null)))
        return colorList
    }

    /**
     * The yellow and red entries reuse the pee string and color resources, and the brown entry
     * takes the diary_pee_tea color, so those three colors equal their pee counterparts.
     * getPoopColor holds the same seven entries and must stay in step with this list.
     */
    fun initPoopColors(activity: Activity): ArrayList<Pair<String, Int>> {
        val colorList = arrayListOf<Pair<String, Int>>()
        colorList.add(Pair(activity.resources.getString(R.string.diary_poop_dark_green),activity.resources.getColor(R.color.diary_poop_dark_green, null)))
        colorList.add(Pair(activity.resources.getString(R.string.diary_poop_green),activity.resources.getColor(R.color.diary_poop_green, null)))
        colorList.add(Pair(activity.resources.getString(R.string.diary_pee_yellow),activity.resources.getColor(R.color.diary_pee_yellow, null)))
        colorList.add(Pair(activity.resources.getString(R.string.diary_poop_brown),activity.resources.getColor(R.color.diary_pee_tea, null)))
        colorList.add(Pair(activity.resources.getString(R.string.diary_pee_red),activity.resources.getColor(R.color.diary_pee_red, null)))
        colorList.add(Pair(activity.resources.getString(R.string.diary_poop_black),activity.resources.getColor(R.color.diary_poop_black, null)))
        colorList.add(Pair(activity.resources.getString(R.string.diary_poop_gray),activity.resources.getColor(R.color.diary_poop_gray, null)))
        return colorList
    }

    /**
     * Poop texture options in display order. No lookup here converts them back to a position.
     */
    fun initPoopStatusData(activity: Activity): List<String> {
        val statusList = mutableListOf<String>()
        statusList.add(activity.resources.getString(R.string.diary_poop_creamy))
        statusList.add(activity.resources.getString(R.string.diary_poop_foam))
        statusList.add(activity.resources.getString(R.string.diary_poop_milk_flap))
        statusList.add(activity.resources.getString(R.string.diary_poop_food_residue))
        statusList.add(activity.resources.getString(R.string.diary_poop_egg_shape))
        statusList.add(activity.resources.getString(R.string.diary_poop_watery_stool))
        statusList.add(activity.resources.getString(R.string.diary_poop_sheep_feces))
        statusList.add(activity.resources.getString(R.string.diary_poop_bloody_stool))
        return statusList
    }

    /**
     * The map is rebuilt on each call and looked up by exact display text. Any name that is not
     * one of the six texts returns null, and text saved while another language was active may not
     * match. If two resources resolved to the same text, the later put would replace the earlier
     * color.
     */
    fun getPeeColor(activity: Activity, colorName:String): Int? {
        val colorMap = HashMap<String, Int>()
        colorMap[activity.resources.getString(R.string.diary_pee_white)] = activity.resources.getColor(R.color.diary_pee_white, null)
        colorMap[activity.resources.getString(R.string.diary_pee_pink)] = activity.resources.getColor(R.color.diary_pee_pink, null)
        colorMap[activity.resources.getString(R.string.diary_pee_normal)] = activity.resources.getColor(R.color.diary_pee_normal, null)
        colorMap[activity.resources.getString(R.string.diary_pee_yellow)] = activity.resources.getColor(R.color.diary_pee_yellow, null)
        colorMap[activity.resources.getString(R.string.diary_pee_red)] = activity.resources.getColor(R.color.diary_pee_red, null)
        colorMap[activity.resources.getString(R.string.diary_pee_tea)] = activity.resources.getColor(R.color.diary_pee_tea, null)
        return colorMap[colorName]
    }

    /**
     * The keys are the same texts that initPoopColors lists, so any name picked from that list
     * resolves to a non-null color. Any other text returns null.
     */
    fun getPoopColor(activity: Activity, colorName:String): Int? {
        val colorMap = HashMap<String, Int>()
        colorMap[activity.resources.getString(R.string.diary_poop_dark_green)] = activity.resources.getColor(R.color.diary_poop_dark_green, null)
        colorMap[activity.resources.getString(R.string.diary_poop_green)] = activity.resources.getColor(R.color.diary_poop_green, null)
        colorMap[activity.resources.getString(R.string.diary_pee_yellow)] = activity.resources.getColor(R.color.diary_pee_yellow, null)
        colorMap[activity.resources.getString(R.string.diary_poop_brown)] = activity.resources.getColor(R.color.diary_pee_tea, null)
        colorMap[activity.resources.getString(R.string.diary_pee_red)] = activity.resources.getColor(R.color.diary_pee_red, null)
        colorMap[activity.resources.getString(R.string.diary_poop_black)] = activity.resources.getColor(R.color.diary_poop_black, null)
        colorMap[activity.resources.getString(R.string.diary_poop_gray)] = activity.resources.getColor(R.color.diary_poop_gray, null)
        return colorMap[colorName]
    }

    /**
     * indexOf returns the first matching position, or -1 when status is not one of the four texts.
     * For example, the combined "pee+poop" text gives 2, and a dry-diaper text gives 3.
     */
    fun getDiaperStatusIndex(activity: Activity, status: String): Int {
        val statusList = mutableListOf<String>()
        statusList.add(activity.resources.getString(R.string.diary_pee))
        statusList.add(activity.resources.getString(R.string.diary_poop))
        statusList.add(activity.resources.getString(R.string.diary_pee)+"+"+activity.resources.getString(R.string.diary_poop))
        statusList.add(activity.resources.getString(R.string.diary_diaper_dry))
        return statusList.indexOf(status)
    }

    /**
     * Maps a record type to its display name and statistics unit.
     */
    fun getStatisticsNameByType(type:String): Pair<String, String>? {
        // The first value is a fixed Chinese display name and not a string resource, so it does
        // not follow the app's language. The second value is the unit. Breastfeeding and Sleep use
        // the same "分钟" suffix as initTimesData, and the two milk types use the "ml" of
        // initMilkVolumeData. The map also has keys such as "Sleep", "Temperature", "Urinate" and
        // "Shit" that initEventData does not list. Any unknown type returns null.
        val nameMap = HashMap<String, Pair<String, String>>()
        nameMap["Bottlefeeding"] = Pair("瓶喂", "ml")
        nameMap["Breastfeeding"] = Pair("亲喂", "分钟")
        nameMap["Powderedmilk"] = Pair("奶粉", "ml")
        nameMap["Complementaryfood"] = Pair("辅食", "次")
        nameMap["Custom"] = Pair("自定义", "次")
        nameMap["Diapers"] = Pair("换尿布", "片")
        nameMap["Heightweight"] = Pair("身高体重", "次")
        nameMap["OutdoorActivity"] = Pair("户外活动", "次")
        nameMap["Shit"] = Pair("臭臭", "次")
        nameMap["Temperature"] = Pair("体温", "次")
        nameMap["Urinate"] = Pair("嘘嘘", "次")
        nameMap["Parentingdiary"] = Pair("育儿日记", "次")
        nameMap["Sleep"] = Pair("睡眠", "分钟")
        return nameMap[type]
    }
}
