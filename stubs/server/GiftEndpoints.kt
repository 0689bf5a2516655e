// Stand-in for the app's backend server (a server that can't be had): gifts (the app's GiftApi).
// The catalogue is the data file data/gifts.json (on the class path as /server/data/gifts.json),
// its icons are served under static/gift/. Sending takes the gold from the sender's wallet
// (ServerState.spendGold, refused with Codes.GOLD_SHORT when short), gives each receiver diamonds
// and a bill line, and keeps one GiftRecord per receiver (room contribution, ranks, gift wall).
// The gift's room message is the app's own (GiftAttachment through the IM replacement).
package server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Random

object GiftEndpoints {

    /** One catalogue entry (data/gifts.json). */
    class Gift(val json: JsonObject) {
        val giftId: Int get() = json.get("giftId").asInt
        val giftName: String get() = json.get("giftName").asString
        val price: Long get() = json.get("giftPrice").asLong
        val icon: String get() = json.get("icon").asString
        val svga: String get() = json.get("svga").asString
        val effectSvga: String get() = json.get("effectSvga").asString
        val effectRate: Int get() = json.get("effectRate").asInt
    }

    private val catalogue: JsonObject by lazy { readData("gifts.json").asJsonObject }

    /** The gifts on offer, in catalogue order. */
    val gifts: List<Gift> by lazy { catalogue.getAsJsonArray("gifts").map { Gift(it.asJsonObject) } }

    /** Diamonds a receiver gets per gold the sender spends. */
    val diamondRate: Double by lazy { catalogue.get("diamondRate").asDouble }

    private val random = Random()

    fun register(router: Router) {
        router.get("gift/option/list") { _, _ -> list() }
        router.post("gift/send/one") { req, state -> sendOne(req, state) }
        router.post("gift/send/multi") { req, state -> sendMulti(req, state) }
        for (file in gifts.flatMap { listOf(it.icon, it.svga, it.effectSvga) }.filter { it.isNotEmpty() }.distinct()) {
            router.get("static/gift/$file") { _, _ ->
                RawResponse(200, if (file.endsWith(".png")) "image/png" else "application/octet-stream", readBytes("gift/$file"))
            }
        }
    }

    fun gift(giftId: Int?): Gift? = gifts.firstOrNull { it.giftId == giftId }

    /** Address of a file under static/gift/ (empty name: none). */
    private fun url(file: String): String = if (file.isEmpty()) "" else MiYinServer.baseUrl() + "static/gift/" + file

    /** GET gift/option/list: the app's GiftVo list. */
    private fun list(): Any = JsonArray().apply {
        for (g in gifts) {
            add(JsonObject().apply {
                addProperty("giftId", g.giftId)
                addProperty("giftName", g.giftName)
                addProperty("giftPrice", g.price)
                addProperty("giftIcon", url(g.icon))
                addProperty("nobleId", 0)
                addProperty("nobleName", "")
                addProperty("giftSvgUrl", url(g.svga))
                addProperty("effectSvgUrl", url(g.effectSvga))
                addProperty("effectRate", g.effectRate)
                for (key in listOf("playPosition", "isEffect", "isTimeLimit", "isNew", "isMagic")) add(key, g.json.get(key))
            })
        }
    }

    /** POST gift/send/one: uid, targetUid, roomUid, giftId, giftNum, sendEnv, ticket. Answers the app's GiftOneResultVo. */
    private fun sendOne(req: Request, state: ServerState): Any {
        val sender = state.requireTicket(req.param("ticket"), req.long("uid"))
        val target = state.requireAccount(req.requireLong("targetUid"))
        val gift = requireGift(req)
        val num = requireNum(req)
        val bigEffect = send(state, sender, listOf(target), req.long("roomUid"), gift, num)
        return JsonObject().apply {
            addProperty("uid", sender.uid)
            addProperty("avatar", sender.avatar)
            addProperty("nick", sender.nick)
            addProperty("targetUid", target.uid)
            addProperty("targetAvatar", target.avatar)
            addProperty("targetNick", target.nick)
            addProperty("giftId", gift.giftId)
            addProperty("giftNum", num)
            addProperty("giftName", gift.giftName)
            addProperty("hasBigEffect", bigEffect)
        }
    }

    /** POST gift/send/multi: uid, targetUids ("1,2,3"), roomUid, giftId, giftNum, ticket. Answers the app's GiftMulResultVo. */
    private fun sendMulti(req: Request, state: ServerState): Any {
        val sender = state.requireTicket(req.param("ticket"), req.long("uid"))
        val uids = req.require("targetUids").split(',').map { it.trim() }.filter { it.isNotEmpty() }
                .map { it.toLongOrNull() ?: throw ApiException(Codes.BAD_PARAM, "参数 targetUids 不正确") }.distinct()
        if (uids.isEmpty()) throw ApiException(Codes.BAD_PARAM, "缺少参数 targetUids")
        val targets = uids.map { state.requireAccount(it) }
        val gift = requireGift(req)
        val num = requireNum(req)
        val bigEffect = send(state, sender, targets, req.long("roomUid"), gift, num)
        return JsonObject().apply {
            addProperty("uid", sender.uid)
            addProperty("avatar", sender.avatar)
            addProperty("nick", sender.nick)
            add("targetUids", JsonArray().apply { targets.forEach { add(it.uid) } })
            addProperty("giftId", gift.giftId)
            addProperty("giftNum", num)
            addProperty("hasBigEffect", bigEffect)
        }
    }

    private fun requireGift(req: Request): Gift =
        gift(req.int("giftId")) ?: throw ApiException(Codes.BAD_PARAM, "礼物不存在")

    private fun requireNum(req: Request): Int {
        val num = req.int("giftNum") ?: throw ApiException(Codes.BAD_PARAM, "缺少参数 giftNum")
        if (num <= 0) throw ApiException(Codes.BAD_PARAM, "参数 giftNum 不正确")
        return num
    }

    /**
     * [num] of [gift] from [sender] to each of [targets]: the sender pays for all of them (one
     * GIFT_OUT bill), each receiver gets its diamonds, a GIFT_IN bill and a GiftRecord. Answers
     * whether the big effect came up (effectRate percent).
     */
    private fun send(state: ServerState, sender: Account, targets: List<Account>, roomUid: Long?, gift: Gift, num: Int): Boolean {
        val each = gift.price * num
        val now = System.currentTimeMillis()
        state.spendGold(sender, each * targets.size, Bill.GIFT_OUT,
                item(gift, num, each * targets.size, 0.0, sender, targets, now))
        val diamonds = each * diamondRate
        for (target in targets) {
            target.diamonds += diamonds
            state.bills.add(Bill(target.uid, Bill.GIFT_IN, item(gift, num, each, diamonds, sender, listOf(target), now), now))
            state.giftRecords.add(GiftRecord(sender.uid, target.uid, roomUid?.takeIf { it > 0 }, gift.giftId, gift.giftName,
                    url(gift.icon), num, each, diamonds, now))
        }
        return gift.effectRate > 0 && random.nextInt(100) < gift.effectRate
    }

    /** A bill line: the app's RecordItemVo fields. */
    private fun item(gift: Gift, num: Int, gold: Long, diamonds: Double, sender: Account, targets: List<Account>, time: Long) =
        JsonObject().apply {
            addProperty("date", time)
            addProperty("recordTime", time)
            addProperty("giftName", gift.giftName)
            addProperty("giftNum", num.toLong() * targets.size)
            addProperty("giftPict", url(gift.icon))
            addProperty("goldNum", gold)
            addProperty("diamondNum", diamonds)
            addProperty("srcAvatar", sender.avatar)
            addProperty("srcNick", sender.nick)
            addProperty("targetAvatar", targets.first().avatar)
            addProperty("targetNick", targets.joinToString("、") { it.nick })
        }

    /** A data file under stubs/server/data (class path /server/data/). */
    fun readBytes(name: String): ByteArray =
        (GiftEndpoints::class.java.getResourceAsStream("/server/data/$name")
                ?: throw IllegalStateException("server data file $name is not on the class path")).use { it.readBytes() }

    fun readData(name: String) = JsonParser().parse(String(readBytes(name), Charsets.UTF_8))
}
