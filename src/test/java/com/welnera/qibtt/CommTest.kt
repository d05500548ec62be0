/*
 * Checks the pick and permission helpers of Route and Forboot inside a launched DisplayActivity,
 * using button3 as the click source by swapping in each listener. A pick must start ACTION_PICK on
 * the given media collection. It must hand nothing to the callback when cancelled and the returned
 * URI when confirmed. A permission group must run its action only after the grant result comes
 * back, and at once when already granted.
 */
package com.welnera.qibtt

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import com.ixrirel.comm.Forboot
import com.ixrirel.comm.Route
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CommTest : AppTest() {

    private val picked = mutableListOf<Any>()

    private fun click(listener: View.OnClickListener) {
        activity.findViewById<View>(R.id.button3).apply { setOnClickListener(listener) }.performClick()
        idle()
    }

    /**
     * Two round trips are made: after the cancelled one, picked must still be empty, and only the
     * confirmed result with a URI reaches the callback.
     */
    private fun pick(listener: View.OnClickListener, media: Uri) {
        launch()
        click(listener)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, started.intent.action)
        assertEquals(media, started.intent.data)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals(listOf<Any>(), picked)
        click(listener)
        val again = shadowOf(activity).nextStartedActivityForResult
        val item = Uri.parse("content://media/external/picked/1")
        shadowOf(activity).receiveResult(again.intent, Activity.RESULT_OK, Intent().setData(item))
        idle()
        assertEquals(listOf<Any>(item), picked)
    }

    @Test
    fun openChoorDeliversThePickedImage() = pick(Route.openChoor { picked += it }, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)

    @Test
    fun openVedioDeliversThePickedVideo() = pick(Route.openVedio { picked += it }, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)

    @Test
    fun permissionGroupRunsWhenGranted() {
        launch()
        val group = arrayOf(Manifest.permission.CAMERA)
        var ran = 0
        click { Forboot.ps(activity, group, { ran++ }, 1007) }
        // CAMERA is not granted yet, so the click only requests it.
        assertEquals(0, ran)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        // The recorded request code and permissions are passed back so the grant result reaches
        // the requester.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        assertEquals(1, ran)
        click { Forboot.ps(activity, group, { ran++ }, 1007) }
        // With CAMERA now granted, the action runs within the click, without another request.
        assertEquals(2, ran)
    }

    @Test
    fun toFragmentShowsThePanel() {
        launch()
        click(Route.toFragment(activity.playFragment))
        assertTrue(shown(activity.playFragment))
    }
}
