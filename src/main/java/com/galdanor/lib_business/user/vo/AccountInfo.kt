/*
 * Holds the account and token fields parsed by Gson, with SerializedName mapping the snake_case
 * JSON keys. The two computed Key properties recompute an encoded form of a token on every read
 * and yield null when that token is null.
 */
package com.galdanor.lib_business.user.vo

import com.google.gson.annotations.SerializedName

data class AccountInfo(
    var uid: Long?,
    @SerializedName("access_token") var accessToken: String? = null,
    var netEaseToken: String? = null,
    @SerializedName("token_type") var tokenType: String? = null,
    @SerializedName("refresh_token") var refreshToken: String? = null,
    @SerializedName("expires_in") var expiresIn: String? = null,
    var scope: String? = null,
    var jti: String? = null
) {
    val accessTokenKey: String?
        get() = to(accessToken)

    val netEaseTokenKey: String?
        get() = to(netEaseToken)

    // Encodes the token: the first char is shifted right by one, every other char is bitwise inverted.
    private fun to(s: String?): String? {
        if (s == null) return null
        val input = s.toCharArray()
        val output = CharArray(input.size)
        var i = 0
        while (i < input.size) {
            // For input "ab": 'a' (97) shr 1 gives 48, the char '0'; 'b' (98) inverted is -99, and
            // toChar keeps its low 16 bits, giving 0xFF9D; so non-first ASCII chars end up at
            // 0xFF00 and above.
            if (i != 0) output[i] = input[i].toInt().inv().toChar() else output[i] =
                (input[i].toInt() shr 1).toChar()
            i++
        }
        return String(output)
    }
}
