package layouts

import com.bridarex.time_diary.R

/** The layouts of the home tab's fragments that pick theirs through here. */
object FragmentLayouts {

    /** The time diary card of the baby home tab (TimeDiaryFragment). */
    fun getTimeDiaryLayoutId(): Int = R.layout.time_diary_fragment
}
