package com.jalratra.kiss.utilities.photoselect

/**
 * Receives a chosen photo: [photoType] is SelectPhotoManager.TYPE_GALLERY (1) or TYPE_CAMERA (2),
 * [localPath] a copy of the photo in the app's cache dir.
 */
fun interface PhotoReadyHandler {
    /**
     * Each photo arrives as a new cache file named by its timestamp.
     */
    fun onPhotoReady(photoType: Int, localPath: String)
}
