// Stand-in for the app's backend server (a server that can't be had): room management. The owner's
// and a manager's room settings, the room tags, the room's contribution ranking (computed from the
// gifts sent in the room, state.giftRecords) and the room backgrounds (the app's RoomApi). A change
// to a room is told to the people inside through the IM's ChatRoomInfoUpdated notification, as the
// real backend does through the IM's server API (extension {type: 1, roomInfo: the RoomVo JSON}).
package server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.netease.nimlib.sdk.NimTestHooks
import com.netease.nimlib.sdk.chatroom.constant.MemberType

/** One room tag of room/tag/all (the app's RoomTagVo). */
class RoomTag(val id: Int, val name: String, val seq: Int)

/** One room background of room/background/list (the app's RoomBgVo; resType 0/1 picture, 2 SVGA). */
class RoomBackground(val id: Int, val name: String, val pict: String, val resUrl: String, val resType: Int)

object RoomManageEndpoints {

    /** The room tags the app offers in the room settings. */
    val tags = listOf(
        RoomTag(1, "聊天", 1),
        RoomTag(2, "交友", 2),
        RoomTag(3, "唱歌", 3),
        RoomTag(4, "游戏", 4),
        RoomTag(5, "电台", 5)
    )

    /** The room backgrounds; their pictures are one-colour PNGs this server serves (room/background/pict/{id}.png). */
    val backgrounds = listOf(
        RoomBackground(1, "星空", "room/background/pict/1.png", "", 1),
        RoomBackground(2, "海滩", "room/background/pict/2.png", "", 1),
        RoomBackground(3, "森林", "room/background/pict/3.png", "", 1),
        RoomBackground(4, "晚霞", "room/background/pict/4.png", "", 1),
        RoomBackground(5, "樱花", "room/background/pict/5.png", "", 1)
    )

    private val pictColors = listOf(0x1a237e, 0x0277bd, 0x2e7d32, 0xe65100, 0xad1457)

    fun register(router: Router) {
        router.post("room/setting/byowner") { req, state -> byOwner(req, state) }
        router.post("room/setting/byadmin") { req, state -> byAdmin(req, state) }
        router.get("room/tag/all") { _, _ -> tagList() }
        router.get("room/rank/get") { req, state -> rank(req, state) }
        router.get("room/background/list") { req, state -> backgroundList(req, state) }
        router.post("room/background/setting") { req, state -> setBackground(req, state) }
        for (i in pictColors.indices) {
            router.get("room/background/pict/${i + 1}.png") { _, _ -> RawResponse(200, "image/png", png(pictColors[i])) }
        }
    }

    /** POST room/setting/byowner: title, uid (the owner), ticket, roomPwd, roomDesc, backPic, tagId. */
    private fun byOwner(req: Request, state: ServerState): Any {
        val owner = state.requireTicket(req.param("ticket"), req.long("uid"))
        val room = state.rooms[owner.uid] ?: throw ApiException(Codes.NOT_FOUND, "房间不存在")
        return applySettings(req, state, room)
    }

    /**
     * POST room/setting/byadmin: adminUid, title, uid (the room owner), ticket (the manager's),
     * roomDesc, roomPwd, backPic, tagId. Only a manager of that room (the IM chat room's ADMIN) may.
     */
    private fun byAdmin(req: Request, state: ServerState): Any {
        val admin = state.requireTicket(req.param("ticket"), req.long("adminUid"))
        val room = state.rooms[req.requireLong("uid")] ?: throw ApiException(Codes.NOT_FOUND, "房间不存在")
        if (NimTestHooks.chatRoomMemberType(room.roomId.toString(), admin.uid.toString()) != MemberType.ADMIN) {
            throw ApiException(NOT_MANAGER, "你不是该房间的管理员")
        }
        return applySettings(req, state, room)
    }

    /** Absent fields stay; an empty roomPwd clears the password; tagId must be one of [tags]. */
    private fun applySettings(req: Request, state: ServerState, room: Room): Any {
        val tag = req.int("tagId")?.let { id -> tags.firstOrNull { it.id == id } ?: throw ApiException(Codes.BAD_PARAM, "标签不存在") }
        req.param("title")?.takeIf { it.isNotBlank() }?.let { room.title = it }
        req.param("roomPwd")?.let { room.roomPwd = it }
        req.param("roomDesc")?.let { room.roomDesc = it }
        req.param("backPic")?.takeIf { it.isNotEmpty() }?.let { room.backPic = it }
        if (tag != null) {
            room.tagId = tag.id.toString()
            room.tagName = tag.name
        }
        tellRoom(state, room)
        return RoomEndpoints.roomJson(state, room)
    }

    /** GET room/tag/all: every tag, in order. */
    private fun tagList(): Any = JsonArray().apply {
        for (t in tags) add(JsonObject().apply {
            addProperty("id", t.id)
            addProperty("name", t.name)
            addProperty("seq", t.seq)
            addProperty("type", 0)
            addProperty("status", true)
            addProperty("istop", false)
            addProperty("createTime", 0L)
        })
    }

    /**
     * GET room/rank/get: uid (the room owner). The gifts sent in that room summed per sender, the
     * most gold first (RoomConsumeVo: uid the room owner, ctrbUid the sender).
     */
    private fun rank(req: Request, state: ServerState): Any {
        val roomUid = req.requireLong("uid")
        val sums = LinkedHashMap<Long, Long>()
        for (g in state.giftRecords) {
            if (g.roomUid == roomUid) sums[g.fromUid] = (sums[g.fromUid] ?: 0L) + g.gold
        }
        return JsonArray().apply {
            for ((from, gold) in sums.entries.sortedByDescending { it.value }) {
                val sender = state.accounts[from]
                add(JsonObject().apply {
                    addProperty("uid", roomUid)
                    addProperty("nick", sender?.nick ?: "")
                    addProperty("avatar", sender?.avatar ?: "")
                    addProperty("gender", sender?.gender ?: 0)
                    addProperty("ctrbUid", from)
                    addProperty("sumGold", gold)
                })
            }
        }
    }

    /** GET room/background/list: pageNo (from 1), pageSize, uid, ticket. The room's own background is status 1. */
    private fun backgroundList(req: Request, state: ServerState): Any {
        val account = state.requireTicket(req.param("ticket"), req.long("uid"))
        val pageNo = (req.int("pageNo") ?: 1).coerceAtLeast(1)
        val pageSize = (req.int("pageSize") ?: 20).coerceAtLeast(1)
        val current = state.rooms[account.uid]?.backId
        return JsonArray().apply {
            for (b in backgrounds.drop((pageNo - 1) * pageSize).take(pageSize)) add(JsonObject().apply {
                addProperty("id", b.id)
                addProperty("name", b.name)
                addProperty("pict", MiYinServer.baseUrl() + b.pict)
                addProperty("resUrl", b.resUrl)
                addProperty("resType", b.resType)
                addProperty("status", if (b.id == current) 1 else 0)
            })
        }
    }

    /** POST room/background/setting: uid (the room owner), resId. Answers the background id. */
    private fun setBackground(req: Request, state: ServerState): Any {
        val room = state.rooms[req.requireLong("uid")] ?: throw ApiException(Codes.NOT_FOUND, "房间不存在")
        val id = req.requireLong("resId").toInt()
        val bg = backgrounds.firstOrNull { it.id == id } ?: throw ApiException(Codes.BAD_PARAM, "背景不存在")
        room.backId = bg.id
        room.backPic = MiYinServer.baseUrl() + bg.pict
        tellRoom(state, room)
        return bg.id
    }

    /** Tells the people in the room's chat room its new RoomVo (skipped while the chat room is not open). */
    private fun tellRoom(state: ServerState, room: Room) {
        val roomId = room.roomId.toString()
        if (!NimTestHooks.isChatRoomOpen(roomId)) return
        NimTestHooks.updateChatRoomInfo(roomId, null,
            hashMapOf<String, Any>("type" to 1, "roomInfo" to RoomEndpoints.roomJson(state, room).toString()))
    }

    /** room/setting/byadmin by someone who is not a manager of the room */
    const val NOT_MANAGER = 2201

    private fun png(rgb: Int): ByteArray {
        val image = java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 16) for (y in 0 until 16) image.setRGB(x, y, rgb)
        val out = java.io.ByteArrayOutputStream()
        javax.imageio.ImageIO.write(image, "png", out)
        return out.toByteArray()
    }
}
