/*
 * A bottom-sheet dialog for typing a reply, with an emoji panel, either to a trend post or to a
 * comment on one, as chosen by the "type" argument. The arguments supply the draft text, the
 * target ids and the receiver name. On opening, the dialog focuses the input and shows the soft
 * keyboard after a short delay, and the emoji button switches between the keyboard and the emoji
 * panel through the InputAwareLayout. Sending builds a request for TrendsInterface. On success it
 * adds the current user's avatar and name from AppSharePre, posts EventBus MessageEvents that
 * insert the reply and raise the comment count, then clears the input and dismisses. Whenever the
 * view is destroyed, the current text is posted as "tmpStorage" under the same "hasInput" key that
 * onViewCreated reads from the arguments.
 */
package com.evnovik.im.fragment.trends

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.vanniktech.emoji.EmojiEditText
import com.vanniktech.emoji.EmojiImageView
import com.vanniktech.emoji.EmojiTextView
import com.evnovik.im.R
import com.evnovik.im.common.aop.SingleClick
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.common.widget.InputAwareLayout
import com.evnovik.im.common.widget.KeyboardHeightFrameLayout
import com.evnovik.im.common.widget.MyEmojiView
import com.evnovik.im.common.widget.RoundImageView
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.core.model.UserInfo
import com.evnovik.im.core.model.trend.ReplyCommentRequestModel
import com.evnovik.im.core.model.trend.ReplyTrendsRequestModel
import com.evnovik.im.core.model.trend.TrendsReplyModel
import com.evnovik.im.core.model.trend.TrendsReplySubModel
import com.evnovik.im.helper.TrendsInterface
import kotlin.math.max
import kotlin.math.min
import org.greenrobot.eventbus.EventBus

class TrendsReplyInputFragment :BottomSheetDialogFragment() {


    /**
     * Set in onCreateView and returned as the fragment's view; later code reaches widgets through
     * requireView() rather than this field.
     */
    private var contentView :View ?= null
    /**
     * Overwritten by every getUserInfo call, so it holds the profile as last read rather than a
     * value fixed at creation.
     */
    private var userInfo:UserInfo ?=null
    companion object{

       /**
        * Only builds the fragment and attaches the bundle as its arguments; the caller must show
        * it. Keys read later are type, fid, receiver, receiverName and hasInput, plus replied and
        * cid for comment replies.
        */
       fun start(context: Context, bundle: Bundle):TrendsReplyInputFragment{
          val f=TrendsReplyInputFragment()
            f.arguments=bundle
            return f
        }

        /**
         * sendComment compares arguments.get("type") with these using ==, so the type must be
         * stored as the string "0" or "1". With any other value, a non-empty send does nothing at
         * all, not even a toast.
         */
        val REPLY_TREND="0"
        val REPLY_COMMENT="1"
    }


    /**
     * Lazy, so the activity must be attached when it is first read; otherwise activity!! throws.
     */
    private val  imm:InputMethodManager by lazy{activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager}

    /**
     * Reads the stored personal info again on each call. Callers force-unwrap the result, so a
     * missing profile crashes the send path.
     */
    private fun getUserInfo():UserInfo?{
         userInfo =AppSharePre.getPersonalInfo()
        return userInfo
    }

    /**
     * Asks the root InputAwareLayout to make the emoji container the current input, with chatInput
     * as the edit text it belongs to.
     */
    private fun showEmotionLayout(){
        val  rootLayout=requireView().findViewById<InputAwareLayout>(R.id.rootLinearLayout)
        if (rootLayout!=null){
            rootLayout.show(requireView().findViewById(R.id.chatInput),requireView().findViewById(R.id.emotionContainerFrameLayout))
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run before the dialog is created, which is why it sits in onCreate and
        // not in a later callback.
        setStyle(DialogFragment.STYLE_NORMAL,R.style.BottomSheetEdit)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            contentView=inflater.inflate(R.layout.fragment_trends_reply_input,container,false)
             contentView!!.setBackgroundColor(Color.TRANSPARENT)
            return contentView
    }

    override fun onDestroyView() {


        // The view is still attached here because super runs last. The draft is posted on every
        // teardown. After a successful send the input has already been cleared, so the posted
        // "hasInput" is an empty string.
        var bundle=Bundle()
        var  input=requireView().findViewById<EmojiEditText>(R.id.chatInput)
          bundle.putString("hasInput",input.text.toString())
        EventBus.getDefault().post(MessageEvent("trendsReplyInputFragment",
            "tmpStorage",true,bundle))
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // The parent is the container the bottom-sheet dialog places the content in. Clearing its
        // background lets the transparent content show through. The cast throws if the parent is
        // not a View.
        val  view=requireView()
       view.post(
           Runnable {
              (view.parent as View).setBackgroundColor(Color.TRANSPARENT)
           }
       )
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

          // Hide the chat text and avatar views
            requireView().findViewById<EmojiTextView>(R.id.tv_chat).visibility=View.GONE
            requireView().findViewById<RoundImageView>(R.id.iv_avater).visibility=View.GONE

            // A missing "hasInput" sets empty text. Missing arguments altogether throw at
            // arguments!!.
            requireView().findViewById<EmojiEditText>(R.id.chatInput).setText(arguments!!.getString("hasInput"))
            if (arguments!!.getString("receiverName")!=null){
                requireView().findViewById<EmojiEditText>(R.id.chatInput).hint="@ ${arguments!!.getString("receiverName")}"
            }

            var evMenu = requireView().findViewById<MyEmojiView>(R.id.evMenu)
            val listener = object : com.vanniktech.emoji.listeners.OnEmojiClickListener {
                override fun onEmojiClick(
                    emoji: EmojiImageView,
                    imageView: com.vanniktech.emoji.emoji.Emoji
                ) {


                    var start = 0
                    if (requireView().findViewById<EmojiEditText>(R.id.chatInput)!=null){
                      start=requireView().findViewById<EmojiEditText>(R.id.chatInput).selectionStart
                    }
                    var end = 0
                    if (requireView().findViewById<EmojiEditText>(R.id.chatInput)!=null){
                      end= requireView().findViewById<EmojiEditText>(R.id.chatInput).selectionEnd
                    }

                    // selectionStart is -1 when the field has no cursor, so the emoji is appended.
                    // Otherwise the selection is replaced. For example, with text "abc" and the
                    // cursor at 1 (start = end = 1), the emoji is inserted between a and b. A
                    // selection from 3 back to 1 is normalised by min/max to the range 1..3, and
                    // "bc" is replaced.
                    if (start < 0) {
                       if (requireView().findViewById<EmojiEditText>(R.id.chatInput)!=null){
                           requireView().findViewById<EmojiEditText>(R.id.chatInput).append(imageView.unicode)}
                    } else {
                        if (requireView().findViewById<EmojiEditText>(R.id.chatInput)!=null){
                         requireView().findViewById<EmojiEditText>(R.id.chatInput).text
                            ?.replace(
                                min(start, end),
                                max(start, end),
                                imageView.unicode,
                                0,
                                imageView.unicode.length
                            )}
                    }
                    // Records the chosen emoji in the panel's recent and variant lists so they
                    // reflect the last pick.
                    evMenu.recent.addEmoji(imageView)
                    evMenu.variant.addVariant(imageView)


                    emoji.updateEmoji(imageView)

                }
            }
            val click = object:com.vanniktech.emoji.listeners.OnEmojiBackspaceClickListener{
                override fun onEmojiBackspaceClick(v: View) {

                    // Builds a key-down DEL press and sends it to chatInput, so the panel's
                    // backspace deletes the way the keyboard's delete key does. Only the down
                    // event is dispatched.
                    val event = KeyEvent(
                        0,
                        0,
                        KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_DEL,
                        0,
                        0,
                        0,
                        0,
                        KeyEvent.KEYCODE_ENDCALL
                    )
                    //del
                    requireView().findViewById<EmojiEditText>(R.id.chatInput).dispatchKeyEvent(
                        event
                    )

                }
            }
            evMenu.setView(listener,click)


            requireView().findViewById<EmojiEditText>(R.id.chatInput).isFocusable=true
            requireView().findViewById<EmojiEditText>(R.id.chatInput).isFocusableInTouchMode=true
            requireView().findViewById<EmojiEditText>(R.id.chatInput).requestFocus()
             // The 100 ms delay runs the keyboard request after the dialog has had time to
             // display. getView() is checked first because the fragment may have been torn down
             // within the delay, and requireView() would then throw.
             view.postDelayed(object : Runnable{
                override fun run() {
                    if (getView()!=null && requireView().findViewById<EmojiEditText>(R.id.chatInput) !=null ){
                      if (requireView().findViewById<InputAwareLayout>(R.id.rootLinearLayout)!=null){
                          requireView().findViewById<InputAwareLayout>(R.id.rootLinearLayout).showSoftkey( requireView().findViewById(R.id.chatInput))
                      }
                    }
            }
        },100)






            var emojiView = requireView().findViewById<ImageView>(R.id.chatEmoji)
            emojiView.setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View?) {
                    // A toggle. If the emoji panel is the current input, the keyboard is shown
                    // again; in any other state, the keyboard or no input at all, the emoji panel
                    // is shown.
                    if (requireView().findViewById<InputAwareLayout>(R.id.rootLinearLayout)?.currentInput==requireView().findViewById<KeyboardHeightFrameLayout>(R.id.emotionContainerFrameLayout)
                    ){
                        if (requireView().findViewById<InputAwareLayout>(R.id.rootLinearLayout)!=null){
                            requireView().findViewById<InputAwareLayout>(R.id.rootLinearLayout).showSoftkey(requireView().findViewById(R.id.chatInput))
                        }

                    }else{
                        showEmotionLayout()
                    }

                }
            })

          var sendView = requireView().findViewById<ImageView>(R.id.iv_send)
          sendView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                 sendComment()

            }
        })


    }

    /**
     * Reads the input without trimming, so whitespace-only text such as "  " is sent as a comment.
     * The request and the callback UI depend on the "type" argument.
     */
    @SingleClick
    fun  sendComment(){
        if (requireView().findViewById<EmojiEditText>(R.id.chatInput).text.toString()!=""){
            //fid,sender,receiver,content
            if (arguments!!.get("type")== TrendsReplyInputFragment.REPLY_TREND){

                TrendsInterface.replyTrendsRequest(
                    ReplyTrendsRequestModel().apply {
                        content=requireView().findViewById<EmojiEditText>(R.id.chatInput).text.toString()
                        fid=arguments!!.getString("fid")
                        receiver=arguments!!.getString("receiver")
                        // Force-unwraps the stored profile; with no saved user this throws before
                        // the request is made.
                        sender=getUserInfo()!!.id
                    }, object : BaseRequestCallback<TrendsReplyModel>(){
                        override fun onFailure(code: Int?, message: String?) {
                            super.onFailure(code, message)
                            // The callback can arrive after the dialog is gone. isAdded guards
                            // getString, which throws when the fragment is detached.
                            if (isAdded) ToastUtils.getInstance().shortToast(getString(R.string.comment_failure))

                        }
                        // The returned reply is given the local user's avatar and name before it
                        // is published, so EventBus listeners can render it directly. Order:
                        // insertReply, then updateCommentNum with "add", then clear the input,
                        // dismiss, and toast.
                        override fun onSuccess(item: TrendsReplyModel) {
                            item.apply {
                                avatar= getUserInfo()!!.avatar
                                userName=getUserInfo()!!.name
                            }



                            val bundle=Bundle()
                            bundle.putSerializable("item",item)
                            EventBus.getDefault().post(MessageEvent("trendsReplyInputFragment",
                                "insertReply",true,bundle))

                            var bundle2=Bundle()
                            bundle2.putString("action","add")
                            EventBus.getDefault().post(
                                MessageEvent(
                            "trendsReplyInputFragment",
                            "updateCommentNum",true,bundle2)
                            )

                            // view?. is used because the view may already be destroyed when the
                            // response arrives. Clearing happens before dismiss so the tmpStorage
                            // draft posted in onDestroyView is empty.
                            view?.findViewById<EmojiEditText>(R.id.chatInput)?.setText("")
                            dialog?.dismiss()
                            if (isAdded) ToastUtils.getInstance().shortToast(getString(R.string.comment_success))




                        }

                    }
                )
            }else if (arguments!!.get("type")==TrendsReplyInputFragment.REPLY_COMMENT){
                //fid,sender,receiver,content,replied,cid

              TrendsInterface.replyCommentRequest(ReplyCommentRequestModel().apply {
                  // A reply to a comment also carries replied and cid from the arguments, and the
                  // response arrives as a TrendsReplySubModel.
                  content=requireView().findViewById<EmojiEditText>(R.id.chatInput).text.toString()
                  fid=arguments!!.getString("fid")
                  receiver=arguments!!.getString("receiver")
                  sender= getUserInfo()!!.id
                  replied=arguments!!.getString("replied")
                  cid=arguments!!.getString("cid")
                 // Logs the whole request model at error level on every comment reply.
                 Log.e("toString",this.toString())
              },object :BaseRequestCallback<TrendsReplySubModel>(){
                  override fun onFailure(code: Int?, message: String?) {
                      super.onFailure(code, message)
                      if (isAdded) ToastUtils.getInstance().shortToast(getString(R.string.comment_failure))
                  }
                  // The sub-reply model uses sender/receiver naming. receiverName comes from the
                  // arguments, not the response. It is published as insertSubReply and then
                  // follows the same count, clear and dismiss sequence as a trend reply.
                  override fun onSuccess(item: TrendsReplySubModel) {
                      item.apply {
                          senderAvatar=getUserInfo()!!.avatar
                          senderName= getUserInfo()!!.name
                          receiverName=arguments!!.getString("receiverName")
                      }
                      val bundle=Bundle()
                      bundle.putSerializable("item",item)
                      EventBus.getDefault().post(MessageEvent("trendsReplyInputFragment",
                          "insertSubReply",true,bundle))

                      var bundle2=Bundle()
                      bundle2.putString("action","add")
                      EventBus.getDefault().post(
                          MessageEvent(
                          "trendsReplyInputFragment",
                          "updateCommentNum",true,bundle2)
                      )
                      view?.findViewById<EmojiEditText>(R.id.chatInput)?.setText("")
                      dialog?.dismiss()
                      if (isAdded) ToastUtils.getInstance().shortToast(getString(R.string.comment_success))

                  }
              }

              )


            }




        }else{
            // Empty input shows a fixed literal message rather than a string resource, and the
            // dialog stays open.
            ToastUtils.getInstance().shortToast("评论不能为空")


        }

    }


}
