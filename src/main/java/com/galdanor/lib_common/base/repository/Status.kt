/*
 * Progress states of a repository operation: running, succeeded or failed.
 */
package com.galdanor.lib_common.base.repository

enum class Status {

    RUNNING,
    SUCCESS,
    FAILED
}
