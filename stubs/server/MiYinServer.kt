// Stand-in for the app's backend server (a server that can't be had): a small working HTTP server
// on a loopback port in the same JVM (tests and the app's start command), with in-memory state
// (ServerState) and the endpoints the app calls, grouped by area (AccountEndpoints, UserEndpoints,
// AppEndpoints, ...). Set the system property `miyin.server.log` to log each request on stdout.
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object MiYinServer {

    private val router = Router().also {
        AccountEndpoints.register(it)
        UserEndpoints.register(it)
        AppEndpoints.register(it)
        HomeEndpoints.register(it)
        WalletEndpoints.register(it)
        RoomEndpoints.register(it)
        RoomManageEndpoints.register(it)
        ProfileEndpoints.register(it)
        CarEndpoints.register(it)
        RankEndpoints.register(it)
        SearchEndpoints.register(it)
        OtherEndpoints.register(it)
        GiftEndpoints.register(it)
        FaceEndpoints.register(it)
    }

    private var http: HttpServer? = null
    private var executor: ExecutorService? = null
    @Volatile
    private var current: ServerState? = null

    /**
     * Starts the server on 127.0.0.1:[port] (0: any free port) with a fresh state and a fresh RSA
     * key pair; answers the base URL, e.g. `http://127.0.0.1:40123/`. Already running: answers its URL.
     */
    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun start(port: Int = 0): String {
        if (http != null) return baseUrl()
        val state = ServerState()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "miyin-server").apply { isDaemon = true } }
        server.executor = pool
        server.createContext("/") { exchange -> handle(exchange) }
        FaceEndpoints.install(state, "http://127.0.0.1:${server.address.port}/")
        current = state
        server.start()
        http = server
        executor = pool
        log("started at ${baseUrl()}")
        return baseUrl()
    }

    /** Stops the server and drops its state. */
    @JvmStatic
    @Synchronized
    fun stop() {
        http?.stop(0)
        executor?.shutdownNow()
        http = null
        executor = null
        current = null
    }

    @JvmStatic
    fun isRunning(): Boolean = http != null

    /** The bound port. */
    @JvmStatic
    fun port(): Int = (http ?: throw IllegalStateException("MiYinServer is not running")).address.port

    /** `http://127.0.0.1:<port>/`, the app's base URL. */
    @JvmStatic
    fun baseUrl(): String = "http://127.0.0.1:${port()}/"

    /** The running server's state (lock it, or use [withState], to read or change it from a test). */
    @JvmStatic
    fun state(): ServerState = current ?: throw IllegalStateException("MiYinServer is not running")

    /** Runs [block] on the state under the lock the handlers hold. */
    @JvmStatic
    fun <T> withState(block: (ServerState) -> T): T {
        val state = state()
        return synchronized(state) { block(state) }
    }

    /** Base64 X.509 of the server's RSA public key (for the app's setting `miyin.rsa.public.key`). */
    @JvmStatic
    fun publicKeyBase64(): String = state().crypto.publicKeyBase64

    /** The last SMS code sent to [phone] (any type), or null. */
    @JvmStatic
    fun lastSmsCode(phone: String): String? = withState { it.lastSms[phone]?.code }

    /** The last SMS code sent to [phone] for sendcode [type] (1 sign-up, 2 password reset, 3 bind phone), or null. */
    @JvmStatic
    fun lastSmsCode(phone: String, type: Int): String? = withState { it.smsCodes["$phone#$type"]?.code }

    /** Makes /app/init hand out this splash picture (the app's SplashVo; [delay] in seconds, as SplashActivity reads it). */
    @JvmStatic
    @JvmOverloads
    fun setSplash(pict: String, link: String = "", type: Int = 0, delay: Long = 3) {
        withState { it.splash = Splash(pict, link, type, delay) }
    }

    @JvmStatic
    fun clearSplash() {
        withState { it.splash = null }
    }

    /** Creates a phone account as account/signup would (no SMS code needed); answers its uid. */
    @JvmStatic
    @JvmOverloads
    fun addAccount(phone: String, password: String, nick: String? = null): Long = withState { state ->
        if (state.accountByPhone(phone) != null) throw IllegalArgumentException("phone $phone already has an account")
        val account = state.newAccount()
        account.phone = phone
        account.password = password
        if (nick != null) account.nick = nick
        account.putImProfile()
        account.uid
    }

    /** The account of [uid], or null (read or change it through [withState]). */
    @JvmStatic
    fun account(uid: Long): Account? = withState { it.accounts[uid] }

    /** The account with [phone], or null. */
    @JvmStatic
    fun accountByPhone(phone: String): Account? = withState { it.accountByPhone(phone) }

    /** Logs one line on stdout when the system property `miyin.server.log` is set. */
    @JvmStatic
    fun log(line: String) {
        if (System.getProperty("miyin.server.log") != null) println("[miyin-server] $line")
    }

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod.uppercase()
        val path = Router.normalize(exchange.requestURI.path ?: "")
        var status = 200
        var code = Codes.OK
        var contentType = "application/json;charset=UTF-8"
        var body: ByteArray
        try {
            val routes = router.find(path)
            val handler = routes?.get(method)
            if (routes == null) {
                status = 404
                code = Codes.NOT_FOUND
                body = Envelope.fail(code, "no such endpoint: /$path").toByteArray(Charsets.UTF_8)
            } else if (handler == null) {
                status = 405
                code = Codes.METHOD_NOT_ALLOWED
                body = Envelope.fail(code, "$method not allowed on /$path").toByteArray(Charsets.UTF_8)
            } else {
                val state = current ?: throw IllegalStateException("stopped")
                val request = Request.parse(exchange, path)
                val result = try {
                    synchronized(state) { handler(request, state) }
                } catch (e: ApiException) {
                    code = e.code
                    Envelope.fail(e.code, e.message)
                }
                body = when {
                    result is RawResponse -> {
                        status = result.status
                        contentType = result.contentType
                        result.body
                    }
                    code != Codes.OK -> (result as String).toByteArray(Charsets.UTF_8)
                    else -> Envelope.ok(if (result == Unit) null else result).toByteArray(Charsets.UTF_8)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            status = 500
            code = Codes.SERVER_ERROR
            body = Envelope.fail(code, "server error: $e").toByteArray(Charsets.UTF_8)
        }
        try {
            exchange.responseHeaders.set("Content-Type", contentType)
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
        } finally {
            exchange.close()
            log("$method /$path $status" + if (code != Codes.OK && code != status) " code=$code" else "")
        }
    }
}
