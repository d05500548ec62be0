/*
 * Tests the WeChat sign-in, the WeChat top-up and the mini-program share against shop, which keeps
 * its own login codes, sessions and files. Sign-in is driven from outside: signIn builds the
 * intent WeChat would send and starts WXEntryActivity with it. The login then goes through shop's
 * code exchange, which accepts each issued code once. Tests without WeChat expect the same toast
 * text each time.
 */
package com.welnera.qibtt

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.tencent.mm.opensdk.channel.a.a as MMessage
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.welnera.qibtt.bean.User
import com.welnera.qibtt.wxapi.WXEntryActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class WeChatTest : AppTest() {

    /**
     * The toast text both no-WeChat tests compare against.
     */
    private val noWeChat = "抱歉，当前没安装微信"

    /** Starts WXEntryActivity the way WeChat does after sign-in: the response in a checksummed intent. */
    private fun signIn(code: String): WXEntryActivity {
        // The auth response with ERR_OK and the given code is written into the extras through the
        // SDK's own toBundle.
        val extras = Bundle().also { SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; this.code = code }.toBundle(it) }
        val version = 0x28000000
        val intent = Intent().putExtras(extras)
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_sdkVersion", version)
            .putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", MMessage.a(null, version, "com.tencent.mm"))
        // setup() runs the activity through create, start and resume, so it has handled the intent
        // when returned.
        return Robolectric.buildActivity(WXEntryActivity::class.java, intent).setup().get()
    }

    @Test
    fun loginWithoutWeChatClearsLoginAndSaysSo() {
        // An empty stored cookie is seeded so the test can see loginWChat wipe the whole
        // preferences file.
        app.spf.edit().putString("userinfo", "{\"cookie\":\"\"}").apply()
        launch()
        onShopPage()
        activity.webFragment.loginWChat()
        assertTrue(app.spf.all.isEmpty())
        assertEquals(noWeChat, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun signInSavesCookieAndOpensUcenter() {
        launch()
        // issueCode registers the code once, so shop's loginByCode accepts it and answers with a
        // fresh session.
        val entry = signIn(shop.issueCode())
        assertTrue(entry.isFinishing)
        waitFor { web.lastLoadedUrl == "https://www.app.example/ucenter?autoLogin=1" }
        assertTrue(User.cookie.isNotEmpty())
        // The in-memory cookie must equal the one saved under "userinfo".
        assertEquals(User.cookie, JSONObject(app.spf.getString("userinfo", "{}")!!).getString("cookie"))
    }

    @Test
    fun refusedCodeShowsClosableError() {
        launch()
        // shop never issued this code, so loginByCode answers code 40029 with the message checked
        // below.
        signIn("not-a-code")
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("授权码无效，请重新登陆", shadowOf(dialog).message.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun wxTopUpWithoutWeChatKeepsPanel() {
        // newSession registers the sid with zero top-ups and coins, so shop recognises this
        // cookie.
        User.cookie = shop.newSession()
        launch()
        onShopPage()
        activity.webFragment.alipay("0")
        idle()
        activity.findViewById<View>(R.id.w_play).performClick()
        val amount = activity.findViewById<EditText>(R.id.moeny)
        amount.setText("50")
        activity.findViewById<View>(R.id.falish_qb).performClick()
        idle()
        assertEquals(noWeChat, ShadowToast.getTextOfLatestToast())
        // Without WeChat, the panel stays shown and keeps the entered amount.
        assertTrue(shown(activity.playFragment))
        assertEquals("50", amount.text.toString())
    }

    @Test
    fun miniProgramShareFetchesThumbAndBackSkipsAStep() {
        // Registering the bytes makes shop answer the thumbnail GET instead of 404.
        shop.files["/thumb.png"] = byteArrayOf(1, 2, 3)
        launch()
        onShopPage()
        // History becomes root, list, goods/1; one back press must take two steps, landing on
        // root.
        listOf("", "list", "goods/1").forEach { web.pushEntryToHistory("https://www.shop.example/$it") }
        activity.webFragment.share("t", "https://www.shop.example/thumb.png", "https://www.shop.example/goods/1", "0", null)
        assertTrue(shop.requests.toString(), "www.shop.example/thumb.png" in shop.requests)
        activity.onBackPressed()
        assertEquals(2, web.goBackInvocations)
        assertEquals("https://www.shop.example/", webView.url)
    }
}
