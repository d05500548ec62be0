/*
 * Application that, at process start, opens the private "qibtt" preferences as spf and creates and
 * registers the WeChat API handle in Constants.
 */
package com.welnera.qibtt

import android.app.Application
import android.content.SharedPreferences
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.welnera.qibtt.wxapi.Constants

class App : Application() {

    lateinit var spf: SharedPreferences

    override fun onCreate() {
        super.onCreate()
        spf = getSharedPreferences("qibtt", MODE_PRIVATE)
        Constants.wx_api = WXAPIFactory.createWXAPI(this, Constants.APP_ID, true)
        Constants.wx_api?.registerApp(Constants.APP_ID)
    }
}
