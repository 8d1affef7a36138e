/*
 * Drives phone-number sign-up: the user picks or is given a dial code, requests an SMS code, then
 * submits mobile, code, password and, while its field is shown, an invite code. The dial code
 * lives in the nationCode field. It can come from the default, an async region lookup, the typed
 * number or a picker result, and every request sends that field rather than the label text. A
 * successful SMS request starts a 60-second countdown on the send button. A successful
 * registration calls login with the same credentials, which stores the user, switches the local
 * database and registers with CryptoHelper before opening IndexActivity.
 */
package com.evnovik.im.activity;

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
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import com.alibaba.fastjson.JSON;
import com.evnovik.im.R;
import com.evnovik.im.application.MyApplication;
import com.evnovik.im.base.BaseToolbarActivity;
import com.evnovik.im.common.net.UserInterface;
import com.evnovik.im.common.utils.AESUtils;
import com.evnovik.im.common.utils.AppSharePre;
import com.evnovik.im.common.utils.DialogHelper;
import com.evnovik.im.common.utils.LogUtils;
import com.evnovik.im.common.utils.TelephoneCodeUtils;
import com.evnovik.im.common.utils.Theme;
import com.evnovik.im.common.utils.ToastUtils;
import com.evnovik.im.common.widget.OneKeyClearEditText;
import com.evnovik.im.core.listener.BaseRequestCallback;
import com.evnovik.im.core.model.SignalUser;
import com.evnovik.im.core.model.UserInfo;
import com.evnovik.im.helper.CryptoHelper;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;
import org.litepal.LitePalDB;

/**
 * 注册页面
 */

public class RegisterActivity extends BaseToolbarActivity {

    /**
     * 是否开放了注册邀请码
     */
    public static final String IS_INVITE_KEY = "is_invite";
    private OneKeyClearEditText etMobile;
    private OneKeyClearEditText etVerifyCode;
    private OneKeyClearEditText etPassword;
    private CheckBox cbTerms;
    private TextView tvSendVerifyCode;
    private TextView tvLogin;
    private TextView tvTerms;
    private Button btnRegister;
    private OneKeyClearEditText etInviteCode;
    private TextView tvNationCode;
    /**
     * Dial code digits without the plus sign; the label shows it as "+86". It is overwritten by
     * the region lookup, by typing a number the lookup recognises, or by the picker result.
     */
    private String nationCode = "86";
    /**
     * Kept so onDestroy can cancel a running countdown. It stays null until a successful SMS
     * request has passed its 500 ms delay.
     */
    private VerifyCodeTimer verifyCodeTimer;
    /**
     * Bound to the thread that constructs the activity and used only to delay the countdown start;
     * onDestroy clears its queue.
     */
    private Handler handler = new Handler();//线程处理

    /**
     * 检测输入框输入是否合法
     */
    private boolean dataValidation() {
        boolean isDataRight = false;
        if (TextUtils.isEmpty(etMobile.getText())
                && etVerifyCode.getText() != null && etVerifyCode.getText().length() == 6
                && TextUtils.isEmpty(etPassword.getText())) {
            if (etInviteCode.getText() != null && etInviteCode.getText().length() == 4
                    || etInviteCode.getVisibility() == View.GONE) {
                isDataRight = true;
            }
        }
        return isDataRight;
    }

    /**
     * 切换邀请码输入框是否展示
     */
    private void initInvite() {
        //邀请码
        if (MyApplication.inviteFlag) {
            // When the server-driven flag is true the invite field is hidden. The register click
            // then skips the invite check, and submitLoginInfo leaves inviteCode out of the
            // request.
            etInviteCode.setVisibility(View.GONE);
        } else {
            etInviteCode.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 处理邀请码
     */
    private void initInviteCode() {
        // Applies the cached flag first so the field has a visibility before the request returns,
        // then applies it again with the fresh value on success.
        initInvite();
        UserInterface.INSTANCE.generateInviteFlag(new BaseRequestCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean i) {
                // Cached in the shared static, so the next initInvite call, here or on a later
                // visit, starts from this value.
                MyApplication.inviteFlag = i;
                initInvite();
            }
        });
    }

    /**
     * 获取验证码
     */
    public void getCode() {

        // The countdown starts 500 ms after the successful response. The button is still disabled
        // during that gap because the success callback disables it.
        handler.postDelayed(() -> {
            // 60 000 ms in total with a tick every 1 000 ms, so onTick relabels the button about
            // once a second until onFinish.
            verifyCodeTimer = new VerifyCodeTimer(60 * 1000, 1000);
            verifyCodeTimer.start();
        }, 500);
    }

    /**
     * 网络请求获取验证码
     */
    public void getCodeFromNetWork() {
        // Trimmed mobile; requireNonNull throws if the field holds no Editable.
        String mobile = Objects.requireNonNull(etMobile.getText()).toString().trim();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mobile", mobile);
            // type is sent as the fixed value 1 on every SMS request from this screen.
            jsonObject.put("type", 1);
            jsonObject.put("dialCode", nationCode);
        } catch (JSONException e) {
            // A JSON failure is only logged, so the request still goes out with whichever keys
            // were put before it.
            e.printStackTrace();
        }

        // The loading dialog opened by the click handler is dismissed on both the success path and
        // the error path below.
        OkGo.<String>post("https://api.example/user_netty/getSmsCode")
                .upJson(jsonObject)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        dismissLoadingDialog();
                        com.alibaba.fastjson.JSONObject data = JSON.parseObject(response.body());
                        String status = data.getString("status");
                        // Status is compared as a string. On "200" the countdown is scheduled and
                        // the button stays disabled, so the user cannot request again until
                        // onFinish re-enables it.
                        if (status.equals("200")) {
                            RegisterActivity.this.getCode();
                            tvSendVerifyCode.setEnabled(false);
                        } else {
                            // Any other status re-enables the button at once so the user can
                            // retry, and shows the server's message.
                            tvSendVerifyCode.setEnabled(true);
                            String message = data.getString("message");
                            ToastUtils.getInstance().shortToast(message);
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        dismissLoadingDialog();
                        // A network or HTTP failure also re-enables the button and shows the
                        // response message instead of a server status.
                        tvSendVerifyCode.setEnabled(true);
                        ToastUtils.getInstance().shortToast(response.message());
                    }
                });
    }

    /**
     * 验证码计时器
     */
    class VerifyCodeTimer extends CountDownTimer {

        /**
         * @param millisInFuture    计时总长度
         * @param countDownInterval 间隔时间
         */
        public VerifyCodeTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long l) {//计时过程显示
            // Integer division drops the fraction: with 45 300 ms left the label shows "45s".
            String time = l / 1000 + "s";
            tvSendVerifyCode.setText(time);
        }

        @Override
        public void onFinish() {//计时完毕时触发
            // After a successful request, this is the only path that re-enables the button.
            tvSendVerifyCode.setEnabled(true);
            tvSendVerifyCode.setText(R.string.send_verify_code);
        }
    }

    /**
     * Points LitePal at a database built from the default configuration but named by uid, so each
     * account's records are kept in a separate database. LitePal calls made before this still use
     * the previous database.
     */
    public void initDataBase(String uid) {
        LitePalDB litePalDB = LitePalDB.fromDefault(uid);
        LitePal.use(litePalDB);
    }

    @Override
    protected void initView() {
        // Looks up the views, wires the listeners and builds the terms text. The send and register
        // handlers read the fields' current text at click time.
        setTitle(" ");
        setBorderEnable(false);
        setNavigationIconColor(ContextCompat.getColor(this, R.color.colorBlack));

        //获取界面控件
        tvNationCode = findViewById(com.rendara.bluebean.R.id.tvNationCode);
        etMobile = findViewById(com.rendara.bluebean.R.id.etMobile);
        etVerifyCode = findViewById(com.rendara.bluebean.R.id.etVerifyCode);
        etPassword = findViewById(com.rendara.bluebean.R.id.etPassword);
        cbTerms = findViewById(R.id.cbTerms);
        tvTerms = findViewById(R.id.tvTerms);
        tvSendVerifyCode = findViewById(com.rendara.bluebean.R.id.tvSendVerifyCode);
        tvLogin = findViewById(R.id.tvLogin);
        etInviteCode = findViewById(R.id.etInviteCode);
        btnRegister = findViewById(R.id.btnRegister);

        // Theme position 0 colours the two link-style texts with colorPrimary, and any other
        // position uses textBlue. The term spans repeat the same choice when they are drawn.
        if (Theme.Companion.getThemePosition() == 0) {
            tvSendVerifyCode.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.colorPrimary));
            tvLogin.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.colorPrimary));
        } else {
            tvSendVerifyCode.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.textBlue));
            tvLogin.setTextColor(ContextCompat.getColor(RegisterActivity.this, R.color.textBlue));
        }

        //为输入框添加内容变化监听
        etInviteCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                dataValidation();
            }
        });


        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                dataValidation();
            }
        });

        etVerifyCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                dataValidation();
            }
        });

        //输入手机号监听内容变化
        etMobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                dataValidation();
                // The lookup runs only on non-empty, all-digit text. A null result keeps the
                // previous dial code, so typing can change the code but never clear it.
                if (!TextUtils.isEmpty(editable) && TextUtils.isDigitsOnly(editable)) {
                    String countryCode = TelephoneCodeUtils.INSTANCE.getCountryCodeFromRegion(editable.toString());
                    if (countryCode != null) {
                        nationCode = countryCode;
                        String text = "+" + nationCode;
                        tvNationCode.setText(text);
                    }
                }
            }

        });


        // finish removes this screen, so Back from the login screen does not return here.
        tvLogin.setOnClickListener(view -> {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        });

        tvNationCode.setOnClickListener(view -> {
            Intent intent = new Intent(this, NationCodeActivity.class);
            // Request code 1 is matched in onActivityResult, which also requires result code 1
            // before it reads dial_code.
            startActivityForResult(intent, 1);
        });

        String teamsOfServiceStart = getString(R.string.teams_of_service_start);
        String serviceTerms = getString(R.string.service_terms);
        String he = getString(R.string.he);
        String privacyTerms = getString(R.string.privacy_terms);
        // The pieces are joined with a tab after each of start, service and he. The span offsets
        // below are counted back from the end and depend on this exact layout.
        String tvTermsString = new StringBuilder()
                .append(teamsOfServiceStart)
                .append("\t")
                .append(serviceTerms).append("\t")
                .append(he).append("\t")
                .append(privacyTerms)
                .toString();
        SpannableStringBuilder centreSsb = new SpannableStringBuilder(tvTermsString);
        ClickableSpan serviceSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(RegisterActivity.this, ClauseActivity.class);
                // The service and privacy spans differ only in the localPath extra passed to
                // ClauseActivity.
                intent.putExtra("localPath", "tiaokuan.txt");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // super sets the link colour and underline first; the theme colour then replaces
                // only the colour.
                super.updateDrawState(ds);
                if (Theme.Companion.getThemePosition() == 0) {
                    ds.setColor(ContextCompat.getColor(RegisterActivity.this, R.color.colorPrimary));
                } else {
                    ds.setColor(ContextCompat.getColor(RegisterActivity.this, R.color.textBlue));
                }
            }
        };

        // Counting back from total length L, the start index L - (service + he + privacy + 2)
        // falls just past the first tab. The end L - (he + privacy + 1) falls just past the tab
        // after the service text. Example: pieces of 4, 4, 1 and 4 chars give L = 16 and a span
        // from 5 to 10, end exclusive.
        centreSsb.setSpan(serviceSpan, tvTermsString.length() - (serviceTerms.length() + he.length() + privacyTerms.length() + 2), tvTermsString.length() - (he.length() + privacyTerms.length() + 1)
                , Spannable.SPAN_EXCLUSIVE_INCLUSIVE);


        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(RegisterActivity.this, ClauseActivity.class);
                intent.putExtra("localPath", "yinsi.txt");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                if (Theme.Companion.getThemePosition() == 0) {
                    ds.setColor(ContextCompat.getColor(RegisterActivity.this, R.color.colorPrimary));
                } else {
                    ds.setColor(ContextCompat.getColor(RegisterActivity.this, R.color.textBlue));
                }
            }
        };

        // This span runs from the start of the privacy text to the end of the text.
        centreSsb.setSpan(privacySpan, tvTermsString.length() - privacyTerms.length(), tvTermsString.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        tvTerms.setText(centreSsb);
        // The transparent highlight hides the tint on a tapped span. LinkMovementMethod is what
        // lets the ClickableSpans receive taps.
        tvTerms.setHighlightColor(Color.TRANSPARENT);
        tvTerms.setMovementMethod(LinkMovementMethod.getInstance());
        // Async country lookup. Whenever its callback delivers a non-null code, it replaces
        // nationCode and the label, whatever they hold at that moment.
        TelephoneCodeUtils.INSTANCE.getCountryCode(RegisterActivity.this, code -> {
            if (code != null) {
                nationCode = code.getTel();
                String text = "+" + nationCode;
                tvNationCode.setText(text);
            }
        });


        tvSendVerifyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String mobile = Objects.requireNonNull(etMobile.getText()).toString().trim();
                // The label text, "+" plus digits, is only checked for emptiness; the request
                // itself sends nationCode.
                String dialCode = tvNationCode.getText().toString().trim();
                if (TextUtils.isEmpty(mobile)) {
                    ToastUtils.getInstance().shortToast(getString(R.string.please_enter_phone_number));
                    return;
                }
                if (TextUtils.isEmpty(dialCode)) {
                    ToastUtils.getInstance().shortToast(getString(R.string.the_country_number_cannot_be_empty));
                    return;
                }
                // Raw text shorter than 6 characters is rejected, e.g. "12345".
                if (etMobile.getText().length() < 6) {
                    ToastUtils.getInstance().shortToast(getString(R.string.phone_format_is_incorrect));
                    return;
                }
                // Disabled before the request so repeated taps cannot send several; the callbacks
                // decide when it is enabled again.
                tvSendVerifyCode.setEnabled(false);
                showLoadingDialog(getString(R.string.loading_message));
                getCodeFromNetWork();

            }
        });
        btnRegister.setOnClickListener(view -> {
            // The terms box is checked before any field, so an unchecked box blocks even a fully
            // filled form.
            if (!cbTerms.isChecked()) {
                DialogHelper.INSTANCE.showSimpleDialog(this, getString(R.string.agree_privacy_tip), (dialog1, which1) -> dialog1.dismiss(), false);
                return;
            }
            String mobile = Objects.requireNonNull(etMobile.getText()).toString().trim();
            String dialCode = Objects.requireNonNull(tvNationCode.getText()).toString().trim();
            String smsCode = Objects.requireNonNull(etVerifyCode.getText()).toString().trim();
            String password = Objects.requireNonNull(etPassword.getText()).toString().trim();
            String inviteCode = Objects.requireNonNull(etInviteCode.getText()).toString().trim();
            // Checks run in this order and stop at the first empty value, so each tap shows at
            // most one toast.
            if (TextUtils.isEmpty(dialCode)) {
                ToastUtils.getInstance().shortToast(getString(R.string.the_country_number_cannot_be_empty));
                return;
            }
            if (mobile.isEmpty()) {
                ToastUtils.getInstance().shortToast(getString(R.string.please_enter_phone_number));
                return;
            }
            if (smsCode.isEmpty()) {
                ToastUtils.getInstance().shortToast(getString(R.string.please_enter_verification_code));
                return;
            }
            if (password.isEmpty()) {
                ToastUtils.getInstance().shortToast(getString(R.string.please_enter_password));
                return;
            }
            //邀请码输入框可见时才校验邀请码
            if (etInviteCode.getVisibility() == View.VISIBLE) {
                // Only non-emptiness is checked here; submitLoginInfo reads the field again rather
                // than using this trimmed copy.
                if (!TextUtils.isEmpty(inviteCode)) {
                    submitLoginInfo(mobile, smsCode, password);
                } else {
                    ToastUtils.getInstance().shortToast(getString(R.string.please_input_invite_code));
                }
            } else {
                submitLoginInfo(mobile, smsCode, password);
            }

        });
        // Runs after the listeners are attached and refreshes the invite field's visibility from
        // the server.
        initInviteCode();
    }

    /**
     * Signs in right after registration, taking the plain password and encrypting it here just as
     * submitLoginInfo does. The loading prompt opened by submitLoginInfo stays up through this
     * call, and each callback path below closes it.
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

        OkGo.<String>post("https://api.example/user_netty/login")
                .upJson(jsonObject.toString())
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        com.alibaba.fastjson.JSONObject object = JSON.parseObject(response.body());
                        int status = object.getInteger("status");
                        String message = object.getString("message");
                        UserInfo userInfo;
                        if (status == 200) {
                            // data is read back as JSON text and parsed a second time into
                            // UserInfo.
                            userInfo = JSON.parseObject(object.getString("data"), UserInfo.class);
                            // The database switch, current user and saved profile are all set
                            // before CryptoHelper registration, so they stay in place even when
                            // that registration reports a failure.
                            initDataBase(userInfo.getId());
                            MyApplication.CURRENT_USER = userInfo;
                            AppSharePre.setPersonalInfo(userInfo);
                            // The user id is parsed with Long.valueOf, so it must be a decimal
                            // string. Each callback posts its view work through runOnUiThread,
                            // which runs it at once when already on the main thread.
                            CryptoHelper.INSTANCE.register(Long.valueOf(userInfo.getId()), userInfo.getToken(), new CryptoHelper.Callback() {
                                @Override
                                public void onFailure(int code) {
                                    // Only code -9997 shows a message; every failure closes the
                                    // loading prompt.
                                    if (code == -9997) {
                                        runOnUiThread(() -> ToastUtils.getInstance().shortToast(RegisterActivity.this.getString(R.string.request_failed)));
                                    }
                                    runOnUiThread(RegisterActivity.this::dismissPromptView);
                                }

                                @Override
                                public void onResult(SignalUser bean) {
                                    runOnUiThread(() -> {
                                        dismissPromptView();
                                        Intent intent = new Intent(RegisterActivity.this, IndexActivity.class);
                                        intent.putExtra("check_init", true);
                                        intent.putExtra("first_register", true);
                                        RegisterActivity.this.startActivity(intent);
                                        MyApplication.closeActivityExceptMain();
                                    });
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
                        //关闭loading
                        dismissPromptView();
                    }

                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both codes must be 1; any other result, including a cancelled picker with code 0, leaves
        // the dial code unchanged.
        if (resultCode == 1) {
            if (requestCode == 1) {
                nationCode = data.getStringExtra("dial_code");
                String text = "+" + nationCode;
                tvNationCode.setText(text);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the layout that initView's findViewById calls depend on.
        setContentView(R.layout.activity_register);
    }

    @Override
    protected void onDestroy() {
        // Clearing the queue keeps a pending countdown start from creating a timer after destroy.
        // Cancelling stops ticks that would otherwise update views of the destroyed screen.
        handler.removeCallbacksAndMessages(null);
        if (verifyCodeTimer != null) {
            verifyCodeTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Sends the registration request. The password goes through AESUtils.encrypt, and inviteCode
     * is added only while its field is visible.
     */
    public void submitLoginInfo(String mobile, String smsCode, String password) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("smsCode", smsCode);
            jsonObject.put("mobile", mobile);
            jsonObject.put("password", AESUtils.encrypt(password));
            jsonObject.put("dialCode", nationCode);
            //开放邀请码才提交
            if (etInviteCode.getVisibility() == View.VISIBLE) {
                jsonObject.put("inviteCode", etInviteCode.getText().toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The prompt opened here is closed by this request's failure paths, or on success by
        // login's callbacks.
        showLoadingPromptView();

        OkGo.<String>post("https://api.example/user_netty/register-v1217")
                .upJson(jsonObject)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        LogUtils.e("TAG", response.body());
                        com.alibaba.fastjson.JSONObject data = JSON.parseObject(response.body());
                        int status = data.getInteger("status");
                        String message = data.getString("message");
                        // On 200 the prompt is left open, and login reuses the same mobile and
                        // plain password.
                        if (status == 200) {
                            //注册成功后自动登录
                            login(mobile, password);
                        } else {
                            dismissPromptView();
                            ToastUtils.getInstance().shortToast(message);
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        //关闭loading
                        RegisterActivity.this.dismissPromptView();
                    }
                });
    }

}
