/*
 * Drives the top-up panel and the page bridge against ShopServer. openPanel logs in with a fresh
 * session, sets that session's paid-in total and coin balance on the server, launches, marks the
 * shop page started and calls the bridge's alipay so the panel shows. Bridge calls run on their
 * own thread. Checks read the panel through playBinding, the latest dialog and the latest toast.
 * Closed means the panel is hidden and the back stack is back at five entries.
 */
package com.welnera.qibtt

import android.app.AlertDialog
import android.graphics.Color
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import com.welnera.qibtt.bean.User
import com.welnera.qibtt.utils.Convert
import com.welnera.qibtt.utils.OKHttp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class ShopTest : AppTest() {

    private val home = "https://www.shop.example/"
    private val spf get() = app.spf
    private val panel get() = activity.playFragment.playBinding
    /**
     * getCookie gives null when the WebView holds no cookie for home; that case is read here as
     * empty.
     */
    private val cookies get() = CookieManager.getInstance().getCookie(home).orEmpty()
    private var sid = ""

    /** Logs in, launches, and lets the shop page open the top-up panel. */
    private fun openPanel(inpour: Double = 0.0, coins: Double = 0.0) {
        // newSession hands back cookie JSON holding the session's sid, and the server keys today's
        // paid-in total and the coin balance by that sid.
        User.cookie = shop.newSession()
        sid = JSONObject(User.cookie).getString("sid")
        shop.inpour[sid] = inpour
        shop.coins[sid] = coins
        launch()
        // The page must have started before its bridge is called.
        onShopPage()
        reopen()
    }

    /** Calls the page's bridge on its own thread, as the WebView does. */
    private fun bridge(call: () -> Unit) {
        var error: Throwable? = null
        // join waits for the call to finish; an error caught on that thread is rethrown here so a
        // failed assertion still fails the test.
        Thread { try { call() } catch (e: Throwable) { error = e } }.apply { start(); join() }
        error?.let { throw it }
    }

    private fun reopen() {
        bridge { activity.webFragment.alipay("a") }
        idle()
        assertTrue(shown(activity.playFragment))
    }

    private fun assertClosed() {
        assertFalse(shown(activity.playFragment))
        // Five entries means no panel is open.
        assertEquals(5, activity.supportFragmentManager.backStackEntryCount)
    }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()
    private fun message() = shadowOf(dialog()).message.toString()
    /**
     * Idling after the click runs whatever the button's handler posted.
     */
    private fun ok() = dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick().also { idle() }
    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun submitAlipay(amount: String) {
        panel.aPlay.performClick()
        panel.moeny.setText(amount)
        panel.falishQb.performClick()
        idle()
    }

    @Test
    fun setCookiesReplacesLoginAndNextNavigationLoadsIt() {
        launch()
        onShopPage()
        spf.edit().putString("other", "x").apply()
        // An old sid cookie and an unrelated preference show what setCookies wipes.
        CookieManager.getInstance().setCookie(home, "sid=old")
        val cookie = shop.newSession()
        activity.webFragment.setCookies(cookie)
        assertNull(spf.getString("other", null))
        assertEquals(cookie, JSONObject(spf.getString("userinfo", "{}")!!).getString("cookie"))
        assertFalse(cookies.contains("sid="))
        // The new login is not set at once, but on the next navigation the client intercepts.
        web.webViewClient.shouldOverrideUrlLoading(webView, home + "#/mine")
        assertTrue(cookies.contains("sid=" + JSONObject(cookie).getString("sid")))
    }

    @Test
    fun alipayOpensPanelWithQuotaLeftOrShowsServerError() {
        openPanel(inpour = 1200.5)
        // The quota left equals 9999.99 − 1200.5, matching the 9999.99 cap the amount field keeps.
        assertEquals("8799.49", panel.textView57.text.toString())
        activity.onBackPressed()
        idle()
        User.cookie = ""
        // Without a login cookie the bridge only toasts and the panel stays closed.
        bridge { activity.webFragment.alipay("a") }
        idle()
        assertEquals("请先登陆", toast())
        assertClosed()
    }

    @Test
    fun clearCookieWipesLoginAndReloadsHome() {
        launch()
        onShopPage()
        spf.edit().putString("userinfo", "{}").apply()
        CookieManager.getInstance().setCookie(home, "sid=x")
        // A different page is loaded first so the reload of home after clearCookie can be seen.
        webView.loadUrl(home + "#/mine")
        activity.webFragment.clearCookie()
        idle()
        assertEquals("", cookies)
        assertTrue(spf.all.isEmpty())
        assertEquals(home, web.lastLoadedUrl)
    }

    @Test
    fun deleteCacheAsksThenClearsCache() {
        launch()
        onShopPage()
        activity.webFragment.deleteCasheMode()
        idle()
        assertEquals("是否清理缓存？", message())
        // Nothing is cleared until the dialog is confirmed.
        assertFalse(web.wasClearCacheCalled())
        ok()
        assertTrue(web.wasClearCacheCalled())
    }

    @Test
    fun failedLoadOffersReload() {
        launch()
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(home + "app.js")
            // The request is for a failed sub-resource, not the main frame, and the error passed
            // below is null, so the handling must not depend on error details.
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        web.webViewClient.onReceivedError(webView, request, null)
        // The reload prompt appears once the page finishes after that error.
        web.webViewClient.onPageFinished(webView, home)
        assertEquals("页面加载超时，请检查网络或重新加载。", message())
        val reloads = web.reloadInvocations
        ok()
        // Confirming reloads exactly once.
        assertEquals(reloads + 1, web.reloadInvocations)
    }

    @Test
    fun pickingChannelHighlightsOnlyItsTile() {
        openPanel()
        val (pink, grey) = Color.parseColor("#E83F79") to Color.parseColor("#403E3E")
        panel.aPlay.performClick()
        assertEquals(pink, panel.alipay.currentTextColor)
        assertEquals(grey, panel.wxplay.currentTextColor)
        // The picked tile takes the radius_8x_1 background, and the other keeps radius_8x.
        assertEquals(R.drawable.radius_8x_1, shadowOf(panel.aPlay.background).createdFromResId)
        assertEquals(R.drawable.radius_8x, shadowOf(panel.wPlay.background).createdFromResId)
        panel.wPlay.performClick()
        assertEquals(grey, panel.alipay.currentTextColor)
        assertEquals(pink, panel.wxplay.currentTextColor)
    }

    @Test
    fun amountPreviewsCoinsWithinLimits() {
        // With 4000 paid today and 49900 coins held, the daily, per-entry and coin caps named
        // below all come into play. The preview in textView51 must already be updated when setText
        // returns, since it is read right away.
        openPanel(inpour = 4000.0, coins = 49900.0)
        fun preview(amount: String) = panel.moeny.setText(amount).let { panel.textView51.text.toString() }
        assertEquals("50", preview("50.5"))   // whole yuan
        // A leading dot parses as less than one whole yuan, so the preview is 0.
        assertEquals("0", preview(".5"))
        assertEquals("100", preview("150"))   // only 100 coins left under 50000
        assertEquals("0", preview("1500"))    // 4000 today + 1500 passes 5000
        assertEquals("0", preview("2500"))    // above 2000
        assertEquals("0", preview("12000"))
        // After 12000 is typed, the field itself holds its 9999.99 cap.
        assertEquals("9999.99", panel.moeny.text.toString())
    }

    @Test
    fun submitNeedsAmountOfAtLeastTenFenAndChannel() {
        openPanel()
        // An empty amount toasts, while amounts below 0.1, including a lone dot, get a dialog
        // instead.
        panel.falishQb.performClick()
        assertEquals("请输入充值金额", toast())
        panel.moeny.setText("0.05")
        panel.falishQb.performClick()
        assertEquals("在线充值至少0.1元", message())
        panel.moeny.setText(".")
        panel.falishQb.performClick()
        assertEquals("在线充值至少0.1元", message())
        panel.moeny.setText("100")
        panel.falishQb.performClick()
        // A valid amount without a chosen channel is refused too.
        assertEquals("请选择充值入口!", toast())
        // The panel stays open and no order reaches the server.
        assertTrue(shown(activity.playFragment) && shop.orders.isEmpty())
    }

    @Test
    fun alipaySubmitPostsOrderAndOpensAlipay() {
        openPanel()
        submitAlipay("100")
        // The panel closes before the order's answer arrives.
        assertClosed()
        // The order is posted off the main thread, so the test polls until Alipay is started.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(listOf(sid to 100.0), shop.orders)
        val uri = shadowOf(activity).nextStartedActivity.dataString!!
        // The started intent carries an alipays URI wrapping the server's QR link for order1.
        assertTrue(uri, uri.startsWith("alipays://platformapi/startapp?saId=10000007&qrcode=https://qr.alipay.com/order1"))
    }

    @Test
    fun alipaySubmitOverDailyLimitShowsServerMessage() {
        // Having 9950 already paid in today makes the server refuse a 100 order.
        openPanel(inpour = 9950.0)
        submitAlipay("100")
        waitFor { dialog() != null }
        assertEquals("超出今日充值额度", message())
        assertTrue(shop.orders.isEmpty())
    }

    @Test
    fun alipaySubmitWithExpiredSessionGoesToLogin() {
        openPanel()
        // Dropping the session's entry makes the server treat it as expired, so the app toasts and
        // loads the login page.
        shop.inpour.remove(sid)
        submitAlipay("100")
        waitFor { web.lastLoadedUrl == "https://www.site.example//ucenter/login/" }
        assertEquals("账号已过期请重新登陆", toast())
    }

    @Test
    fun bankTileHandsOverToPage() {
        openPanel()
        panel.yPlay.performClick()
        idle()
        // The bank tile calls the page's own JavaScript instead of posting an order.
        assertEquals("VM.inpour.ShowBank()", web.lastEvaluatedJavascript)
        assertClosed()
    }

    @Test
    fun helpLinkLoadsItsPage() {
        openPanel()
        panel.textView52.performClick()
        idle()
        assertEquals("https://www.site.example/sky/indicate/32.html", web.lastLoadedUrl)
        assertClosed()
    }

    @Test
    fun closeAndBackClosePanel() {
        openPanel()
        panel.closeDialog.performClick()
        idle()
        assertClosed()
        reopen()
        activity.onBackPressed()
        idle()
        assertClosed()
    }

    @Test
    fun okHttpGivesEmptyResultsOnBadAnswers() {
        // Each helper's answer to a bad request is checked: an unknown URL gives {}, the API
        // endpoint gives an empty result, and an unreachable port gives null.
        assertEquals("{}", OKHttp.getResponse("https://updates.example/missing", null).toString())
        assertEquals(0, OKHttp.getResponseJSON(home + "api/", OKHttp.setFormBody("a", "b", "c", null)).length())
        assertNull(OKHttp.getResponseBytes("https://localhost:1/", null))
    }

    @Test
    fun convertSetCookieBuildsHeader() {
        assertEquals("", Convert.setCookie(""))
        // The expected string follows the order in which the keys are written in the JSON.
        assertEquals("sid=a;uid=7", Convert.setCookie("""{"sid":"a","uid":"7"}"""))
    }
}
