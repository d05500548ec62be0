/*
 * Starts a picker activity or a permission request through a new GlobalFragment tied to the given
 * MainActivity. Each callback is kept in one shared field, so a later call replaces any callback
 * still pending.
 */
package com.ixrirel.comm

import android.content.Intent
import com.welnera.qibtt.GlobalFragment
import com.welnera.qibtt.MainActivity

// Holds the pending callbacks until GlobalFragment delivers the activity or permission result
object Forboot {

    fun to( act: MainActivity,intent: Intent, function:(Any)->Unit, code: Int) {
        this.act=act
        this.tounit=function
        val fragment = GlobalFragment()
        fragment.act=act
        fragment.startActivityForResult(intent,code)
    }
    lateinit var tounit:(Any)->Unit
    fun ps(act: MainActivity,permission: Array<String>,function:()->Unit, code: Int){
        this.psunit=function
        val fragment = GlobalFragment()
        fragment.act=act
        // If checkPermissionsGroup reports the permissions as held, the callback runs at once and
        // no request is made.
        if (!fragment.checkPermissionsGroup(permission))
           fragment.requestPermissions(permission,code)
        else function()
    }
    lateinit var psunit:()->Unit;
    lateinit var act :MainActivity
}
