package obmetix

import com.tencent.mmkv.MMKV

/**
 * The time-capsule (ObmeTix) state of the signed-in user, in the default MMKV under the keys that
 * com.bridarex.time_diary.manager.CapsuleUtils reads.
 */
object ObmeTixFiles {

    /** The video application in progress; "##-1" for none. */
    fun setKey(key: String) {
        MMKV.defaultMMKV().encode("isObmeTixVideoApply", key)
    }

    /** The baby whose capsule record the reminder dialog is about; "" for none. */
    fun setPath(path: String) {
        MMKV.defaultMMKV().encode("shouldShowObmeTixDialog", path)
    }

    /** Whether the other babies' capsules are shown too. */
    fun setSyncEnabled(enabled: Boolean) {
        MMKV.defaultMMKV().encode("setShowOtherBaby", enabled)
    }
}
