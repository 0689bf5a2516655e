/*
 * Gson TypeToken that captures Map<String, String> as a full generic type for deserialising.
 */
package com.galdanor.lib_business.room.ui

import com.google.gson.reflect.TypeToken

class MapTypeToken internal constructor() : TypeToken<Map<String, String>>()
