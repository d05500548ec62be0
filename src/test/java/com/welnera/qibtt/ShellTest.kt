package com.welnera.qibtt

import android.content.Intent
import android.webkit.CookieManager
import com.welnera.qibtt.bean.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class ShellTest : AppTest() {

    @Test
    fun launchLoadsShopWithPanelsHiddenAndRestoresLogin() {
        val cookie = shop.newSession()
        val app = RuntimeEnvironment.getApplication() as App
        app.spf.edit().putString("userinfo", "{\"cookie\":" + org.json.JSONObject.quote(cookie) + "}").apply()
        launch()
        assertEquals("https://www.shop.example/", web.lastLoadedUrl)
        assertTrue(shown(activity.webFragment))
        assertFalse(shown(activity.playFragment) || shown(activity.qibttFragment) || shown(activity.updateFragment))
        assertEquals(5, activity.supportFragmentManager.backStackEntryCount)
        assertEquals(cookie, User.cookie)
        assertTrue(CookieManager.getInstance().getCookie("https://www.shop.example/").contains("sid="))
    }

    @Test
    fun hallOpensAndBackClosesIt() {
        launch()
        activity.findViewById<android.view.View>(R.id.button3).performClick()
        idle()
        assertTrue(shown(activity.qibttFragment))
        activity.onBackPressed()
        idle()
        assertFalse(shown(activity.qibttFragment))
        assertEquals(5, activity.supportFragmentManager.backStackEntryCount)
    }

    @Test
    fun backOnHomePageGoesHome() {
        launch()
        activity.onBackPressed()
        val home = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, home.action)
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
    }
}
