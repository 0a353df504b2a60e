package com.bridarex.magicbox.ui.activity

import coroutine.withMainContext
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay

/**
 * Waits two seconds, then applies the write-data status on the main context, where view updates
 * belong.
 */
private suspend fun writeDataStatusDelay(activity: MagicBoxPrintDetailActivity) {
    delay(2.toDuration(DurationUnit.SECONDS))
    withMainContext { updateWriteDataStatus(activity) }
}
