/*
 * Immutable pair of an age label and a value, both kept as strings.
 */
package com.bridarex.height_weight.bean

data class ValueData (val age:String,val value:String)
