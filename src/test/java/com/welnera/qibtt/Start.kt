/*
 * Launches whichever activity the manifest names as the launcher, against ShopServer. It prints
 * the page that activity loaded and whether each fragment is hidden, and saves a screenshot of the
 * window to target/start.png. Native graphics mode makes drawing produce real pixels.
 */
package com.welnera.qibtt

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import com.welnera.qibtt.stubs.ShopServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start (README): the app's launcher activity under Robolectric, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        ShopServer.start()
        val context = RuntimeEnvironment.getApplication()
        // getLaunchIntentForPackage gives null when there is no launcher activity, so the test
        // stops here in that case.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<Activity>
        // The cast to FragmentActivity is needed to read supportFragmentManager below.
        val activity = Robolectric.buildActivity(launcher, intent).setup().get() as FragmentActivity
        shadowOf(Looper.getMainLooper()).idle()
        println("started " + launcher.name)
        println("page loaded: " + shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        for (panel in activity.supportFragmentManager.fragments) {
            println(panel.javaClass.simpleName + if (panel.isHidden) ": hidden" else ": visible")
        }
        val screen = activity.window.decorView
        // The decor view must already have a size, since createBitmap rejects a zero width or
        // height.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The relative path resolves against the working directory, whose target folder must
        // exist.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/start.png")
    }
}
