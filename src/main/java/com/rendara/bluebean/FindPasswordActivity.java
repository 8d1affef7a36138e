/*
 * Resets a forgotten password by phone. The user gets or picks a dial code, requests an SMS code,
 * then submits that code with a new password. getCodeFromNetWork posts mobile, type 2 and
 * nationCode; on status "200", getCode starts a 60-second countdown on the send button after a 500
 * ms delay. submitInfo sends the SMS code, the AES-encrypted password and nationCode, and on
 * success returns a FindModel under FINISH_KEY with RESULT_OK. nationCode is shared state written
 * by the initial country lookup, a lookup on the typed number, and the NationCodeActivity result.
 */
package com.rendara.bluebean;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import base.BaseToolbarActivity;

import com.alibaba.fastjson.JSON;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.rendara.aillo.common.utils.AESUtils;
import com.rendara.aillo.common.utils.TelephoneCodeUtils;
import com.rendara.aillo.common.utils.ToastUtils;
import com.rendara.aillo.common.widget.OneKeyClearEditText;
import com.rendara.aillo.core.model.FindModel;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPasswordActivity extends BaseToolbarActivity {

    /**
     * This is the extra key under which the caller receives the FindModel after a successful
     * reset.
     */
    public static final String FINISH_KEY = "finish_key";
    public static final int FINISH_CODE = 10;

    private OneKeyClearEditText etMobile, etVerifyCode, etPassword;
    private TextView tvNationCode;
    private TextView tvSendVerifyCode;
    private Button btnCommit;
    /**
     * Posts the delayed countdown start. onDestroy clears it, so the timer is not created after
     * the screen is gone.
     */
    private Handler handler = new Handler();
    /**
     * Holds the dial code without its leading "+". The label shows "+" plus this value, while both
     * requests send the bare value.
     */
    private String nationCode = "";
    private MyCountDownTimer mc;

    @Override
    protected void initView() {

        setTitle(" ");
        setBorderEnable(false);
        setNavigationIconColor(ContextCompat.getColor(this, R.color.colorBlack));

        tvNationCode = findViewById(R.id.tv_nation_code);
        tvSendVerifyCode = findViewById(R.id.tv_send_verify_code);

        etMobile = findViewById(R.id.et_mobile);
        etVerifyCode = findViewById(R.id.et_code);
        etPassword = findViewById(R.id.et_password);

        btnCommit = findViewById(R.id.btn_commit);

        tvNationCode.setOnClickListener(view -> {
            Intent intent = new Intent(FindPasswordActivity.this, NationCodeActivity.class);
            // Request code 1 pairs with onActivityResult, which reads "dial_code" only when the
            // result code is also 1.
            startActivityForResult(intent, 1);
        });

        // Fills the dial code once from TelephoneCodeUtils. A null model leaves both the label and
        // nationCode unchanged.
        TelephoneCodeUtils.INSTANCE.getCountryCode(this, model -> {
            if (model == null) {
                return;
            }

            nationCode = model.getTel();
            String result = "+" + nationCode;
            tvNationCode.setText(result);

        });

        etMobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // The commit button is enabled whenever the mobile field has any text. The other
                // fields are checked only on click.
                if (charSequence.length() > 0) {
                    btnCommit.setEnabled(true);
                } else {
                    btnCommit.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Only non-empty, all-digit input triggers the lookup. A null result keeps the
                // current code, so typing can switch the dial code but never clears it.
                if (!TextUtils.isEmpty(editable) && TextUtils.isDigitsOnly(editable)) {

                    String province = TelephoneCodeUtils.INSTANCE.getCountryCodeFromRegion(editable.toString());
                    if (province != null) {
                        nationCode = province;
                        String result = "+" + nationCode;
                        tvNationCode.setText(result);
                    }
                }
            }
        });

        tvSendVerifyCode.setOnClickListener(view -> {
            String phoneStr = Objects.requireNonNull(etMobile.getText()).toString().trim();

            // Checks run in order and stop at the first failure: dial-code label, empty number,
            // then fewer than 6 characters in the raw field. For example, "12345" shows the format
            // error and no request is sent.
            if (TextUtils.isEmpty(tvNationCode.getText().toString().trim())) {
                ToastUtils.getInstance().shortToast(getString(R.string.the_country_number_cannot_be_empty));
            } else if (TextUtils.isEmpty(phoneStr)) {
                ToastUtils.getInstance().shortToast(getString(R.string.please_enter_phone_number));
            } else if (etMobile.getText().length() < 6) {
                ToastUtils.getInstance().shortToast(getString(R.string.phone_format_is_incorrect));
            } else {
                getCodeFromNetWork();
            }
        });


        btnCommit.setOnClickListener(v -> {

            String phoneStr = Objects.requireNonNull(etMobile.getText()).toString().trim();
            String areaCode = tvNationCode.getText().toString().trim();
            String code = Objects.requireNonNull(etVerifyCode.getText()).toString().trim();
            String secretStr = Objects.requireNonNull(etPassword.getText()).toString().trim();

            if (TextUtils.isEmpty(areaCode)) {
                ToastUtils.getInstance().shortToast(getString(R.string.the_country_number_cannot_be_empty));
            } else if (!code.matches("^\\d{6}$")) {
                ToastUtils.getInstance().shortToast(getString(R.string.code_error));
            } else if (!TextUtils.isEmpty(secretStr)) {
                submitInfo(phoneStr, code, secretStr);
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
        // Drops the pending countdown start and cancels a running timer, so neither touches the
        // views after destruction.
        handler.removeCallbacksAndMessages(null);
        if (mc != null) {
            mc.cancel();
        }
        super.onDestroy();
    }

    public void getCode() {
        handler.postDelayed(() -> {
            // 60 * 1000 ms with 1000 ms ticks updates the label about once a second for one
            // minute, then onFinish restores the button.
            mc = new MyCountDownTimer(60 * 1000, 1000);
            mc.start();
        }, 500);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result without data is ignored, whatever its codes.
        if (data == null) return;

        if (resultCode == 1 && requestCode == 1) {
            nationCode = data.getStringExtra("dial_code");
            String result = "+" + nationCode;
            tvNationCode.setText(result);
        }
    }

    public void getCodeFromNetWork() {
        // The send button is disabled up front to block repeated sends. It is re-enabled on a
        // non-200 status, on a network error, or by the countdown's onFinish.
        tvSendVerifyCode.setEnabled(false);

        String mobile = Objects.requireNonNull(etMobile.getText()).toString().trim();
        JSONObject object = new JSONObject();
        try {
            object.put("mobile", mobile);
            object.put("type", 2);
            object.put("dialCode", nationCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        OkGo.<String>post("https://api.app.example/user_netty/getSmsCode")
                .upJson(object)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        Log.e("TAG_getcode", response.body());
                        com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(response.body());
                        // status is read from the JSON body and compared as the string "200". It
                        // is not the HTTP status code.
                        if (jsonObject.getString("status").equals("200")) {
                            getCode();
                        } else {
                            ToastUtils.getInstance().shortToast(jsonObject.getString("message"));
                            tvSendVerifyCode.setEnabled(true);
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        tvSendVerifyCode.setEnabled(true);
                    }
                });

    }

    public void submitInfo(final String phoneStr, String code, final String secretStr) {

        JSONObject object = new JSONObject();
        try {
            object.put("smsCode", code);
            object.put("mobile", phoneStr);
            // Only the password is encrypted with AESUtils. The SMS code, mobile and dial code go
            // as plain JSON fields.
            object.put("password", AESUtils.encrypt(secretStr));
            object.put("dialCode", nationCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        OkGo.<String>put("https://api.app.example/user_netty/forget")
                .upJson(object)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        Log.e("TAG_submitInfo", response.body());
                        com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(response.body());
                        if (jsonObject.getString("status").equals("200")) {
                            ToastUtils.getInstance().shortToast(getString(R.string.successfully_modified));
                            // FindModel carries the trimmed phone, the unencrypted password and
                            // nationCode back to the caller before the screen finishes.
                            FindModel findModel = new FindModel(phoneStr, secretStr, nationCode);
                            setResult(RESULT_OK, new Intent().putExtra(FINISH_KEY, findModel));
                            finish();
                        } else {
                            ToastUtils.getInstance().shortToast(jsonObject.getString("message"));
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        // On a network error, the exception's string form is shown and the screen
                        // stays open for another try.
                        ToastUtils.getInstance().shortToast(String.valueOf(response.getException()));
                    }
                });


    }


    /**
     * Drives the send button's label, and is what re-enables the button after a successful code
     * request.
     */
    class MyCountDownTimer extends CountDownTimer {


        MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

            // Whole seconds come from integer division. For example, 45500 ms remaining shows
            // "45s".
            String time = millisUntilFinished / 1000 + "s";
            tvSendVerifyCode.setText(time);
        }

        @Override
        public void onFinish() {

            tvSendVerifyCode.setEnabled(true);
            tvSendVerifyCode.setText(R.string.send_verify_code);
        }
    }
}
