// Stand-in for the app's backend server (a server that can't be had): the rank lists (the app's
// ActivityApi.requestRank), computed from the gifts sent (ServerState.giftRecords).
package server

import com.google.gson.JsonObject
import java.util.Calendar

object RankEndpoints {
    const val RICH = 1
    const val STAR = 2
    const val ROOM = 3

    const val TODAY = 1
    const val WEEK = 2
    const val MONTH = 3

    fun register(router: Router) {
        router.post("rank/general/list") { req, state -> list(req, state) }
    }

    /**
     * POST rank/general/list: timeType (1 today, 2 this week, 3 this month), dataType (1 rich: gold
     * spent on gifts, 2 star: gold value of gifts received, 3 room: gold value of gifts sent in the
     * room), size. The app's RankVo list, highest first.
     */
    private fun list(req: Request, state: ServerState): Any {
        val timeType = req.int("timeType") ?: throw ApiException(Codes.BAD_PARAM, "缺少参数 timeType")
        val dataType = req.int("dataType") ?: throw ApiException(Codes.BAD_PARAM, "缺少参数 dataType")
        if (timeType !in TODAY..MONTH) throw ApiException(Codes.BAD_PARAM, "参数 timeType 不正确")
        if (dataType !in RICH..ROOM) throw ApiException(Codes.BAD_PARAM, "参数 dataType 不正确")
        return rank(state, dataType, timeType, req.int("size") ?: 100)
    }

    /** The rank of [dataType] over [timeType] (see [list]), at most [size] rows. */
    fun rank(state: ServerState, dataType: Int, timeType: Int, size: Int, now: Long = System.currentTimeMillis()): List<JsonObject> {
        val since = periodStart(timeType, now)
        val records = state.giftRecords.filter { it.time in since..now }
        val totals: Map<Long, Long> = when (dataType) {
            RICH -> records.groupBy { it.fromUid }
            STAR -> records.groupBy { it.toUid }
            else -> records.filter { it.roomUid != null }.groupBy { it.roomUid!! }
        }.mapValues { (_, gifts) -> gifts.sumOf { it.gold } }
        return totals.entries
            .sortedWith(compareByDescending<Map.Entry<Long, Long>> { it.value }.thenBy { it.key })
            .take(size.coerceAtLeast(0))
            .mapIndexed { i, (uid, total) -> rankVo(state, dataType, i + 1, uid, total) }
    }

    /** The start of today, of this week (Monday) or of this month, in the server's time zone. */
    fun periodStart(timeType: Int, now: Long): Long {
        val c = Calendar.getInstance()
        c.timeInMillis = now
        c.set(Calendar.HOUR_OF_DAY, 0)
        c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        when (timeType) {
            WEEK -> {
                val back = (c.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7
                c.add(Calendar.DAY_OF_MONTH, -back)
            }
            MONTH -> c.set(Calendar.DAY_OF_MONTH, 1)
        }
        return c.timeInMillis
    }

    /** The app's RankVo: a user (rich, star) or a room under its owner's uid, with its title as the nick. */
    private fun rankVo(state: ServerState, dataType: Int, seqNo: Int, uid: Long, total: Long) = JsonObject().apply {
        val account = state.accounts[uid]
        addProperty("seqNo", seqNo)
        addProperty("uid", uid)
        addProperty("miyinNo", account?.miyinNo?.toLongOrNull() ?: 0L)
        addProperty("prettyNo", account?.prettyNo?.toLongOrNull() ?: 0L)
        addProperty("avatar", account?.avatar ?: "")
        val room = if (dataType == ROOM) state.rooms[uid] else null
        addProperty("nick", room?.title ?: account?.nick ?: "")
        addProperty("gender", account?.gender ?: 0)
        addProperty("totalNum", total.toDouble())
        addProperty("rankHide", 0)
    }
}
