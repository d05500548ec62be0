/*
 * Downloads one URL synchronously on the calling thread through a single shared OkHttpClient and
 * streams the body into saveDir/fileName, reporting through OnDownloadListener. A non-2xx status
 * or any exception, including one thrown by the listener's own callbacks, goes to
 * onDownloadFailed. The response and both streams are closed by use.
 */
package com.welnera.qibtt.utils

import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException

class DownloadUtil private constructor() {
	
	companion object {
		private val downloadUtil = DownloadUtil()
		fun get():DownloadUtil = downloadUtil
	}
	
	private val okHttpClient = OkHttpClient()
	
	//下载url到saveDir/fileName，进度0..100
	fun download(url:String,saveDir:String,fileName:String,listener:OnDownloadListener) {
		try {
			okHttpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
				if (!response.isSuccessful) throw IOException("HTTP " + response.code)
				val body = response.body!!
				val total = body.contentLength()
				val file = File(saveDir,fileName)
				var sum = 0L
				var progress = -1
				body.byteStream().use { input ->
					file.outputStream().use { output ->
						val buf = ByteArray(8192)
						var len = input.read(buf)
						while (len != -1) {
							output.write(buf,0,len)
							sum += len
							// Progress is reported only when the whole percent changes, for
							// example 8192 of 40000 bytes gives 20. With an unknown length (-1) it
							// stays 0.
							val now = if (total > 0) (sum * 100 / total).toInt() else 0
							if (now != progress) {
								progress = now
								listener.onDownloading(now)
							}
							len = input.read(buf)
						}
					}
				}
				listener.onDownloadSuccess(file)
			}
		} catch (e:Exception) {
			listener.onDownloadFailed(e)
		}
	}
	
	interface OnDownloadListener {
		fun onDownloadSuccess(file:File?)
		fun onDownloading(progress:Int)
		fun onDownloadFailed(e:Exception?)
	}
}
