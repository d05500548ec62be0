/*
 * Handles in-app updates. checkUpdate compares a version from server JSON with the fixed current
 * version. When the server version is newer, it stores the path, explanation and version in
 * UpdateFragment's shared fields and shows that fragment on the UI thread. getSDPath supplies an
 * app-specific download folder, and installApk hands a downloaded APK to the installer and then
 * ends the process.
 */
package com.welnera.qibtt.utils

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.core.content.FileProvider
import com.welnera.qibtt.MainActivity
import com.welnera.qibtt.activity.DisplayActivity
import com.welnera.qibtt.fragment.UpdateFragment
import org.json.JSONObject
import java.io.File
import kotlin.system.exitProcess

class Apk {
	
	companion object {
		/**
		 * Sets the shared fields before showfragment, on the UI thread, so they are in place when
		 * the fragment is shown.
		 */
		private fun tipsUpdate(context:DisplayActivity,path:String,explain:String,versions:String) {
			context.runOnUiThread {
				UpdateFragment.version = versions
				UpdateFragment.explain = explain
				UpdateFragment.path = path
				context.showfragment(UpdateFragment::class.java.name)
			}
		}
		//获取下载路径
		fun getSDPath(context:MainActivity):String? {
			if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) { //判断sd卡是否存在
				// This can be null when external storage is unavailable, and the method then
				// returns null.
				val externalFilesDir = context.getExternalFilesDir("/Download/")
				if (externalFilesDir != null) {
					if (!externalFilesDir.exists()) {
						externalFilesDir.mkdirs()
					}
					return externalFilesDir.absolutePath
				}
			}
			return null
		}
		
		//版本更新
		fun checkUpdate(context:DisplayActivity,json:JSONObject,showLatest:Boolean) {
			// OKHttp.getResponse returns an empty object on any failure, so a failed request stops
			// here with no message.
			if (json.toString() == "{}") return
			val vername = json.getString("version") //最新版本
			val updateUrl = json.getString("path")
			val explain = json.getString("explain")
			val current = "1.0.0.30".split(".")
			val latest = vername.split(".")
			// A version with more parts counts as newer without comparing them, e.g. "1.0.0.30.1".
			// One with fewer parts is ignored and shows no toast.
			if (latest.size > current.size) {
				tipsUpdate(context,updateUrl,explain,vername)
			}
			else if (latest.size == current.size) {
				var newer = false
				for (i in latest.indices) {
					if (latest[i].toInt() != current[i].toInt()) {
						newer = latest[i].toInt() > current[i].toInt()
						break
					}
				}
				if (newer) {
					tipsUpdate(context,updateUrl,explain,vername)
				}
				else if (showLatest) {
					context.runOnUiThread {
						Tips.toast(context.applicationContext,"已是最新版本")
					}
				}
			}
		}
		
		//安装APK
		fun installApk(context:MainActivity,file:File) {
			val intent = Intent(Intent.ACTION_VIEW)
			intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
			// From API 24 the installer gets a content URI from FileProvider under
			// "<package>.fileprovider", with read permission granted. Older versions get a file
			// URI.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				val auth = "${context.packageName}.fileprovider"
				val fileUri = FileProvider.getUriForFile(context,auth,file)
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
				intent.setDataAndType(fileUri,"application/vnd.android.package-archive")
			}
			else {
				intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive")
			}
			context.startActivity(intent)
			// Ends the app right after starting the installer.
			exitProcess(0)
		}
	}
}
