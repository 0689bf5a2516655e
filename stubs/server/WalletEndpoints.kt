// Stand-in for the app's backend server (a server that can't be had): the wallet. Recharge options
// and Alipay orders (credited only when the payment service's notice of a paid order arrives),
// diamonds exchanged for gold, cash withdrawals to a bound Alipay account (after a bound phone), and
// the bill records every wallet change leaves (the app's PayApi and BillApi).
package server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLEncoder
import java.util.Calendar

/** A recharge option (the app's PayItem; [gold] is what the order credits). */
class ChargeOption(val prodId: Long, val prodName: String, val prodDesc: String, val money: Long, val giftGoldNum: Long, val channel: Int) {
    val gold: Long get() = money * 10 + giftGoldNum
}

/** A diamonds-to-gold option (the app's DiamondToGoldItem). */
class RedeemGoldOption(val prodId: Int, val prodName: String, val goldNum: Long, val diamondNum: Double)

/** A withdrawal option (the app's WithdrawItem): [diamondNum] diamonds paid out as [cashNum] yuan. */
class WithdrawOption(val prodId: Long, val prodName: String, val diamondNum: Double, val cashNum: Long)

/** An Alipay order made by /charge/alipay/create/v2; [paid] once the payment service's notice came. */
class ChargeOrder(val orderNo: String, val uid: Long, val option: ChargeOption) {
    var paid = false
    var tradeNo: String? = null
}

/** The Alipay account a user bound for withdrawals (/withdraw/bind/bfz/v2). */
class AlipayAccount(val account: String, val name: String)

object WalletEndpoints {

    /** SMS code type for binding an Alipay account (sent to the account's bound phone). */
    const val SMS_BIND_ALIPAY = 4

    /** not enough diamonds for the exchange or withdrawal */
    const val DIAMOND_SHORT = 2104
    /** a withdrawal (or Alipay binding) before a phone is bound */
    const val PHONE_NOT_BOUND = 2105
    /** a withdrawal before an Alipay account is bound */
    const val ALIPAY_NOT_BOUND = 2106
    /** unknown option or order */
    const val NO_SUCH_ITEM = 2107

    /** The app id the orders carry and the payment notice must name. */
    const val ALIPAY_APP_ID = "2019000000000001"

    /** bill record types (/billrecord/get `type`) to the bill kinds each lists */
    private val billTypes = mapOf(
        1 to listOf(Bill.CHARGE, Bill.REDEEM_GOLD),  // gold coming in: recharges and exchanged diamonds
        2 to listOf(Bill.GIFT_OUT),                  // gold going out on gifts
        3 to listOf(Bill.GIFT_IN),                   // gifts received (diamonds)
        4 to listOf(Bill.WITHDRAW),                  // cash withdrawals
        5 to listOf(Bill.REDEEM_GOLD, Bill.WITHDRAW) // every diamond exchange (the redeem centre's records)
    )

    val chargeOptions = listOf(
        ChargeOption(1, "60金币", "", 6, 0, 1),
        ChargeOption(2, "300金币", "", 30, 0, 1),
        ChargeOption(3, "980金币", "赠送20金币", 96, 20, 1),
        ChargeOption(4, "2000金币", "赠送50金币", 195, 50, 1),
        ChargeOption(5, "5000金币", "赠送200金币", 480, 200, 1),
        ChargeOption(6, "10000金币", "赠送500金币", 950, 500, 1)
    )

    val redeemGoldOptions = listOf(
        RedeemGoldOption(1, "", 10, 10.0),
        RedeemGoldOption(2, "", 100, 100.0),
        RedeemGoldOption(3, "", 500, 500.0),
        RedeemGoldOption(4, "", 1000, 1000.0)
    )

    val withdrawOptions = listOf(
        WithdrawOption(1, "100钻石", 100.0, 10),
        WithdrawOption(2, "500钻石", 500.0, 50),
        WithdrawOption(3, "1000钻石", 1000.0, 100),
        WithdrawOption(4, "5000钻石", 5000.0, 500)
    )

    fun register(router: Router) {
        router.get("charge/option/list") { req, _ -> chargeOptions.filter { o -> req.int("channel").let { it == null || it == o.channel } } }
        router.post("charge/alipay/create/v2") { req, state -> createAlipayOrder(req, state) }
        router.post("charge/alipay/notify") { req, state -> alipayNotify(req, state) }
        router.get("redeem/option/list") { _, _ -> redeemGoldOptions }
        router.post("redeem/gold/charge") { req, state -> redeemGold(req, state) }
        router.get("withdraw/option/list") { _, _ -> withdrawOptions }
        router.get("withdraw/account/info") { req, state -> withdrawAccountInfo(req, state) }
        router.get("withdraw/sendcode/phone") { req, state -> sendPhoneCode(req, state) }
        router.post("withdraw/bind/phone") { req, state -> bindPhone(req, state) }
        router.get("withdraw/sendcode/bfz") { req, state -> sendAlipayCode(req, state) }
        router.post("withdraw/bind/bfz/v2") { req, state -> bindAlipay(req, state) }
        router.post("withdraw/redeem/cash") { req, state -> withdraw(req, state) }
        router.post("billrecord/get") { req, state -> billRecords(req, state) }
        router.post("car/record/get") { req, state -> carRecords(req, state) }
    }

    /**
     * POST charge/alipay/create/v2: uid, desData = DES(JSON{prodId, uid, consts}), clientId, ticket.
     * Makes an unpaid order and answers Alipay's order string; its notify_url is where the payment
     * service reports the order paid (nothing is credited here).
     */
    private fun createAlipayOrder(req: Request, state: ServerState): Any {
        val account = state.requireTicket(req.param("ticket"), req.long("uid"))
        val payload = JsonParser().parse(state.decryptDesPayload(req.long("clientId"), req.require("desData"))).asJsonObject
        if (payload.get("uid")?.asLong != account.uid) throw ApiException(Codes.BAD_PARAM, "参数错误")
        val prodId = payload.get("prodId")?.asLong
        val option = chargeOptions.firstOrNull { it.prodId == prodId } ?: throw ApiException(NO_SUCH_ITEM, "充值项不存在")
        val order = ChargeOrder("C" + System.currentTimeMillis() + ServerState.randomDigits(6), account.uid, option)
        state.chargeOrders[order.orderNo] = order
        val biz = JsonObject().apply {
            addProperty("out_trade_no", order.orderNo)
            addProperty("total_amount", "%d.00".format(option.money))
            addProperty("subject", option.prodName)
            addProperty("product_code", "QUICK_MSECURITY_PAY")
        }
        // Alipay's app-pay order strings also carry sign_type and an RSA sign over these fields,
        // and their timestamp reads "yyyy-MM-dd HH:mm:ss". This stub adds no signature and sends
        // the timestamp as epoch millis.
        val params = linkedMapOf(
            "app_id" to ALIPAY_APP_ID,
            "biz_content" to biz.toString(),
            "charset" to "utf-8",
            "method" to "alipay.trade.app.pay",
            "notify_url" to MiYinServer.baseUrl() + "charge/alipay/notify",
            "timestamp" to System.currentTimeMillis().toString(),
            "version" to "1.0"
        )
        return params.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }
    }

    /**
     * POST charge/alipay/notify (the payment service's notice, form fields as Alipay's): app_id,
     * out_trade_no, trade_no, total_amount, trade_status. A paid notice for an unpaid order of
     * that amount credits its gold once and records the bill; the answer is the plain "success".
     */
    private fun alipayNotify(req: Request, state: ServerState): Any {
        // Alipay's notices carry a sign that a merchant server checks with Alipay's public key.
        // This handler checks no signature: it goes only by app_id, total_amount and trade_status.
        val order = state.chargeOrders[req.param("out_trade_no")]
        val paid = req.param("trade_status") == "TRADE_SUCCESS" || req.param("trade_status") == "TRADE_FINISHED"
        val ok = order != null && req.param("app_id") == ALIPAY_APP_ID
                && req.param("total_amount")?.toDoubleOrNull() == order.option.money.toDouble()
        if (ok && paid && !order!!.paid) {
            order.paid = true
            order.tradeNo = req.param("trade_no")
            val account = state.requireAccount(order.uid)
            account.gold += order.option.gold
            state.bills.add(Bill(account.uid, Bill.CHARGE, JsonObject().apply {
                addProperty("money", order.option.money)
                addProperty("goldNum", order.option.gold)
                addProperty("optStr", "支付宝充值 ￥${order.option.money}")
                addProperty("showStr", "+${order.option.gold}金币")
            }))
        }
        return RawResponse(200, "text/plain;charset=UTF-8", (if (ok) "success" else "failure").toByteArray())
    }

    /** Takes [amount] diamonds from [account] (refused when short) and records the bill. */
    private fun spendDiamonds(state: ServerState, account: Account, amount: Double, kind: String, item: JsonObject) {
        if (account.diamonds < amount) throw ApiException(DIAMOND_SHORT, "钻石不足")
        account.diamonds -= amount
        state.bills.add(Bill(account.uid, kind, item))
    }

    /** POST redeem/gold/charge: uid, pid, ticket. Diamonds for gold. */
    private fun redeemGold(req: Request, state: ServerState): Any? {
        val account = state.requireTicket(req.param("ticket"), req.long("uid"))
        val option = redeemGoldOptions.firstOrNull { it.prodId == req.int("pid") } ?: throw ApiException(NO_SUCH_ITEM, "兑换项不存在")
        spendDiamonds(state, account, option.diamondNum, Bill.REDEEM_GOLD, JsonObject().apply {
            addProperty("diamondNum", option.diamondNum)
            addProperty("goldNum", option.goldNum)
            addProperty("optStr", "钻石兑换金币 -${option.diamondNum.toLong()}钻石")
            addProperty("showStr", "+${option.goldNum}金币")
        })
        account.gold += option.goldNum
        return null
    }

    /** GET withdraw/account/info: uid, ticket. The app's WithdrawAccountVo. */
    private fun withdrawAccountInfo(req: Request, state: ServerState): Any {
        val account = state.requireTicket(req.param("ticket"), req.long("uid"))
        val alipay = state.alipayAccounts[account.uid]
        return JsonObject().apply {
            addProperty("uid", account.uid)
            addProperty("bfzAccount", alipay?.account ?: "")
            addProperty("bfzName", alipay?.name ?: "")
            addProperty("diamondNum", account.diamonds)
            addProperty("hasPhone", account.phone != null)
        }
    }

    /** GET withdraw/sendcode/phone: uid (= clientId), data = DES(JSON{mobno, uid, consts}), ticket. */
    private fun sendPhoneCode(req: Request, state: ServerState): Any? {
        val account = state.requireTicket(req.param("ticket"), req.long("uid"))
        val payload = JsonParser().parse(state.decryptDesPayload(account.uid, req.require("data"))).asJsonObject
        val phone = payload.get("mobno")?.asString ?: throw ApiException(Codes.BAD_PARAM, "缺少手机号")
        val other = state.accountByPhone(phone)
        if (other != null && other.uid != account.uid) throw ApiException(Codes.PHONE_IN_USE, "该手机号已被绑定")
        val sms = state.issueSmsCode(phone, AccountEndpoints.SMS_BIND_PHONE)
        MiYinServer.log("sms to $phone type=${AccountEndpoints.SMS_BIND_PHONE} code=${sms.code}")
        return null
    }

    /** POST withdraw/bind/phone: uid, phone, code, ticket. Binds the account's phone. */
    private fun bindPhone(req: Request, state: ServerState): Any? {
        val account = state.requireTicket(req.param("ticket"), req.long("uid"))
        val phone = req.require("phone")
        val other = state.accountByPhone(phone)
        if (other != null && other.uid != account.uid) throw ApiException(Codes.PHONE_IN_USE, "该手机号已被绑定")
        state.consumeSmsCode(phone, AccountEndpoints.SMS_BIND_PHONE, req.param("code"))
        account.phone = phone
        return null
    }

    /** GET withdraw/sendcode/bfz: uid, data = DES(JSON{uid, consts}), ticket. A code to the bound phone. */
    private fun sendAlipayCode(req: Request, state: ServerState): Any? {
        val account = state.requireTicket(req.param("ticket"), req.long("uid"))
        state.decryptDesPayload(account.uid, req.require("data"))
        val phone = account.phone ?: throw ApiException(PHONE_NOT_BOUND, "请先绑定手机号")
        val sms = state.issueSmsCode(phone, SMS_BIND_ALIPAY)
        MiYinServer.log("sms to $phone type=$SMS_BIND_ALIPAY code=${sms.code}")
        return null
    }

    /** POST withdraw/bind/bfz/v2: uid, desData = DES(JSON{bfzAccount, bfzName, code}), clientId, ticket. */
    private fun bindAlipay(req: Request, state: ServerState): Any? {
        val account = state.requireTicket(req.param("ticket"), req.long("uid"))
        val payload = JsonParser().parse(state.decryptDesPayload(req.long("clientId"), req.require("desData"))).asJsonObject
        val phone = account.phone ?: throw ApiException(PHONE_NOT_BOUND, "请先绑定手机号")
        val alipay = payload.get("bfzAccount")?.asString?.trim()
        val name = payload.get("bfzName")?.asString?.trim()
        if (alipay.isNullOrEmpty() || name.isNullOrEmpty()) throw ApiException(Codes.BAD_PARAM, "请输入支付宝账号和姓名")
        state.consumeSmsCode(phone, SMS_BIND_ALIPAY, payload.get("code")?.asString)
        state.alipayAccounts[account.uid] = AlipayAccount(alipay, name)
        return null
    }

    /** POST withdraw/redeem/cash: uid, pid, ticket. Diamonds paid out to the bound Alipay account. */
    private fun withdraw(req: Request, state: ServerState): Any {
        val account = state.requireTicket(req.param("ticket"), req.long("uid"))
        val option = withdrawOptions.firstOrNull { it.prodId == req.long("pid") } ?: throw ApiException(NO_SUCH_ITEM, "提现项不存在")
        if (account.phone == null) throw ApiException(PHONE_NOT_BOUND, "请先绑定手机号")
        val alipay = state.alipayAccounts[account.uid] ?: throw ApiException(ALIPAY_NOT_BOUND, "请先绑定支付宝账号")
        spendDiamonds(state, account, option.diamondNum, Bill.WITHDRAW, JsonObject().apply {
            addProperty("diamondNum", option.diamondNum)
            addProperty("money", option.cashNum)
            addProperty("optStr", "提现到支付宝 ${alipay.account} -${option.diamondNum.toLong()}钻石")
            addProperty("showStr", "￥${option.cashNum}")
        })
        return JsonObject().apply {
            addProperty("uid", account.uid)
            addProperty("diamondNum", account.diamonds)
        }
    }

    /** POST billrecord/get: uid, type (see [billTypes]), date, pageNo (from 1), pageSize, ticket. */
    private fun billRecords(req: Request, state: ServerState): Any {
        val account = state.requireTicket(req.param("ticket"), req.long("uid"))
        val kinds = billTypes[req.int("type")] ?: throw ApiException(Codes.BAD_PARAM, "账单类型错误")
        return page(state, account, kinds, req)
    }

    /** POST car/record/get: uid, ticket, date, pageNo (from 1), pageSize. Car purchases and renewals. */
    private fun carRecords(req: Request, state: ServerState): Any {
        val account = state.requireTicket(req.param("ticket"), req.long("uid"))
        return page(state, account, listOf(Bill.CAR), req)
    }

    /**
     * One page of [account]'s bills of [kinds], newest first, as the app's RecordsWrapper:
     * {billList: [{"<day start millis>": [RecordItemVo, ...]}, ...]}, one map per day.
     */
    private fun page(state: ServerState, account: Account, kinds: List<String>, req: Request): JsonObject {
        val pageNo = maxOf(req.int("pageNo") ?: 1, 1)
        val pageSize = maxOf(req.int("pageSize") ?: 30, 1)
        val bills = state.bills.filter { it.uid == account.uid && it.kind in kinds }
            .sortedByDescending { it.time }
            .drop((pageNo - 1) * pageSize).take(pageSize)
        val days = LinkedHashMap<Long, JsonArray>()
        for (bill in bills) {
            val day = dayStart(bill.time)
            val item = bill.item.deepCopy()
            if (!item.has("recordTime")) item.addProperty("recordTime", bill.time)
            if (!item.has("date")) item.addProperty("date", day)
            // the app's gift rows name the other party as target ("by <target>" for a gift received)
            if (bill.kind == Bill.GIFT_IN && item.has("srcNick")) {
                item.add("targetNick", item.get("srcNick"))
                item.add("targetAvatar", item.get("srcAvatar"))
            }
            days.getOrPut(day) { JsonArray() }.add(item)
        }
        val list = JsonArray()
        for ((day, items) in days) list.add(JsonObject().apply { add(day.toString(), items) })
        return JsonObject().apply { add("billList", list) }
    }

    private fun dayStart(time: Long): Long = Calendar.getInstance().apply {
        timeInMillis = time
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis
}
