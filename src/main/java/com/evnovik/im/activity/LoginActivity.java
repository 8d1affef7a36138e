/*
 * Signs a user in by phone number and password, or skips the form when a stored user exists and
 * the intent carries no sign-out flag. The dial code in nationCode comes from one of four sources:
 * a default, a lookup on the typed digits, a country lookup callback, or the picker screen's
 * result. submitLoginInfo checks the inputs before login posts them with the password encrypted. A
 * successful reply selects a per-user LitePal database and registers with CryptoHelper. When that
 * returns, the user is stored and IndexActivity opens while other activities close. When the form
 * is shown, the socket and WebSocketService are stopped.
 */
package com.evnovik.im.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;

import com.alibaba.fastjson.JSON;
import com.evnovik.im.R;
import com.evnovik.im.application.MyApplication;
import com.evnovik.im.base.BaseToolbarActivity;
import com.evnovik.im.common.net.UserInterface;
import com.evnovik.im.common.utils.AESUtils;
import com.evnovik.im.common.utils.AppSharePre;
import com.evnovik.im.common.utils.SoftInputHelper;
import com.evnovik.im.common.utils.TelephoneCodeUtils;
import com.evnovik.im.common.utils.Theme;
import com.evnovik.im.common.utils.ThreadUtil;
import com.evnovik.im.common.utils.ToastUtils;
import com.evnovik.im.common.widget.OneKeyClearEditText;
import com.evnovik.im.core.listener.BaseRequestCallback;
import com.evnovik.im.core.model.FindModel;
import com.evnovik.im.core.model.SignalUser;
import com.evnovik.im.core.model.TelCodeModel;
import com.evnovik.im.core.model.UserInfo;
import com.evnovik.im.helper.CryptoHelper;
import com.evnovik.im.helper.SocketHelper;
import com.evnovik.im.service.WebSocketService;
import com.evnovik.im.utils.DialogFactory;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;
import org.litepal.LitePalDB;

public class LoginActivity extends BaseToolbarActivity {

    private OneKeyClearEditText etMobile;
    private OneKeyClearEditText etPassword;
    /**
     * Dial code without the plus sign. An empty value blocks submission in submitLoginInfo.
     */
    private String nationCode;
    private TextView tvNationCode;
    /**
     * onCreate reads an extra under the same literal as the sign-out flag. SIGN_IN_STATUS carries
     * the code that DialogFactory turns into a dialog.
     */
    public static final String SIGN_IN_KEY = "sign_in";
    public static final String SIGN_IN_STATUS = "status";
    private Button btnLogin;
    /**
     * Stored user read in onCreate. If it is non-null while the form is shown, the intent flagged
     * a sign-out, since otherwise onCreate hands off to getUserInfo; initView then hides
     * constraintLayout.
     */
    private UserInfo userInfo;
    private TextView tvRegister, tvForgotPassword, tvTerm;
    private LinearLayout llLayout, llLayout2;
    private ConstraintLayout constraintLayout;

    private void initInviteCode() {
        // Only a successful reply updates MyApplication.inviteFlag; on failure it keeps its
        // previous value.
        UserInterface.INSTANCE.generateInviteFlag(new BaseRequestCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                MyApplication.inviteFlag = data;
            }
        });
    }

    private void initTerm() {
        String tc = getString(R.string.service_terms);
        String he = getString(R.string.he);
        String yin = getString(R.string.privacy_terms);

        // The span offsets below are counted back from the end of this text and assume exactly
        // these three tabs, so changing the separators means changing the offsets too.
        String tvShow = "\t" + tc + "\t" + he + "\t" + yin;

        SpannableStringBuilder spannableString = new SpannableStringBuilder(tvShow);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(LoginActivity.this, ClauseActivity.class);
                intent.putExtra("localPath", "tiaokuan.txt");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ContextCompat.getColor(LoginActivity.this, R.color.colorPrimary_blue));
            }
        };

        // Start works out to 1 and end to the terms length plus 2. Example: with labels of 4, 1
        // and 4 characters, the text has 12 characters, the terms label sits at 1 to 5, and the
        // span covers 1 to 6, including the tab after it.
        spannableString.setSpan(clickableSpan, tvShow.length() - (tc.length() + he.length() + yin.length() + 2)
          , tvShow.length() - (yin.length() + he.length() + 1), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        // This span runs from the start of yin to the end of the text.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(LoginActivity.this, ClauseActivity.class);
                intent.putExtra("localPath", "yinsi.txt");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ContextCompat.getColor(LoginActivity.this, R.color.colorPrimary_blue));
            }
        }, tvShow.length() - yin.length(), tvShow.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        tvTerm.setText(spannableString);
        tvTerm.setHighlightColor(Color.TRANSPARENT);
        // Without LinkMovementMethod the ClickableSpans are drawn in color but never receive taps.
        // The transparent highlight removes the colored flash on touch.
        tvTerm.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void initView() {

        // Resets the launcher icon badge count to zero.
        me.leolin.shortcutbadger.ShortcutBadger.applyCount(this, 0);

        constraintLayout = findViewById(com.rendara.bluebean.R.id.constraintLayout);
        if (userInfo != null) {
            constraintLayout.setVisibility(View.GONE);
        }

        // 状态栏文字颜色为黑色
        setFullScreenAndBlackTextMode();

        tvNationCode = findViewById(com.rendara.bluebean.R.id.tvNationCode);
        tvRegister = findViewById(R.id.tvRegister);
        tvForgotPassword = findViewById(R.id.tvForgotPassword);
        etMobile = findViewById(com.rendara.bluebean.R.id.etMobile);
        etPassword = findViewById(com.rendara.bluebean.R.id.etPassword);
        btnLogin = findViewById(R.id.btnLogin);

        llLayout2 = findViewById(R.id.llLayout2);
        llLayout = findViewById(com.rendara.bluebean.R.id.llLayout);

        if (Theme.Companion.getThemePosition() == 0) {
            tvRegister.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.colorPrimary));
        } else {
            tvRegister.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.blue_theme_color));
        }

        // 电话号码输入框内容变化事件监听（当电话号码只包含数字类型时，请求国别码）
        etMobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the phone field toggles the button; an empty password is caught later by
                // submitLoginInfo.
                if (s.length() > 0) {
                    btnLogin.setEnabled(true);
                } else {
                    btnLogin.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each digits-only edit starts its own background lookup, so typing 8, 86 and 861
                // starts three. Text containing any non-digit, or an empty field, starts none.
                if (!TextUtils.isEmpty(s) && TextUtils.isDigitsOnly(s)) {
                    final String input = s.toString();
                    ThreadUtil.executeSubThread(() -> {
                        String countryByAreaCode = TelephoneCodeUtils.INSTANCE.getCountryCodeFromRegion(input);
                        if (countryByAreaCode != null) {
                            String show = "+" + countryByAreaCode;
                            LoginActivity.this.runOnUiThread(() -> {
                                // Lookups can finish out of order, so a result is applied only if
                                // the field still holds the text it was computed for. A lookup for
                                // 86 that ends after the user typed 861 is dropped.
                                if (!input.equals(String.valueOf(etMobile.getText()))) {
                                    return;
                                }
                                nationCode = countryByAreaCode;
                                tvNationCode.setText(show);
                            });
                        }
                    });
                }
            }
        });

        etMobile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The focused row gets the themed divider and the other row the gray one. Losing
                // focus resets only this row, because the password field's listener colors its own
                // row.
                if (hasFocus) {
                    if (Theme.Companion.getThemePosition() == 0) {
                        llLayout.setDividerDrawable(getDrawable(R.drawable.divider_vertical_primary));
                    } else {
                        llLayout.setDividerDrawable(getDrawable(R.drawable.divider_vertical_primary_blue));
                    }
                    llLayout2.setDividerDrawable(getDrawable(R.drawable.divider_vertical_ddd));
                } else {
                    llLayout.setDividerDrawable(getDrawable(R.drawable.divider_vertical_ddd));
                }
            }
        });

        etPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    if (Theme.Companion.getThemePosition() == 0) {
                        llLayout2.setDividerDrawable(getDrawable(R.drawable.divider_vertical_primary));
                    } else {
                        llLayout2.setDividerDrawable(getDrawable(R.drawable.divider_vertical_primary_blue));
                    }
                    llLayout.setDividerDrawable(getDrawable(R.drawable.divider_vertical_ddd));
                } else {
                    llLayout2.setDividerDrawable(getDrawable(R.drawable.divider_vertical_ddd));
                }
            }
        });


        // Default dial code shown first. The getCountryCode callback below, a later digit lookup
        // or the picker result can each replace it.
        nationCode = "86";
        String show = "+" + nationCode;
        tvNationCode.setText(show);
        // Request code 1 pairs with the resultCode 1 branch in onActivityResult that reads
        // dial_code.
        tvNationCode.setOnClickListener(view -> startActivityForResult(new Intent(LoginActivity.this, NationCodeActivity.class), 1));
        tvForgotPassword.setOnClickListener(view -> {
            // A finished recovery returns RESULT_OK with a FindModel, which onActivityResult uses
            // to log in directly.
            startActivityForResult(new Intent(LoginActivity.this, FindPasswordActivity.class), FindPasswordActivity.FINISH_CODE);
        });

        // A null result is ignored, leaving the current dial code in place.
        TelephoneCodeUtils.INSTANCE.getCountryCode(this, o -> {
            if (o != null) {
                TelCodeModel telCodeModel = o;
                nationCode = telCodeModel.getTel();
                tvNationCode.setText("+" + nationCode);
            }
        });

        etPassword.setOnEditorActionListener((v, actionId, event) -> {
            // Returning false keeps the default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submitLoginInfo();
            }
            return false;
        });
        tvTerm = findViewById(R.id.tvTerms);
        initTerm();

        tvRegister.setOnClickListener(view -> {
            startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
        });
        btnLogin.setOnClickListener(view -> submitLoginInfo());
        llLayout.setDividerDrawable(getDrawable(R.drawable.divider_vertical_ddd));
        llLayout2.setDividerDrawable(getDrawable(R.drawable.divider_vertical_ddd));

        // Stops the socket and WebSocketService here as well as in onCreate, so the form never
        // runs with a live connection.
        SocketHelper.INSTANCE.stop();
        stopService(new Intent(this, WebSocketService.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode 1 comes from the country picker and RESULT_OK (-1) from password recovery.
        // The second branch does not check requestCode.
        if (resultCode == 1) {
            switch (requestCode) {
                case 1:
                    nationCode = data.getStringExtra("dial_code");
                    tvNationCode.setText("+" + nationCode);
                    break;
                default:
                    break;
            }
        } else if (resultCode == RESULT_OK) {
            if (data == null) return;
            FindModel findModel = data.getParcelableExtra("finish_key");
            // Logs in with the credentials the recovery screen handed back, bypassing the form
            // fields and their checks.
            login(findModel.getDialCode(), findModel.getMobile(), findModel.getPassword());
        }
    }

    /**
     * 登录接口
     *
     * @param dialCode 国别码
     * @param mobile   手机号
     * @param password 密码
     */
    private void login(String dialCode, String mobile, String password) {
        showLoadingPromptView();
        // The password is encrypted with AESUtils before it is put in the body. A JSONException is
        // only printed, and the request is still sent with whatever fields were added.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mobile", mobile);
            jsonObject.put("password", AESUtils.encrypt(password));
            jsonObject.put("dialCode", dialCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ((PostRequest) OkGo.post("https://api.example/user_netty/login")
          .upJson(jsonObject))
          .execute(new StringCallback() {
              @Override
              public void onSuccess(Response<String> response2) {
                  com.alibaba.fastjson.JSONObject object = JSON.parseObject(response2.body());
                  int status = object.getInteger("status");
                  String message = object.getString("message");
                  // Only status 200 counts as success. Any other status dismisses the prompt and
                  // shows the server's message.
                  if (status == 200) {
                      UserInfo entity = JSON.parseObject(object.getString("data"), UserInfo.class);
                      // The per-user database is selected as soon as the id is known, before
                      // CryptoHelper registration starts.
                      initDataBase(entity.getId());
                      CryptoHelper.INSTANCE.register(Long.valueOf(entity.getId()), entity.getToken(), new CryptoHelper.Callback() {
                          @Override
                          public void onFailure(int step) {
                              // Only this step shows a toast, posted to the UI thread. The loading
                              // dialog is dismissed for every failing step.
                              if (step == -9997) {
                                  runOnUiThread(() -> {
                                      ToastUtils.getInstance().shortToast(getString(R.string.request_failed));
                                  });
                              }
                              dismissLoadingDialog();
                          }

                          @Override
                          public void onResult(SignalUser user) {
                              // Saving the entity with setPersonalInfo here is what lets onCreate
                              // skip the form on the next launch. Starting IndexActivity and
                              // finishing are posted to the UI thread together with it.
                              runOnUiThread(() -> {
                                  AppSharePre.setPersonalInfo(entity);
                                  MyApplication.CURRENT_USER = entity;
                                  Intent intent = new Intent(LoginActivity.this, IndexActivity.class);
                                  intent.putExtra("check_init", true);
                                  startActivity(intent);
                                  finish();
                                  MyApplication.closeActivityExceptMain();
                              });
                          }
                      });

                  } else {
                      // 操作失败
                      dismissPromptView();
                      ToastUtils.getInstance().shortToast(message);
                  }
              }

              // A transport failure only dismisses the prompt; no message is shown.
              @Override
              public void onError(Response<String> response2) {
                  dismissPromptView();
              }
          });
    }

    /**
     * Auto-login path from onCreate for an already stored user. It selects the database, sets
     * CURRENT_USER and forwards the incoming type extra (-1 when absent) to IndexActivity.
     */
    public void getUserInfo(UserInfo userInfoEntity) {
        initDataBase(userInfoEntity.getId());
        MyApplication.CURRENT_USER = userInfoEntity;
        Intent i = new Intent(this, IndexActivity.class);
        i.putExtra("type", getIntent().getIntExtra("type", -1));
        startActivity(i);
        finish();
        MyApplication.closeActivityExceptMain();
    }

    public void initDataBase(String userId) {
        // LitePalDB.fromDefault copies the default LitePal configuration under a database named by
        // the user id, so each account gets its own database.
        LitePal.use(LitePalDB.fromDefault(userId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // When this activity is not the root of its task, it finishes at once without touching the
        // stored session or the socket.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        // intent中含有以此标志开启Activity,检查到已有现存task，finish
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        // A stored user goes straight to getUserInfo unless this flag is true.
        boolean isSignOut = getIntent().getBooleanExtra("sign_in", false);
        userInfo = AppSharePre.getPersonalInfo();
        if (userInfo != null) {
            if (!isSignOut) {
                getUserInfo(userInfo);
                return;
            }
        }
        // Disconnects only a live connection. The service is stopped either way.
        if (SocketHelper.INSTANCE.getDefault() != null && SocketHelper.INSTANCE.getDefault().isConnect()) {
            SocketHelper.INSTANCE.getDefault().disConnect();
        }
        stopService(new Intent(this, WebSocketService.class));
        setContentView(R.layout.activity_login);

        if (isSignOut) {
            // A status of -1 means no code was passed, so no dialog is shown.
            int status = getIntent().getIntExtra(SIGN_IN_STATUS, -1);
            if (status != -1) {
                // Confirming clears the stored user and restarts this screen without extras. The
                // new instance then finds no stored user and no sign-out flag, so it shows the
                // plain form.
                Dialog dialog = DialogFactory.INSTANCE.getDialog(LoginActivity.this, (dialog1, which) -> {
                    DialogFactory.INSTANCE.removeDialog(LoginActivity.this);
                    AppSharePre.setPersonalInfo(null);
                    finish();
                    startActivity(new Intent(this, LoginActivity.class));
                    dialog1.dismiss();
                }, status);
                // The dialog is shown only while this activity is not finishing, since a finishing
                // activity cannot host a new window.
                if (!isFinishing()) {
                    dialog.show();
                }
            }
        }

        initInviteCode();

    }

    public void submitLoginInfo() {
        // The checks run in order: dial code, then phone, then password, each stopping at the
        // first failure with its own toast. Both fields are trimmed, so one holding only spaces
        // counts as empty.
        if (TextUtils.isEmpty(nationCode)) {
            ToastUtils.getInstance().shortToast(getString(R.string.please_select_the_country_code));
            return;
        }
        String account = Objects.requireNonNull(etMobile.getText()).toString().trim(),
          password = Objects.requireNonNull(etPassword.getText()).toString().trim();
        if (account.isEmpty()) {
            ToastUtils.getInstance().shortToast(getString(R.string.please_enter_phone_number));
            return;
        }
        if (password.isEmpty()) {
            ToastUtils.getInstance().shortToast(getString(R.string.please_enter_password));
            return;
        }
        SoftInputHelper.closeSoftKeyboard(this);
        login(nationCode, account, password);
    }
}
