package com.jalratra.kiss.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalratra.kiss.R;

import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 * 描述：手机号验证码输入框
 * </pre>
 */
public class PhoneCode extends RelativeLayout {
    private Context context;
    //默认输入4位
    private List<String> codes = new ArrayList<>();
    //验证码文本内容
    private TextView tv_code1, tv_code2, tv_code3, tv_code4;
    //输入框
    private EditText et_code;
    //监听回调
    private OnInputListener onInputListener;
    private InputMethodManager imm;

    public PhoneCode(Context context) {
        super(context);
        this.context = context;
        loadView();
    }

    public PhoneCode(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        loadView();
    }

    /**
     * 描述：初始化View
     */
    private void loadView() {
        //获取软键盘管理器
        imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = LayoutInflater.from(context).inflate(R.layout.phone_code, this);
        //初始化View
        initView(view);
        initEvent();
    }

    private void initView(View view) {
        tv_code1 = view.findViewById(R.id.tv_code1);
        tv_code2 = view.findViewById(R.id.tv_code2);
        tv_code3 = view.findViewById(R.id.tv_code3);
        tv_code4 = view.findViewById(R.id.tv_code4);
        et_code = view.findViewById(R.id.et_code);
    }

    /**
     * 描述：输入监听
     */
    private void initEvent() {
        // The EditText only collects input. Each entry is moved into codes and the field is
        // cleared, so the field itself stays empty.
        et_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null && s.length() > 0) {
                    // Clearing fires afterTextChanged again with empty text, and the length check
                    // stops that from looping. Input beyond four entries is dropped.
                    et_code.setText("");
                    if (codes.size() < 4) {
                        // The whole change is stored as one entry, so pasted "12" fills one slot.
                        codes.add(s.toString());
                        showCode();
                    }
                }
            }
        });

        et_code.setOnKeyListener(new View.OnKeyListener() {
            /**
             * Called when a hardware key is dispatched to a view. This allows listeners to
             * get a chance to respond before the target view.
             * <p>Key presses in software keyboards will generally NOT trigger this method,
             * although some may elect to do so in some situations. Do not assume a
             * software input method has to be key-based; even if it is, it may use key presses
             * in a different way than you expect, so there is no way to reliably catch soft
             * input key presses.
             *
             * @param v       The view the key has been dispatched to.
             * @param keyCode The code for the physical key that was pressed
             * @param event   The KeyEvent object containing full information about
             *                the event.
             * @return True if the listener has consumed the event, false otherwise.
             */
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Deletion is caught here because the field is always empty, so backspace changes
                // no text. Only ACTION_DOWN counts, giving one removal per press. Nothing happens
                // when codes is empty.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN && codes.size() > 0) {
                    //删除最后一个
                    codes.remove(codes.size() - 1);
                    showCode();
                    return true;
                }
                return false;
            }
        });
    }

    public void clearCode() {
        codes.clear();
        showCode();
    }

    /**
     * 描述：显示输入的验证码
     */
    private void showCode() {
        // Slots beyond the number of entries are shown blank.
        String code1 = codes.size() >= 1 ? codes.get(0) : "";
        String code2 = codes.size() >= 2 ? codes.get(1) : "";
        String code3 = codes.size() >= 3 ? codes.get(2) : "";
        String code4 = codes.size() >= 4 ? codes.get(3) : "";

        tv_code1.setText(code1);
        tv_code2.setText(code2);
        tv_code3.setText(code3);
        tv_code4.setText(code4);
        //回调
        callBack();
    }

    private void callBack() {
        if (onInputListener == null) {
            return;
        }
        // onSuccess fires only when exactly four entries are held. Every other change, including
        // deletes and clearCode, calls onInput.
        if (codes.size() == 4) {
            onInputListener.onSuccess(getPhoneCode());
        } else {
            onInputListener.onInput();
        }
    }

    public void setOnInputListener(OnInputListener onInputListener) {
        this.onInputListener = onInputListener;
    }

    /**
     * 描述：输入回调
     */

    public interface OnInputListener {
        void onSuccess(String code);

        void onInput();
    }

    /**
     * 描述：获取输入框
     */

    public EditText getEditText() {
        return et_code;
    }

    /**
     * 描述：显示键盘
     */

    public void showSoftInput() {
        if (imm != null && et_code != null) {
            // The 200 ms delay lets the view attach and take focus before the keyboard is
            // requested.
            et_code.postDelayed(new Runnable() {
                @Override
                public void run() {
                    imm.showSoftInput(et_code, 0);
                }
            }, 200);
        }
    }


    /**
     * 描述：获取用户输入的验证码
     */
    public String getPhoneCode() {
        // Joins the entries in input order. With no entries the result is an empty string.
        StringBuilder builder = new StringBuilder();
        for (String code : codes) {
            builder.append(code);
        }
        return builder.toString();
    }
}
