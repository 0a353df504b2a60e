package com.bridarex.baby2new.activity

import com.bridarex.baby2.activity.Baby2FaceDetectionActivity
import com.bridarex.baby2new.base.Baby2NewApp

/**
 * Face-cover detection page of this camera (opened as the face monitor too): baby2's page, on this
 * module's camera link and state.
 */
class Baby2NewFaceDetectionActivity : Baby2FaceDetectionActivity() {
    override val cameraApp = Baby2NewApp
}
