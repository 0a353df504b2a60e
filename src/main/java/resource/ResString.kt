package resource

/** The string of this id (R.string.x.getResString()), as the smart frame's helpers read it. */
fun Int.getResString(): String = ResourceUtils.getString(this)

/** The colour of this id (R.color.x.getResColor()). */
fun Int.getResColor(): Int = ResourceUtils.getColor(this)
