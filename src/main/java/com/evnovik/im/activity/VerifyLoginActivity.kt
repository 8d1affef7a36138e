/*
 * Runs phone-number sign-in by SMS code. On launch it either sends a user already saved in
 * preferences straight to IndexActivity, or shows two panes: the phone pane requests a code and
 * the verification pane submits it. Both buttons are gated by isGetVerifyCode and isLogin, which
 * combine the input text, the terms checkbox and a 60-second resend countdown, and are re-checked
 * on each text or checkbox change. A successful code request starts the countdown and slides the
 * verification pane in; a successful login selects a per-user LitePal database, stores the user,
 * starts the socket and registers with CryptoHelper before opening IndexActivity.
 */
package com.evnovik.im.activity

import android.annotation.SuppressLint
import android.animation.Animator
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.animation.OvershootInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.evnovik.im.R
import com.evnovik.im.application.MyApplication

import com.evnovik.im.base.BaseActivity

import com.alibaba.fastjson.JSON
import com.gyf.immersionbar.ImmersionBar
import com.lzy.okgo.OkGo
import com.evnovik.im.common.ext.textWatcher
import com.evnovik.im.common.listener.AnimationCompleteListener
import com.evnovik.im.common.utils.AESUtils
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.SoftInputHelper
import com.evnovik.im.common.utils.TelephoneCodeUtils
import com.evnovik.im.common.utils.ThreadUtil
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.SignalUser
import com.evnovik.im.core.model.TelCodeModel
import com.evnovik.im.core.model.UserInfo
import com.evnovik.im.core.model.VerifyCodeModel

import com.evnovik.im.helper.CommonInterface
import com.evnovik.im.helper.CryptoHelper
import com.evnovik.im.helper.SocketHelper

import kotlinx.android.synthetic.main.activity_verify_login.*

import org.json.JSONException
import org.json.JSONObject
import org.litepal.LitePal
import org.litepal.LitePalDB

import rx_activity_result2.RxActivityResult

import com.evnovik.im.utils.DialogFactory

/**
 * 验证登录界面
 */
class VerifyLoginActivity: BaseActivity() {

    /**
     * Set when a countdown starts and cleared only in onFinish; while true, isGetVerifyCode
     * returns false, so typing cannot re-enable the get-code button during the countdown.
     */
    private var isCountDown = false

    /**
     * Kept so that onDestroy can cancel a running countdown; each countdown start reassigns it.
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * Dial code without the plus sign. It can be written by the default, the picker result, the
     * locale lookup and the digit-prefix lookup, and the last writer wins.
     */
    private var nationCode: String? = null
    /**
     * Captured when a code is requested and reused by resend and login, so the value sent at login
     * is the number the code was sent to, not the current field text.
     */
    private var phone: String? = null
    private var verify : String? = null

    /**
     * Profile loaded from preferences; a non-null value means a saved session exists.
     */
    private var userInfo: UserInfo? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this).init()
        // An instance that is not the root of its task finishes at once, so a second sign-in
        // screen does not stack on top of the running app.
        if (!this.isTaskRoot) {
            finish()
            return
        }
        val intent = this.intent
        // A launch that only brings an existing task to the front also finishes, leaving the
        // existing screen as it was.
        if (intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT != 0) {
            finish()
            return
        }

        var isSignIn = intent.getBooleanExtra(SIGN_IN_KEY, false)
        userInfo = AppSharePre.getPersonalInfo()
        // A saved profile bypasses the UI unless the intent sets SIGN_IN_KEY to true. On that path
        // setContentView is never reached.
        if (userInfo != null && !isSignIn) {
            getUserInfo(userInfo)
            return
        }

        // Showing the sign-in UI drops any live socket connection from a previous session.
        if (SocketHelper.getDefault() != null) {
            if (SocketHelper.getDefault()!!.isConnect) {
                SocketHelper.getDefault()!!.disConnect()
            }
        }
        setContentView(R.layout.activity_verify_login)

        // socket 退出异常返回
        if (isSignIn) {
            // The default of -1 means no status was passed, so no dialog is built. Any other value
            // is handed to DialogFactory, which picks the dialog.
            val status = this.intent.getIntExtra(SIGN_IN_STATUS, -1)
            if (status != -1) {
                // Confirming clears the saved profile and restarts this activity with no extras,
                // so the new instance lands on the plain sign-in form instead of redirecting.
                val logoutDialog = DialogFactory.INSTANCE.getDialog(this, { dialog: DialogInterface?, which: Int ->
                    DialogFactory.INSTANCE.removeDialog(this@VerifyLoginActivity)
                    AppSharePre.setPersonalInfo(null)
                    this.finish()
                    this.startActivity(Intent(this, VerifyLoginActivity::class.java))
                    dialog?.dismiss()
                }, status)
                // The dialog is not shown on a window that is already being finished.
                if (!this.isFinishing) {
                    logoutDialog.show()
                }
            }
        }
    }

    override fun initView() {
        // With a cached profile the form container is hidden.
        if (userInfo != null) {
            this.constraintLayout.visibility = View.GONE
        }
        // 加载遮罩拦截点击
        vLoading.setOnClickListener{

        }
        // 返回键
        ivBack.setOnClickListener {
            onBackPressed()
        }

        // 通过电话号码设置布局
        setupPhoneLayout()

        // 设置验证登录布局
        setupVerifyLayout()

        // 设置底部服务条款
        setupTermsText()
    }

    /**
     * 通过电话号码设置布局
     */
    @SuppressLint("SetTextI18n")
    private fun setupPhoneLayout() {
        // 设置国家码
        nationCode = "86"
        // The label always carries a leading plus, while nationCode keeps the bare digits that are
        // sent to the server.
        tvNationCode.text = "+$nationCode"
        tvNationCode.setOnClickListener{
            // The picker result is applied only for resultCode 1, reading its dial_code extra; any
            // other result keeps the current code.
            RxActivityResult.on(this)
                .startIntent(Intent(this, NationCodeActivity::class.java))
                .subscribe { result ->
                    if (result.resultCode() == 1){
                        nationCode = result.data().getStringExtra("dial_code")
                        tvNationCode.text = "+$nationCode"
                    }
                }
        }

        // The lookup answers through a callback and can overwrite the default or a picked code
        // when it arrives; a null model changes nothing.
        TelephoneCodeUtils.getCountryCode(this, object :TelephoneCodeUtils.TelephoneCallback{
            override fun onSuccess(model: TelCodeModel?) {
                if (model != null) {
                    this@VerifyLoginActivity.nationCode = model.tel
                    tvNationCode.text = "+$nationCode"
                }
            }
        })

        // 获取验证码按钮
        btnGetVerify.isEnabled = false
        // The click path requests a code without calling isGetVerifyCode and relies on the
        // button's enabled state, whereas the keyboard path below checks it explicitly.
        btnGetVerify.setOnClickListener {
            // 如果软键盘已经显示的话，点击button 关闭软键盘
            SoftInputHelper.closeSoftKeyboard(this)

            phone = etPhone.text.toString().trim()
            getVerifyCode(phone)
        }

        // 手机输入框
        etPhone.textWatcher {
            // 根据输入的号码识别国家码
            afterTextChanged { s ->
                val phoneNum = s.toString()
                // Lookup runs only for non-empty, digit-only input. It runs on a worker thread,
                // and the code and label are set on the UI thread only if the input is unchanged.
                if (!TextUtils.isEmpty(phoneNum) && TextUtils.isDigitsOnly(phoneNum)) {
                    ThreadUtil.executeSubThread(Runnable {
                        val codeFromRegion = TelephoneCodeUtils.getCountryCodeFromRegion(phoneNum)
                        if (codeFromRegion != null) {
                            val tag = "+$codeFromRegion"
                            runOnUiThread {
                                // Example: typing 8613 starts a lookup; if the field already reads
                                // 86138 when it returns, the strings differ and the result is
                                // dropped.
                                if (phoneNum == etPhone.text.toString()) {
                                    nationCode = codeFromRegion
                                    tvNationCode.text = tag
                                }
                            }
                        }
                    })
                }
            }
            onTextChanged { s, start, before, count ->
                //输入框有文字，勾选服务条款，并且验证码没在倒计，允许获取验证码
                btnGetVerify.isEnabled =  isGetVerifyCode()
            }
        }

        // Returning false leaves the editor action unconsumed, so the default IME handling still
        // runs.
        etPhone.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                SoftInputHelper.closeSoftKeyboard(this)

                phone = etPhone.text.toString().trim()
                if (isGetVerifyCode()) {
                    getVerifyCode(phone)
                }
            }
            false
        })
    }

    /**
     * 设置验证登录布局
     */
    private fun setupVerifyLayout() {
        // 验证码输入框
        etVerify.textWatcher {
            onTextChanged { s, start, before, count ->
                // 输入框有文字，勾选服务条款，允许登录
                btnLogin.isEnabled = isLogin()
            }
        }

        // 登录按钮
        btnLogin.setOnClickListener {
            SoftInputHelper.closeSoftKeyboard(this)

            verify = etVerify.text.toString().trim()
            // The !! relies on phone and nationCode having been set by the code request that
            // revealed this pane.
            login(nationCode!!, phone!!, verify!!)
        }

        // 重新获取验证码
        tvResend.setOnClickListener {
            // Resend uses the stored phone, not the field. tvResend stays disabled until the
            // countdown finishes.
            getVerifyCode(phone)
        }

        // 验证码输入框
        etVerify.setOnEditorActionListener onEditorActionListener@{ v, actionId, event ->
            // 点击软键盘完成按钮，进行登录
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                SoftInputHelper.closeSoftKeyboard(this)

                verify = etVerify.text.toString().trim()
                if (isLogin()) {
                    login(nationCode!!, phone!!, verify!!)
                }
            }
            false
        }
    }

    /**
     * 设置底部服务条款
     */
    private fun setupTermsText() {
        val text1 = getString(R.string.by_signing_up_you_agree_to_our)
        val text2 = getString(R.string.privacy_policy_and_terms_of_service)
        // The two strings are joined by a tab, and only the trailing text2 part is clickable.
        // Example: with text1 of 10 chars and text2 of 20, the total is 31 and the span covers 11
        // to 31.
        val timeText = "$text1\t$text2"

        val timeTextSS = SpannableStringBuilder(timeText)
        timeTextSS.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // The underline from super is kept; only the link colour is forced to white.
                ds.color = ContextCompat.getColor(this@VerifyLoginActivity, R.color.white)
            }

            override fun onClick(widget: View) {
                val intent = Intent(this@VerifyLoginActivity, ClauseActivity::class.java)
                intent.putExtra("localPath", "tiaokuan.txt")
                startActivity(intent)
            }
        }, timeText.length - text2.length , timeText.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)

        cbTerms.text = timeTextSS
        // A transparent highlight hides the pressed background, and LinkMovementMethod is what
        // routes touches to the ClickableSpan.
        cbTerms.highlightColor = Color.TRANSPARENT
        cbTerms.movementMethod = LinkMovementMethod.getInstance()
        // 是否勾选服务条款
        cbTerms.setOnCheckedChangeListener { buttonView, isChecked ->
            btnLogin.isEnabled = isLogin()
            btnGetVerify.isEnabled = isGetVerifyCode()
        }

    }

    /**
     * 是否允许获取验证码
     */
    fun isGetVerifyCode(): Boolean {
        // True only for non-blank trimmed text with the terms checked and no countdown running.
        // The underline drawable follows the text alone, whatever the result.
        val phoneNum = etPhone.text.toString().trim().length > 0
        llInputPhone.setBackgroundResource(if (phoneNum) R.drawable.shape_input_line_select else R.drawable.shape_input_line_normal)
        if (phoneNum) {
            if (cbTerms.isChecked && !isCountDown) {
                return true
            }
        }
        return false
    }

    /**
     * 获取手机短信验证码
     */
    private fun getVerifyCode(phone: String?) {
        // A null phone does nothing; an empty string is not filtered here.
        if (phone==null) {
            return
        }
        showLoadingPromptView()
        val verifyCodeModel = VerifyCodeModel(nationCode, phone,1)
        CommonInterface.getCodeFromNetWork(verifyCodeModel, object :BaseRequestCallback<Any>(){
            override fun onSuccess(t: Any) {
                // 输入的手机号码
                val hint = "+$nationCode $phone"
                // Example: nationCode 86 and phone 123 give "+86 123" after the sent_to text.
                tvVerifyHint.text = getString(R.string.sent_to) + " " + hint
                // 计时重新获取验证码
                countDownVerificationCode()
                // All three buttons are disabled after the countdown starts. Get-code and resend
                // are re-enabled by the timer's onFinish; login is re-enabled by typing a code.
                tvResend.isEnabled = false
                btnGetVerify.isEnabled = false
                btnLogin.isEnabled = false
                //切换视图
                displayVerificationView(true)
                dismissPromptView()
            }

            // On failure the pane stays as it is and the server message is shown as a toast.
            override fun onFailure(code: Int?, msg: String?) {
                super.onFailure(code, msg)
                ToastUtils.getInstance().longToast(msg)
                dismissPromptView()
            }

        })
    }

    /**
     * 计时重新获取验证码
     */
    @SuppressLint("SetTextI18n")
    private fun countDownVerificationCode() {
        // 60000 ms in total with a tick every 1000 ms. The label uses integer division, so 42500
        // ms remaining shows as 42s.
        val timer = object :CountDownTimer(1000 * 60, 1000) {
            // onFinish enables get-code without consulting isGetVerifyCode, and restores both
            // labels without the seconds suffix.
            override fun onFinish() {
                tvResend.isEnabled = true
                btnGetVerify.isEnabled = true
                isCountDown = false
                tvResend.text = getString(R.string.reacquire)
                btnGetVerify.text = getString(R.string.verification_code)
            }
            override fun onTick(millisUntilFinished: Long) {
                val tag = "${millisUntilFinished / 1000}s"
                tvResend.text = getString(R.string.reacquire) + "("+tag+")"
                btnGetVerify.text = getString(R.string.verification_code) + "("+tag+")"
            }
        }
        // The flag is set before start, so a listener firing meanwhile already sees the countdown.
        isCountDown = true
        countDownTimer = timer
        timer.start()
    }

    override fun onDestroy() {
        // Cancelling stops ticks from touching views after the activity is gone.
        countDownTimer?.cancel()
        super.onDestroy()
    }

    /**
     * 判断是否允许登录
     */
    fun isLogin():Boolean {
        // Checks the trimmed verification code and the terms box. The llInputPhone underline is
        // set from this code field.
        val phoneNum = etVerify.text.toString().trim().length > 0
        llInputPhone.setBackgroundResource(if (phoneNum) R.drawable.shape_input_line_select else R.drawable.shape_input_line_normal)
        if (phoneNum) {
            if (cbTerms.isChecked) {
                return true
            }
        }
        return false
    }

    /**
     * 验证登录
     */
    private fun login(nationCode: String, phoneStr: String, passwordStr: String) {
        showLoadingPromptView()
        // The code goes into the body twice: raw as smsCode, and encrypted by AESUtils as
        // password. A JSONException leaves the object partly filled, and it is still sent.
        val obj = JSONObject()
        try {
            obj.put("mobile", phoneStr)
            obj.put("password", AESUtils.encrypt(passwordStr))
            obj.put("dialCode", nationCode)
            obj.put("smsCode", passwordStr)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        OkGo.post<String>("https://api.app.example/login/user/login").upJson(obj).execute(object :
            com.lzy.okgo.callback.StringCallback() {
            override fun onSuccess(response: com.lzy.okgo.model.Response<String>) {
                val json = com.alibaba.fastjson.JSONObject.parseObject(response.body())
                // status must be present because of the !!. Only 200 counts as success; any other
                // value hides the loading view and toasts message.
                val state = json.getInteger("status")!!
                val message = json.getString("message")
                if (200 == state) {
                    // data holds a JSON string that fastjson maps onto UserInfo.
                    val id = json.getString("data")
                    // 使用fastjson解析Json数据并封装到bean对象中
                    val name: UserInfo = JSON.parseObject(id, UserInfo::class.java)
                    // The database is switched to the user's own store before the profile is saved
                    // and published, so later LitePal calls use that store.
                    initDataBase(name.id)
                    AppSharePre.setPersonalInfo(name)
                    MyApplication.CURRENT_USER = name
                    val token = name.token
                    SocketHelper.init(this@VerifyLoginActivity)
                    // The loading view stays visible until CryptoHelper answers. Success
                    // navigates, failure only hides the loading view, and both callbacks move to
                    // the UI thread before touching views.
                    CryptoHelper.register(name.id.toLong(), token, object : CryptoHelper.Callback {
                        override fun onResult(user: SignalUser?) {
                            runOnUiThread {
                                val intent = Intent(this@VerifyLoginActivity, IndexActivity::class.java)
                                // This path passes check_init, while the cached-profile path
                                // passes type.
                                intent.putExtra("check_init", true)
                                this@VerifyLoginActivity.startActivity(
                                    intent
                                )
                                finish()
                                MyApplication.closeActivityExceptMain()
                            }
                        }

                        override fun onFailure(code: Int) {
                            runOnUiThread { dismissPromptView() }

                        }
                    })
                } else {
                    dismissPromptView()
                    ToastUtils.getInstance().shortToast(message)
                }
            }

            // A network error hides the loading view without any message.
            override fun onError(response: com.lzy.okgo.model.Response<String>) {
                dismissPromptView()
            }
        })
    }


    /**
     * 关闭加载
     */
    fun dismissPromptView() {
        vLoading.visibility = View.GONE
    }

    /**
     * 开启加载
     */
    private fun showLoadingPromptView() {
        vLoading.visibility = View.VISIBLE
    }

    /**
     * 切换视图
     */
    private fun displayVerificationView(isInVerify: Boolean) {
        // Two-step slide. The outgoing pane moves one width off screen in 500 ms, is hidden and
        // reset, and then the incoming pane starts one width off the other side and overshoots
        // back to 0. Example: at width 1080, entering verification moves llPhone from 0 to -1080
        // while llVerify slides from +1080 to 0.
        val outPhoneLayout: LinearLayout
        val inPhoneLayout: LinearLayout
        val outPhoneLayoutStartXValue: Float
        val inPhoneLayoutEndXValue: Float
        if (isInVerify) {
            outPhoneLayout = llPhone
            outPhoneLayoutStartXValue = (-outPhoneLayout.width * 1).toFloat()
            inPhoneLayout = llVerify
            inPhoneLayoutEndXValue = inPhoneLayout.width.toFloat()
            // The back arrow is visible only while the verification pane is shown.
            ivBack.visibility = View.VISIBLE
        } else {
            outPhoneLayout = llVerify
            outPhoneLayoutStartXValue = outPhoneLayout.width.toFloat()
            inPhoneLayout = llPhone
            inPhoneLayoutEndXValue = (-inPhoneLayout.width).toFloat()
            ivBack.visibility = View.INVISIBLE
        }
        outPhoneLayout.animate().translationX(outPhoneLayoutStartXValue).setDuration(500L)
            .setListener(object : AnimationCompleteListener() {
                override fun onAnimationEnd(animation: Animator) {
                    outPhoneLayout.clearAnimation()
                    outPhoneLayout.setVisibility(View.INVISIBLE)
                    // Resetting the translation leaves the hidden pane at 0, ready for the next
                    // swap.
                    outPhoneLayout.translationX = 0f
                    inPhoneLayout.translationX = inPhoneLayoutEndXValue
                    inPhoneLayout.visibility = View.VISIBLE
                    // The null listener is replaced by the later setListener call, which is the
                    // one that fires.
                    inPhoneLayout.animate().translationX(0f).setListener(null)
                        .setInterpolator(OvershootInterpolator()).setDuration(500L)
                        .setListener(object : AnimationCompleteListener() {
                            override fun onAnimationEnd(animation: Animator) {
                                val editVie :EditText
                                editVie = if (isInVerify) {
                                    findViewById(R.id.etVerify)
                                } else {
                                    findViewById(R.id.etPhone)
                                }
                                // The keyboard opens on the input of the pane that just slid in.
                                SoftInputHelper.openSoftKeyboard(editVie)
                            }
                        }).start()
                }
            }).start()
    }

    override fun onBackPressed() {
        // Back leaves the screen only from the phone pane; from the verification pane it slides
        // back to the phone pane.
        if (llPhone.visibility == View.VISIBLE) {
            super.onBackPressed()
        } else {
            displayVerificationView(false)
        }
    }

    companion object{
        /**
         * Intent extra keys read in onCreate to force the sign-in form and to choose the logout
         * dialog.
         */
        const val SIGN_IN_KEY = "sign_in"
        const val SIGN_IN_STATUS = "status"
    }

    /**
     * Fast path for a saved profile. It selects that user's database, publishes the profile as the
     * current user, and forwards the incoming type extra (-1 when absent). No socket or crypto
     * setup happens here.
     */
    private fun getUserInfo(userInfo: UserInfo?) {
        initDataBase(userInfo?.id)
        MyApplication.CURRENT_USER = userInfo
        val intent = Intent(this, IndexActivity::class.java)
        intent.putExtra("type", getIntent().getIntExtra("type", -1))
        startActivity(intent)
        finish()
        MyApplication.closeActivityExceptMain()
    }

    private fun initDataBase(user_id: String?) {
        val db = LitePalDB.fromDefault(user_id) // user_id不同会创建不同的数据库
        // After this call, all later LitePal operations go to the selected per-user database.
        LitePal.use(db)
    }

}
