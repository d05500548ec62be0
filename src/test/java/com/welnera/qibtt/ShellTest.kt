/*
 * Checks the shell around the shop page: what a launch shows and restores, rebuilding on
 * re-creation, opening and closing the hall panel, the back key, and the dialog helpers. With no
 * panel opened the back stack holds five entries, and an open hall adds a sixth.
 */
package com.welnera.qibtt

import android.content.Intent
import android.webkit.CookieManager
import android.content.DialogInterface
import com.welnera.qibtt.activity.DisplayActivity
import com.welnera.qibtt.bean.User
import com.welnera.qibtt.view.Dialog
import com.welnera.qibtt.view.UserInfo
import org.robolectric.shadows.ShadowAlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ShellTest : AppTest() {

    @Test
    fun launchLoadsShopWithPanelsHiddenAndRestoresLogin() {
        val cookie = shop.newSession()
        // The stored userinfo is JSON whose cookie field is the session's own JSON text, so it is
        // quoted as a string.
        app.spf.edit().putString("userinfo", "{\"cookie\":" + org.json.JSONObject.quote(cookie) + "}").apply()
        launch()
        assertEquals("https://www.shop.example/", web.lastLoadedUrl)
        assertTrue(shown(activity.webFragment))
        assertFalse(shown(activity.playFragment) || shown(activity.qibttFragment) || shown(activity.updateFragment))
        assertEquals(5, activity.supportFragmentManager.backStackEntryCount)
        assertEquals(cookie, User.cookie)
        // The restored login also reaches the WebView, as a sid entry in its cookie header.
        assertTrue(CookieManager.getInstance().getCookie("https://www.shop.example/").contains("sid="))
    }

    @Test
    fun recreatedActivityBuildsItsOwnPanels() {
        val controller = Robolectric.buildActivity(DisplayActivity::class.java).setup()
        idle()
        // recreate destroys the activity and builds a new one; each panel's view must then belong
        // to the new activity, not the old one.
        activity = controller.recreate().get()
        idle()
        assertEquals(5, activity.supportFragmentManager.backStackEntryCount)
        for (panel in listOf(activity.webFragment, activity.playFragment, activity.updateFragment)) {
            assertSame(activity, panel.requireView().context)
        }
    }

    private fun assertHall(open: Boolean) {
        idle()
        assertEquals(open, shown(activity.qibttFragment))
        assertEquals(if (open) 6 else 5, activity.supportFragmentManager.backStackEntryCount)
    }

    @Test
    fun hallOpensAndBackOrItsControlClosesIt() {
        launch()
        activity.findViewById<android.view.View>(R.id.button3).performClick()
        assertHall(true)
        activity.onBackPressed()
        assertHall(false)
        // The page's bridge opens the same panel as button3.
        activity.webFragment.openHall("sd")
        assertHall(true)
        activity.findViewById<android.view.View>(R.id.close_hall).performClick()
        assertHall(false)
    }

    @Test
    fun backStepsThroughPageHistoryThenGoesHome() {
        launch()
        web.pushEntryToHistory("https://www.shop.example/")
        web.pushEntryToHistory("https://www.shop.example/goods/7")
        // With two history entries, back returns to the previous page and starts nothing.
        activity.onBackPressed()
        assertEquals("https://www.shop.example/", webView.url)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        // With no history left, back sends the user to the home screen through an ACTION_MAIN
        // intent with CATEGORY_HOME.
        activity.onBackPressed()
        val home = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, home.action)
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun dialogTypesGiveTheirButtons() {
        launch()
        var ran = 0
        // Pairs each dialog type with its expected negative label; "one" has none.
        for ((type, negative) in listOf("one" to null, "tow" to "取消", "tows" to "关闭")) {
            Dialog.show(type, activity, "提示") { ran++; it.dismiss() }
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            // A negative button that exists but is not visible counts as none.
            assertEquals(negative, dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.takeIf { it.visibility == android.view.View.VISIBLE }?.text?.toString())
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            assertFalse(dialog.isShowing)
        }
        // The positive callback ran once per dialog.
        assertEquals(3, ran)
        val info = UserInfo(activity, R.layout.search_view)
        info.show()
        idle()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertTrue(info.noticeBinding.root.isAttachedToWindow)
    }
}
