/*
 * Keeps room details in the SQLite table roomInfo through Room. setRoom writes a RoomVo with
 * INSERT OR REPLACE, clear deletes every row, and each runs inside its own transaction. getRoom
 * returns LiveData that reads only the first row and recomputes it whenever roomInfo is written,
 * so setRoom and clear reach observers without a manual reload. With several rows stored, getRoom
 * shows just one of them, and with none it delivers null.
 */
package com.galdanor.lib_business.room.source.local;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.galdanor.lib_business.room.vo.RoomVo;

import java.util.Set;

public class RoomDaoImpl implements RoomLocalDataSource {
    /**
     * Shared by the insert adapter, the clear statement and the getRoom query.
     */
    private final RoomDatabase __db;

    private final android.arch.persistence.room.EntityInsertionAdapter __insertionAdapterOfRoomVo;

    /**
     * Holds one compiled DELETE that clear borrows with acquire and must hand back with release.
     */
    private final SharedSQLiteStatement __preparedStmtOfClear;

    public RoomDaoImpl(RoomDatabase database) {
        super();
        this.__db = database;
        // A conflicting existing row is deleted and replaced rather than raising an error.
        this.__insertionAdapterOfRoomVo = new android.arch.persistence.room.EntityInsertionAdapter<RoomVo>(database) {
            @Override
            public String createQuery() {
                // Seventeen columns; bind fills placeholder n with the n-th column here, so adding
                // a field means changing this list, bind and the cursor mapping in getRoom
                // together.
                return "INSERT OR REPLACE INTO `roomInfo`(`roomId`,`uid`,`title`,`roomDesc`,`miyinNo`,`prettyNo`,`backPic`,`backId`,`valid`,`operatorStatus`,`tagName`,`tagId`,`onlineNum`,`avatar`,`nick`,`gender`,`badge`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(android.arch.persistence.db.SupportSQLiteStatement stmt, RoomVo value) {
                // roomId, uid, backId and gender are bound directly with no null branch, while
                // nullable fields go through bindNull because bindString and bindLong cannot take
                // null.
                stmt.bindLong(1, value.getRoomId());
                stmt.bindLong(2, value.getUid());
                if (value.getTitle() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getTitle());
                }
                if (value.getRoomDesc() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getRoomDesc());
                }
                if (value.getMiyinNo() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindLong(5, value.getMiyinNo());
                }
                if (value.getPrettyNo() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindLong(6, value.getPrettyNo());
                }
                if (value.getBackPic() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getBackPic());
                }
                stmt.bindLong(8, value.getBackId());
                final int _tmp;
                // valid is stored as 1 for true and 0 for false.
                _tmp = value.getValid() ? 1 : 0;
                stmt.bindLong(9, _tmp);
                if (value.getOperatorStatus() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindLong(10, value.getOperatorStatus());
                }
                if (value.getTagName() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getTagName());
                }
                if (value.getTagId() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.getTagId());
                }
                if (value.getOnlineNum() == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindLong(13, value.getOnlineNum());
                }
                if (value.getAvatar() == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindString(14, value.getAvatar());
                }
                if (value.getNick() == null) {
                    stmt.bindNull(15);
                } else {
                    stmt.bindString(15, value.getNick());
                }
                stmt.bindLong(16, value.getGender());
                if (value.getBadge() == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindString(17, value.getBadge());
                }
            }
        };
        this.__preparedStmtOfClear = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // No WHERE clause, so every row of roomInfo is removed.
                final String _query = "DELETE FROM roomInfo";
                return _query;
            }
        };
    }

    @Override
    public void setRoom(RoomVo room) {
        __db.beginTransaction();
        try {
            // If insert throws, finally ends the transaction without marking it successful and the
            // write is rolled back.
            __insertionAdapterOfRoomVo.insert(room);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void clear() {
        // Acquired before the transaction and released in finally after endTransaction, so the
        // statement returns to its shared slot even when the delete throws.
        final android.arch.persistence.db.SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
        __db.beginTransaction();
        try {
            // The returned count of deleted rows is not used; an already empty table simply
            // deletes nothing.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfClear.release(_stmt);
        }
    }

    @Override
    public LiveData<RoomVo> getRoom() {
        // LIMIT 1 yields at most one row, with no ORDER BY choosing which one.
        final String _sql = "SELECT * FROM roomInfo LIMIT 1";
        // Zero bind arguments; the statement comes from Room's pool and goes back in finalize.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // ComputableLiveData runs compute on a background executor when the LiveData becomes
        // active and again after each invalidate, posting the result to observers.
        return new android.arch.lifecycle.ComputableLiveData<RoomVo>() {
            private android.arch.persistence.room.InvalidationTracker.Observer _observer;

            @Override
            protected RoomVo compute() {
                // Registered on the first compute only, so later recomputes reuse it; the tracker
                // holds it weakly, and this field keeps it reachable as long as the LiveData
                // wrapper is.
                if (_observer == null) {
                    _observer = new android.arch.persistence.room.InvalidationTracker.Observer("roomInfo") {
                        @Override
                        public void onInvalidated(@NonNull Set<String> tables) {
                            // A write to roomInfo, such as setRoom or clear, marks the data stale
                            // and triggers another compute.
                            invalidate();
                        }
                    };
                    __db.getInvalidationTracker().addWeakObserver(_observer);
                }
                // Runs on the executor thread, not the main thread, so the query does not block
                // the UI.
                final Cursor _cursor = __db.query(_statement);
                try {
                    final int _cursorIndexOfRoomId = _cursor.getColumnIndexOrThrow("roomId");
                    final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
                    final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
                    final int _cursorIndexOfRoomDesc = _cursor.getColumnIndexOrThrow("roomDesc");
                    final int _cursorIndexOfMiyinNo = _cursor.getColumnIndexOrThrow("miyinNo");
                    final int _cursorIndexOfPrettyNo = _cursor.getColumnIndexOrThrow("prettyNo");
                    final int _cursorIndexOfBackPic = _cursor.getColumnIndexOrThrow("backPic");
                    final int _cursorIndexOfBackId = _cursor.getColumnIndexOrThrow("backId");
                    final int _cursorIndexOfValid = _cursor.getColumnIndexOrThrow("valid");
                    final int _cursorIndexOfOperatorStatus = _cursor.getColumnIndexOrThrow("operatorStatus");
                    final int _cursorIndexOfTagName = _cursor.getColumnIndexOrThrow("tagName");
                    final int _cursorIndexOfTagId = _cursor.getColumnIndexOrThrow("tagId");
                    final int _cursorIndexOfOnlineNum = _cursor.getColumnIndexOrThrow("onlineNum");
                    final int _cursorIndexOfAvatar = _cursor.getColumnIndexOrThrow("avatar");
                    final int _cursorIndexOfNick = _cursor.getColumnIndexOrThrow("nick");
                    final int _cursorIndexOfGender = _cursor.getColumnIndexOrThrow("gender");
                    final int _cursorIndexOfBadge = _cursor.getColumnIndexOrThrow("badge");
                    final RoomVo _result;
                    // An empty table leaves moveToFirst false and the LiveData value null, so
                    // observers must handle null, for example right after clear.
                    if (_cursor.moveToFirst()) {
                        final long _tmpRoomId;
                        _tmpRoomId = _cursor.getLong(_cursorIndexOfRoomId);
                        final long _tmpUid;
                        _tmpUid = _cursor.getLong(_cursorIndexOfUid);
                        final String _tmpTitle;
                        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                        final String _tmpRoomDesc;
                        _tmpRoomDesc = _cursor.getString(_cursorIndexOfRoomDesc);
                        final Long _tmpMiyinNo;
                        // isNull is checked because getLong would turn NULL into 0; nullable
                        // numeric columns keep null this way.
                        if (_cursor.isNull(_cursorIndexOfMiyinNo)) {
                            _tmpMiyinNo = null;
                        } else {
                            _tmpMiyinNo = _cursor.getLong(_cursorIndexOfMiyinNo);
                        }
                        final Long _tmpPrettyNo;
                        if (_cursor.isNull(_cursorIndexOfPrettyNo)) {
                            _tmpPrettyNo = null;
                        } else {
                            _tmpPrettyNo = _cursor.getLong(_cursorIndexOfPrettyNo);
                        }
                        final String _tmpBackPic;
                        _tmpBackPic = _cursor.getString(_cursorIndexOfBackPic);
                        final int _tmpBackId;
                        // backId and gender are read with getInt, so a NULL there would come back
                        // as 0.
                        _tmpBackId = _cursor.getInt(_cursorIndexOfBackId);
                        final Boolean _tmpValid;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfValid);
                        // Any nonzero stored value reads as true, matching the 1 or 0 written in
                        // bind.
                        _tmpValid = _tmp != 0;
                        final Integer _tmpOperatorStatus;
                        if (_cursor.isNull(_cursorIndexOfOperatorStatus)) {
                            _tmpOperatorStatus = null;
                        } else {
                            _tmpOperatorStatus = _cursor.getInt(_cursorIndexOfOperatorStatus);
                        }
                        final String _tmpTagName;
                        _tmpTagName = _cursor.getString(_cursorIndexOfTagName);
                        final String _tmpTagId;
                        _tmpTagId = _cursor.getString(_cursorIndexOfTagId);
                        final Integer _tmpOnlineNum;
                        if (_cursor.isNull(_cursorIndexOfOnlineNum)) {
                            _tmpOnlineNum = null;
                        } else {
                            _tmpOnlineNum = _cursor.getInt(_cursorIndexOfOnlineNum);
                        }
                        final String _tmpAvatar;
                        _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
                        final String _tmpNick;
                        _tmpNick = _cursor.getString(_cursorIndexOfNick);
                        final int _tmpGender;
                        _tmpGender = _cursor.getInt(_cursorIndexOfGender);
                        final String _tmpBadge;
                        _tmpBadge = _cursor.getString(_cursorIndexOfBadge);
                        // Argument order follows the column order of the INSERT list.
                        _result = new RoomVo(_tmpRoomId, _tmpUid, _tmpTitle, _tmpRoomDesc, _tmpMiyinNo, _tmpPrettyNo, _tmpBackPic, _tmpBackId, _tmpValid, _tmpOperatorStatus, _tmpTagName, _tmpTagId, _tmpOnlineNum, _tmpAvatar, _tmpNick, _tmpGender, _tmpBadge);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    // Closed in finally so a failed mapping does not leave the cursor open.
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Returns the pooled query once this LiveData source is garbage-collected.
                _statement.release();
            }
        }.getLiveData();
    }

}
