package com.galdanor.lib_business.room.source.local;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.f;
import android.arch.persistence.room.i;
import android.arch.persistence.room.k;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.galdanor.lib_business.room.vo.RoomVo;

import java.util.Set;

/**
 * Room-style DAO for the single-row roomInfo cache read by getRoom.
 */
public class RoomDaoImpl implements RoomLocalDataSource {
    private final f __db;

    private final android.arch.persistence.room.c __insertionAdapterOfRoomVo;

    private final k __preparedStmtOfClear;

    public RoomDaoImpl(f database) {
        super();
        this.__db = database;
        this.__insertionAdapterOfRoomVo = new android.arch.persistence.room.c<RoomVo>(database) {
            @Override
            public String a() {
                // REPLACE keyed on the table's primary key lets setRoom overwrite the cached room;
                // other rows are not removed.
                return "INSERT OR REPLACE INTO `roomInfo`(`roomId`,`uid`,`title`,`roomDesc`,`miyinNo`,`prettyNo`,`backPic`,`backId`,`valid`,`operatorStatus`,`tagName`,`tagId`,`onlineNum`,`avatar`,`nick`,`gender`,`badge`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void a(android.arch.persistence.db.f stmt, RoomVo value) {
                // roomId, uid, backId and gender are primitive fields and are bound without a null
                // check.
                stmt.a(1, value.getRoomId());
                stmt.a(2, value.getUid());
                if (value.getTitle() == null) {
                    stmt.a(3);
                } else {
                    stmt.a(3, value.getTitle());
                }
                if (value.getRoomDesc() == null) {
                    stmt.a(4);
                } else {
                    stmt.a(4, value.getRoomDesc());
                }
                if (value.getMiyinNo() == null) {
                    stmt.a(5);
                } else {
                    stmt.a(5, value.getMiyinNo());
                }
                if (value.getPrettyNo() == null) {
                    stmt.a(6);
                } else {
                    stmt.a(6, value.getPrettyNo());
                }
                if (value.getBackPic() == null) {
                    stmt.a(7);
                } else {
                    stmt.a(7, value.getBackPic());
                }
                stmt.a(8, value.getBackId());
                final int _tmp;
                _tmp = value.getValid() ? 1 : 0;
                stmt.a(9, _tmp);
                if (value.getOperatorStatus() == null) {
                    stmt.a(10);
                } else {
                    stmt.a(10, value.getOperatorStatus());
                }
                if (value.getTagName() == null) {
                    stmt.a(11);
                } else {
                    stmt.a(11, value.getTagName());
                }
                if (value.getTagId() == null) {
                    stmt.a(12);
                } else {
                    stmt.a(12, value.getTagId());
                }
                if (value.getOnlineNum() == null) {
                    stmt.a(13);
                } else {
                    stmt.a(13, value.getOnlineNum());
                }
                if (value.getAvatar() == null) {
                    stmt.a(14);
                } else {
                    stmt.a(14, value.getAvatar());
                }
                if (value.getNick() == null) {
                    stmt.a(15);
                } else {
                    stmt.a(15, value.getNick());
                }
                stmt.a(16, value.getGender());
                if (value.getBadge() == null) {
                    stmt.a(17);
                } else {
                    stmt.a(17, value.getBadge());
                }
            }
        };
        // Prepared statement reused across clear calls and handed back after each use.
        this.__preparedStmtOfClear = new k(database) {
            @Override
            public String a() {
                final String _query = "DELETE FROM roomInfo";
                return _query;
            }
        };
    }

    /**
     * Callers wanting only one cached room should call clear first, since a different key adds a
     * second row.
     */
    @Override
    public void setRoom(RoomVo room) {
        __db.f();
        try {
            __insertionAdapterOfRoomVo.a(room);
            __db.h();
        } finally {
            __db.g();
        }
    }

    @Override
    public void clear() {
        // Acquired before the transaction and released in finally, so the statement returns to the
        // pool even if the delete fails.
        final android.arch.persistence.db.f _stmt = __preparedStmtOfClear.c();
        __db.f();
        try {
            _stmt.a();
            __db.h();
        } finally {
            __db.g();
            __preparedStmtOfClear.a(_stmt);
        }
    }

    @Override
    public LiveData<RoomVo> getRoom() {
        // LIMIT 1 with no ORDER BY: with several rows, which one is returned is not fixed.
        final String _sql = "SELECT * FROM roomInfo LIMIT 1";
        final i _statement = i.a(_sql, 0);
        return new android.arch.lifecycle.b<RoomVo>() {
            private android.arch.persistence.room.d.b _observer;

            @Override
            protected RoomVo c() {
                // The invalidation observer is added lazily on first compute and kept for the
                // LiveData's lifetime, so recomputes don't stack observers.
                if (_observer == null) {
                    _observer = new android.arch.persistence.room.d.b("roomInfo") {
                        @Override
                        public void a(@NonNull Set<String> tables) {
                            // Any change to roomInfo triggers a recompute, which posts the new
                            // value.
                            b();
                        }
                    };
                    __db.i().b(_observer);
                }
                final Cursor _cursor = __db.a(_statement);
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
                    // An empty table yields null, so observers must handle a missing room.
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
                        _tmpBackId = _cursor.getInt(_cursorIndexOfBackId);
                        final Boolean _tmpValid;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfValid);
                        // valid is stored as an int; any nonzero value reads as true.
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
                        _result = new RoomVo(_tmpRoomId, _tmpUid, _tmpTitle, _tmpRoomDesc, _tmpMiyinNo, _tmpPrettyNo, _tmpBackPic, _tmpBackId, _tmpValid, _tmpOperatorStatus, _tmpTagName, _tmpTagId, _tmpOnlineNum, _tmpAvatar, _tmpNick, _tmpGender, _tmpBadge);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Releases the statement when the LiveData object is collected.
                _statement.b();
            }
        }.a();
    }

}
