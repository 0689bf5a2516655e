// Stand-in for the app's backend server (a server that can't be had): the animated faces. The face
// list is the data file data/faces.json; its pictures (data/face/<enName>_<index>.png) are handed
// out as one zip (GET face/zip). /app/init gives the list (the app's FaceListVo with zipUrl and
// zipMd5) as faceConfig.json, DES-encrypted with the face key (ServerState.faceSecret, which
// /app/data/config hands out as faceSecret), as the app's FaceManager decrypts it.
package server

import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object FaceEndpoints {

    private val faceList: JsonObject by lazy { GiftEndpoints.readData("faces.json").asJsonObject }

    /** The zip of every face picture, entries `face/<enName>_<index>.png` (fixed times: same bytes each run). */
    val zip: ByteArray by lazy {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            for (face in faceList.getAsJsonArray("faces").map { it.asJsonObject }) {
                val name = face.get("enName").asString
                val last = maxOf(face.get("animCount").asInt - 1, face.get("resultIndexEnd").asInt, face.get("iconImageIndex").asInt)
                for (i in 0..last) {
                    zip.putNextEntry(ZipEntry("face/${name}_$i.png").apply { time = 0L })
                    zip.write(GiftEndpoints.readBytes("face/${name}_$i.png"))
                    zip.closeEntry()
                }
            }
        }
        out.toByteArray()
    }

    fun register(router: Router) {
        router.get("face/zip") { _, _ -> RawResponse(200, "application/zip", zip) }
    }

    /** The face list as the app reads it (FaceListVo), the zip at [baseUrl]. */
    fun faceListJson(baseUrl: String): String = faceList.deepCopy().apply {
        remove("comment")
        addProperty("zipUrl", baseUrl + "face/zip")
        addProperty("zipMd5", md5(zip))
    }.toString()

    /** Sets /app/init's faceConfig for a server at [baseUrl]: the face list encrypted with the face key. */
    fun install(state: ServerState, baseUrl: String) {
        state.faceConfigJson = ServerCrypto.desEncryptToBase64(faceListJson(baseUrl), state.faceSecret)
    }

    private fun md5(bytes: ByteArray): String =
        MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { String.format("%02x", it) }
}
