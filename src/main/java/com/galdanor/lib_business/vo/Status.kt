/*
 * Three states of a Resource, one for each kind of factory method.
 */
package com.galdanor.lib_business.vo

enum class Status {
    LOADING,
    SUCCESS,
    FAILED
}
