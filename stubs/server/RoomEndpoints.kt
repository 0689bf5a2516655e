// Stand-in for the app's backend server (a server that can't be had): rooms (the app's RoomApi and
// the room activity banner of ActivityApi). A room is the shared `Room` of ServerState; its live
// state (members, mic queue) is the IM replacement's chat room with the same id, which this server
// makes, updates and closes through the IM's backend side (NimTestHooks), as the real backend does
// through the IM service's server API. The seats' lock/close flags are kept in that chat room's
// extension ("micQueue": position to RoomMicInfo JSON) and each change is told to the members with a
// ChatRoomInfoUpdated notification (type 2, "micInfo").
package server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.netease.nimlib.sdk.NimTestHooks
import com.netease.nimlib.sdk.chatroom.constant.MemberType

object RoomEndpoints {
    /** room/get for a uid that never opened a room (the app's ChatRoomActivity reads this code) */
    const val ROOM_NOT_FOUND = 12404
    /** a room operation by someone who is neither the owner nor a room manager */
    const val NOT_ROOM_ADMIN = 12403
    /** room/user/in into a closed room */
    const val ROOM_CLOSED = 12405

    /** mic queue positions: -1 the owner's seat, 0..7 the eight seats */
    val MIC_POSITIONS = -1..7

    /** ChatRoomManager's notification types (extension "type") */
    private const val TYPE_ROOM_INFO = 1
    private const val TYPE_QUEUE_INFO = 2

    /** The room activity banner (the app's ActivityVo) activity/bar/room hands out; null: none. */
    @Volatile
    var roomActivity: JsonObject? = null

    private val gson = Gson()

    fun register(router: Router) {
        router.get("room/get") { req, state -> get(req, state) }
        router.post("room/open") { req, state -> open(req, state) }
        router.get("room/close") { req, state -> close(req, state) }
        router.post("room/user/in") { req, state -> userIn(req, state) }
        router.post("room/user/out") { req, state -> userOut(req, state) }
        router.post("room/mic/lockpos") { req, state -> setMic(req, state, lock = true) }
        router.post("room/mic/lockmic") { req, state -> setMic(req, state, lock = false) }
        router.get("activity/bar/room") { _, _ -> roomActivity }
    }

    // ------------------------------------------------------------ test API

    /** Makes the room banner show [pict] and open [link] (null: no banner). */
    @JvmStatic
    fun setRoomActivity(pict: String?, name: String = "", link: String = "") {
        roomActivity = pict?.let { JsonObject().apply { addProperty("pict", it); addProperty("name", name); addProperty("link", link) } }
    }

    /** Opens [owner]'s room as room/open would (title, password); answers its room id. */
    @JvmStatic
    @JvmOverloads
    fun openRoomFor(owner: Long, title: String? = null, roomPwd: String = ""): Long = MiYinServer.withState { state ->
        val room = openRoom(state, state.requireAccount(owner), title, roomPwd)
        room.roomId
    }

    /** Closes [owner]'s room as room/close would. */
    @JvmStatic
    fun closeRoomFor(owner: Long) {
        MiYinServer.withState { state -> closeRoom(state.rooms[owner] ?: throw IllegalArgumentException("no room of $owner")) }
    }

    /** Locks ([lock]) or closes a seat of [owner]'s room, or opens it again, as room/mic/lockpos and lockmic would. */
    @JvmStatic
    fun setMicFor(owner: Long, position: Int, lock: Boolean, on: Boolean) {
        MiYinServer.withState { state -> setMicFlag(state.rooms[owner]!!, position, lock, on) }
    }

    /** The seat flags kept in the chat room's extension: position to (isMicLock, isMicClose). */
    @JvmStatic
    fun micFlags(roomId: Long, position: Int): Pair<Boolean, Boolean>? {
        val mic = micQueue(roomId)[position.toString()] ?: return null
        val json = gson.fromJson(mic, JsonObject::class.java)
        return Pair(json.get("isMicLock").asBoolean, json.get("isMicClose").asBoolean)
    }

    // ------------------------------------------------------------ endpoints

    /** GET room/get: uid (the owner). The owner's room, open or closed; [ROOM_NOT_FOUND] when none. */
    private fun get(req: Request, state: ServerState): Any {
        val room = state.rooms[req.requireLong("uid")] ?: throw ApiException(ROOM_NOT_FOUND, "房间不存在")
        return roomJson(state, room)
    }

    /** POST room/open: uid, ticket, title, roomPwd, type, roomDesc, backPic. Opens (or reopens) the caller's room. */
    private fun open(req: Request, state: ServerState): Any {
        val account = state.requireTicket(req.param("ticket"), req.long("uid"))
        val room = openRoom(state, account, req.param("title"), req.param("roomPwd"))
        req.param("roomDesc")?.let { room.roomDesc = it }
        req.param("backPic")?.let { room.backPic = it }
        return roomJson(state, room)
    }

    /** GET room/close: uid, ticket. The owner closes the room; whoever is in the chat room is sent out. */
    private fun close(req: Request, state: ServerState): Any? {
        val account = state.requireTicket(req.param("ticket"), req.long("uid"))
        val room = state.rooms[account.uid] ?: throw ApiException(ROOM_NOT_FOUND, "房间不存在")
        closeRoom(room)
        return null
    }

    private fun closeRoom(room: Room) {
        if (room.valid) {
            room.valid = false
            room.onlineUids.clear()
            NimTestHooks.closeChatRoom(room.roomId.toString())
        }
    }

    /** POST room/user/in: uid, ticket, roomUid. The caller is in the room (its RoomVo answered). */
    private fun userIn(req: Request, state: ServerState): Any {
        val account = state.requireTicket(req.param("ticket"), req.long("uid"))
        val room = state.rooms[req.requireLong("roomUid")] ?: throw ApiException(ROOM_NOT_FOUND, "房间不存在")
        if (!room.valid) throw ApiException(ROOM_CLOSED, "房间已关闭")
        state.rooms.values.forEach { it.onlineUids.remove(account.uid) }
        room.onlineUids.add(account.uid)
        return roomJson(state, room)
    }

    /** POST room/user/out: uid, roomUid, ticket. The caller left the room. */
    private fun userOut(req: Request, state: ServerState): Any? {
        val account = state.requireTicket(req.param("ticket"), req.long("uid"))
        state.rooms[req.requireLong("roomUid")]?.onlineUids?.remove(account.uid)
        return null
    }

    /**
     * POST room/mic/lockpos (lock) and room/mic/lockmic (close): position, state (1 on, 0 off),
     * roomUid, ticket, uid. The owner or a room manager sets the seat's flag in the chat room and
     * the members are told.
     */
    private fun setMic(req: Request, state: ServerState, lock: Boolean): Any? {
        val account = state.requireTicket(req.param("ticket"), req.long("uid"))
        val room = state.rooms[req.requireLong("roomUid")] ?: throw ApiException(ROOM_NOT_FOUND, "房间不存在")
        if (!room.valid) throw ApiException(ROOM_CLOSED, "房间已关闭")
        val roomId = room.roomId.toString()
        if (account.uid != room.uid
            && NimTestHooks.chatRoomMemberType(roomId, account.uid.toString()) != MemberType.ADMIN) {
            throw ApiException(NOT_ROOM_ADMIN, "没有权限")
        }
        val position = req.int("position")?.takeIf { it in MIC_POSITIONS } ?: throw ApiException(Codes.BAD_PARAM, "麦位不存在")
        setMicFlag(room, position, lock, req.int("state") == 1)
        return null
    }

    private fun setMicFlag(room: Room, position: Int, lock: Boolean, on: Boolean) {
        val roomId = room.roomId.toString()
        val queue = micQueue(room.roomId)
        val mic = gson.fromJson(queue[position.toString()], JsonObject::class.java)
        mic.addProperty(if (lock) "isMicLock" else "isMicClose", on)
        queue[position.toString()] = mic.toString()
        val extension = NimTestHooks.chatRoomExtension(roomId) ?: HashMap()
        extension["micQueue"] = gson.toJson(queue)
        NimTestHooks.updateChatRoomInfo(roomId, extension,
            hashMapOf<String, Any>("type" to TYPE_QUEUE_INFO, "micInfo" to mic.toString()))
    }

    // ------------------------------------------------------------ rooms

    private fun openRoom(state: ServerState, account: Account, title: String?, roomPwd: String?): Room {
        val room = state.rooms[account.uid] ?: state.newRoom(account)
        title?.takeIf { it.isNotBlank() }?.let { room.title = it }
        room.roomPwd = roomPwd ?: ""
        val reopened = !room.valid
        room.valid = true
        room.openedAt = System.currentTimeMillis()
        val roomId = room.roomId.toString()
        val extension = NimTestHooks.chatRoomExtension(roomId)
        if (extension == null || reopened) {
            // a fresh chat room: every seat open and unlocked
            val queue = LinkedHashMap<String, String>()
            for (p in MIC_POSITIONS) queue[p.toString()] = micJson(p, false, false)
            NimTestHooks.createChatRoom(roomId, account.uid.toString(), room.title,
                hashMapOf<String, Any>("micQueue" to gson.toJson(queue)))
        } else {
            NimTestHooks.updateChatRoomInfo(roomId, null,
                hashMapOf<String, Any>("type" to TYPE_ROOM_INFO, "roomInfo" to roomJson(state, room).toString()))
        }
        return room
    }

    private fun micQueue(roomId: Long): LinkedHashMap<String, String> {
        val json = NimTestHooks.chatRoomExtension(roomId.toString())?.get("micQueue") as String? ?: return LinkedHashMap()
        return gson.fromJson(json, object : TypeToken<LinkedHashMap<String, String>>() {}.type)
    }

    private fun micJson(position: Int, lock: Boolean, close: Boolean): String = JsonObject().apply {
        addProperty("position", position)
        addProperty("isMicLock", lock)
        addProperty("isMicClose", close)
    }.toString()

    /** The app's RoomVo. */
    fun roomJson(state: ServerState, room: Room): JsonObject {
        val owner = state.accounts[room.uid]
        return JsonObject().apply {
            addProperty("roomId", room.roomId)
            addProperty("uid", room.uid)
            addProperty("title", room.title)
            addProperty("roomDesc", room.roomDesc)
            addProperty("roomPwd", room.roomPwd)
            addProperty("miyinNo", owner?.miyinNo?.toLongOrNull() ?: 0L)
            addProperty("prettyNo", owner?.prettyNo?.toLongOrNull() ?: 0L)
            addProperty("backPic", room.backPic)
            addProperty("backId", room.backId)
            addProperty("valid", room.valid)
            addProperty("operatorStatus", room.operatorStatus)
            addProperty("tagName", room.tagName)
            addProperty("tagId", room.tagId)
            addProperty("onlineNum", room.onlineUids.size)
            addProperty("avatar", owner?.avatar ?: "")
            addProperty("nick", owner?.nick ?: "")
            addProperty("gender", owner?.gender ?: 0)
        }
    }
}
