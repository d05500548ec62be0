package com.welnera.qibtt

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.ixrirel.comm.Forboot

/**
 * Headless fragment that Forboot starts picks and permission requests from; setting act attaches
 * it to that activity, and the results are handed on to Forboot's pending callbacks.
 */
class GlobalFragment : Fragment() {

    var act: MainActivity? = null
        set(value) {
            field = value
            // commitNow adds the fragment at once, so a pick or permission request can start from
            // it right after act is set; null only clears the field.
            value?.supportFragmentManager?.beginTransaction()?.add(this, null)?.commitNow()
        }

    /**
     * True for an empty array; act must be set first or this throws.
     */
    fun checkPermissionsGroup(permission: Array<String>): Boolean {
        return permission.all { ContextCompat.checkSelfPermission(act!!, it) == PackageManager.PERMISSION_GRANTED }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (resultCode == Activity.RESULT_OK && uri != null) Forboot.tounit(uri)
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // An interrupted request gives empty grantResults, and any denial also skips psunit.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) Forboot.psunit()
    }
}
