// Stand-in for the app's backend server (a server that can't be had): request parsing, the
// {code, message, data} envelope and the router, on the JDK's com.sun.net.httpserver and Gson.
package server

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder

/** The envelope codes this server answers with (the app's ServiceResult: 200 = success). */
object Codes {
    const val OK = 200
    /** a parameter is missing, malformed or can't be decrypted */
    const val BAD_PARAM = 400
    /** missing, unknown or revoked ticket / access token, or a ticket of another uid */
    const val TICKET_INVALID = 401
    /** no such user (or, as HTTP status too, no such endpoint) */
    const val NOT_FOUND = 404
    /** endpoint exists for another HTTP method (HTTP status too) */
    const val METHOD_NOT_ALLOWED = 405
    /** the server failed (an exception in a handler) */
    const val SERVER_ERROR = 500

    /** sign-up or sign-up code for a phone that already has an account */
    const val PHONE_REGISTERED = 1001
    /** log-in / reset for a phone with no account */
    const val ACCOUNT_NOT_FOUND = 1002
    /** log-in with a wrong password (or an account that has none: third-party only) */
    const val WRONG_PASSWORD = 1003
    /** SMS code missing, wrong, used or expired (codes are per phone and sendcode type) */
    const val SMS_CODE_INVALID = 1004
    /** binding a phone that another account already has */
    const val PHONE_IN_USE = 1005
    /** user/phone/hadbind: the account has no phone bound */
    const val PHONE_NOT_BOUND = 1006
    /** oauth/token: unknown client_id / client_secret or unsupported grant_type */
    const val CLIENT_INVALID = 1007
    /** /app/data/config before a DES key was reported through /app/des/report */
    const val DES_KEY_MISSING = 1008
    /** not enough gold (gifts, cars: CarListFragment reads 2103 as this) */
    const val GOLD_SHORT = 2103
}

/** Thrown by a handler to answer {code, message} with no data. */
class ApiException(val code: Int, override val message: String) : RuntimeException(message)

/** A handler's answer that is not the JSON envelope (downloads, pages). */
class RawResponse(val status: Int, val contentType: String, val body: ByteArray)

/** One parsed request: query string, form or JSON body merged into [params] (body wins). */
class Request(
    val method: String,
    val path: String,
    val headers: Map<String, String>,
    val params: Map<String, String>,
    val json: JsonElement?,
    val body: ByteArray
) {
    fun param(name: String): String? = params[name]

    fun require(name: String): String {
        val v = params[name]
        if (v == null || v.isEmpty()) throw ApiException(Codes.BAD_PARAM, "缺少参数 $name")
        return v
    }

    fun requireLong(name: String): Long =
        require(name).toLongOrNull() ?: throw ApiException(Codes.BAD_PARAM, "参数 $name 不是数字")

    fun long(name: String): Long? = params[name]?.toLongOrNull()

    fun int(name: String): Int? = params[name]?.toIntOrNull()

    fun header(name: String): String? = headers[name.lowercase()]

    companion object {
        fun parse(exchange: HttpExchange, path: String): Request {
            val headers = HashMap<String, String>()
            exchange.requestHeaders.forEach { (k, v) -> if (v.isNotEmpty()) headers[k.lowercase()] = v[0] }
            val params = LinkedHashMap<String, String>()
            parseForm(exchange.requestURI.rawQuery, params)
            val body = exchange.requestBody.readBytes()
            var json: JsonElement? = null
            val type = headers["content-type"]?.lowercase() ?: ""
            val text = String(body, Charsets.UTF_8)
            if (type.contains("json") || (type.isEmpty() && text.trimStart().startsWith("{"))) {
                json = try { JsonParser().parse(text) } catch (e: Exception) { null }
                if (json is JsonObject) {
                    for ((k, v) in json.entrySet()) {
                        if (v.isJsonPrimitive) params[k] = v.asString
                    }
                }
            } else if (type.contains("x-www-form-urlencoded") || type.isEmpty()) {
                parseForm(text, params)
            }
            return Request(exchange.requestMethod.uppercase(), path, headers, params, json, body)
        }

        fun parseForm(raw: String?, into: MutableMap<String, String>) {
            if (raw == null || raw.isEmpty()) return
            for (pair in raw.split('&')) {
                if (pair.isEmpty()) continue
                val i = pair.indexOf('=')
                val k = if (i < 0) pair else pair.substring(0, i)
                val v = if (i < 0) "" else pair.substring(i + 1)
                into[URLDecoder.decode(k, "UTF-8")] = URLDecoder.decode(v, "UTF-8")
            }
        }
    }
}

typealias Handler = (Request, ServerState) -> Any?

/** Routes by method and path (no leading slash: `user/get` and `/user/get` are the same). */
class Router {
    private val routes = HashMap<String, HashMap<String, Handler>>()

    fun get(path: String, handler: Handler) = add("GET", path, handler)

    fun post(path: String, handler: Handler) = add("POST", path, handler)

    private fun add(method: String, path: String, handler: Handler) {
        routes.getOrPut(normalize(path)) { HashMap() }[method] = handler
    }

    /** null: no such path; an empty map: never. */
    fun find(path: String): Map<String, Handler>? = routes[path]

    companion object {
        fun normalize(path: String): String = path.split('/').filter { it.isNotEmpty() }.joinToString("/")
    }
}

/** The JSON envelope of every answer: {code, message, data}. */
object Envelope {
    val gson: Gson = Gson()

    fun ok(data: Any?): String {
        val o = JsonObject()
        o.addProperty("code", Codes.OK)
        o.addProperty("message", "success")
        if (data != null) o.add("data", if (data is JsonElement) data else gson.toJsonTree(data))
        return o.toString()
    }

    fun fail(code: Int, message: String): String {
        val o = JsonObject()
        o.addProperty("code", code)
        o.addProperty("message", message)
        return o.toString()
    }
}
