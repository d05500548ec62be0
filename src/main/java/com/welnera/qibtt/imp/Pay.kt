/*
 * Starts payment outside the app. One method launches a WeChat mini program through the WeChat
 * open SDK, putting the user's cookie and the amount in the page path. The other opens a URL,
 * built from a fixed prefix and the decoded data, with an ACTION_VIEW intent.
 */
package com.welnera.qibtt.imp

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.welnera.qibtt.bean.User
import com.welnera.qibtt.utils.Convert
import com.welnera.qibtt.wxapi.Constants
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.net.URLDecoder

object Pay:WXLaunchMiniProgram() {
	//调用小程序支付
	fun gotoWxPlay(context:Context?,data:String):Boolean {
		val api = WXAPIFactory.createWXAPI(context,"YOUR_WX_APP_ID")
		val req = WXLaunchMiniProgram.Req().apply {
			userName = Constants.NAME // 填小程序原始id
			path = "?cookie=" + Convert.setCookie(User.cookie) + "&moeny=" + data //拉起小程序页面的可带参路径，不填默认拉起小程序首页
			miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE // 正式版
		}
		// Returns what sendReq reports, so the caller can react when the launch request is not
		// sent.
		return api.sendReq(req)
	}
	
	//调用ali支付
	fun gotoAliPlay(context:Context?,data:String) {
		// The data arrives URL-encoded and is decoded as UTF-8 before it is appended, so the URI
		// is parsed from the plain text.
		val key = Constants.ALIPAY + URLDecoder.decode(data,"UTF-8")
		val intent = Intent()
		intent.action = Intent.ACTION_VIEW
		intent.data = Uri.parse(key)
		intent.addCategory(Intent.CATEGORY_DEFAULT)
		// NEW_TASK lets this start from a non-Activity context. A null context means nothing is
		// started and no error is raised.
		intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
		context?.startActivity(intent)
	}
}
