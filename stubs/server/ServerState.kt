// Stand-in for the app's backend server (a server that can't be had): its whole in-memory state in
// one object. Handlers run one at a time under this object's lock (MiYinServer), so they read and
// change it freely. Later areas (rooms, wallet, gifts, cars, bills, follows, ...) add their maps
// here and their endpoints in a file of their own.
package server

import com.google.gson.JsonObject
import com.netease.nimlib.sdk.NimTestHooks
import java.security.SecureRandom
import java.util.UUID

/** One account: log-in data and the profile that user/get answers. */
class Account(val uid: Long, val miyinNo: String) {
    var phone: String? = null
    /** the password as the user typed it (the app sends it RSA-encrypted; null: third-party only) */
    var password: String? = null
    /** third-party log-ins: openType (1 WeChat, 2 QQ) to openId */
    val openIds = HashMap<Int, String>()
    var unionId: String? = null
    /** the token the IM service (NetEase stand-in) accepts for this uid */
    var netEaseToken: String = ServerState.randomHex(32)
    var channel: String? = null
    var createdAt: Long = System.currentTimeMillis()
    var loginCount = 0
    /** user/init was called (after sign-up) */
    var initialized = false
    var shareUid: String? = null
    var shareRoom: String? = null

    // profile (the app's User vo)
    var nick: String = ""
    var avatar: String = ""
    var gender: Int = 0
    var birth: Long = 0
    var birthStr: String? = null
    var signture: String? = null
    var userVoice: String? = null
    var voiceDura: String? = null
    var userDesc: String = ""
    var hobby: String = ""
    var region: String? = null
    var prettyNo: String = ""
    var defUser: Int = 0
    var fortune: Long = 0
    var remainDay: Int = -1

    // wallet (purse/get): gold is spent on gifts and cars; diamonds come from gifts received
    var gold: Long = 0
    var diamonds: Double = 0.0

    // follows (fans/follow): the uids this account follows and the uids following it
    val idols = LinkedHashSet<Long>()
    val fans = LinkedHashSet<Long>()
    /** photos (photo/save, photo/del; ProfileEndpoints) */
    val photos = ArrayList<Photo>()
    /** cars bought (car/purchase/pay; CarEndpoints) by car id, and the one worn (car/carport/use; 0: none) */
    val cars = LinkedHashMap<Int, OwnedCar>()
    var usingCarId: Int = 0

    /** Hands the profile to the IM (its user info: nick, avatar, gender), as the backend keeps the account's IM profile. */
    fun putImProfile() = NimTestHooks.putUserInfo(uid.toString(), nick, avatar, gender)

    /** The app's User vo (lib_business user/vo/User.kt field names). */
    fun toUserJson(): JsonObject = JsonObject().apply {
        addProperty("uid", uid)
        addProperty("nick", nick)
        addProperty("avatar", avatar)
        addProperty("miyinNo", miyinNo)
        addProperty("gender", gender)
        addProperty("birth", birth)
        birthStr?.let { addProperty("birthStr", it) }
        signture?.let { addProperty("signture", it) }
        userVoice?.let { addProperty("userVoice", it) }
        voiceDura?.let { addProperty("voiceDura", it) }
        addProperty("followNum", idols.size.toLong())
        addProperty("fansNum", fans.size.toLong())
        addProperty("fortune", fortune)
        addProperty("defUser", defUser)
        region?.let { addProperty("region", it) }
        addProperty("userDesc", userDesc)
        addProperty("hobby", hobby)
        addProperty("prettyNo", prettyNo)
        addProperty("remainDay", remainDay)
        add("photos", ProfileEndpoints.photosJson(this@Account))
        CarEndpoints.carportJson(this@Account)?.let { add("carport", it) }
    }
}

/**
 * A user's room (the app's RoomVo), one per owner: room/open makes it, home/hot and search list the
 * valid ones. The room's live state (members, mic queue) is the IM replacement's chat room [roomId].
 */
class Room(val roomId: Long, val uid: Long) {
    var title: String = ""
    var roomDesc: String = ""
    var roomPwd: String = ""
    var backId: Int = 0
    var backPic: String = ""
    var tagId: String = ""
    var tagName: String = ""
    /** open (room/open) until room/close */
    var valid: Boolean = true
    var operatorStatus: Int = 0
    /** uids inside (room/user/in until room/user/out) */
    val onlineUids = LinkedHashSet<Long>()
    var openedAt: Long = System.currentTimeMillis()
}

/** One gift sent (gift/send/one, gift/send/multi): the sender paid [gold], the receiver got [diamonds]; ranks read these. */
class GiftRecord(val fromUid: Long, val toUid: Long, val roomUid: Long?, val giftId: Int, val giftName: String,
                 val giftPict: String, val num: Int, val gold: Long, val diamonds: Double, val time: Long = System.currentTimeMillis())

/**
 * One line of a user's bills (/billrecord/get, car/record/get): [kind] is one of the Bill.* names,
 * [item] holds the app's RecordItemVo fields.
 */
class Bill(val uid: Long, val kind: String, val item: JsonObject, val time: Long = System.currentTimeMillis()) {
    companion object {
        const val GIFT_OUT = "giftOut"
        const val GIFT_IN = "giftIn"
        const val CHARGE = "charge"
        const val REDEEM_GOLD = "redeemGold"
        const val WITHDRAW = "withdraw"
        const val CAR = "car"
    }
}

/** An OAuth access token issued by oauth/token or account/third/login. */
class AccessToken(val token: String, val uid: Long, val refreshToken: String, val jti: String)

/** A ticket issued by account/ticket for an access token; calls that take `ticket` need one. */
class Ticket(val ticket: String, val uid: Long, val accessToken: String)

/** An SMS code issued by account/sendcode/v2 for a phone and a purpose. */
class SmsCode(val phone: String, val type: Int, val code: String, val issuedAt: Long) {
    var used = false
}

/** The DES key a client reported through /app/des/report (clientId = uid). */
class DesSession(val uid: Long, val reportedKey: String, val salt: Long, val suffix: Long) {
    /** the key the app then uses for its DES payloads (KeyStore.desKey = reported key + suffix % 16) */
    val sessionKey: String get() = reportedKey + (suffix % 16)
}

/** The splash picture /app/init hands out (the app's SplashVo). */
class Splash(val pict: String, val link: String, val type: Int, val delay: Long)

class ServerState {
    val crypto = ServerCrypto()

    // ---- the server's configuration (what /app/data/config hands out, oauth clients) ----
    /** OAuth clients (client_id to client_secret); the app's LoginBody sends these placeholders. */
    val oauthClients = hashMapOf("CLIENT_ID_PLACEHOLDER" to "CLIENT_SECRET_PLACEHOLDER")
    var agoraAppId: String = "agora-" + randomHex(16)
    var qiniuAccessKey: String = randomHex(20)
    var qiniuSecretKey: String = randomHex(40)
    var netEaseAppKey: String = randomHex(32)
    var clientSecret: String = "CLIENT_SECRET_PLACEHOLDER"
    /** DES key of the face list in /app/init's faceConfig (handed to the app as faceSecret) */
    var faceSecret: String = randomDigits(12)

    // ---- /app/init ----
    var splash: Splash? = null
    /** /app/init faceConfig.json: the face list, DES-encrypted with [faceSecret]; set by the face area (later) */
    var faceConfigJson: String? = null

    // ---- accounts ----
    val accounts = LinkedHashMap<Long, Account>()
    private var nextUid = 100001L
    private var nextMiyinNo = 600001L

    // ---- sessions ----
    val accessTokens = HashMap<String, AccessToken>()
    val tickets = HashMap<String, Ticket>()
    val desSessions = HashMap<Long, DesSession>()

    // ---- SMS ----
    /** by phone and sendcode type */
    val smsCodes = HashMap<String, SmsCode>()
    /** the last code sent to each phone, whatever its type */
    val lastSms = HashMap<String, SmsCode>()
    var smsCodeValidMillis = 10 * 60 * 1000L

    // ---- rooms, gifts, wallet records ----
    /** by owner uid */
    val rooms = LinkedHashMap<Long, Room>()
    private var nextRoomId = 80000001L
    val giftRecords = ArrayList<GiftRecord>()
    val bills = ArrayList<Bill>()
    /** Alipay orders by order number (WalletEndpoints) */
    val chargeOrders = LinkedHashMap<String, ChargeOrder>()
    /** the Alipay account each user bound for withdrawals, by uid (WalletEndpoints) */
    val alipayAccounts = HashMap<Long, AlipayAccount>()
    /** files uploaded through the Qiniu form upload (ProfileEndpoints), by key */
    val uploads = LinkedHashMap<String, ByteArray>()
    /** feedback/save */
    val feedbacks = ArrayList<Feedback>()

    fun newRoom(owner: Account): Room = Room(nextRoomId++, owner.uid).also {
        it.title = owner.nick + "的房间"
        rooms[owner.uid] = it
    }

    fun roomById(roomId: Long): Room? = rooms.values.firstOrNull { it.roomId == roomId }

    /** Takes [amount] gold from [account] (refused when short: [Codes.GOLD_SHORT]) and records the bill. */
    fun spendGold(account: Account, amount: Long, kind: String, item: JsonObject) {
        if (account.gold < amount) throw ApiException(Codes.GOLD_SHORT, "金币不足")
        account.gold -= amount
        bills.add(Bill(account.uid, kind, item))
    }

    fun newAccount(): Account {
        val account = Account(nextUid++, (nextMiyinNo++).toString())
        account.nick = "用户" + account.miyinNo
        account.putImProfile()
        accounts[account.uid] = account
        return account
    }

    fun accountByPhone(phone: String): Account? = accounts.values.firstOrNull { it.phone == phone }

    fun accountByOpenId(openType: Int, openId: String): Account? = accounts.values.firstOrNull { it.openIds[openType] == openId }

    fun requireAccount(uid: Long): Account = accounts[uid] ?: throw ApiException(Codes.NOT_FOUND, "用户不存在")

    /** Issues an access token (one per log-in; earlier ones stay valid until account/logout). */
    fun issueAccessToken(account: Account): AccessToken {
        val token = AccessToken(UUID.randomUUID().toString(), account.uid, UUID.randomUUID().toString(), UUID.randomUUID().toString())
        accessTokens[token.token] = token
        account.loginCount++
        return token
    }

    fun issueTicket(token: AccessToken): Ticket {
        val ticket = Ticket(randomHex(32), token.uid, token.token)
        tickets[ticket.ticket] = ticket
        return ticket
    }

    /** The account of a valid ticket; with [uid] the ticket must be that account's. */
    fun requireTicket(ticket: String?, uid: Long? = null): Account {
        val t = ticket?.let { tickets[it] } ?: throw ApiException(Codes.TICKET_INVALID, "登录已失效，请重新登录")
        if (uid != null && uid != t.uid) throw ApiException(Codes.TICKET_INVALID, "票据与用户不符")
        return requireAccount(t.uid)
    }

    /** Revokes an access token and every ticket issued for it. */
    fun revoke(token: AccessToken) {
        accessTokens.remove(token.token)
        tickets.values.removeIf { it.accessToken == token.token }
    }

    /** Decrypts a DES payload (desData) a client made with its session key (clientId = uid). */
    fun decryptDesPayload(clientId: Long?, data: String): String {
        val session = clientId?.let { desSessions[it] } ?: throw ApiException(Codes.DES_KEY_MISSING, "请先上报密钥")
        return try {
            ServerCrypto.desDecryptFromBase64(data, session.sessionKey)
        } catch (e: Exception) {
            throw ApiException(Codes.BAD_PARAM, "参数无法解密")
        }
    }

    fun issueSmsCode(phone: String, type: Int): SmsCode {
        val code = SmsCode(phone, type, randomDigits(6), System.currentTimeMillis())
        smsCodes["$phone#$type"] = code
        lastSms[phone] = code
        return code
    }

    /** Checks and uses up the code sent to [phone] for [type]. */
    fun consumeSmsCode(phone: String, type: Int, code: String?) {
        val sms = smsCodes["$phone#$type"]
        if (sms == null || sms.used || code == null || sms.code != code.trim()
            || System.currentTimeMillis() - sms.issuedAt > smsCodeValidMillis) {
            throw ApiException(Codes.SMS_CODE_INVALID, "验证码错误或已过期")
        }
        sms.used = true
    }

    companion object {
        private val random = SecureRandom()

        fun randomHex(length: Int): String {
            val sb = StringBuilder()
            while (sb.length < length) sb.append(Integer.toHexString(random.nextInt(16)))
            return sb.toString()
        }

        fun randomDigits(length: Int): String {
            val sb = StringBuilder()
            while (sb.length < length) sb.append(random.nextInt(10))
            return sb.toString()
        }
    }
}
