/*
 * Room database implementation for four entity tables: users, t_qq_info, roomInfo and media.
 * createOpenHelper gives Room an open helper whose delegate creates the tables, drops them, runs
 * callbacks and checks the schema after a migration. onOpen stores the connection and starts the
 * invalidation tracker, which watches the tables named in createInvalidationTracker. The DAO
 * accessors each build one DAO on first use with double-checked locking and return the same
 * instance after that. clearAllTables empties the entity tables in one transaction.
 */
package com.galdanor.lib_business.source;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.galdanor.lib_business.music.MediaDaoImpl;
import com.galdanor.lib_business.music.MusicRepository;
import com.galdanor.lib_business.room.source.local.RoomDaoImpl;
import com.galdanor.lib_business.room.source.local.RoomLocalDataSource;
import com.galdanor.lib_business.user.db.AccountDao;
import com.galdanor.lib_business.user.db.AccountInfoDao;
import com.galdanor.lib_business.user.db.UserDao;
import com.galdanor.lib_business.user.db.UserDao2;

import java.util.HashMap;
import java.util.HashSet;

public class MiYinDatabase_Impl extends MiYinDatabase {
    /**
     * The DAO fields are volatile so a thread that reads a non-null reference in the accessor fast
     * path, outside the lock, sees a fully built object.
     */
    private volatile UserDao _userDao;

    private volatile AccountDao _userRelationDao;

    private volatile RoomLocalDataSource _roomDao;

    private volatile MusicRepository _musicDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Version 1 is passed here. RoomOpenHelper compares the identity hash stored in
        // room_master_table with the first string passed after this delegate, so the hash written
        // in createAllTables must stay equal to it.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Columns are nullable unless marked NOT NULL, and uid is the primary key. Every
                // type, null rule and key position here must match the users map in
                // validateMigration, or validation after a migration throws.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `users` (`photos` TEXT, `carport` TEXT, `uid` INTEGER NOT NULL, `nick` TEXT, `avatar` TEXT, `miyinNo` TEXT, `gender` INTEGER, `birth` INTEGER, `birthStr` TEXT, `signture` TEXT, `userVoice` TEXT, `voiceDura` TEXT, `followNum` INTEGER NOT NULL, `fansNum` INTEGER NOT NULL, `fortune` INTEGER NOT NULL, `defUser` INTEGER NOT NULL, `region` TEXT, `userDesc` TEXT, `hobby` TEXT, `prettyNo` TEXT, `remainDay` INTEGER NOT NULL, PRIMARY KEY(`uid`))");
                // uid is the sole INTEGER primary key without NOT NULL, so SQLite treats it as the
                // rowid alias, and inserting a null uid gets an assigned rowid instead of failing.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `t_qq_info` (`uid` INTEGER, `t_qq_info_1` TEXT, `t_qq_info_2` TEXT, `t_qq_info_3` TEXT, `t_qq_info_4` TEXT, `t_qq_info_5` TEXT, `t_qq_info_6` TEXT, `t_qq_info_7` TEXT, PRIMARY KEY(`uid`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `roomInfo` (`roomId` INTEGER NOT NULL, `uid` INTEGER NOT NULL, `title` TEXT, `roomDesc` TEXT, `miyinNo` INTEGER, `prettyNo` INTEGER, `backPic` TEXT, `backId` INTEGER NOT NULL, `valid` INTEGER, `operatorStatus` INTEGER, `tagName` TEXT, `tagId` TEXT, `onlineNum` INTEGER, `avatar` TEXT, `nick` TEXT, `gender` INTEGER NOT NULL, `badge` TEXT, PRIMARY KEY(`roomId`))");
                // media.id has the same nullable INTEGER primary-key form, so SQLite also assigns
                // a rowid when id is null.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `media` (`title` TEXT, `album` TEXT, `duration` INTEGER, `artist` TEXT, `localUri` TEXT, `id` INTEGER, `deleted` INTEGER, PRIMARY KEY(`id`))");
                // room_master_table holds a single row with id 42 for the schema identity hash;
                // INSERT OR REPLACE overwrites that row instead of adding a second one.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,"
                        + "identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"1415c069652927398b59a59ee6492891\")");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Drops only the four entity tables. RoomOpenHelper calls this before
                // createAllTables when it falls back to destructive recreation, and
                // createAllTables then rewrites the hash row.
                _db.execSQL("DROP TABLE IF EXISTS `users`");
                _db.execSQL("DROP TABLE IF EXISTS `t_qq_info`");
                _db.execSQL("DROP TABLE IF EXISTS `roomInfo`");
                _db.execSQL("DROP TABLE IF EXISTS `media`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                // mCallbacks comes from the RoomDatabase builder and is null when no callback was
                // added, so it is null-checked before looping.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // mDatabase is set before the tracker and the callbacks run, so both of them
                // already see the open connection.
                mDatabase = _db;
                // Sets up invalidation tracking on this connection; it runs on every open because
                // the tracking state belongs to the connection.
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            protected void validateMigration(SupportSQLiteDatabase _db) {
                // Builds the expected schema and compares it with what TableInfo.read finds after
                // migrations have run. A mismatch throws IllegalStateException that prints both
                // descriptions. Each Column takes a name, a type, a not-null flag and a
                // primary-key position, where 0 means the column is not part of the key.
                final HashMap<String, TableInfo.Column> _columnsUsers = new HashMap<String, TableInfo.Column>(21);
                _columnsUsers.put("photos", new TableInfo.Column("photos", "TEXT", false, 0));
                _columnsUsers.put("carport", new TableInfo.Column("carport", "TEXT", false, 0));
                // uid is not null with key position 1, matching INTEGER NOT NULL and PRIMARY
                // KEY(`uid`) in the create statement.
                _columnsUsers.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1));
                _columnsUsers.put("nick", new TableInfo.Column("nick", "TEXT", false, 0));
                _columnsUsers.put("avatar", new TableInfo.Column("avatar", "TEXT", false, 0));
                _columnsUsers.put("miyinNo", new TableInfo.Column("miyinNo", "TEXT", false, 0));
                _columnsUsers.put("gender", new TableInfo.Column("gender", "INTEGER", false, 0));
                _columnsUsers.put("birth", new TableInfo.Column("birth", "INTEGER", false, 0));
                _columnsUsers.put("birthStr", new TableInfo.Column("birthStr", "TEXT", false, 0));
                _columnsUsers.put("signture", new TableInfo.Column("signture", "TEXT", false, 0));
                _columnsUsers.put("userVoice", new TableInfo.Column("userVoice", "TEXT", false, 0));
                _columnsUsers.put("voiceDura", new TableInfo.Column("voiceDura", "TEXT", false, 0));
                _columnsUsers.put("followNum", new TableInfo.Column("followNum", "INTEGER", true, 0));
                _columnsUsers.put("fansNum", new TableInfo.Column("fansNum", "INTEGER", true, 0));
                _columnsUsers.put("fortune", new TableInfo.Column("fortune", "INTEGER", true, 0));
                _columnsUsers.put("defUser", new TableInfo.Column("defUser", "INTEGER", true, 0));
                _columnsUsers.put("region", new TableInfo.Column("region", "TEXT", false, 0));
                _columnsUsers.put("userDesc", new TableInfo.Column("userDesc", "TEXT", false, 0));
                _columnsUsers.put("hobby", new TableInfo.Column("hobby", "TEXT", false, 0));
                _columnsUsers.put("prettyNo", new TableInfo.Column("prettyNo", "TEXT", false, 0));
                _columnsUsers.put("remainDay", new TableInfo.Column("remainDay", "INTEGER", true, 0));
                // Empty sets mean the expected users schema declares no foreign keys and no
                // indices.
                final HashSet<TableInfo.ForeignKey> _foreignKeysUsers = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesUsers = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoUsers = new TableInfo("users", _columnsUsers, _foreignKeysUsers, _indicesUsers);
                final TableInfo _existingUsers = TableInfo.read(_db, "users");
                if (!_infoUsers.equals(_existingUsers)) {
                    throw new IllegalStateException("Migration didn't properly handle users(com.galdanor.lib_business.user.vo.User).\n"
                            + " Expected:\n" + _infoUsers + "\n"
                            + " Found:\n" + _existingUsers);
                }
                final HashMap<String, TableInfo.Column> _columnsTQqInfo = new HashMap<String, TableInfo.Column>(8);
                // The not-null flag is false while the key position is 1, because the create
                // statement gives uid no NOT NULL.
                _columnsTQqInfo.put("uid", new TableInfo.Column("uid", "INTEGER", false, 1));
                _columnsTQqInfo.put("t_qq_info_1", new TableInfo.Column("t_qq_info_1", "TEXT", false, 0));
                _columnsTQqInfo.put("t_qq_info_2", new TableInfo.Column("t_qq_info_2", "TEXT", false, 0));
                _columnsTQqInfo.put("t_qq_info_3", new TableInfo.Column("t_qq_info_3", "TEXT", false, 0));
                _columnsTQqInfo.put("t_qq_info_4", new TableInfo.Column("t_qq_info_4", "TEXT", false, 0));
                _columnsTQqInfo.put("t_qq_info_5", new TableInfo.Column("t_qq_info_5", "TEXT", false, 0));
                _columnsTQqInfo.put("t_qq_info_6", new TableInfo.Column("t_qq_info_6", "TEXT", false, 0));
                _columnsTQqInfo.put("t_qq_info_7", new TableInfo.Column("t_qq_info_7", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysTQqInfo = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesTQqInfo = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoTQqInfo = new TableInfo("t_qq_info", _columnsTQqInfo, _foreignKeysTQqInfo, _indicesTQqInfo);
                final TableInfo _existingTQqInfo = TableInfo.read(_db, "t_qq_info");
                if (!_infoTQqInfo.equals(_existingTQqInfo)) {
                    throw new IllegalStateException("Migration didn't properly handle t_qq_info(com.galdanor.lib_business.user.vo.AccountInfo).\n"
                            + " Expected:\n" + _infoTQqInfo + "\n"
                            + " Found:\n" + _existingTQqInfo);
                }
                final HashMap<String, TableInfo.Column> _columnsRoomInfo = new HashMap<String, TableInfo.Column>(17);
                // roomId is not null and the only key column, matching PRIMARY KEY(`roomId`) in
                // the roomInfo create statement.
                _columnsRoomInfo.put("roomId", new TableInfo.Column("roomId", "INTEGER", true, 1));
                _columnsRoomInfo.put("uid", new TableInfo.Column("uid", "INTEGER", true, 0));
                _columnsRoomInfo.put("title", new TableInfo.Column("title", "TEXT", false, 0));
                _columnsRoomInfo.put("roomDesc", new TableInfo.Column("roomDesc", "TEXT", false, 0));
                _columnsRoomInfo.put("miyinNo", new TableInfo.Column("miyinNo", "INTEGER", false, 0));
                _columnsRoomInfo.put("prettyNo", new TableInfo.Column("prettyNo", "INTEGER", false, 0));
                _columnsRoomInfo.put("backPic", new TableInfo.Column("backPic", "TEXT", false, 0));
                _columnsRoomInfo.put("backId", new TableInfo.Column("backId", "INTEGER", true, 0));
                _columnsRoomInfo.put("valid", new TableInfo.Column("valid", "INTEGER", false, 0));
                _columnsRoomInfo.put("operatorStatus", new TableInfo.Column("operatorStatus", "INTEGER", false, 0));
                _columnsRoomInfo.put("tagName", new TableInfo.Column("tagName", "TEXT", false, 0));
                _columnsRoomInfo.put("tagId", new TableInfo.Column("tagId", "TEXT", false, 0));
                _columnsRoomInfo.put("onlineNum", new TableInfo.Column("onlineNum", "INTEGER", false, 0));
                _columnsRoomInfo.put("avatar", new TableInfo.Column("avatar", "TEXT", false, 0));
                _columnsRoomInfo.put("nick", new TableInfo.Column("nick", "TEXT", false, 0));
                _columnsRoomInfo.put("gender", new TableInfo.Column("gender", "INTEGER", true, 0));
                _columnsRoomInfo.put("badge", new TableInfo.Column("badge", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysRoomInfo = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesRoomInfo = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoRoomInfo = new TableInfo("roomInfo", _columnsRoomInfo, _foreignKeysRoomInfo, _indicesRoomInfo);
                final TableInfo _existingRoomInfo = TableInfo.read(_db, "roomInfo");
                if (!_infoRoomInfo.equals(_existingRoomInfo)) {
                    throw new IllegalStateException("Migration didn't properly handle roomInfo(com.galdanor.lib_business.room.vo.RoomVo).\n"
                            + " Expected:\n" + _infoRoomInfo + "\n"
                            + " Found:\n" + _existingRoomInfo);
                }
                final HashMap<String, TableInfo.Column> _columnsMedia = new HashMap<String, TableInfo.Column>(7);
                _columnsMedia.put("title", new TableInfo.Column("title", "TEXT", false, 0));
                _columnsMedia.put("album", new TableInfo.Column("album", "TEXT", false, 0));
                _columnsMedia.put("duration", new TableInfo.Column("duration", "INTEGER", false, 0));
                _columnsMedia.put("artist", new TableInfo.Column("artist", "TEXT", false, 0));
                _columnsMedia.put("localUri", new TableInfo.Column("localUri", "TEXT", false, 0));
                // id is nullable yet holds key position 1, matching the media create statement.
                _columnsMedia.put("id", new TableInfo.Column("id", "INTEGER", false, 1));
                _columnsMedia.put("deleted", new TableInfo.Column("deleted", "INTEGER", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysMedia = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesMedia = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoMedia = new TableInfo("media", _columnsMedia, _foreignKeysMedia, _indicesMedia);
                final TableInfo _existingMedia = TableInfo.read(_db, "media");
                if (!_infoMedia.equals(_existingMedia)) {
                    throw new IllegalStateException("Migration didn't properly handle media(com.galdanor.lib_business.music.MediaVo).\n"
                            + " Expected:\n" + _infoMedia + "\n"
                            + " Found:\n" + _existingMedia);
                }
            }
        }, "1415c069652927398b59a59ee6492891", "613c6052cdbc2d4f84c03e008c02de0b");
        // The helper is built from Room's configuration name and this callback; the factory from
        // the configuration creates it, and a null name gives an in-memory database.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Only these four tables are tracked, so writes to them notify observers;
        // room_master_table is left out.
        return new InvalidationTracker(this, "users", "t_qq_info", "roomInfo", "media");
    }

    @Override
    public void clearAllTables() {
        // Room 1.1 asks every database for this: the four entity tables are emptied in one
        // transaction; room_master_table keeps its row.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // All four deletes commit together. If one throws, setTransactionSuccessful is skipped
            // and endTransaction in finally rolls every delete back.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `users`");
            _db.execSQL("DELETE FROM `t_qq_info`");
            _db.execSQL("DELETE FROM `roomInfo`");
            _db.execSQL("DELETE FROM `media`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    public UserDao userDao() {
        // Fast path without the lock. The second null check inside synchronized(this) stops two
        // threads that both saw null from creating two DAOs.
        if (_userDao != null) {
            return _userDao;
        } else {
            synchronized (this) {
                if (_userDao == null) {
                    // A UserDao2 is returned as the UserDao for this database, one instance per
                    // database object.
                    _userDao = new UserDao2(this);
                }
                return _userDao;
            }
        }
    }

    @Override
    public AccountDao userRelationDao() {
        if (_userRelationDao != null) {
            return _userRelationDao;
        } else {
            synchronized (this) {
                if (_userRelationDao == null) {
                    // The field named _userRelationDao holds an AccountInfoDao, returned as
                    // AccountDao and built at most once.
                    _userRelationDao = new AccountInfoDao(this);
                }
                return _userRelationDao;
            }
        }
    }

    @Override
    public RoomLocalDataSource roomDao() {
        if (_roomDao != null) {
            return _roomDao;
        } else {
            synchronized (this) {
                if (_roomDao == null) {
                    // RoomDaoImpl becomes the single RoomLocalDataSource for this database.
                    _roomDao = new RoomDaoImpl(this);
                }
                return _roomDao;
            }
        }
    }

    @Override
    public MusicRepository musicDao() {
        if (_musicDao != null) {
            return _musicDao;
        } else {
            synchronized (this) {
                if (_musicDao == null) {
                    // MediaDaoImpl becomes the single MusicRepository, created under the same lock
                    // as the other DAOs.
                    _musicDao = new MediaDaoImpl(this);
                }
                return _musicDao;
            }
        }
    }
}
