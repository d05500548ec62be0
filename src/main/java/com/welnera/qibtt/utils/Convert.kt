/*
 * Turns a login cookie held as JSON text into a Cookie header string.
 */
package com.welnera.qibtt.utils

import org.json.JSONObject

object Convert {
	//登录返回的cookie对象转成请求头格式 name=value;name=value
	fun setCookie(cookie:String):String {
		if (cookie.isEmpty()) return ""
		val json = JSONObject(cookie)
		return json.keys().asSequence().joinToString(";") { it + "=" + json.getString(it) }
	}
}
