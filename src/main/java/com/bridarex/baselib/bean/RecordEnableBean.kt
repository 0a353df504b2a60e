/*
 * Plain class without generated equals, holding a nullable Int Value and a nullable Long
 * LastUpdate.
 */
package com.bridarex.baselib.bean

class RecordEnableBean(val Value: Int?, val LastUpdate: Long?)
