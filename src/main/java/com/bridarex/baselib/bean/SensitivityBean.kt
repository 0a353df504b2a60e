package com.bridarex.baselib.bean

/**
 * One choice of a sensitivity list: its title and an optional second line.
 */
class SensitivityBean(val title: String?, val content: String?)
