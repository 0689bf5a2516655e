/*
 * Plain mutable holder for two session flags; cacheEnabled is nullable and defaults to true.
 */
package com.galdanor.lib_business.im.api

/**
 * IM session options, handed to ImSession.setOptions at start. cacheEnabled lets CacheBootstrap
 * build the friend cache after login; openDefUrlFilter is only stored (the app sets it to true).
 */
class ImOptions {
    var openDefUrlFilter: Boolean = false
    var cacheEnabled: Boolean? = true
}
