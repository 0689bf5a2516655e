// Stand-in for the app's backend server (a server that can't be had): the car shop (the app's CarApi):
// the catalogue (data/cars.json), buying and renewing paid with gold (ServerState.spendGold, a Bill.CAR
// bill; refused with Codes.GOLD_SHORT when short), a user's cars with their expiry, wearing one.
package server

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

/** One car of the catalogue (data/cars.json): [days] of use per purchase or renewal. */
class CarGoods(val id: Int, val name: String, val pic: String, val effect: String, val price: Long,
               val renewPrice: Long, val days: Int, var onSale: Boolean)

/** A car a user bought: usable until [expiresAt] (ms), which the server sets on each purchase and renewal. */
class OwnedCar(val goods: CarGoods, var expiresAt: Long) {
    val expired: Boolean get() = System.currentTimeMillis() >= expiresAt
}

object CarEndpoints {

    /** car/purchase/pay for a car no longer on sale (CarListFragment reads 6202 as this) */
    const val CAR_OFF_SALE = 6202

    const val DAY_MILLIS = 24 * 60 * 60 * 1000L

    /** The catalogue, shared by every server state (read once from data/cars.json). */
    val catalogue: List<CarGoods> by lazy {
        val text = CarEndpoints::class.java.getResourceAsStream("/server/data/cars.json")!!.reader(Charsets.UTF_8).use { it.readText() }
        Gson().fromJson<List<CarGoods>>(text, object : TypeToken<List<CarGoods>>() {}.type)
    }

    fun register(router: Router) {
        router.get("car/goods/list") { req, _ -> goods(req) }
        router.post("car/carport/list") { req, state -> carport(req, state) }
        router.post("car/purchase/pay") { req, state -> pay(req, state) }
        router.post("car/carport/use") { req, state -> use(req, state) }
    }

    /** The car [account] wears (the User vo's carport), or null: none, or it has expired. */
    fun carportJson(account: Account): JsonObject? =
        account.cars[account.usingCarId]?.takeIf { !it.expired }?.let { ownedJson(account, it) }

    fun goodsById(id: Int): CarGoods? = catalogue.firstOrNull { it.id == id }

    private fun goodsJson(goods: CarGoods) = JsonObject().apply {
        addProperty("id", goods.id)
        addProperty("name", goods.name)
        addProperty("pic", goods.pic)
        addProperty("effect", effectUrl(goods))
        addProperty("price", goods.price)
        addProperty("renewPrice", goods.renewPrice)
        addProperty("days", goods.days)
        addProperty("status", if (goods.onSale) 0 else 1)
    }

    private fun effectUrl(goods: CarGoods) = if (MiYinServer.isRunning()) MiYinServer.baseUrl() + goods.effect else goods.effect

    /**
     * A user's car (the app's CarVo): expireDate and days are the whole days left (rounded up), status
     * 1 off sale, 2 expired, 3 usable; using 1 for the car worn.
     */
    private fun ownedJson(account: Account, car: OwnedCar) = goodsJson(car.goods).apply {
        val left = ((car.expiresAt - System.currentTimeMillis() + DAY_MILLIS - 1) / DAY_MILLIS).coerceAtLeast(0)
        addProperty("expireDate", left)
        addProperty("days", left)
        addProperty("status", when {
            !car.goods.onSale -> 1
            car.expired -> 2
            else -> 3
        })
        addProperty("using", if (account.usingCarId == car.goods.id && !car.expired) 1 else 0)
    }

    /** GET car/goods/list: pageNum (from 1), pageSize. The cars on sale. */
    private fun goods(req: Request): Any {
        val page = (req.int("pageNum") ?: 1).coerceAtLeast(1)
        val size = (req.int("pageSize") ?: 20).coerceAtLeast(1)
        val list = JsonArray()
        catalogue.filter { it.onSale }.drop((page - 1) * size).take(size).forEach { list.add(goodsJson(it)) }
        return list
    }

    /** POST /car/carport/list: ticket, uid (any user's; the caller needs a valid ticket). The worn car first. */
    private fun carport(req: Request, state: ServerState): Any {
        state.requireTicket(req.param("ticket"))
        val account = state.requireAccount(req.requireLong("uid"))
        val list = JsonArray()
        account.cars.values.sortedBy { if (it.goods.id == account.usingCarId) 0 else 1 }
            .forEach { list.add(ownedJson(account, it)) }
        return list
    }

    /**
     * POST car/purchase/pay: uid, ticket, carId. A car not owned or expired is bought at its price
     * for its days from now; a usable one is renewed at its renew price, its days added to the
     * expiry. Answers the user's car.
     */
    private fun pay(req: Request, state: ServerState): Any {
        val account = state.requireTicket(req.param("ticket"), req.long("uid"))
        val goods = goodsById(req.require("carId").toIntOrNull() ?: -1)
            ?: throw ApiException(Codes.NOT_FOUND, "座驾不存在")
        if (!goods.onSale) throw ApiException(CAR_OFF_SALE, "座驾已下架")
        val owned = account.cars[goods.id]
        val renew = owned != null && !owned.expired
        val amount = if (renew) goods.renewPrice else goods.price
        state.spendGold(account, amount, Bill.CAR, JsonObject().apply {
            val now = System.currentTimeMillis()
            addProperty("date", now)
            addProperty("recordTime", now)
            addProperty("goldNum", amount)
            addProperty("price", amount)
            addProperty("pict", goods.pic)
            addProperty("showStr", goods.name)
            addProperty("optStr", if (renew) "续费" else "购买")
            addProperty("payStr", "-$amount")
        })
        val days = goods.days * DAY_MILLIS
        if (renew) owned!!.expiresAt += days
        else account.cars[goods.id] = OwnedCar(goods, System.currentTimeMillis() + days)
        return ownedJson(account, account.cars[goods.id]!!)
    }

    /** POST car/carport/use: uid, ticket, carId. Wears a usable car the user owns; answers its id. */
    private fun use(req: Request, state: ServerState): Any {
        val account = state.requireTicket(req.param("ticket"), req.long("uid"))
        val carId = req.require("carId").toIntOrNull() ?: -1
        val owned = account.cars[carId] ?: throw ApiException(Codes.NOT_FOUND, "未拥有该座驾")
        if (owned.expired) throw ApiException(Codes.BAD_PARAM, "座驾已过期")
        account.usingCarId = carId
        return carId.toLong()
    }
}
