package com.bridarex.magicbox.app

import ble.BleConnectionManager

/** What the box's pages share beyond one screen. */
class MagicBoxApplication private constructor() {

    /** The BLE link to a box stays open after a page closes while it is connected (later pages print over it). */
    fun keepBleConnection(): Boolean = BleConnectionManager.isConnected()

    companion object {
        private val instance = MagicBoxApplication()

        fun instance(): MagicBoxApplication = instance
    }
}
