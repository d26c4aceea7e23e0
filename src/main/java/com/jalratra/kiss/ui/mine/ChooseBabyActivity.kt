/*
 * Lets the signed-in user pick which child to work with. On creation it fetches the child list
 * with the user token and shows each child as a BGABanner page, which this activity fills through
 * fillBannerItem. It then reveals either the empty-state layout or the list layout. Choosing a
 * child sends a replace request, posts EventReplaceChild on RxBus2 for its subscribers and closes
 * the screen. Scanning a QR code first needs the camera permission; the scan result comes back
 * through onActivityResult and is sent to bind a child.
 */
package com.jalratra.kiss.ui.mine

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import cn.bingoogolapple.bgabanner.BGABanner
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.jalratra.kiss.R
import com.jalratra.kiss.controllers.UserManager
import com.jalratra.kiss.core.NormalObserver
import com.jalratra.kiss.core.ioMain
import com.jalratra.kiss.model.ChildrenListResp
import com.jalratra.kiss.model.ScanChildResp
import com.jalratra.kiss.service.UserService
import com.jalratra.kiss.ui.BaseActivity
import com.jalratra.kiss.utilities.DateUtil
import com.jalratra.kiss.utilities.EventReplaceChild
import com.jalratra.kiss.utilities.goSettingDialog
import com.jalratra.kiss.utilities.setThrottleClickListener
import com.jalratra.kiss.utilities.showLongToast
import com.jalratra.kiss.widget.ProgressLoading
import com.tbruyelle.rxpermissions2.RxPermissions
import com.ttsea.jrxbus2.RxBus2
import io.github.xudaojie.qrcodelib.CaptureActivity
import io.reactivex.functions.Consumer
import java.util.Date

class ChooseBabyActivity : BaseActivity(), BGABanner.Adapter<LinearLayout, ChildrenListResp> {
    /**
     * Created on first use, with this activity as its context. The list, replace and scan requests
     * all share this one dialog through their NormalObserver.
     */
    private val loadingDialog: ProgressLoading by lazy {
        ProgressLoading(this)
    }

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, ChooseBabyActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_baby)
        setToolBar("请选择您的宝宝")
        findViewById<Button>(R.id.none_baby_scan_qrcode).setThrottleClickListener(View.OnClickListener {
            scan()
        })
        findViewById<TextView>(R.id.scan_qrcode).setThrottleClickListener(View.OnClickListener {
            // 扫一扫添加宝宝
            scan()
        })
        // Logs out through UserManager and then opens the login screen. This activity is not
        // finished here.
        findViewById<Button>(R.id.change_account).setThrottleClickListener(View.OnClickListener {
            UserManager.getInstance().logOut()
            LoginActivity.start(this)
        })
        val banner = findViewById<BGABanner>(R.id.banner)
        // Registering this activity as the adapter means fillBannerItem binds every page once
        // setData supplies the list.
        banner.setAdapter(this)
        UserService
            .listChildren(UserManager.getInstance().token)
            .compose(ioMain(this))
            .subscribe(object :
                NormalObserver<List<ChildrenListResp>?>(loadingDialog) {
                override fun onSuccess(data: List<ChildrenListResp>?, code: Int, msg: String?, tag: Any?) {
                    // setData runs even when data is null or empty, before the branch below picks
                    // which container to show.
                    banner.setData(
                        R.layout.item_child_choose,
                        data,
                        null
                    )
                    // Only one container is switched to VISIBLE here. The other keeps whatever
                    // visibility the layout gives it.
                    if (data.isNullOrEmpty()) {
                        findViewById<ConstraintLayout>(R.id.none_baby).visibility = View.VISIBLE
                    } else {
                        findViewById<ConstraintLayout>(R.id.has_baby).visibility = View.VISIBLE
                    }
                }
            })
    }

    /**
     * If the camera permission is already granted, the scanner starts at once. Otherwise it is
     * requested: a grant starts the scanner and a denial shows goSettingDialog. Both paths use
     * request code 0, the only code onActivityResult handles.
     */
    private fun scan() {
        if (!RxPermissions(this).isGranted(Manifest.permission.CAMERA)) {
            RxPermissions(this)
                .request(Manifest.permission.CAMERA)
                .subscribe(Consumer<Boolean> { granted ->
                    if (granted) {
                        val intent = Intent(this, CaptureActivity::class.java)
                        startActivityForResult(intent, 0)
                    } else {
                        goSettingDialog()
                    }
                })
        } else {
            val intent = Intent(this, CaptureActivity::class.java)
            startActivityForResult(intent, 0)
        }
    }

    override fun fillBannerItem(
        banner: BGABanner?,
        itemView: LinearLayout?,
        model: ChildrenListResp?,
        position: Int
    ) {
        // A page with no view or no model is left unbound.
        if (itemView == null || model == null) {
            return
        }

        // A failed avatar load shows the round launcher icon instead, circle-cropped like the
        // avatar.
        Glide.with(this)
            .load(model.get_children?.avatar)
            .apply(
                RequestOptions()
                    .circleCrop()
                    .error(R.mipmap.ic_launcher_round)
            )
            .into(itemView.findViewById<ImageView>(R.id.avatar))

        // The text is the name, then "  |  ", then the age from DateUtil.getAge for today's date.
        // For example, "Tom" becomes "Tom  |  " plus that age string. A null name shows as "null"
        // because String?.plus is used.
        if (model.get_children?.birthday != null) {
            itemView.findViewById<TextView>(R.id.name_and_age).text =
                model.get_children?.name.plus(
                    "  |  ".plus(
                        DateUtil.getAge(
                            model.get_children?.birthday, DateUtil.getDateFormat(
                                Date()
                            )
                        )
                    )
                )
        } else {
            // Without a birthday only the name is shown, and a null name appears as the text
            // "null".
            itemView.findViewById<TextView>(R.id.name_and_age).text = model.get_children?.name.toString()
        }

        // Shows the last level in get_level. An empty list gives null, which leaves the label
        // blank.
        itemView.findViewById<TextView>(R.id.level_name).text = model.get_level.lastOrNull()?.name
        // A null ended_at shows as "null结束学习".
        itemView.findViewById<TextView>(R.id.end_date).text =
            model.get_children?.ended_at.toString() + "结束学习"

        val chooseBaby = itemView.findViewById<View>(R.id.choose_baby)

        // Each page's listener captures its own model, so the replace request sends that page's
        // child_id. On success, the event is posted before finish closes the screen.
        chooseBaby.setThrottleClickListener(View.OnClickListener {
            UserService
                .replaceChild(UserManager.getInstance().token, model.child_id)
                .compose(ioMain(this))
                .subscribe(object : NormalObserver<Any?>(loadingDialog) {
                    override fun onSuccess(data: Any?, code: Int, msg: String?, tag: Any?) {
                        RxBus2.getInstance().post(EventReplaceChild)
                        finish()
                    }
                })
        })
    }

    /**
     * Only a RESULT_OK result with request code 0 is handled. The scanned text is read from the
     * "result" extra.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            resultCode == RESULT_OK -> when (requestCode) {
                0 -> {
                    val bundle = data?.extras
                    // 扫描到的内容
                    val scanResult = bundle?.getString("result")
                    // 识别后 接口调用
                    UserService.scanChild(UserManager.getInstance().token, scanResult!!)
                        .compose(ioMain(this))
                        .subscribe(object : NormalObserver<ScanChildResp?>(loadingDialog) {
                            // Success only shows a toast. The banner list is not fetched again
                            // here.
                            override fun onSuccess(data: ScanChildResp?, code: Int, msg: String?, tag: Any?) {
                                this@ChooseBabyActivity.showLongToast("绑定宝宝成功")
                            }
                        })
                }
            }
        }
    }
}
