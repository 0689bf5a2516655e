// Stand-in for the app's backend server (a server that can't be had): accounts. Sign-up, log-in
// (OAuth password grant), tickets, SMS codes, password reset, log-out, third-party log-in and
// phone binding, as the app's UserApi calls them (lib_business user/api/UserApi.kt).
package server

import com.google.gson.JsonObject
import com.google.gson.JsonParser

object AccountEndpoints {

    /** account/sendcode/v2 `type`: what the code is for (1 and 3 from the app's fragments; 2 decided here). */
    const val SMS_REGISTER = 1
    const val SMS_RESET_PASSWORD = 2
    const val SMS_BIND_PHONE = 3

    /** Seconds the app is told its access token and tickets last (not enforced). */
    const val TOKEN_EXPIRES_IN = 2592000L
    const val TICKET_EXPIRES_IN = 86400L

    private val phonePattern = Regex("\\d{11}")

    fun register(router: Router) {
        router.post("oauth/token") { req, state -> login(req, state) }
        router.get("account/ticket") { req, state -> ticket(req, state) }
        router.post("account/signup") { req, state -> signup(req, state) }
        router.get("account/sendcode/v2") { req, state -> sendCode(req, state) }
        router.post("account/pwd/reset") { req, state -> resetPassword(req, state) }
        router.post("account/logout") { req, state -> logout(req, state) }
        router.post("account/third/login") { req, state -> thirdLogin(req, state) }
        router.post("withDraw/phone") { req, state -> bindPhone(req, state) }
    }

    /** The app's AccountInfo vo (access_token, token_type, refresh_token, expires_in by @SerializedName). */
    fun accountInfo(token: AccessToken, account: Account): JsonObject = JsonObject().apply {
        addProperty("uid", account.uid)
        addProperty("access_token", token.token)
        addProperty("netEaseToken", account.netEaseToken)
        addProperty("token_type", "bearer")
        addProperty("refresh_token", token.refreshToken)
        addProperty("expires_in", TOKEN_EXPIRES_IN.toString())
        addProperty("scope", "read write")
        addProperty("jti", token.jti)
    }

    fun requirePhone(phone: String): String {
        if (!phonePattern.matches(phone)) throw ApiException(Codes.BAD_PARAM, "手机号格式不正确")
        return phone
    }

    /** POST oauth/token: phone, username, password (RSA), client_id, grant_type, client_secret. */
    private fun login(req: Request, state: ServerState): Any {
        val clientId = req.param("client_id")
        if (clientId == null || state.oauthClients[clientId] != req.param("client_secret")) {
            throw ApiException(Codes.CLIENT_INVALID, "客户端认证失败")
        }
        if (req.param("grant_type") != "password") throw ApiException(Codes.CLIENT_INVALID, "不支持的授权方式")
        val name = req.param("phone")?.takeIf { it.isNotEmpty() } ?: req.require("username")
        val password = state.crypto.rsaDecryptParam("password", req.require("password"))
        val account = state.accountByPhone(name)
            ?: state.accounts.values.firstOrNull { it.miyinNo == name }
            ?: throw ApiException(Codes.ACCOUNT_NOT_FOUND, "该账号未注册")
        if (account.password == null || account.password != password) throw ApiException(Codes.WRONG_PASSWORD, "密码错误")
        return accountInfo(state.issueAccessToken(account), account)
    }

    /** GET account/ticket: issueType, accToken. */
    private fun ticket(req: Request, state: ServerState): Any {
        val issueType = req.require("issueType")
        val token = state.accessTokens[req.param("accToken") ?: ""]
            ?: throw ApiException(Codes.TICKET_INVALID, "登录已失效，请重新登录")
        val ticket = state.issueTicket(token)
        return JsonObject().apply {
            addProperty("issue_type", issueType)
            add("tickets", com.google.gson.JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("ticket", ticket.ticket)
                    addProperty("expires_in", TICKET_EXPIRES_IN.toString())
                })
            })
        }
    }

    /** POST account/signup: phone, smsCode, password (RSA), linkedmeChannel, os. Answers the new uid. */
    private fun signup(req: Request, state: ServerState): Any {
        val phone = requirePhone(req.require("phone"))
        if (state.accountByPhone(phone) != null) throw ApiException(Codes.PHONE_REGISTERED, "该手机号已注册")
        val password = state.crypto.rsaDecryptParam("password", req.require("password"))
        if (password.isEmpty()) throw ApiException(Codes.BAD_PARAM, "密码不能为空")
        state.consumeSmsCode(phone, SMS_REGISTER, req.param("smsCode"))
        val account = state.newAccount()
        account.phone = phone
        account.password = password
        account.channel = req.param("linkedmeChannel")
        return account.uid
    }

    /** GET account/sendcode/v2: data = RSA(JSON{phone, type, consts:"MIYIN"}). */
    private fun sendCode(req: Request, state: ServerState): Any? {
        val json = decryptJson(req, state, "data")
        val phone = requirePhone(json.get("phone")?.takeIf { !it.isJsonNull }?.asString ?: "")
        val type = try { json.get("type").asInt } catch (e: Exception) { 0 }
        val owner = state.accountByPhone(phone)
        when (type) {
            SMS_REGISTER -> if (owner != null) throw ApiException(Codes.PHONE_REGISTERED, "该手机号已注册")
            SMS_RESET_PASSWORD -> if (owner == null) throw ApiException(Codes.ACCOUNT_NOT_FOUND, "该手机号未注册")
            SMS_BIND_PHONE -> if (owner != null) throw ApiException(Codes.PHONE_IN_USE, "该手机号已被绑定")
            else -> throw ApiException(Codes.BAD_PARAM, "验证码类型不正确")
        }
        val sms = state.issueSmsCode(phone, type)
        MiYinServer.log("sms to $phone type=$type code=${sms.code}")
        return null
    }

    /** POST account/pwd/reset: phone, smsCode, newPwd (RSA). */
    private fun resetPassword(req: Request, state: ServerState): Any? {
        val phone = requirePhone(req.require("phone"))
        val account = state.accountByPhone(phone) ?: throw ApiException(Codes.ACCOUNT_NOT_FOUND, "该手机号未注册")
        val password = state.crypto.rsaDecryptParam("newPwd", req.require("newPwd"))
        if (password.isEmpty()) throw ApiException(Codes.BAD_PARAM, "密码不能为空")
        state.consumeSmsCode(phone, SMS_RESET_PASSWORD, req.param("smsCode"))
        account.password = password
        return null
    }

    /** POST account/logout: accToken. Revokes the token and its tickets. */
    private fun logout(req: Request, state: ServerState): Any? {
        val token = state.accessTokens[req.param("accToken") ?: ""]
            ?: throw ApiException(Codes.TICKET_INVALID, "登录已失效，请重新登录")
        state.revoke(token)
        return null
    }

    /** POST account/third/login: parameter = RSA(JSON{openId, openType, unionid, linkedmeChannel, consts:"MIYIN"}). */
    private fun thirdLogin(req: Request, state: ServerState): Any {
        val json = decryptJson(req, state, "parameter")
        val openId = json.get("openId")?.takeIf { !it.isJsonNull }?.asString
        val openType = try { json.get("openType").asInt } catch (e: Exception) { 0 }
        if (openId.isNullOrEmpty() || openType !in 1..2) throw ApiException(Codes.BAD_PARAM, "第三方账号信息不完整")
        val account = state.accountByOpenId(openType, openId) ?: state.newAccount().apply {
            openIds[openType] = openId
            unionId = json.get("unionid")?.takeIf { !it.isJsonNull }?.asString
            channel = json.get("linkedmeChannel")?.takeIf { !it.isJsonNull }?.asString
        }
        return accountInfo(state.issueAccessToken(account), account)
    }

    /** POST withDraw/phone: phone, uid, ticket, code. Binds the phone to the ticket's account. */
    private fun bindPhone(req: Request, state: ServerState): Any? {
        val account = state.requireTicket(req.param("ticket"), req.long("uid"))
        val phone = requirePhone(req.require("phone"))
        val owner = state.accountByPhone(phone)
        if (owner != null && owner !== account) throw ApiException(Codes.PHONE_IN_USE, "该手机号已被绑定")
        state.consumeSmsCode(phone, SMS_BIND_PHONE, req.param("code"))
        account.phone = phone
        return null
    }

    /** RSA-decrypts a parameter holding a JSON object with the app's marker consts = "MIYIN". */
    private fun decryptJson(req: Request, state: ServerState, name: String): JsonObject {
        val text = state.crypto.rsaDecryptParam(name, req.require(name))
        val json = try { JsonParser().parse(text).asJsonObject } catch (e: Exception) { null }
        if (json == null || json.get("consts")?.takeIf { !it.isJsonNull }?.asString != "MIYIN") {
            throw ApiException(Codes.BAD_PARAM, "参数 $name 格式不正确")
        }
        return json
    }
}
