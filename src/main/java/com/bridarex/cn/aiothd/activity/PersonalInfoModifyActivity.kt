/*
 * Lets the user change their nickname and hands the result back to the caller. initView binds the
 * views and wires the title bar's back and confirm actions. It also adds a text watcher that keeps
 * inputText as the trimmed field text and toggles the confirm button. initData reads the current
 * name from the intent extras and prefills the field; it relies on the views already being bound,
 * since every call on them is a safe call that does nothing on null. Confirming posts userName to
 * the settingNickName endpoint, and handleModifyResult acts on the returned code. finish always
 * returns nickName as an OK result, so the caller gets the new name after a success and the
 * starting name otherwise.
 */
package com.bridarex.cn.aiothd.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import com.bridarex.baselib.base.BaseActivity2
import com.bridarex.baselib.base.Router
import com.bridarex.baselib.net.OkHttp3Utils
import com.bridarex.baselib.util.JsonCallback
import com.bridarex.baselib.util.SpUtils
import com.bridarex.baselib.util.ToastUtil
import com.bridarex.baselib.util.UrlParamUtil
import com.bridarex.baselib.view.TitleLayout
import com.bridarex.baselib.widget.ClearEditText
import com.bridarex.cn.aiothd.R
import com.bridarex.cn.aiothd.bean.ModifyUserData
import app.config.ServerConfig
import app.input.MaxLengthInputFilter
import okhttp3.Call
import java.io.IOException

class PersonalInfoModifyActivity : BaseActivity2() {
   var titleLayout: TitleLayout? = null
   var inputImageView: ImageView? = null
   var inputEditText: ClearEditText? = null
   /**
    * Trimmed field text kept up to date by the watcher; the confirm action sends this value, not
    * the raw field content.
    */
   var inputText: String = ""
   /**
    * Name returned by finish: the starting name from the extras, replaced by the server's userName
    * only after a successful update.
    */
   var nickName: String = ""
   override fun getLayoutId(): Int {return R.layout.activity_modify_userinfo}
   override fun initData() {
      super.initData()
      // Without extras the method stops here: nickName stays empty, the field is not prefilled,
      // the button state is not set and the length filter is never installed.
      val nickName0: Bundle = intent.extras ?: return
      this.nickName = nickName0.getString("NickName", "")
      titleLayout?.setMiddleText(resources.getString(R.string.nickname))
      inputImageView?.visibility = View.GONE
      inputEditText?.setHint(resources.getString(R.string.enter_nickname))
      inputEditText?.setText(nickName)
      updateRightButtonState(nickName)
      // Installed after setText, so the prefilled name is not passed through this filter; only
      // later edits are capped.
      inputEditText?.setFilters(arrayOf<InputFilter>(MaxLengthInputFilter(10, this)))
   }
   override fun initView() {
      super.initView()
      titleLayout = findViewById(R.id.title)
      inputImageView = findViewById(R.id.inputIv)
      inputEditText = findViewById(R.id.inputInfo)
      titleLayout?.setOnLeftViewClickListener { finish() }
      titleLayout?.setOnRightViewClickListener { modifyNickName(inputText) }
      inputEditText?.addTextChangedListener(object : TextWatcher {
         override fun onTextChanged(
            charSequence: CharSequence, i: Int, i1: Int, i2: Int
         ) { /*do nothing*/ }
         override fun beforeTextChanged(
            charSequence: CharSequence, i: Int, i1: Int, i2: Int
         ) { /*do nothing*/ }
         override fun afterTextChanged(editable: Editable) {
            // Drops every character up to and including the space at both ends, so "  Tom "
            // becomes "Tom", and a field of only spaces gives an empty string, which disables the
            // button.
            inputText = editable.toString().trim { it <= ' ' }
            updateRightButtonState(inputText)
         }
      })
   }
   override fun isFeatureEnabled(): Boolean { return false}
   override fun finish() {
      val intent = Intent()
      intent.putExtra("NickName", nickName)
      setResult(Activity.RESULT_OK, intent)
      super.finish()
   }
   /**
    * Code 500713 sends the user to login, 1 is success, and any other code is shown as an error
    * toast; only the success branch calls finish here.
    */
   fun handleModifyResult(data: ModifyUserData) {
      when (data.is_success) {
         500713 -> Router.jumpToLogin(this@PersonalInfoModifyActivity, true, true)
         1 -> {
            ToastUtil.show(this, resources.getString(R.string.update_successful))
            // Falls back to an empty string when the response carries no data, and that empty
            // string is what finish then returns to the caller.
            nickName = data.data?.userName ?: ""
            SpUtils.putString(this, "USERUID", data.data?.userId)
            SpUtils.putString(this, "USERNAME", data.data?.userName)
            finish()
         }
         else -> ToastUtil.showErrorCode(this, data.is_success)
      }
   }
   /**
    * Null or empty text disables the title bar's right view and grays the right text; any other
    * text enables it and switches to the highlight color.
    */
   fun updateRightButtonState(s: String?) {
      if (TextUtils.isEmpty(s)) {
         titleLayout?.rightImageView?.isFocusable = false
         titleLayout?.rightImageView?.isEnabled = false
         titleLayout?.rightImageView?.isClickable = false
         titleLayout?.setRightTextColor(resources.getColor(R.color.basis_gray, null))
      } else {
         titleLayout?.rightImageView?.isFocusable = true
         titleLayout?.rightImageView?.isEnabled = true
         titleLayout?.rightImageView?.isClickable = true
         titleLayout?.setRightTextColor(resources.getColor(R.color.simcam_get_verification_code, null))
      }
   }
   fun modifyNickName(s: String) {
      // Guards on inputText rather than s; the title bar passes inputText itself, so both are the
      // same on that path.
      if (TextUtils.isEmpty(inputText)) { return}
      showLoading()
      val str = "userName=$s"
      val params = UrlParamUtil.toDataMap(str)
      val path = ServerConfig.getServerPath("user/api/auth/v1/settingNickName", 0)
      OkHttp3Utils.getInstance().postAsync(path, params, object : JsonCallback<ModifyUserData>() {
         // On an IOException the loading indicator is hidden, failed_to_get_data is shown and the
         // screen stays open.
         override fun onError(call: Call, e: IOException) {
            hideLoading()
            ToastUtil.show(this@PersonalInfoModifyActivity, resources.getString(R.string.failed_to_get_data))
         }
         // Hides the loading indicator before dispatching, so it is cleared whichever result code
         // comes back.
         override fun onSuccess(modifyUserData: ModifyUserData) {
            hideLoading()
            handleModifyResult(modifyUserData)
         }
      })
   }
}
