package com.bridarex.feed_diary.data

/**
 * Every field defaults to an empty string rather than null, so an unset value reads as "". Numeric
 * values such as height, weight, temperature and the durations are held as text too.
 */
class RecordData {

    /**
     *
     * 人的ID
     */
    var userId: String = ""

    /*
    Child's ID
     */

    var babyId: String = ""

    /**
     *
     * Item type
     */
    var type: String = ""

    /**
     *
     * Start time
     */
    var startTime: String = ""

    /*
    End time
     */

    var endTime: String = ""

    /**
     *
     * Complementary food category
     */

    var babyFood: String = ""

    /**
     *
     * Value
     */

    var value: String = ""

    /*
    On the left
     */

    var leftDuration: String = ""

    /*
On the right
 */


    var rightDuration: String = ""

    /*
    shape
     */
    var shape: String = ""

    /*
    Nappy details
     */


    var diapersState: String = ""


    /**
     * Colour label as text, like urinationColor.
     */
    var shitColor: String = ""

    /*
    shitSize
     */


    var shitSize: String = ""

    /*
    temperature
    */

    var temperature: String = ""

    /*
    Urination color
     */


    var urinationColor: String = ""

    /*
    height
     */

    var height: String = ""

    /*
    weight
     */

    var weight: String = ""

    /*
    title
     */

    var title: String = ""

    /*
    img
     */

    var img: String = ""

    /*
    Remark
     */

    var remarks: String = ""

    /*
    mid
     */

    var mId: String = ""

    /**
     *
     * ID of the user who last updated the record
     */
    var lastUpdateUserId: String = ""
}
