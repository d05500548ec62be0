// Stand-in for the servers the app talks to and that can't be had here: the shop, site and app
// APIs (https://www.shop.example/api/, www.site.example, www.app.example), the code exchange of
// the WeChat login, and the update hosts (updates.example, test.update.example). It keeps its own
// sessions, top-ups, orders, login codes and files, and answers from them. start() routes the
// app's https requests to it through a local proxy, so no URL in the app changes.
package com.welnera.qibtt.stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONObject
import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ShopServer : Dispatcher() {

    /** "host/path" of every request, in order. */
    val requests = CopyOnWriteArrayList<String>()
    /** Today's top-ups and the coins of each session. */
    val inpour = ConcurrentHashMap<String, Double>()
    val coins = ConcurrentHashMap<String, Double>()
    /** Orders created: session and amount. */
    val orders = CopyOnWriteArrayList<Pair<String, Double>>()
    /** Files served by GET, by path. */
    val files = ConcurrentHashMap<String, ByteArray>()
    private val codes = ConcurrentHashMap.newKeySet<String>()
    private var release: JSONObject? = null

    /** The code WeChat hands the app once the user agrees to sign in; it can be used once. */
    fun issueCode(): String = UUID.randomUUID().toString().also { codes += it }

    /** Opens a session and gives its cookie as the login answers it: cookie names to values. */
    fun newSession(): String {
        val sid = UUID.randomUUID().toString()
        inpour[sid] = 0.0
        coins[sid] = 0.0
        return JSONObject().put("sid", sid).toString()
    }

    /** Puts a new APK on the update hosts and names it in version.txt. */
    fun publish(version: String, explain: String, apk: ByteArray) {
        val path = "/app/apk/qibtt-$version.apk"
        files[path] = apk
        release = JSONObject().put("version", version).put("path", "https://updates.example$path").put("explain", explain)
    }

    /** Each connection comes through the proxy tunnel: after its CONNECT it turns to TLS. */
    override fun peek(): MockResponse = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.method == "CONNECT") return peek()
        val path = request.path!!.replace(Regex("/+"), "/")
        requests += (request.getHeader("Host") ?: request.getHeader(":authority")) + path // HTTP/2 names the host :authority
        if (request.method == "GET") {
            if (path == "/app/apk/version.txt" && release != null) return MockResponse().setBody(release.toString())
            val file = files[path] ?: return MockResponse().setResponseCode(404)
            return MockResponse().setBody(Buffer().write(file))
        }
        val form = request.body.readUtf8().split("&").associate {
            val (k, v) = it.split("=", limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        val data = JSONObject(form["data"] ?: "{}")
        val sid = request.getHeader("Cookie").orEmpty().split(";").map { it.split("=", limit = 2) }
            .firstOrNull { it[0].trim() == "sid" }?.get(1)?.takeIf { inpour.containsKey(it) }
        val answer = JSONObject()
        when ("${form["m"]}.${form["v"]}.${form["c"]}") {
            "ucenter.loginByCode.login" ->
                if (codes.remove(data.optString("code"))) answer.put("code", 0).put("data", newSession())
                else answer.put("code", 40029).put("e", "授权码无效，请重新登陆")
            "ucenter.getTodayInpour.index" ->
                if (sid == null) answer.put("code", 1).put("e", "请先登陆")
                else answer.put("code", 0).put("data", JSONObject().put("inpour", inpour[sid]).put("coins", coins[sid]))
            "ada.create.index" -> {
                val amount = data.getString("amount").toDouble()
                if (sid == null) answer.put("code", 1).put("e", "请先登陆")
                else if (amount > 9999.99 - inpour[sid]!!) answer.put("code", 4).put("e", "超出今日充值额度")
                else {
                    orders += sid to amount
                    val qr = "https://qr.alipay.com/order" + orders.size + "?amount=" + amount
                    answer.put("code", 0).put("s", URLEncoder.encode(qr, "UTF-8"))
                }
            }
            else -> answer.put("code", 404).put("e", "未知接口")
        }
        return MockResponse().setBody(answer.toString())
    }

    companion object {
        private val hosts = listOf("www.shop.example", "www.site.example", "www.app.example", "updates.example", "test.update.example")

        private val web: MockWebServer by lazy {
            val cert = HeldCertificate.Builder().apply { hosts.forEach { addSubjectAlternativeName(it) } }.build()
            val store = KeyStore.getInstance("PKCS12")
            store.load(null, null)
            store.setCertificateEntry("stubs", cert.certificate)
            val file = File.createTempFile("stubs", ".p12")
            file.outputStream().use { store.store(it, "stubs".toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "stubs")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            MockWebServer().apply {
                useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), true)
                start()
                System.setProperty("https.proxyHost", hostName)
                System.setProperty("https.proxyPort", port.toString())
            }
        }

        /** A new server with empty state, answering from now on; call it before the app's first request. */
        fun start(): ShopServer = ShopServer().also { web.dispatcher = it }
    }
}
