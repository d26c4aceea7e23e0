/*
 * Collects a new user's child profile (name, sex, birthday, years of English study and an avatar
 * photo) and submits it, or binds an existing child by scanning a QR code instead. Clicks and the
 * picker, dialogs and photo handler write the choices into the activity's private fields. Saving
 * checks those fields, uploads the photo and, only on upload success, sends the profile with the
 * returned image URL before closing. Scan results come back through onActivityResult under request
 * code 0, which also forwards every result to the photo manager.
 */
package com.jalratra.kiss.ui.mine

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.jalratra.kiss.R
import com.jalratra.kiss.controllers.UserManager
import com.jalratra.kiss.core.NormalObserver
import com.jalratra.kiss.core.ioMain
import com.jalratra.kiss.model.ScanChildResp
import com.jalratra.kiss.model.UploadResp
import com.jalratra.kiss.service.UserService
import com.jalratra.kiss.ui.BaseActivity
import com.jalratra.kiss.utilities.goSettingDialog
import com.jalratra.kiss.utilities.setThrottleClickListener
import com.jalratra.kiss.utilities.showLongToast
import com.jalratra.kiss.utilities.photoselect.PhotoReadyHandler
import com.jalratra.kiss.utilities.photoselect.SelectPhotoManager
import com.jalratra.kiss.widget.ProgressLoading
import com.tbruyelle.rxpermissions2.RxPermissions

import io.github.xudaojie.qrcodelib.CaptureActivity

import java.io.File
import java.util.Calendar

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * 新用户补充信息界面
 */
class NewUserEditProfileActivity : BaseActivity() {

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, NewUserEditProfileActivity::class.java))
        }
    }

    /**
     * Starts at 1, the same value the male radio button sets, so it is sent as is if the user
     * never touches the group.
     */
    private var sex = 1
    private var birthday = ""
    /**
     * Zero means no choice yet; saveInfo refuses to submit until the dialog has set 1 to 3.
     */
    private var childYears = 0
    /**
     * Stays empty until the photo handler receives a camera or gallery result, and saveInfo
     * requires it to be non-empty.
     */
    private var photoLocalPath = ""
    private var name = ""
    /**
     * Created on first use and shared by the scan, upload and save observers.
     */
    private val loadingDialog: ProgressLoading by lazy {
        ProgressLoading(this)
    }

    private val selectPhotoManager = SelectPhotoManager()
    /**
     * Each of these getters calls findViewById again on every access; nothing is cached.
     */
    private val baby_avatar: ImageView get() = findViewById(R.id.baby_avatar)
    private val sex_group: RadioGroup get() = findViewById(R.id.sex_group)
    private val birthday_choose: TextView get() = findViewById(R.id.birthday_choose)
    private val skip_btn: View get() = findViewById(R.id.skip_btn)
    private val learn_english_choose: TextView get() = findViewById(R.id.learn_english_choose)
    private val save_btn: View get() = findViewById(R.id.save_btn)
    private val scan_qrcode: View get() = findViewById(R.id.scan_qrcode)
    private val name_et: EditText get() = findViewById(R.id.name_et)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_user_edit_profile)
        // Registered before any click can start the picker; results of any other photo type are
        // ignored and leave the path unchanged.
        selectPhotoManager.setPhotoReadyHandler(PhotoReadyHandler { photoType, localPath ->
            if (photoType == SelectPhotoManager.TYPE_CAMERA || photoType == SelectPhotoManager.TYPE_GALLERY) {
                photoLocalPath = localPath
                Glide.with(this@NewUserEditProfileActivity).load(photoLocalPath).apply(RequestOptions().circleCrop()).into(baby_avatar)
            }
        })
        setToolBar("填写资料")
        sex_group.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.checked_male -> sex = 1
                R.id.checked_female -> sex = 2
            }
        }
        birthday_choose.setThrottleClickListener(View.OnClickListener {
            showDatePicker()
        })
        skip_btn.setThrottleClickListener(View.OnClickListener {
            finish()
        })
        learn_english_choose.setThrottleClickListener(View.OnClickListener {
            val listItems = arrayOf<String>("零基础", "一年", "两年")
            val alertBuilder = AlertDialog.Builder(this)
            alertBuilder.setItems(listItems) { dialog, which ->
                childYears = which + 1
                learn_english_choose.text = when (childYears) {
                    1 -> "零基础"
                    2 -> "一年"
                    3 -> "两年"
                    else -> ""
                }
            }
            // Dismissing the list without picking a row leaves childYears and the label unchanged.
            alertBuilder.show().setCanceledOnTouchOutside(true)
        })
        save_btn.setThrottleClickListener(View.OnClickListener {
            saveInfo()
        })
        baby_avatar.setThrottleClickListener(View.OnClickListener {
            selectPhotoManager.start(this)
        })
        scan_qrcode.setThrottleClickListener(View.OnClickListener {
            scan()
        })
    }

    private fun scan() {
        // With the camera permission already granted, the scanner opens at once; otherwise it
        // opens only if the request is granted, and a denial shows the dialog pointing to system
        // settings.
        if (!RxPermissions(this).isGranted(Manifest.permission.CAMERA)) {
            RxPermissions(this).request(Manifest.permission.CAMERA)
                .subscribe {
                    if (it) {
                        val intent = Intent(this, CaptureActivity::class.java)
                        startActivityForResult(intent, 0)
                    } else {
                        goSettingDialog(this)
                    }
                }
        } else {
            val intent = Intent(this, CaptureActivity::class.java)
            startActivityForResult(intent, 0)
        }
    }

    private fun saveInfo() {
        name = name_et.text.toString()
        // Sex is not checked because it always has a value; an empty name, birthday or photo path,
        // or childYears 0, gives only the toast.
        if (name.isNotEmpty() && birthday.isNotEmpty() && photoLocalPath.isNotEmpty() && childYears > 0) {
            // The upload runs first; saveBaby is called only from the upload's success path, with
            // the server's URL.
            uploadImg {
                saveBaby(it)
            }
        } else {
            showLongToast(this, "请完整填写信息再提交")
        }
    }

    private fun showDatePicker() {
        val currentDate = Calendar.getInstance()
        val year = currentDate.get(Calendar.YEAR)
        val month = currentDate.get(Calendar.MONTH)
        // The picker opens on today's date.
        val day = currentDate.get(Calendar.DAY_OF_MONTH)

        val dialog = DatePickerDialog(this, DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            birthday = "$year-${month + 1}-$dayOfMonth"
            birthday_choose.text = birthday
        }, year, month, day)
        dialog.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded before the scan check, so the photo manager sees every result, whatever its
        // request code.
        selectPhotoManager.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            // Reads the decoded QR text from the "result" extra.
            val result = data?.extras?.getString("result")!!
            // Sends the user's token with the scanned text; success only shows a toast and leaves
            // the screen open.
            UserService.scanChild(UserManager.getInstance().token, result).compose(ioMain(this))
                .subscribe(object : NormalObserver<ScanChildResp>(loadingDialog) {
                    override fun onSuccess(data: ScanChildResp?, code: Int, msg: String?, tag: Any?) {
                        showLongToast(this@NewUserEditProfileActivity, "绑定宝宝成功")
                    }
                })
        }
    }

    private fun uploadImg(block: (imgUrl: String) -> Unit) {
        val file = File(photoLocalPath)
        // Defaults to JPEG: a "jpg" extension keeps it, "png" switches to PNG, and any other
        // extension (for example "webp", or "PNG" since the comparison is case-sensitive) is sent
        // as JPEG.
        var mimeType = "image/jpeg"
        if (file.extension == "jpg") {
            mimeType = "image/jpeg"
        } else if (file.extension == "png") {
            mimeType = "image/png"
        }


        val mediaType = MediaType.get(mimeType)
        val requestBody = RequestBody.create(mediaType, file)
        // The file goes in a multipart field named "file", under its local file name.
        val part = MultipartBody.Part.createFormData("file", file.name, requestBody)
        UserService.uploadFile(part).compose(ioMain(this))
            .subscribe(object : NormalObserver<UploadResp>(loadingDialog) {
                override fun onSuccess(data: UploadResp?, code: Int, msg: String?, tag: Any?) {
                    // A null response body skips the callback, so the profile is not saved.
                    if (data != null) {
                        block(data.url)
                    }
                }
            })
    }

    private fun saveBaby(imgUrl: String) {
        // Sends the current field values, with the uploaded image URL in place of the local path.
        UserService.userComplete(
            UserManager.getInstance().token, sex, name, birthday, childYears, imgUrl
        ).compose(ioMain(this))
            .subscribe(object : NormalObserver<Any?>(loadingDialog) {
                override fun onSuccess(data: Any?, code: Int, msg: String?, tag: Any?) {
                    showLongToast(this@NewUserEditProfileActivity, "完善宝宝信息成功")
                    // The screen closes only after the profile call succeeds.
                    finish()
                }
            })
    }
}
