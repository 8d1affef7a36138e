/*
 * Serves as the entry screen: it either goes straight to the main screen for a stored user or
 * collects dial code, mobile and password to log in. onCreate runs first and drops duplicate or
 * re-fronted instances. If a saved UserInfo exists and SIGN_IN_KEY is not set, it opens that
 * user's database and moves to IndexActivity without setting a layout. Otherwise it disconnects
 * any live socket, sets the layout and, when a SIGN_IN_STATUS is given, shows a logged-out dialog.
 * submitLoginInfo checks the fields and calls login, which posts the credentials; on status 200 it
 * stores the user, switches the database, reconnects the socket and registers with CryptoHelper
 * before opening IndexActivity. nationCode is shared by the label, the digit lookup, the picker
 * result and login.
 */
package com.rendara.bluebean;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import application.MyApplication;

import base.BaseToolbarActivity;

import com.alibaba.fastjson.JSON;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.rendara.aillo.common.utils.AESUtils;
import com.rendara.aillo.common.utils.AppSharePre;
import com.rendara.aillo.common.utils.SoftInputHelper;
import com.rendara.aillo.common.utils.TelephoneCodeUtils;
import com.rendara.aillo.common.utils.Theme;
import com.rendara.aillo.common.utils.ThreadUtil;
import com.rendara.aillo.common.utils.ToastUtils;
import com.rendara.aillo.common.widget.OneKeyClearEditText;
import com.rendara.aillo.core.model.FindModel;
import com.rendara.aillo.core.model.SignalUser;
import com.rendara.aillo.core.model.UserInfo;

import helper.CryptoHelper;
import helper.SocketHelper;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;
import org.litepal.LitePalDB;

import utils.DialogFactory;

public class LoginActivity extends BaseToolbarActivity {
    public static final String SIGN_IN_KEY = "sign_in";
    public static final String SIGN_IN_STATUS = "status";

    private ConstraintLayout constraintLayout;
    private TextView tvNationCode;
    private TextView tvRegister;
    private TextView tvForgotPassword;
    private OneKeyClearEditText etMobile;
    private OneKeyClearEditText etPassword;
    private Button btnLogin;
    private LinearLayout llLayout;
    private LinearLayout llLayout2;
    private String nationCode;
    private UserInfo userInfo;

    @Override
    protected void initView() {
        constraintLayout = findViewById(R.id.clLayout);
        // userInfo is read in onCreate; when a stored user is present here, the screen was opened
        // with SIGN_IN_KEY, and the clLayout block is hidden.
        if (userInfo != null){
            constraintLayout.setVisibility(View.GONE);
        }
        setFullScreenAndBlackTextMode();
        tvNationCode = findViewById(R.id.tvNationCode);
        tvRegister = findViewById(R.id.tvRegister);
        tvForgotPassword = findViewById(R.id.tvForgotPassword);
        etMobile = findViewById(R.id.etMobile);
        etPassword = findViewById(R.id.etPassword);
        btnLogin = findViewById(R.id.btnLogin);
        llLayout2 = findViewById(R.id.llLayout2);
        llLayout = findViewById(R.id.llLayout);

        etMobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The login button tracks only the mobile field; an empty password is caught later
                // in submitLoginInfo.
                if(s.length()>0){
                    btnLogin.setEnabled(true);
                }else{
                    btnLogin.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // The country-code lookup runs off the main thread, and only for non-empty,
                // all-digit input.
                if (!TextUtils.isEmpty(s) && TextUtils.isDigitsOnly(s)) {
                    final String input = s.toString();
                    ThreadUtil.executeSubThread(() -> {
                        String code = TelephoneCodeUtils.INSTANCE.getCountryCodeFromRegion(input);
                        if (code != null) {
                            String fullCode = "+" + code;
                            runOnUiThread(() -> {
                                // The result is applied only if the field still holds the text
                                // that was looked up. For example, after typing "1" then "12", a
                                // late result for "1" is dropped.
                                if (input.equals(String.valueOf(etMobile.getText()))) {
                                    nationCode = code;
                                    tvNationCode.setText(fullCode);
                                }
                            });
                        }
                    });
                }
            }
        });
        etMobile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The focused row's divider takes the theme colour (theme 0 or any other), and the
                // other row's divider is reset to the grey one; losing focus greys only this row.
                if(hasFocus){
                    if (Theme.Companion.getThemePosition() == 0){
                        llLayout.setDividerDrawable(getDrawable(R.drawable.divider_vertical_primary));
                    }else{
                        llLayout.setDividerDrawable(getDrawable(R.drawable.divider_vertical_primary_blue));
                    }
                    llLayout2.setDividerDrawable(getDrawable(R.drawable.divider_vertical_ddd));
                }else{
                    llLayout.setDividerDrawable(getDrawable(R.drawable.divider_vertical_ddd));
                }
            }
        });
        etPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Mirrors the mobile listener with the two rows swapped.
                if(hasFocus){
                    if (Theme.Companion.getThemePosition() == 0){
                        llLayout2.setDividerDrawable(getDrawable(R.drawable.divider_vertical_primary));
                    }else{
                        llLayout2.setDividerDrawable(getDrawable(R.drawable.divider_vertical_primary_blue));
                    }
                    llLayout.setDividerDrawable(getDrawable(R.drawable.divider_vertical_ddd));
                }else{
                    llLayout2.setDividerDrawable(getDrawable(R.drawable.divider_vertical_ddd));
                }
            }
        });

        // Default dial code shown as "+86" until getCountryCode's callback or the picker replaces
        // it.
        nationCode = "86";
        String code = "+" + nationCode;
        tvNationCode.setText(code);

        tvNationCode.setOnClickListener(v -> {
            // Request code 1 is matched in onActivityResult, where the picker's answer is expected
            // with result code 1.
            startActivityForResult(new Intent(LoginActivity.this, NationCodeActivity.class), 1);
        });

        tvForgotPassword.setOnClickListener(v -> {
            // Request code 10 is not checked; the reset screen's answer is recognised by RESULT_OK
            // with non-null data.
            startActivityForResult(new Intent(LoginActivity.this, FindPasswordActivity.class), 10);
        });

        TelephoneCodeUtils.INSTANCE.getCountryCode(this, model -> {
            // A null model leaves the current nationCode in place.
            if (model != null) {
                nationCode = model.getTel();
                tvNationCode.setText("+" + nationCode);
            }
        });

        etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitLoginInfo();
                }
                // Returning false lets the IME carry on with its default Done handling after
                // submitting.
                return false;
            }
        });

        tvRegister.setOnClickListener(v -> {
            startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
        });

        btnLogin.setOnClickListener(v -> {
            submitLoginInfo();
        });
        llLayout.setDividerDrawable(getDrawable(R.drawable.divider_vertical_ddd));
        llLayout2.setDividerDrawable(getDrawable(R.drawable.divider_vertical_ddd));
        getPhone();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A second instance that is not the task root, or one brought to the front, finishes at
        // once so the existing task is kept.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        int intent = getIntent().getFlags();
        if((intent & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0){
            finish();
            return;
        }
        // SIGN_IN_KEY forces the login form even when a user is stored.
        boolean isSignIn = getIntent().getBooleanExtra(SIGN_IN_KEY,false);
        userInfo = AppSharePre.getPersonalInfo();
        // Stored-user path: no layout is set, and getUserInfo finishes this activity.
        if (userInfo != null && !isSignIn){
            getUserInfo(userInfo);
            return;
        }
        if (SocketHelper.INSTANCE.getDefault() != null && SocketHelper.INSTANCE.getDefault().isConnect()){
            SocketHelper.INSTANCE.getDefault().disConnect();
        }
        setContentView(R.layout.activity_login);
        if (isSignIn){
            int status = getIntent().getIntExtra(SIGN_IN_STATUS,-1);
            // -1 means no status was passed. For any other status, confirming the dialog clears
            // the stored user, finishes, and restarts LoginActivity with no extras, which then
            // shows a plain form because no user is stored.
            if (status != -1){
                AlertDialog dialog = DialogFactory.INSTANCE.getLoginOutDialog(this,(dialog1, which) -> {
                    DialogFactory.INSTANCE.removeDialog(this);
                    AppSharePre.setPersonalInfo(null);
                    finish();
                    startActivity(new Intent(this, LoginActivity.class));
                    dialog1.dismiss();
                },status);
                // Showing a dialog for a finishing activity is avoided.
                if (!isFinishing()){
                    dialog.show();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1 comes from the nation code picker, whose data must carry "dial_code".
        if (resultCode == 1) {
            if (requestCode == 1) {
                nationCode = data.getStringExtra("dial_code");
                tvNationCode.setText("+" + nationCode);
            }
        } else if (resultCode == RESULT_OK && data != null) {
            // 重置密码界面返回
            FindModel model = data.getParcelableExtra("finish_key");
            // The reset screen returns a FindModel whose dial code, mobile and password are used
            // to log in directly, without the form.
            login(model.getDialCode(), model.getMobile(), model.getPassword());
        }

    }

    public void submitLoginInfo() {
        if (TextUtils.isEmpty(nationCode)) {
            ToastUtils.getInstance().shortToast(getString(R.string.please_select_the_country_code));
            return;
        }
        // Both values are trimmed, so leading or trailing spaces are dropped from the password
        // too.
        String mobile = Objects.requireNonNull(etMobile.getText()).toString().trim();
        String password = Objects.requireNonNull(etPassword.getText()).toString().trim();
        if (mobile.isEmpty()) {
            ToastUtils.getInstance().shortToast(getString(R.string.please_enter_phone_number));
            return;
        }
        if (password.isEmpty()) {
            ToastUtils.getInstance().shortToast(getString(R.string.please_enter_password));
            return;
        }
        SoftInputHelper.closeSoftKeyboard(this);
        login(nationCode, mobile, password);
    }

    private void login(String dialCode, String mobile, String password) {
        showLoadingPromptView();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mobile", mobile);
            // Only the password is encrypted with AESUtils; mobile and dial code are sent as plain
            // JSON fields.
            jsonObject.put("password", AESUtils.encrypt(password));
            jsonObject.put("dialCode", dialCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The response body is parsed with fastjson. A "status" of 200 means success; any other
        // status shows the server's "message" as a toast.
        OkGo.<String> post("https://api.chatapp.example/user_netty/login").upJson(jsonObject).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                com.alibaba.fastjson.JSONObject body = com.alibaba.fastjson.JSONObject.parseObject(response.body());
                int status = body.getInteger("status");
                String message = body.getString("message");
                if (status == 200) {
                    UserInfo userInfo = JSON.parseObject(body.getString("data"), UserInfo.class);
                    // The database is switched to this user's before anything is stored, so later
                    // LitePal calls read and write this user's data.
                    initDataBase(userInfo.getId());
                    AppSharePre.setPersonalInfo(userInfo);
                    MyApplication.CURRENT_USER = userInfo;
                    SocketHelper.INSTANCE.reconnect(userInfo.getToken());
                    // The id string is parsed to a Long for registration, and navigation waits for
                    // CryptoHelper's success callback. On failure only the loading view is hidden,
                    // but the user is already stored, so a later launch without SIGN_IN_KEY skips
                    // the form.
                    CryptoHelper.INSTANCE.register(Long.valueOf(userInfo.getId()), new CryptoHelper.Callback() {
                        @Override
                        public void onResult(SignalUser signalUser) {
                            // UI work is posted with runOnUiThread whatever thread the callback
                            // arrives on.
                            runOnUiThread(() -> {
                                Intent intent = new Intent(LoginActivity.this, IndexActivity.class);
                                intent.putExtra("check_init", true);
                                startActivity(intent);
                                finish();
                                // Other open activities are closed once IndexActivity is started.
                                MyApplication.closeActivityExceptMain();
                            });
                        }

                        @Override
                        public void onFailure() {
                            runOnUiThread(() -> {
                                dismissPromptView();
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
                // A network error only hides the loading view; no message is shown.
                dismissPromptView();
            }
        });
    }

    /**
     * Used for a stored user: it opens that user's database, sets CURRENT_USER and passes the
     * incoming "type" extra (-1 when absent) on to IndexActivity; the socket and CryptoHelper are
     * not touched here.
     */
    public void getUserInfo(UserInfo userInfo) {
        initDataBase(userInfo.getId());
        MyApplication.CURRENT_USER = userInfo;
        Intent intent = new Intent(this, IndexActivity.class);
        intent.putExtra("type", getIntent().getIntExtra("type", -1));
        startActivity(intent);
        finish();
        MyApplication.closeActivityExceptMain();
    }

    public void initDataBase(String id) {
        // LitePalDB.fromDefault builds a database named by the user id from the default LitePal
        // settings, so each account gets its own database.
        LitePal.use(LitePalDB.fromDefault(id));
    }

    private void getPhone(){
    }

}
