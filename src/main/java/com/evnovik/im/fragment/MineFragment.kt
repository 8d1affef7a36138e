/*
 * Shows the signed-in user's profile page: avatar, name, ID, and a column of menu entries that
 * each open another screen. Profile data comes from locally stored personal info or a server
 * refresh and goes into a DataViewModel, whose observer writes it into the views. Every profile
 * update therefore goes through setValue. Menu clicks are routed by comparing each entry's
 * displayed text with string resources. A badge on the about entry is built lazily and shown or
 * hidden on each resume from the host IndexActivity's flag.
 */
package com.evnovik.im.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.gyf.immersionbar.ImmersionBar
import com.evnovik.im.R
import com.evnovik.im.activity.AboutUsActivity
import com.evnovik.im.activity.AuthenticationActivity
import com.evnovik.im.activity.AuthenticationStateActivity
import com.evnovik.im.activity.ContactUsActivity
import com.evnovik.im.activity.EditIdActivity
import com.evnovik.im.activity.IndexActivity
import com.evnovik.im.activity.InviteFriendActivity
import com.evnovik.im.activity.MyFavoriteActivity
import com.evnovik.im.activity.MyQRCodeActivity
import com.evnovik.im.activity.MyTrendsActivity
import com.evnovik.im.activity.PersonInfoActivity
import com.evnovik.im.activity.SettingActivity
import com.evnovik.im.activity.EvnoVikWebActivity
import com.evnovik.im.base.BaseLateInitFragment
import com.evnovik.im.common.aop.SingleClick
import com.evnovik.im.common.ext.loadAvatar
import com.evnovik.im.common.ext.setGone
import com.evnovik.im.common.ext.startActivity
import com.evnovik.im.common.net.CryptoInterface
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.ScreenUtils
import com.evnovik.im.common.widget.RoundImageView
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.UserInfo
import com.evnovik.im.helper.CommonInterface
import com.evnovik.im.viewmodel.DataViewModel
import io.reactivex.functions.Consumer
import q.rorbin.badgeview.QBadgeView
import q.rorbin.badgeview.Badge

class MineFragment : BaseLateInitFragment() {

    /**
     * Built on first access, which is setUserName from onViewCreated. Here activity is the
     * IndexActivity field, not the fragment's getActivity(), so this must not be touched before
     * onViewCreated assigns it. The observer follows the host activity's lifecycle, not the
     * fragment view's.
     */
    private val viewModel : DataViewModel<UserInfo> by lazy {
        DataViewModel<UserInfo>().also { vm ->
            vm.observe(activity!!,object: Observer<UserInfo>{
                override fun onChanged(info:UserInfo?) {
                    // Null values are ignored, leaving the views unchanged. A null uid shows just
                    // the "ID：" prefix. The edit icon's visibility follows isUidModifyFlag, and
                    // startEditId only opens the editor while that icon is visible.
                    info?.let {
                        requireView().findViewById<RoundImageView>(R.id.ivAvatar).loadAvatar(it.avatar ?: "")
                        requireView().findViewById<TextView>(R.id.tvUserName).text = it.name
                        val id = "ID："+ (it.uid ?: "")
                        requireView().findViewById<TextView>(R.id.tvId).text = id
                        requireView().findViewById<ImageView>(R.id.ivEdit).setGone(it.isUidModifyFlag)
                    }
                }
            })
        }
    }

    /**
     * Cache for the about-entry badge, filled by getMineView.
     */
    private var mineView : Badge? = null
    private var activity : IndexActivity? = null
    /**
     * Returns the cached badge or builds it on the first call. If building throws, the exception
     * is printed and null is returned, so the next call tries again. The horizontal offset is a
     * ninth of the screen width: on a 1080-pixel screen, 120.
     */
    private fun getMineView(): Badge? {
        if (mineView == null) {
            try {

                val view = requireView().findViewById<TextView>(R.id.tvAbout)
                val badge = QBadgeView(activity)
                badge.bindTarget(view)
                // badge at the end of the "about" item, offset by a ninth of the screen width
                mineView = badge.setShowShadow(false)
                    .setBadgeBackgroundColor(ContextCompat.getColor(context!!, R.color.redDot))
                    .setBadgeGravity(Gravity.CENTER or Gravity.END)
                    .setGravityOffset((ScreenUtils.getScreenWidth(context!!) / 9).toFloat(),0f,false)

            }catch (e: java.lang.Exception){
                e.printStackTrace()
            }
        }
        return mineView
    }

    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .navigationBarColorInt(Color.WHITE)
            .init()
    }

    override fun onCreateContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_mine,container,false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before setUserName, because the lazy viewModel reads this field when it
        // registers its observer.
        activity = getActivity() as IndexActivity?
        initToolbar()
        setUserName()

        requireView().findViewById<ConstraintLayout>(R.id.constraintLayout).setOnClickListener {
            startPersonActivity()
        }
        requireView().findViewById<ConstraintLayout>(R.id.clEditId).setOnClickListener {
            startEditId()
        }
        // Returning true consumes the long press, so nothing else reacts to it.
        requireView().findViewById<ConstraintLayout>(R.id.clEditId).setOnLongClickListener {
            true
        }
        // Every child of llLayout is cast to TextView, so the layout may hold only TextViews. Each
        // child's text later picks its destination in startItemActivity.
        for (index in 0 until requireView().findViewById<LinearLayout>(R.id.llLayout).childCount) {
            val item = requireView().findViewById<LinearLayout>(R.id.llLayout).getChildAt(index) as TextView
            item.setOnClickListener {
                startItemActivity(item)
            }
        }
    }

    private fun initToolbar() {
        ImmersionBar.setTitleBar(this, requireView().findViewById<Toolbar>(R.id.toolbar))
        requireView().findViewById<Toolbar>(R.id.toolbar).run {
            inflateMenu(R.menu.menu_qrcode)
            setOnMenuItemClickListener {
                if (it.itemId == R.id.item_qr_code) {
                    startQRCodeActivity()
                }
                // Returning false reports the menu click as not consumed, even after the QR screen
                // is opened.
                false
            }
        }

    }

    private fun setUserName() {
        val pre = AppSharePre.getPersonalInfo()
        // Pushes the stored profile through the view model. A null value is skipped by the
        // observer.
        viewModel.setValue(pre)
    }

    @SingleClick
    private fun startEditId() {
        val view = requireView().findViewById<ImageView>(R.id.ivEdit)
        // The ID editor opens only while the edit icon is visible and the fragment is attached to
        // an activity.
        if (view.visibility == View.VISIBLE && getActivity() != null) {
            startActivityForResult(getActivity()?.let { act -> Intent(act, EditIdActivity::class.java) },EditIdActivity.REQUEST_CODE)
        }
    }

    @SingleClick
    @SuppressLint("CheckResult")
    private fun startPersonActivity() {
        // When PersonInfoActivity finishes with RESULT_OK, the profile is reloaded from local
        // storage, not from the server.
        rx_activity_result2.RxActivityResult.on(this).startIntent(Intent(context, PersonInfoActivity::class.java))
            .subscribe (Consumer{ result ->
                if (result.resultCode() == Activity.RESULT_OK) setUserName()
            })
    }

    @SingleClick
    private fun startQRCodeActivity() {
        startActivity(this,MyQRCodeActivity::class.java)
    }

    @SingleClick
    fun startItemActivity(tvItem : TextView) {

        // Entries are matched by their displayed text, so a layout item's text must equal one of
        // these strings exactly. Text that matches none of them does nothing.
        when(tvItem.text) {
            this.getString(R.string.contact_us) -> {
                getActivity()?.let{
                    startActivity(Intent(it, ContactUsActivity::class.java))
                }
            }
            this.getString(R.string.mine_favorites) -> {
                startActivity(this,MyFavoriteActivity::class.java)
            }
            this.getString(R.string.my_trends) ->{
                startActivity(this,MyTrendsActivity::class.java)
            }
            this.getString(R.string.aillo_web) ->{
                startActivity(this,EvnoVikWebActivity::class.java)
            }
            this.getString(R.string.setting) ->{
                startActivity(this,SettingActivity::class.java)
            }
            this.getString(R.string.invite_friend) ->{
                startActivity(this,InviteFriendActivity::class.java)
            }
            this.getString(R.string.about_ixdania) ->{
                // Clears the badge on the host before opening the about screen.
                activity?.showMineBadge(false)
                startActivity(this,AboutUsActivity::class.java)

            }
            this.getString(R.string.authentication) -> {
                val data = AppSharePre.getPersonalInfo()
                // Uses the stored authentication flag to choose between the authentication form
                // and the screen showing authentication state.
                if (!data.isAuthentication){
                    getActivity()?.let{
                        startActivity(Intent(it, AuthenticationActivity::class.java))
                    }
                }else{
                    getActivity()?.let{
                        startActivity(Intent(it, AuthenticationStateActivity::class.java))
                    }
                }
            }
        }

    }


    /**
     * Runs on every resume. The badge follows the host's versionAble, and the !! throws if the
     * host activity is not set. If a stored profile exists, the server copy is fetched; on success
     * it is saved locally and then pushed to the view model.
     */
    override fun onFragmentResume() {
        super.onFragmentResume()
        CryptoInterface.encryptedEnabled()
        showMineBadge(activity?.versionAble!!)
        AppSharePre.getPersonalInfo()?.let { pre ->
            CommonInterface.getUserInfo(pre,object : BaseRequestCallback<UserInfo>() {
                override fun onSuccess(info : UserInfo) {
                    AppSharePre.setUserInfo(info)
                    viewModel.setValue(info)
                }
            })
        }

    }



    /**
     * True shows the badge with empty text, which QBadgeView draws as a plain dot. False hides it
     * with an animation. Both calls build the badge on first use if it does not yet exist.
     */
    private fun showMineBadge(flag : Boolean) {
        if (flag) {
            getMineView()?.let {
                it.setBadgeText("")
            }
        }else{
            getMineView()?.let {
                it.hide(true)
            }
        }
    }
}
