// Stand-in for the app's backend server (a server that can't be had): room search (the app's
// SearchApi) over the open rooms (ServerState.rooms).
package server

import com.google.gson.JsonObject

object SearchEndpoints {

    fun register(router: Router) {
        router.get("search/hotwords") { req, state -> hotWords(req, state) }
        router.get("search/room") { req, state -> searchRooms(req, state) }
    }

    /** GET search/hotwords: size (default 5). The titles of the open rooms, the fullest first. */
    private fun hotWords(req: Request, state: ServerState): Any =
        openRooms(state).map { it.title.trim() }.filter { it.isNotEmpty() }.distinct().take((req.int("size") ?: 5).coerceAtLeast(0))

    /**
     * GET search/room: key. The open rooms whose title or owner's nick holds the key (any case), or
     * whose owner's number (miyinNo, prettyNo) or room id is the key; the fullest first. An empty key finds none.
     */
    private fun searchRooms(req: Request, state: ServerState): Any {
        val key = req.param("key")?.trim() ?: ""
        if (key.isEmpty()) return emptyList<JsonObject>()
        return openRooms(state).filter { room ->
            val owner = state.accounts[room.uid]
            room.title.contains(key, ignoreCase = true)
                || owner?.nick?.contains(key, ignoreCase = true) == true
                || key == owner?.miyinNo || (owner?.prettyNo?.isNotEmpty() == true && key == owner.prettyNo)
                || key == room.roomId.toString()
        }.map { HomeEndpoints.roomVo(state, it) }
    }

    private fun openRooms(state: ServerState): List<Room> =
        state.rooms.values.filter { it.valid }.sortedWith(compareByDescending<Room> { it.onlineUids.size }.thenByDescending { it.openedAt })
}
