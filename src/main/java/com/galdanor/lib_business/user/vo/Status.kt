/*
 * Phases LoginState reports: login, registration, print errors and third-party login outcomes.
 */
package com.galdanor.lib_business.user.vo

enum class Status {
    LOGINING,
    LOGINED,
    // 登录错误信息
    FAILED,
    REGISTERING,
    REGISTERED,
    // 注册错误信息
    REGISTER_FAIL,
    PRINT_ERROR,
    THIRD_LOGIN_CANCEL,
    THIRD_LOGIN_FAIL,
    THIRD_LOGIN_SUCCESS,
    THIRD_LOGIN_NO_INSTALL

}
