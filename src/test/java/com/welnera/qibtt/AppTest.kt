package com.welnera.qibtt

import android.os.Looper
import android.webkit.WebView
import com.welnera.qibtt.activity.DisplayActivity
import com.welnera.qibtt.bean.User
import com.welnera.qibtt.fragment.PlayFragment
import com.welnera.qibtt.fragment.UpdateFragment
import com.welnera.qibtt.fragment.WebFragment
import com.welnera.qibtt.stubs.ShopServer
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/** Starts the stand-in server and DisplayActivity as the app joins them. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    lateinit var shop: ShopServer
    lateinit var activity: DisplayActivity
    val app get() = RuntimeEnvironment.getApplication() as App

    @Before
    fun startServer() {
        shop = ShopServer.start()
        // The panels keep their views in companion objects until their activity is destroyed, which
        // these tests leave undone; a new activity needs new ones.
        for (panel in listOf(WebFragment::class.java, PlayFragment::class.java, UpdateFragment::class.java)) {
            // Reflection on the static field, so renaming currentView breaks this reset.
            panel.getDeclaredField("currentView").apply { isAccessible = true }.set(null, null)
        }
        // Each test starts logged out; tests needing a session set User.cookie themselves.
        User.cookie = ""
    }

    fun launch(): DisplayActivity {
        // setup runs create, start and resume; idle then runs what they posted to the main looper.
        activity = Robolectric.buildActivity(DisplayActivity::class.java).setup().get()
        idle()
        return activity
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until cond holds, while the app's threads work. */
    fun waitFor(cond: () -> Boolean) {
        // Up to 500 rounds of 10 ms, about five seconds, before failing.
        repeat(500) {
            idle()
            if (cond()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    val webView: WebView get() = activity.findViewById(R.id.webview)
    val web: ShadowWebView get() = shadowOf(webView)

    /** The WebView starts the shop page, as it does before the page calls the bridge. */
    fun onShopPage(url: String = "https://www.shop.example/") {
        web.webViewClient.onPageStarted(webView, url, null)
    }

    /**
     * Added and not hidden; a panel hidden by addfragment counts as not shown.
     */
    fun shown(fragment: androidx.fragment.app.Fragment) = fragment.isAdded && !fragment.isHidden
}
