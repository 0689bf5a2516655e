// Stand-in for the app's backend server (a server that can't be had): profiles, photos, follows and
// the gift wall (the app's UserApi user/update and fans/*, FileApi photo/*, GiftApi user/wall/gift),
// and the Qiniu storage the app uploads its pictures to: the form upload (POST / on this server, as
// Qiniu's upload host answers it: {hash, key}, or {error} with a 4xx status) and the download of
// an uploaded file (GET qiniu/file?key=...). The app signs its own upload tokens with the Qiniu keys
// /app/data/config hands out (ServerState.qiniuAccessKey / qiniuSecretKey); the upload checks them.
package server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** One photo of a user's profile (the app's UserPhotoVo: id, url). */
class Photo(val id: Long, val url: String)

object ProfileEndpoints {

    /** A profile holds at most this many photos (the app offers the picker up to the eighth). */
    const val MAX_PHOTOS = 8

    /** The path of an uploaded file (its key in the `key` query parameter). */
    const val FILE_PATH = "qiniu/file"

    fun register(router: Router) {
        router.post("user/update") { req, state -> update(req, state) }
        router.post("photo/save") { req, state -> savePhoto(req, state) }
        router.post("photo/del") { req, state -> deletePhoto(req, state) }
        router.get("fans/isfollow") { req, state -> isFollow(req, state) }
        router.post("fans/follow") { req, state -> follow(req, state) }
        router.get("fans/fans/list") { req, state -> page(req, state) { it.fans } }
        router.get("fans/idol/list") { req, state -> page(req, state) { it.idols } }
        router.get("user/wall/gift") { req, state -> giftWall(req, state) }
        router.post("/") { req, state -> formUpload(req, state) }
        router.get(FILE_PATH) { req, state -> download(req, state) }
    }

    /** The app's UserPhotoVo list of [account]. */
    fun photosJson(account: Account): JsonArray = JsonArray().apply { account.photos.forEach { add(photoJson(it)) } }

    private fun photoJson(photo: Photo) = JsonObject().apply {
        addProperty("id", photo.id)
        addProperty("url", photo.url)
    }

    /**
     * POST user/update: uid, miyinNo, ticket, nick, avatar, userDesc, userVoice, hobby, birth
     * ("yyyy-MM-dd"), gender; each one sent is changed. Answers the new profile.
     */
    private fun update(req: Request, state: ServerState): Any {
        val account = state.requireTicket(req.param("ticket"), req.long("uid"))
        req.param("nick")?.let {
            if (it.isBlank()) throw ApiException(Codes.BAD_PARAM, "昵称不能为空")
            account.nick = it.trim()
        }
        req.param("avatar")?.let { account.avatar = it }
        req.param("userDesc")?.let { account.userDesc = it }
        req.param("userVoice")?.let { account.userVoice = it }
        req.param("hobby")?.let { account.hobby = it }
        req.param("birth")?.takeIf { it.isNotEmpty() }?.let {
            val format = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }
            account.birth = try { format.parse(it).time } catch (e: Exception) {
                throw ApiException(Codes.BAD_PARAM, "生日格式不正确")
            }
            account.birthStr = it
        }
        req.int("gender")?.let {
            if (it != 1 && it != 2) throw ApiException(Codes.BAD_PARAM, "性别不正确")
            account.gender = it
        }
        account.putImProfile()
        return account.toUserJson()
    }

    /** POST photo/save: uid, photoStr (the picture's address), ticket. Answers the new photo. */
    private fun savePhoto(req: Request, state: ServerState): Any {
        val account = state.requireTicket(req.param("ticket"), req.long("uid"))
        val url = req.require("photoStr")
        if (account.photos.size >= MAX_PHOTOS) throw ApiException(Codes.BAD_PARAM, "最多上传${MAX_PHOTOS}张照片")
        val id = (state.accounts.values.flatMap { it.photos }.maxOfOrNull { it.id } ?: 0L) + 1
        val photo = Photo(id, url)
        account.photos.add(photo)
        return photoJson(photo)
    }

    /** POST photo/del: uid, pid, ticket. Answers the deleted photo's id. */
    private fun deletePhoto(req: Request, state: ServerState): Any {
        val account = state.requireTicket(req.param("ticket"), req.long("uid"))
        val pid = req.requireLong("pid")
        if (!account.photos.removeIf { it.id == pid }) throw ApiException(Codes.NOT_FOUND, "照片不存在")
        return pid
    }

    /** GET fans/isfollow: uid, idolUid. true while uid follows idolUid. */
    private fun isFollow(req: Request, state: ServerState): Any {
        val account = state.requireAccount(req.requireLong("uid"))
        return account.idols.contains(req.requireLong("idolUid"))
    }

    /** POST fans/follow: uid, idolUid, type (1 follow, 2 unfollow), ticket. */
    private fun follow(req: Request, state: ServerState): Any? {
        val account = state.requireTicket(req.param("ticket"), req.long("uid"))
        val idol = state.requireAccount(req.requireLong("idolUid"))
        if (idol.uid == account.uid) throw ApiException(Codes.BAD_PARAM, "不能关注自己")
        when (req.int("type")) {
            1 -> {
                account.idols.add(idol.uid)
                idol.fans.add(account.uid)
            }
            2 -> {
                account.idols.remove(idol.uid)
                idol.fans.remove(account.uid)
            }
            else -> throw ApiException(Codes.BAD_PARAM, "参数 type 不正确")
        }
        return null
    }

    /** GET fans/fans/list, fans/idol/list: uid, pageNo (from 1), pageSize. The latest first. */
    private fun page(req: Request, state: ServerState, of: (Account) -> Collection<Long>): Any {
        val account = state.requireAccount(req.requireLong("uid"))
        val pageNo = (req.int("pageNo") ?: 1).coerceAtLeast(1)
        val pageSize = (req.int("pageSize") ?: 20).coerceAtLeast(1)
        val users = JsonArray()
        of(account).reversed().drop((pageNo - 1) * pageSize).take(pageSize)
            .mapNotNull { state.accounts[it] }.forEach { users.add(it.toUserJson()) }
        return users
    }

    /**
     * GET user/wall/gift: uid, orderType (2: the most received first, else the latest first). The
     * gifts [uid] received (state.giftRecords), one entry per gift (the app's GiftWallVo).
     */
    private fun giftWall(req: Request, state: ServerState): Any {
        val uid = state.requireAccount(req.requireLong("uid")).uid
        val byGift = state.giftRecords.filter { it.toUid == uid }.groupBy { it.giftId }.values
        val ordered = if (req.int("orderType") == 2) byGift.sortedByDescending { g -> g.sumOf { it.num } }
        else byGift.sortedByDescending { g -> g.maxOf { it.time } }
        val wall = JsonArray()
        for (records in ordered) {
            val last = records.maxByOrNull { it.time }!!
            wall.add(JsonObject().apply {
                addProperty("uid", uid)
                addProperty("giftId", last.giftId)
                addProperty("giftName", last.giftName)
                addProperty("amount", records.sumOf { it.num })
                addProperty("giftUrl", last.giftPict)
            })
        }
        return wall
    }

    /**
     * POST / (multipart form: token, key (optional), file), as Qiniu's upload host: checks the
     * upload token (AccessKey:Base64(HMAC-SHA1(policy, SecretKey)):policy, policy deadline), keeps
     * the file under its key (given, else its hash) and answers {hash, key}.
     */
    private fun formUpload(req: Request, state: ServerState): Any {
        val parts = multipart(req) ?: return qiniuError(400, "multipart form expected")
        val token = parts["token"]?.let { String(it, Charsets.UTF_8) } ?: return qiniuError(401, "token not specified")
        val file = parts["file"] ?: return qiniuError(400, "file not specified")
        val pieces = token.split(':')
        if (pieces.size != 3 || pieces[0] != state.qiniuAccessKey) return qiniuError(401, "bad token")
        val expected = urlSafeBase64(hmacSha1(pieces[2], state.qiniuSecretKey))
        if (expected != pieces[1]) return qiniuError(401, "bad token")
        val policy = try {
            JsonParser().parse(String(Base64.getUrlDecoder().decode(pieces[2]), Charsets.UTF_8)).asJsonObject
        } catch (e: Exception) {
            return qiniuError(401, "bad token")
        }
        // Of the upload policy, only the presence of scope and the deadline are checked here.
        // Qiniu also rejects a scope that names no bucket of the account, or a bucket:key scope
        // whose key differs from the upload's key. It also enforces policy limits such as
        // fsizeLimit.
        if (!policy.has("scope") || (policy.get("deadline")?.asLong ?: 0L) < System.currentTimeMillis() / 1000) {
            return qiniuError(401, "expired token")
        }
        if (file.isEmpty()) return qiniuError(400, "file is empty")
        val hash = etag(file)
        val key = parts["key"]?.let { String(it, Charsets.UTF_8) } ?: hash
        // Any file already stored under the key is replaced here, whatever the token's scope. When
        // the scope names only the bucket, Qiniu refuses to store a different file under a key
        // that already exists.
        state.uploads[key] = file
        // The answer here is always {hash, key}. Qiniu answers with the policy's returnBody when
        // the policy has one. When the policy has a callbackUrl, Qiniu first posts to that URL and
        // then relays the callback's answer.
        val answer = JsonObject().apply {
            addProperty("hash", hash)
            addProperty("key", key)
        }
        return RawResponse(200, "application/json", answer.toString().toByteArray(Charsets.UTF_8))
    }

    /** GET qiniu/file?key=...: an uploaded file (what follows the key after `?` or `|`, the image options, is ignored). */
    private fun download(req: Request, state: ServerState): Any {
        // Dropping the options means the stored bytes come back unchanged. Qiniu applies
        // processing given after the `?`, such as imageView2, and returns the changed image.
        val key = req.require("key").split('?', '|')[0]
        val bytes = state.uploads[key] ?: return RawResponse(404, "text/plain", "no such file".toByteArray())
        val type = when {
            bytes.size > 3 && bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte() -> "image/png"
            bytes.size > 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() -> "image/jpeg"
            else -> "application/octet-stream"
        }
        return RawResponse(200, type, bytes)
    }

    private fun qiniuError(status: Int, message: String): RawResponse {
        val o = JsonObject().apply { addProperty("error", message) }
        return RawResponse(status, "application/json", o.toString().toByteArray(Charsets.UTF_8))
    }

    /** The parts of a multipart/form-data body by name, or null when the body is not one. */
    private fun multipart(req: Request): Map<String, ByteArray>? {
        val type = req.header("content-type") ?: return null
        if (!type.lowercase().startsWith("multipart/form-data")) return null
        val boundary = type.split(';').map { it.trim() }.firstOrNull { it.startsWith("boundary=") }
            ?.substringAfter("boundary=")?.trim('"') ?: return null
        val body = req.body
        val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        val parts = LinkedHashMap<String, ByteArray>()
        var start = indexOf(body, delimiter, 0)
        while (start >= 0) {
            var partStart = start + delimiter.size
            if (partStart + 1 < body.size && body[partStart] == '-'.code.toByte() && body[partStart + 1] == '-'.code.toByte()) break
            partStart += 2 // CRLF after the boundary
            val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), partStart)
            if (headerEnd < 0) break
            val headers = String(body, partStart, headerEnd - partStart, Charsets.UTF_8)
            val next = indexOf(body, delimiter, headerEnd + 4)
            if (next < 0) break
            val content = body.copyOfRange(headerEnd + 4, next - 2) // CRLF before the boundary
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            // Parts other than token, key and file, such as crc32 or x: variables, are kept but
            // never read. Qiniu checks a given crc32 against the file and rejects the upload on a
            // mismatch.
            if (name != null) parts[name] = content
            start = next
        }
        return parts
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }

    private fun hmacSha1(value: String, key: String): ByteArray {
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA1"))
        return mac.doFinal(value.toByteArray(Charsets.UTF_8))
    }

    private fun urlSafeBase64(data: ByteArray): String = Base64.getUrlEncoder().encodeToString(data)

    /** Qiniu's etag: 4 MB blocks' SHA-1s; one block: 0x16 + its SHA-1, more: 0x96 + SHA-1 of the SHA-1s. */
    private fun etag(data: ByteArray): String {
        val block = 4 * 1024 * 1024
        val sha1s = (0 until maxOf(1, (data.size + block - 1) / block)).map { i ->
            MessageDigest.getInstance("SHA-1").digest(data.copyOfRange(i * block, minOf(data.size, (i + 1) * block)))
        }
        val out = if (sha1s.size == 1) byteArrayOf(0x16) + sha1s[0]
        else byteArrayOf(0x96.toByte()) + MessageDigest.getInstance("SHA-1").digest(sha1s.reduce { a, b -> a + b })
        return urlSafeBase64(out)
    }
}
