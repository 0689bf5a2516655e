// Stand-in for the app's backend server (a server that can't be had): users. Profile look-up, the
// first-log-in flag, the phone-bound check and the user set-up after sign-up (the app's UserApi).
package server

object UserEndpoints {

    fun register(router: Router) {
        router.get("user/get") { req, state -> state.requireAccount(req.requireLong("uid")).toUserJson() }
        router.post("user/login/isfirst") { req, state -> isFirst(req, state) }
        router.get("user/phone/hadbind") { req, state -> hadBind(req, state) }
        router.post("user/init") { req, state -> init(req, state) }
        router.get("purse/get") { req, state -> purse(req, state) }
    }

    /** POST user/login/isfirst: uid, ticket. 1 while the account has logged in only once, else 0. */
    private fun isFirst(req: Request, state: ServerState): Any {
        val account = state.requireTicket(req.param("ticket"), req.long("uid"))
        return if (account.loginCount <= 1) 1 else 0
    }

    /** GET user/phone/hadbind: uid, ticket. Success when a phone is bound, PHONE_NOT_BOUND when not. */
    private fun hadBind(req: Request, state: ServerState): Any? {
        val account = state.requireTicket(req.param("ticket"), req.long("uid"))
        if (account.phone == null) throw ApiException(Codes.PHONE_NOT_BOUND, "未绑定手机号")
        return null
    }

    /** POST user/init: uid, gender, shareUid, shareRoom, linkedmeChannel, ticket (after sign-up). */
    private fun init(req: Request, state: ServerState): Any? {
        val account = state.requireTicket(req.param("ticket"), req.long("uid"))
        req.int("gender")?.takeIf { it == 1 || it == 2 }?.let { account.gender = it; account.putImProfile() }
        req.param("shareUid")?.takeIf { it.isNotEmpty() }?.let { account.shareUid = it }
        req.param("shareRoom")?.takeIf { it.isNotEmpty() }?.let { account.shareRoom = it }
        req.param("linkedmeChannel")?.takeIf { it.isNotEmpty() }?.let { account.channel = it }
        account.initialized = true
        return null
    }

    /** GET purse/get: uid, ticket. The account's wallet (the app's WalletInfo): gold to spend, diamonds got from gifts. */
    private fun purse(req: Request, state: ServerState): Any {
        val account = state.requireTicket(req.param("ticket"), req.long("uid"))
        return com.google.gson.JsonObject().apply {
            addProperty("uid", account.uid)
            addProperty("goldNum", account.gold)
            addProperty("diamondNum", account.diamonds)
        }
    }
}
