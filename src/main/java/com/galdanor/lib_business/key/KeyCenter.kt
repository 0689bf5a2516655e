/*
 * Obtains and caches per-account secrets: it builds a random key, sends it RSA-encrypted with a
 * salt to the server along with the stored account uid, then fetches a key bundle and decrypts it
 * with that same key. getAgoraAppId and getKeyStore answer from the cache when it is filled, and
 * otherwise go through requestAppKeys. requestAppKeys shares one in-flight Single among concurrent
 * callers through requesting and pendingKeys. setInvalid empties the cache and the generated key,
 * so the next call repeats the whole exchange.
 */
package com.galdanor.lib_business.key

import android.text.TextUtils
import android.util.Base64
import android.util.Log

import cn.velrovo.utilscore.UtilsCore

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.galdanor.lib_business.key.api.KeyApi
import com.galdanor.lib_business.key.vo.KeyStore
import com.galdanor.lib_business.key.vo.KeysVo
import com.galdanor.lib_business.source.MiYinDatabase
import com.galdanor.lib_business.user.cache.UserInfoCache
import com.galdanor.lib_business.user.vo.AccountInfo
import com.galdanor.lib_common.utils.CodecUtils

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.net.rxnet.RxNet

import java.security.SecureRandom
import java.util.Random

/**
 * Description： 密钥控制中心，获取密钥都走这里
 */
class KeyCenter private constructor() {

    /**
     * Cached result of the last successful exchange; while it is non-null, requestAppKeys returns
     * it without any network call.
     */
    private var keyStore: KeyStore? = null

    private var requesting = false // 是否正在请求 keys

    /**
     * Single handed to callers who arrive while requesting is true, so they join the running
     * exchange instead of starting another.
     */
    private var pendingKeys: Single<KeyStore>? = null

    /**
     * Empty until generateDesKey fills it; setInvalid resets it to empty so that a new key is
     * generated.
     */
    private var desKey = ""

    private val api: KeyApi? = RxNet.create(KeyApi::class.java)


    // Requests on several io threads ask for the key at once: one key is made, and all use it.
    @Synchronized
    private fun generateDesKey(): String {

        // Only the first call builds the key; later calls return the same 10 characters. This
        // keeps the key uploaded in requestDesKey equal to the key used to decrypt in
        // requestAppKeys.
        if (TextUtils.isEmpty(desKey)) {
            val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
            val random = SecureRandom()
            (0 until 10).forEach { _ ->
                desKey += chars[random.nextInt(chars.length)]
            }
        }
        return desKey
    }

    /**
     * Writes the server values into the store produced by requestDesKey and caches that same
     * object, so its uid and desKey stay alongside the app keys.
     */
    private fun applyKeys(store: KeyStore, vo: KeysVo) {
        keyStore = store.apply {
            agoraId = vo.agoraAppId
            qiniuAccessKey = vo.qiniuAccessKey
            qiniuSecretKey = vo.qiniuSecretKey
            clientSecret = vo.clientSecret
            netEaseAppKey = vo.netEaseAppKey
            faceKey = vo.faceSecret
        }
    }

    /**
     * 获取 AgoraId
     */
    fun getAgoraAppId(): Single<String> {
        if (keyStore != null && keyStore!!.agoraId != null) {
            return Single.just(keyStore!!.agoraId)
        }
        return requestAppKeys().flatMap {
            if (it.agoraId != null) {
                Single.just<String>(it.agoraId)
            } else {
                Single.error<String>(Throwable("no agoraAppId"))
            }
        }
    }

    /**
     * 获取 KeyStore 包含 des 加密 key 和 uid 信息
     */
    fun getKeyStore(): Single<KeyStore> {
        // A store missing desKey or uid counts as unusable; if the refresh fails, setInvalid
        // clears everything so the next call starts over.
        if (keyStore != null && keyStore!!.desKey != null && keyStore!!.uid != null) {
            return Single.just(keyStore)
        }
        return requestAppKeys().doOnError {
            setInvalid()
        }
    }

    fun setInvalid() {
        keyStore?.desKey = null
        keyStore?.uid = null
        keyStore?.agoraId = null
        keyStore?.qiniuAccessKey = null
        keyStore?.qiniuSecretKey = null
        keyStore?.clientSecret = null
        keyStore = null
        desKey = ""
    }

    /**
     * 通过公钥加密上传 des 加密 key, 获得 des 加密 key 和 uid
     */
    private fun requestDesKey(): Single<KeyStore> {
        var uid: Long? = null
        val ticket = UserInfoCache.instance.ticket
        return if (ticket == null) {
            Single.error(Throwable("no ticket now!"))
        } else {
            // The salt falls between 500000 and 500499999, since nextInt(500000000) returns 0 to
            // 499999999.
            val salt = 500000 + Random().nextInt(500000000)
            val uidSource = Single.create<AccountInfo> {
                // Runs when subscribed, on the io scheduler; an empty account table fails the
                // chain with "no uid now!", and otherwise the first row supplies the uid.
                val info = MiYinDatabase.getDatabase(UtilsCore.get().context).userRelationDao().getAccounts()
                if (info.isEmpty()) {
                    it.onError(Throwable("no uid now!"))
                } else {
                    it.onSuccess(info[0])
                }
            }
            uidSource.flatMap {
                // Stored in the outer variable so the upload and KeyStore steps further down the
                // chain can read it.
                uid = it.uid
                val payload = JsonObject().apply {
                    addProperty("desKey", generateDesKey())
                    addProperty("salt", salt)
                }
                val data = payload.toString()
                val encrypted = Base64.encode(
                    CodecUtils.getInstance().encryptByRsa(data.toByteArray(),
                        CodecUtils.getInstance().removeWhitespace(getPublicKey())), Base64.NO_WRAP)
                Log.e("dh", String(encrypted))
                // An empty Base64 result stops the chain with an error instead of uploading
                // nothing.
                if (TextUtils.isEmpty(String(encrypted))) {
                    Single.error<String>(Throwable("encrypt des key failed"))
                } else {
                    Single.just(String(encrypted))
                }

            }.flatMap { it ->
                api?.uploadDes(uid!!, it, ticket)
            }.flatMap {
                if (it.isSuccess && it.data != null) {
                    var keyStore = KeyStore()
                    keyStore.uid = uid
                    // Appends the server number modulo 16 to the generated key; for example, data
                    // 35 gives suffix 3, so desKey becomes the 10 characters followed by "3".
                    keyStore.desKey = generateDesKey() + (it.data!! % 16)
                    Single.just(keyStore)
                } else {
                    Single.error<KeyStore>(Throwable("code:${it.code}, message:${it.message}"))
                }
            }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        }

    }

    /**
     * Same RSA and NO_WRAP Base64 path as the upload, so callers get a single-line string.
     */
    fun encrypt(data: String): String {
        val encrypted = Base64.encode(
            CodecUtils.getInstance().encryptByRsa(data.toByteArray(),
                CodecUtils.getInstance().removeWhitespace(getPublicKey())), Base64.NO_WRAP)
        return String(encrypted)
    }

    private fun requestAppKeys(): Single<KeyStore> {
        // With no ticket, the call fails at once, before the cache is checked.
        val ticket = UserInfoCache.instance.ticket ?: return Single.error(Throwable("no ticket now!"))
        var current: KeyStore? = null
        keyStore?.let {
            return Single.just(it)
        }
        // A second caller during a request gets the pending Single rather than starting its own
        // exchange.
        if (requesting && pendingKeys != null) {
            return pendingKeys!!
        }
        requesting = true

        // Chain: requestDesKey, then keys(uid, uid, ticket), then decrypt, Gson parse and
        // applyKeys.
        pendingKeys = requestDesKey().flatMap {
            current = it
            api?.keys(it.uid!!, it.uid!!, ticket)?.subscribeOn(Schedulers.io())
        }.flatMap {
            if (it.isSuccess && it.data != null) {
                val desKey = generateDesKey()
                // Decrypts with the bare 10-character generated key, not the suffixed desKey held
                // in the KeyStore.
                val rawData = CodecUtils.getInstance().decryptDesFromBase64(it.data!!, desKey)
                val keysVo = Gson().fromJson(rawData, KeysVo::class.java) ?: return@flatMap Single.error<KeyStore>(
                    Throwable("data format error"))
                applyKeys(current!!, keysVo)
                Single.just(current) as SingleSource<KeyStore>
            } else {
                Single.error<KeyStore>(Throwable("no data"))
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnTerminate {
            requesting = false
        }
        return pendingKeys!!
    }

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so concurrent first access creates a single
         * KeyCenter.
         */
        val sInstance by lazy { KeyCenter() }

    }

    /**
     * RSA 公钥
     */
    private fun getPublicKey(): String {
        // A system property, when set, replaces the built-in public key used by both encrypt and
        // requestDesKey.
        return System.getProperty("miyin.rsa.public.key") ?: "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCPrvP2UZ4ZbGS9mu5rKRQohFYZeZbD/Ez++2kYNjcbCKBvzpOxXTZa52PGfBF6vJM19l93PWHErB31q+3HcE2EM5pVk4oDGzJml2RkKB+v8jY+3TX4Pe600H5XYmds0Hj1cbPotx6aAOGpyP98xSBls1QeW9YLI8jITkHf2LyvdQIDAQAB"
    }
}
