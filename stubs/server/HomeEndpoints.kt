// Stand-in for the app's backend server (a server that can't be had): the home and discover pages
// (the app's HomeApi). home/hot lists the open rooms page by page (the app's HomeVo); discover/home
// answers the rank previews and the news ticker computed from the gifts sent (the app's DiscoverVo).
package server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

object HomeEndpoints {

    /** How many entries each rank preview of discover/home holds (the discover page shows three). */
    const val RANK_PREVIEW_SIZE = 3
    /** How many news items discover/home hands out, latest first (the discover page pages them by five, at most 15). */
    const val NEWS_SIZE = 15

    fun register(router: Router) {
        router.get("home/hot") { req, state -> hot(req, state) }
        router.get("discover/home") { _, state -> discover(state) }
    }

    /**
     * GET home/hot: uid, pageNum (from 1), pageSize. The open rooms, most people inside first, then
     * oldest first; banners and recommended rooms are empty (the server holds none).
     */
    private fun hot(req: Request, state: ServerState): Any {
        val pageNum = (req.int("pageNum") ?: 1).coerceAtLeast(1)
        val pageSize = (req.int("pageSize") ?: 12).coerceAtLeast(1)
        val rooms = hotRooms(state)
        val page = JsonArray()
        rooms.drop((pageNum - 1) * pageSize).take(pageSize).forEach { page.add(roomVo(state, it)) }
        return JsonObject().apply {
            add("banners", JsonArray())
            add("recomRooms", JsonArray())
            add("hotRooms", page)
        }
    }

    /** The open rooms in home/hot's order. */
    fun hotRooms(state: ServerState): List<Room> =
        state.rooms.values.filter { it.valid }
            .sortedWith(compareByDescending<Room> { it.onlineUids.size }.thenBy { it.roomId })

    /** The app's RoomVo of [room], with its owner's profile; the password left out. */
    fun roomVo(state: ServerState, room: Room): JsonObject =
        RoomEndpoints.roomJson(state, room).apply { remove("roomPwd") }

    /**
     * GET discover/home: richList (senders by gold spent), starList (receivers by diamonds got),
     * roomList (rooms by gold spent in them; uid is the room's owner), each the top
     * [RANK_PREVIEW_SIZE]; dynamicList: the latest gifts as news (skipType 1 opens the room the
     * gift was sent in, skipUri its owner's uid).
     */
    private fun discover(state: ServerState): Any {
        val records = state.giftRecords
        return JsonObject().apply {
            add("richList", rank(state, records.groupBy { it.fromUid }.mapValues { e -> e.value.sumOf { it.gold }.toDouble() }))
            add("starList", rank(state, records.groupBy { it.toUid }.mapValues { e -> e.value.sumOf { it.diamonds } }))
            add("roomList", rank(state, records.filter { it.roomUid != null }
                .groupBy { it.roomUid!! }.mapValues { e -> e.value.sumOf { it.gold }.toDouble() }))
            val news = JsonArray()
            records.sortedByDescending { it.time }.take(NEWS_SIZE).forEach { r ->
                val from = state.accounts[r.fromUid]
                val to = state.accounts[r.toUid]
                news.add(JsonObject().apply {
                    addProperty("uid", r.fromUid)
                    addProperty("nick", from?.nick ?: "")
                    addProperty("skipType", if (r.roomUid != null) 1 else 0)
                    addProperty("skipUri", r.roomUid?.toString() ?: "")
                    addProperty("message", "送给 ${to?.nick ?: ""} ${r.giftName}x${r.num}")
                    addProperty("time", r.time)
                })
            }
            add("dynamicList", news)
        }
    }

    /** The app's RankVo list of the top [RANK_PREVIEW_SIZE] uids by total, highest first (ties: smaller uid). */
    private fun rank(state: ServerState, totals: Map<Long, Double>): JsonArray {
        val list = JsonArray()
        totals.entries.sortedWith(compareByDescending<Map.Entry<Long, Double>> { it.value }.thenBy { it.key })
            .take(RANK_PREVIEW_SIZE).forEachIndexed { i, e ->
                val account = state.accounts[e.key]
                list.add(JsonObject().apply {
                    addProperty("seqNo", i + 1)
                    addProperty("uid", e.key)
                    account?.miyinNo?.toLongOrNull()?.let { addProperty("miyinNo", it) }
                    account?.prettyNo?.toLongOrNull()?.let { addProperty("prettyNo", it) }
                    addProperty("avatar", account?.avatar ?: "")
                    addProperty("nick", account?.nick ?: "")
                    addProperty("gender", account?.gender ?: 0)
                    addProperty("totalNum", e.value)
                    addProperty("rankHide", 0)
                })
            }
        return list
    }

    // ---- test API ----

    /** Opens a room for account [uid] as room/open would (its title "<nick>的房间"); answers its room id. */
    @JvmStatic
    fun openRoom(uid: Long): Long = MiYinServer.withState { s -> s.newRoom(s.requireAccount(uid)).roomId }
}
