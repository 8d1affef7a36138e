/*
 * Runs the phone registration screen. The dial code held in nationCode can come from three places:
 * a guess from the typed digits, an asynchronous lookup at start-up, or the result of the code
 * picker. The send-code button posts an SMS request and, on success, starts a 60-second countdown
 * on its own label. Registering posts the form and, on success, chains straight into a login with
 * the same credentials. After login the app switches to a per-user LitePal database, stores the
 * user, reconnects the socket and registers crypto keys before opening the index screen. A loading
 * prompt stays up across this whole chain and is dismissed on every failure path.
 */
package com.rendara.bluebean;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import application.MyApplication;

import base.BaseToolbarActivity;

import com.alibaba.fastjson.JSON;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.rendara.aillo.common.utils.AESUtils;
import com.rendara.aillo.common.utils.AppLanguageUtils;
import com.rendara.aillo.common.utils.AppSharePre;
import com.rendara.aillo.common.utils.LogUtils;
import com.rendara.aillo.common.utils.SharedDataTool;
import com.rendara.aillo.common.utils.TelephoneCodeUtils;
import com.rendara.aillo.common.utils.ToastUtils;
import com.rendara.aillo.common.widget.OneKeyClearEditText;
import com.rendara.aillo.core.model.SignalUser;
import com.rendara.aillo.core.model.UserInfo;

import helper.CryptoHelper;
import helper.SocketHelper;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;
import org.litepal.LitePalDB;

/**
 * @Description:手机号注册
 */

public class RegisterActivity extends BaseToolbarActivity {
    private TextView tvTerms;
    /**
     * Created only after a successful SMS request; onDestroy cancels it if it exists.
     */
    private MyCountDownTimer mc;
    /**
     * Digits without "+", starting at 855 until replaced. All three request bodies send this field
     * as dialCode.
     */
    private String nationCode = "855";
    /**
     * Delays the countdown start; its pending posts are cleared in onDestroy.
     */
    private Handler handler = new Handler();
    private OneKeyClearEditText etMobile;
    private TextView tvSendVerifyCode;
    private OneKeyClearEditText etVerifyCode;
    private OneKeyClearEditText etPassword;
    private TextView tvLogin;
    private TextView tvNationCode;
    private Button btnRegister;

    @Override
    protected void initView() {
        setTitle(" ");
        setBorderEnable(false);
        setNavigationIconColor(ContextCompat.getColor(this, R.color.colorBlack));
        tvNationCode = findViewById(R.id.tvNationCode);
        etMobile = findViewById(R.id.etMobile);
        etVerifyCode = findViewById(R.id.etVerifyCode);
        etPassword = findViewById(R.id.etPassword);
        tvSendVerifyCode = findViewById(R.id.tvSendVerifyCode);
        tvLogin = findViewById(R.id.tvLogin);
        tvTerms = findViewById(R.id.tvTerms);
        btnRegister = findViewById(R.id.btnRegister);

        etMobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the phone field decides whether the register button is enabled; the other
                // fields are checked when it is clicked.
                if (s.length() > 0) {
                    btnRegister.setEnabled(true);
                } else {
                    btnRegister.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only all-digit text is looked up. A null result keeps the previous code rather
                // than clearing it.
                if (!TextUtils.isEmpty(s) && TextUtils.isDigitsOnly(s)) {
                    String countryCode = TelephoneCodeUtils.INSTANCE.getCountryCodeFromRegion(s.toString());
                    if (countryCode != null) {
                        nationCode = countryCode;
                        String code = "+" + nationCode;
                        tvNationCode.setText(code);
                    }
                }
            }
        });
        // finish() removes this screen so going back from the login screen does not return here.
        tvLogin.setOnClickListener(view -> {
            startActivity(new Intent(RegisterActivity.this, VerifyLoginActivity.class));
            finish();
        });
        // Request code 1 is matched in onActivityResult.
        tvNationCode.setOnClickListener(view -> {
            startActivityForResult(new Intent(RegisterActivity.this, NationCodeActivity.class), 1);
        });

        String str1 = getString(R.string.teams_of_service_start);
        String str2 = getString(R.string.service_terms);
        String str3 = getString(R.string.he);
        String str4 = getString(R.string.privacy_terms);

        StringBuilder stringBuilder = new StringBuilder();
        // Tabs separate the four parts, and the span offsets below count one character for each
        // tab.
        stringBuilder.append(str1).append("\t").append(str2).append("\t").append(str3).append("\t").append(str4);
        String html = stringBuilder.toString();
        //英文下隐私条款起始位置的偏移不同
        int replenish = 1;
        String language = AppLanguageUtils.getSupportLanguage(SharedDataTool.getString(RegisterActivity.this,
                "language", "other"));
        // The second span starts at html.length() - str4.length(), which is str4's start.
        if (language.equals("en")) replenish = -2;

        // Spans need a Spannable, so the plain text is copied into a SpannableStringBuilder.
        SpannableStringBuilder spannableString = new SpannableStringBuilder(stringBuilder);
        // Both spans color their text textBlue and open ClauseActivity, passing the name of a
        // local text file to display.
        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ContextCompat.getColor(RegisterActivity.this, R.color.textBlue));
            }

            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(RegisterActivity.this, ClauseActivity.class);
                intent.putExtra("localPath", "tiaokuan.txt");
                startActivity(intent);
            }
        };
        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ContextCompat.getColor(RegisterActivity.this, R.color.textBlue));
            }

            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(RegisterActivity.this, ClauseActivity.class);
                intent.putExtra("localPath", "yinsi.txt");
                startActivity(intent);
            }
        };

        // With part lengths 10, 5, 3 and 6, html is 27 long. The first span is [27-16, 27-10) =
        // [11, 17), covering str2 and the tab after it. The second span is [21, 27), which is
        // exactly str4.
        spannableString.setSpan(clickableSpan1, html.length() - (str2.length() + str3.length() + str4.length() + 2),
                html.length() - (str3.length() + str4.length() + 1), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(clickableSpan2, html.length() - str4.length(),
                html.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        tvTerms.setText(spannableString);
        // LinkMovementMethod is what makes the clickable spans respond to taps. The transparent
        // highlight hides the press background.
        tvTerms.setHighlightColor(Color.TRANSPARENT);
        tvTerms.setMovementMethod(LinkMovementMethod.getInstance());

        // The callback can arrive after the user has typed or picked a code, and it then
        // overwrites nationCode with whatever it returns.
        TelephoneCodeUtils.INSTANCE.getCountryCode(this, model -> {
            if (model != null) {
                nationCode = model.getTel();
                tvNationCode.setText("+" + nationCode);
            }
        });

        tvSendVerifyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobile = Objects.requireNonNull(etMobile.getText()).toString().trim();
                // This local shadows the field and holds the label text including "+". It is only
                // checked for emptiness; the request body uses the field.
                String nationCode = tvNationCode.getText().toString().trim();
                if (TextUtils.isEmpty(mobile)) {
                    ToastUtils.getInstance().shortToast(getString(R.string.please_enter_phone_number));
                    return;
                }
                if (TextUtils.isEmpty(nationCode)) {
                    ToastUtils.getInstance().shortToast(getString(R.string.the_country_number_cannot_be_empty));
                    return;
                }
                // Length is taken on the untrimmed text, unlike the trimmed mobile used above.
                if (etMobile.getText().length() < 6) {
                    ToastUtils.getInstance().shortToast(getString(R.string.phone_format_is_incorrect));
                    return;
                }
                // Disabled before the request so repeated taps send nothing more. It is re-enabled
                // on failure, on error or when the countdown finishes.
                tvSendVerifyCode.setEnabled(false);
                getCodeFromNetWork();
            }
        });


        btnRegister.setOnClickListener(view -> {
            String mobile = Objects.requireNonNull(etMobile.getText()).toString().trim();
            String nationCode = Objects.requireNonNull(tvNationCode.getText()).toString().trim();
            String verifyCode = Objects.requireNonNull(etVerifyCode.getText()).toString().trim();
            String password = Objects.requireNonNull(etPassword.getText()).toString().trim();

            if (TextUtils.isEmpty(nationCode)) {
                ToastUtils.getInstance().shortToast(getString(R.string.the_country_number_cannot_be_empty));
                return;
            }
            // The code must be exactly six digits. An empty password returns without any message.
            if (!verifyCode.matches("^\\d{6}$")) {
                ToastUtils.getInstance().shortToast(getString(R.string.code_error));
                return;
            }
            if (TextUtils.isEmpty(password)) return;
            submitLoginInfo(mobile, verifyCode, password);
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

    }

    @Override
    protected void onDestroy() {
        // Drops a pending countdown start and stops a running timer so neither touches views after
        // the screen is gone.
        handler.removeCallbacksAndMessages(null);
        if (mc != null) {
            mc.cancel();
        }
        super.onDestroy();
    }

    public void getCode() {
        // Waits 500 ms, then counts down 60 s with a tick every second.
        handler.postDelayed(() -> {
            mc = new MyCountDownTimer(60000, 1000);
            mc.start();
        }, 500);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker answers with result code 1, and data is then expected to carry dial_code.
        if (resultCode == 1 && requestCode == 1) {
            nationCode = data.getStringExtra("dial_code");
            tvNationCode.setText("+" + nationCode);
        }
    }

    class MyCountDownTimer extends CountDownTimer {

        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the fraction, so 45300 ms shows as "45s".
            String str = millisUntilFinished / 1000 + "s";
            tvSendVerifyCode.setText(str);
        }

        @Override
        public void onFinish() {
            // Makes the button usable again once the full minute has passed.
            tvSendVerifyCode.setEnabled(true);
            tvSendVerifyCode.setText(R.string.send_verify_code);
        }
    }

    public void getCodeFromNetWork() {
        String mobile = Objects.requireNonNull(etMobile.getText()).toString().trim();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mobile", mobile);
            // If a put throws, the stack trace is printed and the request is still sent with the
            // fields added so far.
            jsonObject.put("type", 1);
            jsonObject.put("dialCode", nationCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PostRequest<String> stringPostRequest =
                OkGo.<String>post("https://api.service.example/user_netty/getSmsCode").upJson(jsonObject);
        stringPostRequest.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                com.alibaba.fastjson.JSONObject jsonObject1 = JSON.parseObject(response.body());
                // Status is compared as the string "200". On success the countdown starts and the
                // button stays disabled; otherwise the server message is shown and the button is
                // re-enabled.
                if (jsonObject1.getString("status").equals("200")) {
                    getCode();
                    tvSendVerifyCode.setEnabled(false);
                } else {
                    tvSendVerifyCode.setEnabled(true);
                    ToastUtils.getInstance().shortToast(jsonObject1.getString("message"));
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                // A network error re-enables the button without showing any message.
                tvSendVerifyCode.setEnabled(true);
            }
        });
    }

    public void submitLoginInfo(final String phoneStr, String smsCode, final String passwordStr) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("smsCode", smsCode);
            jsonObject.put("mobile", phoneStr);
            // The password is encrypted with AESUtils before it is sent. The plaintext is kept so
            // login can encrypt it again.
            jsonObject.put("password", AESUtils.encrypt(passwordStr));
            jsonObject.put("dialCode", nationCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This prompt is not dismissed on success here; login dismisses it at the end of the
        // chain.
        showLoadingPromptView();
        PostRequest<String> stringPostRequest = OkGo.<String>post("https://api.service.example/user_netty/register").upJson(jsonObject);

        stringPostRequest.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                LogUtils.e("TAG", response.body());
                com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSONObject.parseObject(response.body());
                // getInteger returns an Integer that is unboxed into an int here.
                int status = jsonObject.getInteger("status");
                String message = jsonObject.getString("message");
                if (status == 200) {
                    // Registration success goes straight into login with the same phone and
                    // password, and the prompt stays visible.
                    login(phoneStr, passwordStr);
                } else {
                    dismissPromptView();
                    ToastUtils.getInstance().shortToast(message);
                }
            }

            @Override
            public void onError(Response<String> response) {
                dismissPromptView();
            }
        });
    }

    /**
     * Sends the same fields as registration minus smsCode, again using the nationCode field.
     */
    public void login(String mobile, String password) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mobile", mobile);
            jsonObject.put("password", AESUtils.encrypt(password));
            jsonObject.put("dialCode", nationCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PostRequest<String> stringPostRequest = OkGo.<String>post("https://api.service.example/user_netty/login").upJson(jsonObject.toString());
        stringPostRequest.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                com.alibaba.fastjson.JSONObject jsonObject = com.alibaba.fastjson.JSONObject.parseObject(response.body());
                int status = jsonObject.getInteger("status");
                String message = jsonObject.getString("message");
                if (status == 200) {
                    UserInfo userinfo = JSON.parseObject(jsonObject.getString("data"), UserInfo.class);
                    // The user's database is selected before the user is stored globally and in
                    // preferences. The socket then reconnects with the returned token.
                    initDataBase(userinfo.getId());
                    MyApplication.CURRENT_USER = userinfo;
                    AppSharePre.setPersonalInfo(userinfo);
                    SocketHelper.INSTANCE.reconnect(userinfo.getToken());
                    // The user id string is parsed to Long, so an id that is not numeric throws
                    // here.
                    CryptoHelper.INSTANCE.register(Long.valueOf(userinfo.getId()), new CryptoHelper.Callback() {
                        @Override
                        public void onResult(SignalUser signalUser) {
                            // runOnUiThread makes sure the view work runs on the main thread,
                            // whichever thread the callback arrives on.
                            runOnUiThread(() -> {
                                dismissPromptView();
                                Intent intent = new Intent(RegisterActivity.this, IndexActivity.class);
                                intent.putExtra("check_init", true);
                                intent.putExtra("first_register", true);
                                startActivity(intent);
                                // The extras tell IndexActivity this is a first registration
                                // needing initial checks; the other open activities apart from the
                                // main one are then closed.
                                MyApplication.closeActivityExceptMain();
                            });
                        }

                        @Override
                        public void onFailure() {
                            // On failure only the prompt goes away. The user already stored above
                            // remains in place and the screen stays open.
                            runOnUiThread(() -> dismissPromptView());
                        }
                    });
                } else {
                    dismissPromptView();
                    ToastUtils.getInstance().shortToast(message);
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                dismissPromptView();
            }
        });
    }

    public void initDataBase(String uid) {
        // Builds the LitePal configuration from the default one under a name taken from uid and
        // makes it the active database.
        LitePal.use(LitePalDB.fromDefault(uid));
    }
}
