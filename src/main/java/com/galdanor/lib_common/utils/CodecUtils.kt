/*
 * Gives one shared instance for DES encryption to and from Base64 strings and for RSA public-key
 * encryption of byte arrays. A DES key is rebuilt from the caller's string on every call. Both DES
 * directions go through the private encrypt and decrypt helpers, which create a fresh Cipher each
 * time, so the shared instance keeps no cipher state. RSA input is split into blocks that each fit
 * one PKCS#1 operation, and the results are concatenated.
 */
package com.galdanor.lib_common.utils

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.security.Key
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import java.util.regex.Pattern
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec

/**
 * RSA加密，DES加密解密
 */
class CodecUtils private constructor() {

    //获取公钥的key
    private val algorithm = "RSA"
    //RSA最大加密明文大小
    private val maxEncryptBlockSize = 117
    //RSA最大解密密文大小
    private val maxDecryptBlockSize = 128
    private val signAlgorithm = "MD5withRSA"
    //获取公钥对象的key
    private val publicKeyType = "RSAPublicKey"
    private val privateKeyType = "RSAPrivateKey"

    private fun encryptDes(data: ByteArray, key: String): ByteArray {
        val secretKey = generateDesKey(key)
        return encrypt(data, secretKey, "DES")
    }

    private fun decryptDes(data: ByteArray, key: String): ByteArray {
        val secretKey = generateDesKey(key)
        return decrypt(data, secretKey, "DES")
    }

    /**
     * 根据字符串生成DES密钥
     */
    fun generateDesKey(strKey: String): SecretKey {
        // DESKeySpec reads the first 8 bytes of this UTF-8 encoding and throws InvalidKeyException
        // if fewer are available.
        val key = strKey.toByteArray()
        val dks = DESKeySpec(key)
        val keyFactory = SecretKeyFactory.getInstance("DES")
        return keyFactory.generateSecret(dks)
    }

    /**
     * 加密（DES加密）
     */
    fun encryptDesToBase64(dataToEncrypt: String, key: String): String {
        // Whitespace is stripped from the plaintext before encryption, so decryptDesFromBase64
        // returns the text without its spaces or line breaks.
        val utf8 = removeWhitespace(dataToEncrypt).toByteArray(Charsets.UTF_8)
        val encData = encryptDes(utf8, key)
        val base64Data = Base64.encode(encData, Base64.NO_WRAP)
        val result = String(base64Data, Charsets.UTF_8)
        return removeWhitespace(result)
    }

    fun removeWhitespace(input: String?): String {
        var output = ""
        if (input != null) {
            // The \s* alternative matches every whitespace run, so it also covers the tab, return
            // and newline cases. Null input yields an empty string.
            val pattern = Pattern.compile("\\s*|\t|\r|\n")
            val m = pattern.matcher(input)
            output = m.replaceAll("")
        }
        return output
    }

    /**
     * 解密（DES解密）
     */
    fun decryptDesFromBase64(dataBase64: String, key: String): String {
        // The input must be Base64 of DES ciphertext made with the same key string. Kotlin's
        // String constructor reads the decrypted bytes as UTF-8.
        val dataEncrypt = Base64.decode(dataBase64, Base64.NO_WRAP)
        val decryptedData = decryptDes(dataEncrypt, key)
        return String(decryptedData)
    }

    /**
     * 加密
     */
    private fun encrypt(data: ByteArray, key: Key, transformation: String): ByteArray {
        val cipher = Cipher.getInstance(transformation)
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return cipher.doFinal(data)
    }

    /**
     * 解密
     */
    private fun decrypt(data: ByteArray, key: Key, transformation: String): ByteArray {
        val cipher = Cipher.getInstance(transformation)
        cipher.init(Cipher.DECRYPT_MODE, key)
        return cipher.doFinal(data)
    }

    /**
     * 加密
     * @param publicKey  公钥
     * @param data 待加密数据
     * @return 加密数据
     */
    fun encryptByRsa(data: ByteArray, publicKey: String): ByteArray {
        // The key string is Base64 of an X.509 SubjectPublicKeyInfo encoding, as
        // X509EncodedKeySpec expects.
        val decoded = Base64.decode(publicKey, Base64.DEFAULT)

        val keySpec = X509EncodedKeySpec(decoded)
        val mPublicKey = KeyFactory.getInstance(algorithm).generatePublic(keySpec)

        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, mPublicKey)

        val dataLen = data.size
        var i = 0
        val baos = ByteArrayOutputStream()
        var cache: ByteArray
        //对数据分段加密
        while (dataLen - i * maxEncryptBlockSize > 0) {
            cache = if (dataLen - i * maxEncryptBlockSize > maxEncryptBlockSize) {
                cipher.doFinal(data, i * maxEncryptBlockSize,
                        maxEncryptBlockSize)
            } else {
                cipher.doFinal(data, i * maxEncryptBlockSize,
                        dataLen - i * maxEncryptBlockSize)
            }
            baos.write(cache, 0, cache.size)
            i++
        }
        val result = baos.toByteArray()
        baos.close()

        return result
    }

    companion object {
        private val ENCODING = "UTF-8"

        /**
         * lazy is synchronized by default, so every caller gets the one instance created on the
         * first getInstance call.
         */
        private val sInstance: CodecUtils by lazy { CodecUtils() }

        fun getInstance(): CodecUtils {
            return sInstance
        }
    }
}
