/*
 * Holds app-wide identifiers for the WeChat and Alipay integrations plus the shared WeChat API
 * handle.
 */
package com.welnera.qibtt.wxapi

import com.tencent.mm.opensdk.openapi.IWXAPI

object Constants {
    const val APP_ID = "YOUR_WECHAT_APP_ID"
    const val ALIPAY = "alipays://platformapi/startapp?saId=10000007&qrcode="
    const val NAME = "YOUR_MINI_PROGRAM_ID"
    var wx_api: IWXAPI? = null
}
