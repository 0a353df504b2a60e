/*
 * Groups four age-value lists: height and weight, each split into man and woman.
 */
package com.bridarex.height_weight.bean

data class WeiHeiData (val man_height:MutableList<ValueData>, val man_weight:MutableList<ValueData>, val woman_height:MutableList<ValueData>, val woman_weight:MutableList<ValueData>)
