package com.jalratra.kiss.utilities.photoselect

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.provider.MediaStore
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.File

/**
 * Lets the user pick a photo from the gallery or take one with the camera; the host activity
 * forwards its onActivityResult here, and the handler gets a local copy of the photo.
 */
class SelectPhotoManager {

    companion object {
        const val TYPE_GALLERY = 1
        const val TYPE_CAMERA = 2
        /**
         * Private request codes; the host must pass every result on to onActivityResult.
         */
        private const val REQUEST_GALLERY = 0x5101
        private const val REQUEST_CAMERA = 0x5102
    }

    private var handler: PhotoReadyHandler? = null
    /**
     * Kept from start() for the cache dir and content resolver.
     */
    private var activity: Activity? = null

    fun setPhotoReadyHandler(handler: PhotoReadyHandler) {
        this.handler = handler
    }

    fun start(activity: Activity) {
        this.activity = activity
        AlertDialog.Builder(activity)
            .setItems(arrayOf("从相册选择", "拍照")) { _, which ->
                if (which == 0) {
                    // The gallery returns the chosen image as a content Uri in data.
                    val intent = Intent(Intent.ACTION_PICK).setType("image/*")
                    activity.startActivityForResult(intent, REQUEST_GALLERY)
                } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                    // The camera app may only be started once the permission is granted; tap again then.
                    ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
                } else {
                    // Without EXTRA_OUTPUT, the camera app returns only a small bitmap in the
                    // "data" extra.
                    activity.startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA)
                }
            }
            .show()
    }

    /**
     * Gallery: copies the picked image; camera: saves the returned picture (the "data" bitmap).
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results are ignored until start() has run.
        val act = activity ?: return
        // Cancelled or empty results never reach the handler.
        if (resultCode != Activity.RESULT_OK || data == null) return
        // A timestamped name, so one photo never overwrites another.
        val file = File(act.cacheDir, "photo_${System.currentTimeMillis()}.jpg")
        // Other request codes fall through, so the host may forward every result.
        when (requestCode) {
            REQUEST_GALLERY -> {
                // Without a Uri or a stream, the handler isn't called.
                val uri = data.data ?: return
                val input = act.contentResolver.openInputStream(uri) ?: return
                // use() closes both streams even if the copy throws.
                input.use { i -> file.outputStream().use { i.copyTo(it) } }
                handler?.onPhotoReady(TYPE_GALLERY, file.absolutePath)
            }
            REQUEST_CAMERA -> {
                val bitmap = data.extras?.get("data") as? Bitmap ?: return
                // Saved as JPEG at quality 90.
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                handler?.onPhotoReady(TYPE_CAMERA, file.absolutePath)
            }
        }
    }
}
