package com.bridarex.baby3.activity

import com.bridarex.baby2.activity.Baby2FaceDetectionActivity
import com.bridarex.baby3.base.Baby3App

/**
 * Face-cover detection page of this camera (opened as the face monitor too): baby2's page, on this
 * module's camera link and state.
 */
class Baby3FaceDetectionActivity : Baby2FaceDetectionActivity() {
    override val cameraApp = Baby3App
}
