/*
 * Runs the "forgot password" flow: the user picks or types a phone number with a dial code,
 * requests an SMS code, then submits the code with a new password. The dial code is kept in
 * nationCode and can be set in three ways: by the auto-detect callback, by the NationCodeActivity
 * picker result, or by looking up typed digits. Both network calls send this field. A successful
 * code request starts a one-minute countdown on the send button. A successful reset returns a
 * FindModel to the caller under FINISH_KEY and closes the screen.
 */
package com.evnovik.im.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.lzy.okgo.request.PutRequest;

import com.alibaba.fastjson.JSON;
import com.evnovik.im.R;
import com.evnovik.im.base.BaseToolbarActivity;
import com.evnovik.im.common.utils.AESUtils;
import com.evnovik.im.common.utils.TelephoneCodeUtils;
import com.evnovik.im.common.utils.ToastUtils;
import com.evnovik.im.common.widget.OneKeyClearEditText;
import com.evnovik.im.core.model.FindModel;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPasswordActivity extends BaseToolbarActivity {

    public final static int FINISH_CODE = 10;  //回调

    /**
     * Extra key under which a successful reset returns its FindModel in the result Intent.
     */
    public final static String FINISH_KEY = "finish_key"; //回调Key

    private OneKeyClearEditText etMobile;

    private OneKeyClearEditText etVerifyCode;

    private OneKeyClearEditText etPassword;

    private Button btnCommit;

    private TextView tvNationCode;

    /**
     * Dial code without the leading "+"; tvNationCode shows it with the "+" added.
     */
    private String nationCode = "";

    private TextView tvSendVerifyCode;/*发送验证码*/

    /**
     * Stays null until the first successful code request, so onDestroy checks for null before
     * cancelling.
     */
    private CodeCountDownTimer countDownTimer;

    /**
     * Created on the thread that builds the activity; getCode posts to it, and onDestroy clears
     * it.
     */
    private Handler handler = new Handler();

    public void getCode() {
        // The countdown starts half a second after the success callback, so onDestroy must remove
        // this pending runnable as well as cancel any running timer.
        handler.postDelayed(() -> {
            // 6 * 10 * 1000 = 60,000 ms total with a tick every 1,000 ms, so the label counts
            // whole seconds down over one minute.
            countDownTimer = new CodeCountDownTimer(6 * 10 * 1000, 1000);
            countDownTimer.start();
        }, 500);
    }

    public void getCodeFromNetWork() {
        // The button stays disabled until either the request fails or the countdown's onFinish
        // runs, which stops duplicate requests.
        tvSendVerifyCode.setEnabled(false);
        String mobile = Objects.requireNonNull(etMobile.getText()).toString().trim();
        JSONObject json = new JSONObject();
        try {
            json.put("mobile", mobile);
            // Sent with type 2 on this screen; submitInfo later sends the same mobile and
            // nationCode values.
            json.put("type", 2);
            json.put("dialCode",nationCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ((PostRequest) OkGo.post("https://api.example/user_netty/getSmsCode")
                .upJson(json))
                .execute(new StringCallback() {
                    @Override
                    public void onError(Response<String> response) {
                        // Both callbacks dismiss the loading dialog that the send-button click
                        // showed before calling this method.
                        dismissLoadingDialog();
                        super.onError(response);
                        tvSendVerifyCode.setEnabled(true);
                        ToastUtils.getInstance().shortToast(response.message());
                    }

                    @Override
                    public void onSuccess(Response<String> response) {
                        dismissLoadingDialog();
                        com.alibaba.fastjson.JSONObject jo = JSON.parseObject(response.body());
                        // Only a "status" string equal to "200" counts as success. Any other
                        // status shows the server's "message" and lets the user try again.
                        if (jo.getString("status").equals("200")) {
                            getCode();
                        } else {
                            ToastUtils.getInstance().shortToast(jo.getString("message"));
                            tvSendVerifyCode.setEnabled(true);
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A back-navigation with no data leaves the current dial code unchanged.
        if (data == null)
            return;
        // Matches the request code 1 used by the tvNationCode click, and accepts only a result
        // code of 1.
        if (resultCode == 1 && requestCode == 1) {
            nationCode = data.getStringExtra("dial_code");
            String dialCode = "+" + nationCode;
            tvNationCode.setText(dialCode);
        }

    }

    @Override
    protected void initView() {
        setTitle(" ");
        setBorderEnable(false);
        setNavigationIconColor(ContextCompat.getColor(this, R.color.colorBlack));
        tvNationCode = findViewById(com.rendara.bluebean.R.id.tvNationCode);
        tvSendVerifyCode = findViewById(com.rendara.bluebean.R.id.tvSendVerifyCode);
        etMobile = findViewById(com.rendara.bluebean.R.id.etMobile);
        etVerifyCode = findViewById(com.rendara.bluebean.R.id.etVerifyCode);
        etPassword = findViewById(com.rendara.bluebean.R.id.etPassword);
        btnCommit = findViewById(com.rendara.bluebean.R.id.btnCommit);
        tvNationCode.setOnClickListener(view -> {
            Intent intent = new Intent(this, NationCodeActivity.class);
            startActivityForResult(intent, 1);
        });
        // Asynchronous default dial code; a null model leaves nationCode and the label as they
        // were.
        TelephoneCodeUtils.INSTANCE.getCountryCode(this, (telCodeModel) -> {
            if (telCodeModel != null) {
                nationCode = telCodeModel.getTel();
                String dialCode = "+" + nationCode;
                tvNationCode.setText(dialCode);
            }
        });

        etMobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The commit button is enabled only while the mobile field holds at least one
                // character.
                if (charSequence.length() > 0) {
                    btnCommit.setEnabled(true);
                } else {
                    btnCommit.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // After each edit, an all-digit entry is looked up. A non-null code replaces
                // whatever dial code was shown, including one chosen in the picker.
                if (!TextUtils.isEmpty(editable)) {
                    if (TextUtils.isDigitsOnly(editable)) {
                        String code = TelephoneCodeUtils.INSTANCE.getCountryCodeFromRegion(editable.toString());
                        if (code != null) {
                            nationCode = code;
                            String dialCode = "+" + nationCode;
                            tvNationCode.setText(dialCode);
                        }
                    }
                }
            }
        });
        tvSendVerifyCode.setOnClickListener((View v) -> {
            String mobile = Objects.requireNonNull(etMobile.getText()).toString().trim();
            // This local shadows the field and checks the visible label, which includes the "+",
            // not the stored nationCode.
            String nationCode = tvNationCode.getText().toString().trim();
            if (TextUtils.isEmpty(nationCode)) {
                ToastUtils.getInstance().shortToast(getString(R.string.the_country_number_cannot_be_empty));
                return;
            }
            if (TextUtils.isEmpty(mobile)) {
                ToastUtils.getInstance().shortToast(getString(R.string.please_enter_phone_number));
                return;
            } else {
                // The length check uses the untrimmed text, so spaces count toward the
                // six-character minimum.
                if (etMobile.getText().length() < 6) {
                    ToastUtils.getInstance().shortToast(getString(R.string.phone_format_is_incorrect));
                    return;
                }
            }
            // The loading dialog is shown here and is dismissed in getCodeFromNetWork's callbacks.
            showLoadingDialog(getString(R.string.loading_message));
            getCodeFromNetWork();
        });

        // The checks run in order: mobile, dial code, verification code, password. Only the first
        // empty one is reported.
        btnCommit.setOnClickListener((View v) -> {
            String mobile = Objects.requireNonNull(etMobile.getText()).toString().trim();
            String nationCode = tvNationCode.getText().toString().trim();
            String verCode = Objects.requireNonNull(etVerifyCode.getText()).toString().trim();
            String password = Objects.requireNonNull(etPassword.getText()).toString().trim();
            if (TextUtils.isEmpty(mobile)) {
                ToastUtils.getInstance().shortToast(getString(R.string.please_enter_phone_number));
                return;
            }
            if (TextUtils.isEmpty(nationCode)) {
                ToastUtils.getInstance().shortToast(getString(R.string.the_country_number_cannot_be_empty));
                return;
            }
            if (TextUtils.isEmpty(verCode)) {
                ToastUtils.getInstance().shortToast(getString(R.string.please_enter_verification_code));
                return;
            }
            if (TextUtils.isEmpty(password)) {
                ToastUtils.getInstance().shortToast(getString(R.string.please_enter_password));
                return;
            }

            if (!TextUtils.isEmpty(password)) {
                submitInfo(mobile, verCode, password);
            } else {
                ToastUtils.getInstance().shortToast(getString(R.string.code_error));
                return;
            }


        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_password);
    }

    @Override
    protected void onDestroy() {
        // Removes the delayed timer start and stops any running countdown, so no tick or finish
        // callback touches the views after destroy.
        handler.removeCallbacksAndMessages(null);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * The first argument is the trimmed mobile number. The password goes through AESUtils.encrypt
     * for the request only, and no loading dialog is shown for this call.
     */
    public void submitInfo(final String username,String smsCode, final String password) {
        JSONObject json = new JSONObject();
        try {
            json.put("smsCode", smsCode);
            json.put("mobile", username);
            json.put("password", AESUtils.encrypt(password));
            json.put("dialCode",nationCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ((PutRequest) OkGo.put("https://api.example/user_netty/forget")
                .upJson(json))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        com.alibaba.fastjson.JSONObject jo = JSON.parseObject(response.body());
                        if (jo.getString("status").equals("200")) {
                            ToastUtils.getInstance().shortToast(getString(R.string.successfully_modified));
                            // The caller receives the mobile number, the password as typed
                            // (trimmed, not encrypted), and the dial code held at the time of the
                            // response.
                            FindModel model = new FindModel(username, password,nationCode);
                            setResult(RESULT_OK, new Intent().putExtra(FINISH_KEY, model));
                            finish();
                        } else {
                            ToastUtils.getInstance().shortToast(jo.getString("message"));
                        }
                    }
                    @Override
                    public void onError(Response<String> response) {
                        ToastUtils.getInstance().shortToast(response.message());
                    }
                });
    }

    /**
     * Inner class so it can update tvSendVerifyCode; it is driven only by getCode.
     */
    class CodeCountDownTimer extends CountDownTimer {

        CodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the fraction, e.g. 45,300 ms left shows "45s".
            String time = millisUntilFinished / 1000 + "s";
            tvSendVerifyCode.setText(time);
        }

        @Override
        public void onFinish() {
            // Re-enables sending and restores the original label after the minute ends.
            tvSendVerifyCode.setEnabled(true);
            tvSendVerifyCode.setText(R.string.send_verify_code);
        }
    }
}
