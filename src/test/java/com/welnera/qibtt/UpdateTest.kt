/*
 * Checks the update panel against versions published on ShopServer. A newer version found at
 * launch shows the panel with its version and notes, while an older one or a turned-off check
 * shows nothing, and the page's getVersion reports the latest. The panel's buttons download and
 * install the package, report a failed download, or close with or without storing the don't-remind
 * choice. Checks run off the main thread, so tests poll with waitFor or let them settle.
 */
package com.welnera.qibtt

import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.security.Permission

class UpdateTest : AppTest() {

    /**
     * toByte wraps each index past 127, giving a repeating pattern so a byte-for-byte comparison
     * catches truncated or shuffled writes.
     */
    private val apk = ByteArray(40_000) { it.toByte() }
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = activity.findViewById<View>(id).performClick()
    private val updateView get() = activity.findViewById<View>(R.id.updateView)
    /**
     * Counts version requests made to any host.
     */
    private fun checks() = shop.requests.count { it.endsWith("/app/apk/version.txt") }
    /** Lets a background check that sends nothing back to the UI finish. */
    private fun settle() = repeat(30) { idle(); Thread.sleep(10) }

    private fun openPanel() {
        // External storage reports mounted so the download folder can be used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        shop.publish("1.0.0.31", "修复若干问题", apk)
        launch()
        waitFor { shown(activity.updateFragment) }
    }

    private fun assertClosed() {
        assertFalse(shown(activity.updateFragment))
        assertEquals(5, activity.supportFragmentManager.backStackEntryCount)
    }

    @Test
    fun newerVersionAtStartShowsPanel() {
        openPanel()
        assertEquals("版本号:1.0.0.31", text(R.id.textView25))
        assertEquals("修复若干问题", text(R.id.textView26))
        // Exactly one check is made at start, recorded without the scheme.
        assertEquals(listOf("updates.example/app/apk/version.txt"), shop.requests)
    }

    @Test
    fun olderVersionAtStartShowsNothing() {
        shop.publish("0.9.0.31", "旧版", apk)
        launch()
        waitFor { checks() == 1 }
        settle()
        assertClosed()
    }

    @Test
    fun checkTurnedOffSendsNoRequest() {
        // Setting chekVersion to false turns off the startup check.
        app.spf.edit().putBoolean("chekVersion", false).apply()
        shop.publish("1.0.0.31", "修复若干问题", apk)
        launch()
        settle()
        assertEquals(0, checks())
        assertClosed()
    }

    @Test
    fun pageGetVersionOnSameVersionToastsLatest() {
        shop.publish("1.0.0.30", "当前版本", apk)
        launch()
        onShopPage()
        activity.webFragment.getVersion()
        waitFor { ShadowToast.getTextOfLatestToast() == "已是最新版本" && checks() == 2 }
        // The page's check asks a second host on top of the startup check, so there are two checks
        // in all.
        assertTrue("test.update.example/app/apk/version.txt" in shop.requests)
        assertClosed()
    }

    /**
     * Extends SecurityException so the security manager can throw it from checkExit.
     */
    private class Exit : SecurityException("exitProcess")

    @Test
    fun downloadSavesApkShowsProgressAndInstalls() {
        openPanel()
        click(R.id.textView29)
        assertEquals(View.VISIBLE, updateView.visibility)
        /**
         * The install path ends the process; this manager turns that exit into an Exit exception
         * and allows every other check.
         */
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkPermission(perm: Permission, context: Any?) {}
            override fun checkExit(status: Int) = throw Exit()
        })
        try {
            // The exit must happen inside a task that idle() runs, so Exit leaves waitFor;
            // otherwise waitFor { false } ends in fail, which does not match.
            assertThrows(Exit::class.java) { waitFor { false } }
        } finally {
            // Removing the manager keeps it from affecting later tests.
            System.setSecurityManager(null)
        }
        val saved = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "welneraTemp.apk")
        assertArrayEquals(apk, saved.readBytes())
        assertEquals("当前已下载:100%", text(R.id.updateTips))
        assertEquals(View.GONE, updateView.visibility)
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.welnera.qibtt.fileprovider", install.data!!.authority)
        assertClosed()
    }

    @Test
    fun failedDownloadHidesProgressAndToasts() {
        openPanel()
        // Removing the published files makes the download fail.
        shop.files.clear()
        click(R.id.textView29)
        assertEquals(View.VISIBLE, updateView.visibility)
        waitFor { ShadowToast.getTextOfLatestToast() == "抱歉，下载失败了" }
        assertEquals(View.GONE, updateView.visibility)
        assertClosed()
    }

    @Test
    fun dontRemindAgainStoresChoiceAndCloses() {
        openPanel()
        click(R.id.textView28)
        idle()
        // textView28 stores false under chekVersion, so later launches skip the check.
        assertFalse(app.spf.getBoolean("chekVersion", true))
        assertClosed()
    }

    @Test
    fun closeIconClosesWithoutStoringChoice() {
        openPanel()
        click(R.id.imageView8)
        idle()
        // The close icon leaves the stored choice at its default.
        assertTrue(app.spf.getBoolean("chekVersion", true))
        assertClosed()
    }
}
