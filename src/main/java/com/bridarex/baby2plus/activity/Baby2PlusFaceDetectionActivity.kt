package com.bridarex.baby2plus.activity

import com.bridarex.baby2.activity.Baby2FaceDetectionActivity
import com.bridarex.baby2plus.base.Baby2PlusApp

/**
 * Face-cover detection page of this camera (opened as the face monitor too): baby2's page, on this
 * module's camera link and state.
 */
class Baby2PlusFaceDetectionActivity : Baby2FaceDetectionActivity() {
    override val cameraApp = Baby2PlusApp
}
