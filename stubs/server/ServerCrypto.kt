// Stand-in for the app's backend server (a server that can't be had): the server's side of the
// app's codecs (lib_common CodecUtils, lib_business KeyCenter). The app encrypts with the server's
// RSA public key (RSA/ECB/PKCS1Padding in 117-byte chunks, Base64) and exchanges a DES key
// ("DES" = DES/ECB/PKCS5Padding, key = first 8 bytes of the key string, Base64 without wrapping).
package server

import java.io.ByteArrayOutputStream
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec

class ServerCrypto(bits: Int = 1024) {

    /** The server's own RSA key pair; the app is given [publicKeyBase64]. */
    val keyPair: KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(bits) }.generateKeyPair()

    /** Base64 X.509 (SubjectPublicKeyInfo) of the public key, the form KeyCenter holds. */
    val publicKeyBase64: String = Base64.getEncoder().encodeToString(keyPair.public.encoded)

    private val blockSize = ((keyPair.public as RSAPublicKey).modulus.bitLength() + 7) / 8

    /** Decrypts what KeyCenter.encrypt / CodecUtils.encryptByRsa made; throws on bad input. */
    fun rsaDecrypt(base64: String): String {
        val data = decodeBase64(base64)
        if (data.isEmpty() || data.size % blockSize != 0) throw IllegalArgumentException("bad RSA data length ${data.size}")
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.DECRYPT_MODE, keyPair.private)
        val out = ByteArrayOutputStream()
        var i = 0
        while (i < data.size) {
            out.write(cipher.doFinal(data, i, blockSize))
            i += blockSize
        }
        return String(out.toByteArray(), Charsets.UTF_8)
    }

    /** RSA-decrypts a request parameter, answering BAD_PARAM when it can't be done. */
    fun rsaDecryptParam(name: String, base64: String): String = try {
        rsaDecrypt(base64)
    } catch (e: Exception) {
        throw ApiException(Codes.BAD_PARAM, "参数 $name 无法解密")
    }

    companion object {
        /** The app's CodecUtils.encryptDesToBase64 counterpart (the app decrypts it with decryptDesFromBase64). */
        fun desEncryptToBase64(plain: String, key: String): String {
            val cipher = Cipher.getInstance("DES")
            cipher.init(Cipher.ENCRYPT_MODE, desKey(key))
            return Base64.getEncoder().encodeToString(cipher.doFinal(plain.toByteArray(Charsets.UTF_8)))
        }

        /** Decrypts what the app's CodecUtils.encryptDesToBase64 made (its plaintext has all whitespace removed). */
        fun desDecryptFromBase64(base64: String, key: String): String {
            val cipher = Cipher.getInstance("DES")
            cipher.init(Cipher.DECRYPT_MODE, desKey(key))
            return String(cipher.doFinal(decodeBase64(base64)), Charsets.UTF_8)
        }

        private fun desKey(key: String) =
            SecretKeyFactory.getInstance("DES").generateSecret(DESKeySpec(key.toByteArray(Charsets.UTF_8)))

        /** Base64 as the app sends it; a '+' turned into ' ' by a form/query decoder is put back. */
        fun decodeBase64(s: String): ByteArray = Base64.getMimeDecoder().decode(s.trim().replace(' ', '+'))
    }
}
