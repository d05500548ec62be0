/*
 * Wraps one shared OkHttpClient for synchronous requests that carry the user's cookie. setFormBody
 * builds the platform/m/c/v/data form that the fetch methods post. Each fetch method returns a
 * parsed JSON object, a JSON array or raw bytes, and turns any failure into an empty value or null
 * instead of throwing. execute() blocks, so these calls belong off the main thread.
 */
package com.welnera.qibtt.utils

import com.welnera.qibtt.bean.User
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object OKHttp {
	/**
	 * Reused by every request so connections can be pooled. Failed connections are retried.
	 */
	private var okHttpClient = OkHttpClient.Builder().retryOnConnectionFailure(true).build()
	fun setFormBody(m:String,v:String,c:String,data:JSONObject?):FormBody {
		return FormBody.Builder().apply {
			add("platform","app")
			add("m",m) //传参方法
			add("c",c) //传参名称
			add("v",v) //传参值
			// The data field is left out entirely when null.
			if (data != null) {
				add("data",data.toString())
			}
		}.build()
	}
	
	fun getResponse(uri:String,formBody:FormBody?):JSONObject {
		val request = Request.Builder().apply {
			addHeader("Accept","text/javascript, application/javascript, application/ecmascript, application/x-ecmascript, */*; q=0.01")
			addHeader("Connection","Keep-Alive")
			addHeader("Cookie",Convert.setCookie(User.cookie))
			url(uri)
			// Without a body the request stays a GET.
			if (formBody != null) {
				post(formBody)
			}
		}.build()
		return try {
			val response = okHttpClient.newCall(request).execute()
			// A missing or non-JSON body throws inside the try and yields "{}", like a network
			// error.
			JSONObject(response.body?.string())
		} catch (e:Exception) {
			e.printStackTrace()
			JSONObject("{}")
		}
	}
	fun getResponseBytes(uri:String,formBody:FormBody?):ByteArray? {
		val request = Request.Builder().apply {
			addHeader("Accept","text/javascript, application/javascript, application/ecmascript, application/x-ecmascript, */*; q=0.01")
			addHeader("Connection","Keep-Alive")
			addHeader("Cookie",Convert.setCookie(User.cookie))
			url(uri)
			if (formBody != null) {
				post(formBody)
			}
		}.build()
		return try {
			// Null on failure or when the response has no body.
			okHttpClient.newCall(request).execute().body?.bytes()
		} catch (e:Exception) {
			e.printStackTrace()
			null
		}
	}
	
	fun getResponseJSON(uri:String,formBody:FormBody):JSONArray {
		val request = Request.Builder().apply {
			addHeader("Accept","text/javascript, application/javascript, application/ecmascript, application/x-ecmascript, */*; q=0.01")
			addHeader("Connection","Keep-Alive")
			addHeader("Cookie",Convert.setCookie(User.cookie))
			url(uri)
			post(formBody)
		}.build()
		return try {
			val response = okHttpClient.newCall(request).execute()
			// A non-array body falls back to an empty array.
			JSONArray(response.body?.string())
		} catch (e:Exception) {
			e.printStackTrace()
			JSONArray()
		}
	}
}
