/*
 * Receives WeChat SDK callbacks as an activity and turns a successful authorization into a site
 * login. init() passes the launching intent to the shared API handle, which dispatches to onResp.
 * On success the auth code is posted to the login endpoint on a background thread. The reply
 * becomes saved user info, a synced cookie and an auto-login URL in WebFragment. The activity
 * finishes as soon as onResp returns, while the request may still be running.
 */
package com.welnera.qibtt.wxapi

import com.welnera.qibtt.MainActivity
import com.welnera.qibtt.bean.User
import com.welnera.qibtt.fragment.WebFragment
import com.welnera.qibtt.utils.OKHttp
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

import org.json.JSONObject

class WXEntryActivity : MainActivity(), IWXAPIEventHandler {

    override fun init() {
        // When wx_api is null nothing is dispatched, so onResp is not reached from here.
        Constants.wx_api?.handleIntent(intent, this)
    }

    override fun work() {

    }

    override fun onReq(req: BaseReq?) {

    }

    override fun onResp(resp: BaseResp?) {
        when (resp?.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                if (resp is SendAuth.Resp) {
                    val code = resp.code
                    // The request blocks, so it runs on a new thread instead of the calling one.
                    Thread {
                        val jsonObject = JSONObject()
                        jsonObject.put("code", code)
                        val formBody = OKHttp.setFormBody("ucenter","loginByCode","login",jsonObject)
                        val response = OKHttp.getResponse("https://www.app.example/api/",formBody)
                        // A reply without a code field counts as empty. A code of 0 means success,
                        // and any other value shows the server's "e" message.
                        if (!response.isNull("code")) {
                            val code = response.getInt("code")
                            if (code == 0) {
                                val data = response.getString("data")
                                // The value returned by saveCookie is stored as text under
                                // "userinfo" before the cookie is synced.
                                WebFragment.saveCookie(data)
                                    .apply { app.spf.edit().putString("userinfo", this.toString()).apply() }
                                WebFragment.synCookie(User.cookie)
                                WebFragment.setUrl("https://www.app.example/ucenter?autoLogin=1")
                            } else {
                                WebFragment.dialog(response.getString("e"))
                            }
                        } else {
                            runOnUiThread {
                                WebFragment.dialog( "获取数据为空!")
                            }
                        }
                    }.start()
                }
            }
            // Cancel and denial do nothing here, and the activity still finishes below.
            BaseResp.ErrCode.ERR_USER_CANCEL -> {}
            BaseResp.ErrCode.ERR_AUTH_DENIED -> {}
        }

        // 一定不要忘记finish()
        finish()
    }
}
