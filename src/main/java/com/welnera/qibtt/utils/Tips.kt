/*
 * Shows a long toast centered on screen, using the application context.
 */
package com.welnera.qibtt.utils

import android.content.Context
import android.view.Gravity
import android.widget.Toast

//显示系统信息
object Tips {
	fun toast(context:Context,string:String) {
		val toast = Toast.makeText(context.applicationContext,string,Toast.LENGTH_LONG)
		toast.setGravity(Gravity.CENTER,0,0)
		toast.show()
	}
}
