/*
 * Serializable holder for a user id and optional credentials, all mutable and nullable; each
 * property defaults to null except desKey.
 */
package com.galdanor.lib_business.key.vo

import java.io.Serializable

data class KeyStore(
    var agoraId: String? = null,
    var qiniuAccessKey: String? = null,
    var qiniuSecretKey: String? = null,
    var netEaseAppKey: String? = null,
    var clientSecret: String? = null,
    var uid: Long? = null,
    var desKey: String? = "",
    var faceKey: String? = null
):Serializable
