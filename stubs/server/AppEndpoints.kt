// Stand-in for the app's backend server (a server that can't be had): app start-up data and the
// key exchange (the app's SplashApi and KeyApi; lib_business key/KeyCenter.kt is the other side).
package server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.SecureRandom

object AppEndpoints {

    private val random = SecureRandom()

    fun register(router: Router) {
        router.get("app/init") { _, state -> init(state) }
        router.post("app/des/report") { req, state -> reportDes(req, state) }
        router.post("app/data/config") { req, state -> config(req, state) }
    }

    /** GET /app/init: the app's InitVo {faceConfig: {json}, splashVo: {pict, link, type, delay}}, each left out when unset. */
    private fun init(state: ServerState): Any = JsonObject().apply {
        state.faceConfigJson?.let { add("faceConfig", JsonObject().apply { addProperty("json", it) }) }
        state.splash?.let {
            add("splashVo", JsonObject().apply {
                addProperty("pict", it.pict)
                addProperty("link", it.link)
                addProperty("type", it.type)
                addProperty("delay", it.delay)
            })
        }
    }

    /**
     * POST /app/des/report: uid, data = RSA(JSON{desKey, salt}), ticket. Keeps the client's DES key
     * and answers a number; the app's DES key for its payloads is then desKey + (number % 16).
     */
    private fun reportDes(req: Request, state: ServerState): Any {
        val account = state.requireTicket(req.param("ticket"), req.long("uid"))
        val text = state.crypto.rsaDecryptParam("data", req.require("data"))
        val json = try { JsonParser().parse(text).asJsonObject } catch (e: Exception) { null }
        val desKey = json?.get("desKey")?.takeIf { it.isJsonPrimitive }?.asString
        if (desKey == null || desKey.toByteArray(Charsets.UTF_8).size < 8) throw ApiException(Codes.BAD_PARAM, "参数 data 格式不正确")
        val salt = try { json.get("salt").asLong } catch (e: Exception) { 0L }
        val suffix = random.nextInt(Int.MAX_VALUE).toLong()
        state.desSessions[account.uid] = DesSession(account.uid, desKey, salt, suffix)
        return suffix
    }

    /**
     * POST /app/data/config: clientId, uid, ticket. Answers the app's KeysVo as JSON, DES-encrypted
     * with the reported key (Base64).
     */
    private fun config(req: Request, state: ServerState): Any {
        val account = state.requireTicket(req.param("ticket"), req.long("uid"))
        val session = state.desSessions[req.long("clientId") ?: account.uid]
        if (session == null || session.uid != account.uid) throw ApiException(Codes.DES_KEY_MISSING, "请先上报密钥")
        val keys = JsonObject().apply {
            addProperty("agoraAppId", state.agoraAppId)
            addProperty("qinnuAccessKey", state.qiniuAccessKey)
            addProperty("qinnuSecretKey", state.qiniuSecretKey)
            addProperty("netEaseAppKey", state.netEaseAppKey)
            addProperty("clientSecret", state.clientSecret)
            addProperty("faceSecret", state.faceSecret)
        }
        return ServerCrypto.desEncryptToBase64(keys.toString(), session.reportedKey)
    }
}
