@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.welnera.qibtt.fragment

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.welnera.qibtt.R
import com.welnera.qibtt.activity.DisplayActivity
import com.welnera.qibtt.bean.User
import com.welnera.qibtt.imp.FragmentHost
import com.welnera.qibtt.utils.Apk
import com.welnera.qibtt.utils.Convert
import com.welnera.qibtt.utils.OKHttp
import com.welnera.qibtt.utils.Tips
import com.welnera.qibtt.view.Dialog
import com.welnera.qibtt.wxapi.Constants
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.util.Date

import okhttp3.internal.http.toHttpDateString

import org.json.JSONObject

@Suppress("DEPRECATION")
class WebFragment(var displayActivity: DisplayActivity) : Fragment() {

    /**
     * State here is shared by every instance and by the static helpers. Touching webview before
     * any init has run throws UninitializedPropertyAccessException.
     */
    companion object {
        private lateinit var webview: WebView
        lateinit var currentUrl: String
        private var currentView: View ?= null

         /**
          * When Convert.setCookie returns null, nothing is stored. Otherwise the string is split
          * on ';' and each piece is stored as its own cookie for the shop origin, all with the
          * same expiry and path.
          */
         fun synCookie(cookie: String) {
            val cookies = Convert.setCookie(cookie)
            val cookieManager = CookieManager.getInstance()
            if (cookies != null) {
                cookieManager.setAcceptCookie(true)

                // cookie expires in 10 days
                val date = Date()
                // 10 * 24 * 3600 * 1000 = 864,000,000 ms, which fits in an Int before it is added
                // to the Long clock value.
                date.time = System.currentTimeMillis() + 10 * 24 * 3600 * 1000

                // "expires" and "path" are attributes of each cookie.
                for (i in cookies.split(";")) {
                    // For "a=1; b=2" this makes two calls: "a=1; expires=...; path=/" and " b=2;
                    // expires=...; path=/". Each piece keeps the whitespace that followed its ';'.
                    cookieManager.setCookie("https://www.shop.example/", i + "; expires=" + date.toHttpDateString() + "; path=/")
                }
            }
        }

        /**
         * Sets the global User.cookie and builds the record that setCookies persists; this method
         * writes nothing to preferences. User and pass stay blank, and logintime is now plus
         * 1,296,000,000 ms.
         */
        fun saveCookie(cookie: String): JSONObject {
            User.cookie = cookie
            val userinfo = JSONObject()
            userinfo.put("cookie", cookie)
            userinfo.put("user", "")
            userinfo.put("pass", "")
            // logintime is set 15 days ahead
            userinfo.put("logintime", System.currentTimeMillis() + 15 * 24 * 3600 * 1000)
            return userinfo
        }

        /**
         * Both helpers post to the current view's handler, so their work runs on the main thread.
         * With no view, or a view that is not attached, the handler is null and the request is
         * dropped.
         */
        fun dialog(message:String) {
            currentView?.handler?.post(DialogRunnable(message))
        }
        fun setUrl(url:String){
            currentView?.handler?.post(SetUrlRunnable(url))
        }
    }

    /**
     * Reads currentView when it runs, not when it is posted, and offers DismissDialog as the
     * button action.
     */
    private class DialogRunnable(val message:String):Runnable{
        override fun run() {
            Dialog.show("tow",currentView!!.context,message,DismissDialog)
        }
    }
    /**
     * currentUrl is updated only after the load has been issued.
     */
    private  class SetUrlRunnable(val url:String):Runnable{
        override fun run() {
            webview.loadUrl(url)
            currentUrl = url
        }
    }

    private class ProgressChromeClient(val fragment: WebFragment) : WebChromeClient()

    /**
     * These callbacks ignore their results. They fill the ValueCallback slots of
     * evaluateJavascript and removeAllCookies.
     */
    private object ExecuteJsCallback : ValueCallback<String> {
        override fun onReceiveValue(value: String?) {
        }
    }

    private object SetCookieCallback : ValueCallback<Boolean> {
        override fun onReceiveValue(value: Boolean?) {
        }
    }

    private object LoginCookieCallback : ValueCallback<Boolean> {
        override fun onReceiveValue(value: Boolean?) {
        }
    }

    private object ClearCookieCallback : ValueCallback<Boolean> {
        override fun onReceiveValue(value: Boolean?) {
        }
    }

    /**
     * The action for the load-failure dialog: it retries the page and then closes the dialog.
     */
    private object PageFinishedCallback : (DialogInterface) -> Unit {
        override fun invoke(dialog: DialogInterface) {
            webview.reload()
            dialog.dismiss()
        }
    }

    /**
     * Passing true also deletes cached files on disk, not only the in-memory cache.
     */
    private object DeleteCacheCallback : (DialogInterface) -> Unit {
        override fun invoke(dialog: DialogInterface) {
            webview.clearCache(true)
            dialog.dismiss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Reuses the inflated view across onCreateView calls until the view is destroyed with its
        // activity; a re-created activity inflates its own.
        currentView = if(currentView==null){
            inflater.inflate(R.layout.fragment_web, container, false)
        }else{
            currentView
        }
        return currentView
    }

    /**
     * With currentView cleared, the next onCreateView inflates a fresh layout, and dialog and
     * setUrl do nothing until then.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        currentView = null
    }


    /**
     * The fragment registers with the activity and shows itself before init. init reads
     * currentView, which onCreateView has already set.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        displayActivity.addfragment(this)
        displayActivity.showfragment(this::class.java.name)
        init()

        // Opens the hall fragment through the same method page scripts call. That method is not
        // limited to shop pages.
        view.findViewById<Button>(R.id.button3).setOnClickListener{
            openHall("sd")
        }
    }


    var isLogin = false

    /**
     * Written on the UI thread in onPageStarted and read on the bridge thread in isAppPage.
     */
    @Volatile
    private var pageUrl: String? = null

    private fun isAppPage(): Boolean {
        val uri = pageUrl?.let { Uri.parse(it) } ?: return false
        return uri.scheme == "https" && uri.host == "www.shop.example"
    }

    /**
     * readCookie runs first so that the stored cookie is in CookieManager before the first
     * loadUrl.
     */
    private fun init(){
        readCookie()

        // Passing null still marks the view clickable, so taps on the update overlay are consumed
        // by it.
        currentView?.findViewById<LinearLayout>(R.id.updateView)?.setOnClickListener(null)

        // This throws if the layout has no R.id.webview.
        webview = currentView?.findViewById(R.id.webview)!!
        webview.settings.javaScriptEnabled = true
        webview.settings.domStorageEnabled = true
        webview.settings.loadWithOverviewMode = true

        webview.settings.domStorageEnabled = true
        webview.settings.databaseEnabled = true

        // Exposes this fragment's @JavascriptInterface methods to page scripts as window.Welnera.
        webview.addJavascriptInterface(this@WebFragment,"Welnera")

        // WebClient is an inner class, so it can reach isLogin and pageUrl.
        webview.webViewClient = WebClient()
        webview.webChromeClient = ProgressChromeClient(this@WebFragment)

        currentUrl = "https://www.shop.example/"
        webview.loadUrl(currentUrl)

    }

    fun onBackPressed():Boolean{
        return try {
            if(webview.canGoBack()){
                val url = webview.url
                val parts = url?.split("https://www.shop.example/")
                return if(parts!![1]=="#"){
                    false
                }else{
                    if(parts[1]==""){
                        false
                    }else{
                        webview.goBackOrForward(-1)
                        // After a share, a second history step is taken and the flag is consumed.
                        if(shared){
                            webview.goBackOrForward(-1)
                            shared = false
                        }
                        true
                    }
                }
            }
            else{
                false
            }
        } catch (e: Exception) {
            false
        }
    }
    /**
     * Does nothing when "userinfo" is absent. Malformed JSON, or a record without "cookie", throws
     * JSONException.
     */
    fun readCookie(){
        val userinfo = displayActivity.app.spf.getString("userinfo",null)
        if(userinfo!=null){
            val user = JSONObject(userinfo)
            val cookie = user.getString("cookie")
            User.cookie = cookie
            synCookie(User.cookie)
        }
    }

    inner class WebClient: WebViewClient(){

        /**
         * The request-based onReceivedError fires for any failed resource, such as an image, not
         * only the main page. Any such failure leads to the dialog when the page finishes.
         */
        var loadFailed = false

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            pageUrl = url
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            if(loadFailed){
                Dialog.show("tows",view!!.context,"页面加载超时，请检查网络或重新加载。",PageFinishedCallback)
            }
            // Reset after each finished page, so a failure is reported only once.
            loadFailed = false
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            super.onReceivedError(view, request, error)
            loadFailed = true
        }

        /**
         * If setCookies ran since the last navigation, the stored cookie is copied into
         * CookieManager before the next page loads. Returning false lets the WebView load the URL
         * itself.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if(isLogin){
                readCookie()
                isLogin = false
            }
            currentUrl = url
            return false
        }
    }


    fun displayUpdateView(visible:Int){
        currentView?.findViewById<LinearLayout>(R.id.updateView)?.visibility = visible
    }
    /**
     * num is shown as a percentage. For example, 42 sets the bar to 42 and the label to
     * "当前已下载:42%".
     */
    fun showProgress(num:Int){
        currentView?.findViewById<ProgressBar>(R.id.updateProgressBar)?.progress = num
        currentView?.findViewById<TextView>(R.id.updateTips)?.text = "当前已下载:"+num+"%"
    }

    /**
     * evaluateJavascript has to be called on the UI thread.
     */
    fun executeJs(js:String){
        webview.evaluateJavascript(js,ExecuteJsCallback)
    }



    /**
     * Bridge calls arrive on a WebView background thread, so the work is posted to the UI thread.
     * All cookies and every preference are wiped, and then the new userinfo is saved. The cookie
     * reaches CookieManager only through readCookie, on the next navigation.
     */
    @JavascriptInterface
    fun setCookies(cookie:String){
        if(!isAppPage()) return
        displayActivity.runOnUiThread {
            isLogin = true

            CookieManager.getInstance().removeAllCookies(SetCookieCallback)

            displayActivity.app.spf.edit().clear().apply()
            val userinfo = saveCookie(cookie)
            displayActivity.app.spf.edit().putString("userinfo", userinfo.toString()).apply()
        }
    }

    @JavascriptInterface
    fun alipay(type:String){
        if(!isAppPage()) return

        // Runs a blocking network request directly on the bridge thread, not the main thread; the
        // result is shown on the UI thread.
        val body = OKHttp.setFormBody("ucenter","getTodayInpour","index",null)

        val json = OKHttp.getResponse("https://www.shop.example/api/",body)

        displayActivity.runOnUiThread {
            // A response that prints as "{}" is taken as a failed request and prompts a fresh
            // login. Otherwise, code 0 passes the data to playFragment and switches to it, and any
            // other code toasts field "e".
            if(json.toString()!="{}"){
                if(json.getInt("code")==0){
                    displayActivity.playFragment.setPageUPCoin(json)
                    // The host is reached through the view's context, which has to implement
                    // FragmentHost.
                    val content = this@WebFragment.view?.context as FragmentHost
                    content.showfragment(displayActivity.playFragment::class.java.name)
                }else{
                    Toast.makeText(context,json.getString("e"),Toast.LENGTH_SHORT).show()
                }
            }else{
                context?.let { Tips.toast(it,"请重新登陆再试!") }
            }
        }


    }

    @JavascriptInterface
    fun loginWChat(){
        // Cookies and preferences are cleared before the WeChat auth request is sent. A false
        // result from sendReq is reported as WeChat not being installed.
        if(!isAppPage()) return
        displayActivity.runOnUiThread {
            CookieManager.getInstance().removeAllCookies(LoginCookieCallback)
            displayActivity.app.spf.edit().clear().apply()
            val req = SendAuth.Req()
            req.scope = "snsapi_userinfo"
            req.state = "wechat_sdk_demo_test"
            if (!Constants.wx_api?.sendReq(req)!!) {
                context?.let { Tips.toast(it,"抱歉，当前没安装微信") }
            }

        }
    }

    @JavascriptInterface
    fun clearCookie(){
        if(!isAppPage()) return
        // As in setCookies, the cookie call with a callback needs the UI thread's Looper.
        displayActivity.runOnUiThread {
            CookieManager.getInstance().removeAllCookies(ClearCookieCallback)
            displayActivity.app.spf.edit().clear().apply()
            // setUrl posts the load, so the site root opens after the clearing calls have been
            // issued.
            setUrl("https://www.shop.example/")
        }
    }

    /**
     * The return value goes straight back to the calling page script as a string.
     */
    @JavascriptInterface
    fun getVersionName():String{
        return "1.0.0.30"
    }
    @JavascriptInterface
    fun codeScan(){
    }
    @JavascriptInterface
    fun getVersion(){
        if(!isAppPage()) return
        // The fetch runs on its own thread. Its text goes to Apk.checkUpdate together with the
        // activity.
        Thread{
            val version = OKHttp.getResponse("https://test.update.example//app/apk/version.txt",null)
            Apk.checkUpdate(displayActivity,version,true)
        }.start()
    }
   @JavascriptInterface
    fun openHall(type:String){
        val act = this@WebFragment.view?.context as FragmentHost
        act.showfragment(displayActivity.qibttFragment::class.java.name)
    }
    @JavascriptInterface
    fun deleteCasheMode(){
        if(!isAppPage()) return
        displayActivity.runOnUiThread{
            context?.let { Dialog.show("tow", it,"是否清理缓存？",DeleteCacheCallback) }
        }
    }
    /**
     * Set by share and consumed by onBackPressed.
     */
    var shared = false
    @JavascriptInterface
    fun share(title:String, img:String, url:String, type:String, description:String?){
        if(!isAppPage()) return
        shared = true
        val api = WXAPIFactory.createWXAPI(displayActivity,Constants.APP_ID)
        if(type == "0"){
            val wxMiniProgramObject = WXMiniProgramObject()
            wxMiniProgramObject.webpageUrl = "https://www.shop.example/"
            wxMiniProgramObject.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE
            wxMiniProgramObject.userName = Constants.NAME
            wxMiniProgramObject.path = "/pages/web/welnera?url="+url

            val msg = SendMessageToWX.Req()

            val wxMediaMessage = WXMediaMessage(wxMiniProgramObject)
            wxMediaMessage.title = title
            if(description==null){
                wxMediaMessage.description = "来自示例商城的分享"
            }else{
                wxMediaMessage.description = description
            }
            wxMediaMessage.thumbData = OKHttp.getResponseBytes(img,null)

            msg.message = wxMediaMessage
            msg.scene = SendMessageToWX.Req.WXSceneSession
            api.sendReq(msg)

        }else{
            val webpageObject = WXWebpageObject()
            webpageObject.webpageUrl = url

            val wxMediaMessage = WXMediaMessage(webpageObject)
            wxMediaMessage.title = title
            if(description==null){
                wxMediaMessage.description = "来自示例商城的分享"
            }else{
                wxMediaMessage.description = description
            }

            wxMediaMessage.setThumbImage(BitmapFactory.decodeResource(context?.resources,R.mipmap.logo))

            val msg = SendMessageToWX.Req()
            // The transaction id is the current time in milliseconds, as a string.
            msg.transaction = System.currentTimeMillis().toString()
            msg.message = wxMediaMessage
            msg.scene = SendMessageToWX.Req.WXSceneTimeline
            api.sendReq(msg)
        }
    }

}
