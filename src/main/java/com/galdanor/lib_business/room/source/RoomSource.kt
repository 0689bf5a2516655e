/*
 * Declares an empty abstract base type for room data sources.
 */
package com.galdanor.lib_business.room.source

abstract class RoomSource {

}
