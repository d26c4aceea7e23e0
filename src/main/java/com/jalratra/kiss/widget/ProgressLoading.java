/*
 * Shows a modal, centered loading dialog with a light dim behind it, and starts or stops its
 * spinning view along with showing or hiding.
 */
package com.jalratra.kiss.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;

import com.jalratra.kiss.R;
import com.jalratra.kiss.core.RotateLoading;

/**
 * <pre>
 * 模块：全屏加载动画
 * </pre>
 */
public class ProgressLoading extends Dialog {
    private RotateLoading loadingView;

    public ProgressLoading(Context context) {
        super(context, R.style.LightProgressDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading);
        //按返回键不可取消
        this.setCancelable(false);
        //点击dialog以外区域不可取消
        this.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        //居中显示
        lp.gravity = Gravity.CENTER;
        // 遮罩层
        lp.dimAmount = 0.2f;
        this.getWindow().setAttributes(lp);
        // Looked up here rather than in the constructor, since the layout is only set in onCreate.
        loadingView = findViewById(R.id.loading);
    }

    /**
     * 显示进度条
     */
    public void showLoading() {
        // Shown before starting because show runs onCreate the first time, which is what finds the
        // loading view.
        super.show();
        if (loadingView != null) {
            loadingView.start();
        }

    }

    /**
     * 隐藏进度条
     */
    public void hideLoading() {
        super.dismiss();
        // The null check covers a hide called before the dialog was ever shown.
        if (loadingView != null) {
            loadingView.stop();
        }
    }
}
