/*
 * Password-grant login body where callers supply phone, username and password, while the client
 * credentials and grant_type fall back to defaults.
 */
package com.galdanor.lib_business.user.vo.body

data class LoginBody(
        val phone: String,
        val username: String,
        val password: String,
        val client_secret: String = "CLIENT_SECRET_PLACEHOLDER",
        val client_id: String = "CLIENT_ID_PLACEHOLDER",
        val grant_type: String = "password"
)
