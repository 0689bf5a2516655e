/*
 * Holds one process-wide Room database named miyin.db and hands out its DAOs; getDatabase builds
 * the instance lazily with double-checked locking and returns that same instance on every later
 * call.
 */
package com.galdanor.lib_business.source

import android.arch.persistence.room.Room
import android.arch.persistence.room.RoomDatabase
import android.content.Context
import com.galdanor.lib_business.music.MusicRepository
import com.galdanor.lib_business.room.source.local.RoomLocalDataSource
import com.galdanor.lib_business.user.db.AccountDao
import com.galdanor.lib_business.user.db.UserDao

abstract class MiYinDatabase : RoomDatabase() {
    companion object {
        /**
         * Volatile so that a thread reading outside the lock sees an instance another thread has
         * fully published.
         */
        @Volatile
        private var instance: MiYinDatabase? = null

        fun getDatabase(context: Context): MiYinDatabase =
                instance ?: synchronized(this) {
                    instance ?: buildDatabase(context).also { instance = it }
                }

        private fun buildDatabase(context: Context): MiYinDatabase {
            // Uses the application context so the singleton does not keep a passed-in Activity
            // alive.
            return Room.databaseBuilder(context.applicationContext,
                MiYinDatabase::class.java, "miyin.db").build()
        }
    }

    abstract fun userDao(): UserDao

    abstract fun userRelationDao(): AccountDao

    abstract fun roomDao(): RoomLocalDataSource

    abstract fun musicDao():MusicRepository
}
