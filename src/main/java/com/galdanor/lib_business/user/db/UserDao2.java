/*
 * Maps User objects to the users table of a Room database and back, converting the photos and
 * carport fields to and from single strings through a converters instance. The constructor builds
 * every statement helper once. saveUser and clearUsers each wrap one statement in a transaction,
 * and getUser reads a single row by uid. The three full-row bind methods share one 21-column
 * placeholder layout, so a new column must go into each query, each bind method and getUser's
 * read-back at the same position.
 */
package com.galdanor.lib_business.user.db;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.galdanor.lib_business.user.vo.User;

/**
 * Every helper holds the one RoomDatabase given to the constructor and is reused across calls
 * instead of being rebuilt per operation.
 */
public class UserDao2 implements UserDao {
    private final RoomDatabase __db;
    /**
     * One converters instance serves every bind and every read. It turns the photos and carport
     * values into strings for storage, and getUser parses them back.
     */
    private final MiYinConverters converters = new MiYinConverters();
    /**
     * Insert helper with REPLACE conflict handling; saveUser writes through this one.
     */
    private final EntityInsertionAdapter __insertionAdapterOfUser;
    /**
     * Second insert helper over the same 21 columns, differing only in its ABORT conflict clause.
     */
    private final EntityInsertionAdapter __insertionAdapterOfUser_1;

    /**
     * Deletes by uid alone, whatever the other fields of the passed User hold.
     */
    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfUser;
    /**
     * Rewrites every column of the row whose uid equals the passed user's uid.
     */
    private final EntityDeletionOrUpdateAdapter __updateAdapterOfUser;
    /**
     * Shared delete-by-uid statement; its single placeholder has to be bound after each acquire.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteByUid;
    /**
     * Shared statement that empties the table; clearUsers pairs its acquire and release.
     */
    private final SharedSQLiteStatement __preparedStmtOfClearUsers;

    public UserDao2(RoomDatabase _db) {
        this.__db = _db;
        this.__insertionAdapterOfUser = new EntityInsertionAdapter<User>(_db) {
            @Override
            public String createQuery() {
                // OR REPLACE means a row that conflicts with an existing one on a unique key
                // replaces it, so saveUser overwrites in that case instead of throwing.
                return "INSERT OR REPLACE INTO `users`(`photos`,`carport`,`uid`,`nick`,`avatar`,`miyinNo`,`gender`,`birth`,`birthStr`,`signture`,`userVoice`,`voiceDura`,`followNum`,`fansNum`,`fortune`,`defUser`,`region`,`userDesc`,`hobby`,`prettyNo`,`remainDay`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, User value) {
                String _tmp;
                // formatList turns the photos value into one string; a null result is stored as
                // NULL, and getUser reverses the step with toList.
                _tmp = converters.formatList(value.getPhotos());
                if (_tmp == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, _tmp);
                }
                String _tmp_1;
                // carport is stored the same way through formatCarInfo and read back with toCarVo.
                _tmp_1 = converters.formatCarInfo(value.getCarport());
                if (_tmp_1 == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, _tmp_1);
                }
                // uid is bound with bindLong and has no null branch, unlike the nullable uid of
                // the account table.
                stmt.bindLong(3, value.getUid());
                if (value.getNick() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getNick());
                }
                if (value.getAvatar() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getAvatar());
                }
                if (value.getMiyinNo() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getMiyinNo());
                }
                // Gender and birth are boxed values: a null becomes SQL NULL, and otherwise the
                // number is unboxed with intValue or longValue before binding.
                if (value.getGender() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindLong(7, value.getGender().intValue());
                }
                if (value.getBirth() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindLong(8, value.getBirth().longValue());
                }
                if (value.getBirthStr() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getBirthStr());
                }
                if (value.getSignture() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getSignture());
                }
                if (value.getUserVoice() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getUserVoice());
                }
                if (value.getVoiceDura() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.getVoiceDura());
                }
                // The four counters at positions 13 to 16, and remainDay at 21, are bound directly
                // with no null branch.
                stmt.bindLong(13, value.getFollowNum());
                stmt.bindLong(14, value.getFansNum());
                stmt.bindLong(15, value.getFortune());
                stmt.bindLong(16, value.getDefUser());
                if (value.getRegion() == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindString(17, value.getRegion());
                }
                if (value.getUserDesc() == null) {
                    stmt.bindNull(18);
                } else {
                    stmt.bindString(18, value.getUserDesc());
                }
                if (value.getHobby() == null) {
                    stmt.bindNull(19);
                } else {
                    stmt.bindString(19, value.getHobby());
                }
                if (value.getPrettyNo() == null) {
                    stmt.bindNull(20);
                } else {
                    stmt.bindString(20, value.getPrettyNo());
                }
                stmt.bindLong(21, value.getRemainDay());
            }
        };
        this.__insertionAdapterOfUser_1 = new EntityInsertionAdapter<User>(_db) {
            @Override
            public String createQuery() {
                // OR ABORT means a conflicting row makes the insert fail with an exception and
                // leaves the existing row untouched, which is the opposite of the REPLACE helper
                // above.
                return "INSERT OR ABORT INTO `users`(`photos`,`carport`,`uid`,`nick`,`avatar`,`miyinNo`,`gender`,`birth`,`birthStr`,`signture`,`userVoice`,`voiceDura`,`followNum`,`fansNum`,`fortune`,`defUser`,`region`,`userDesc`,`hobby`,`prettyNo`,`remainDay`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            // The bind layout is the same as in the REPLACE helper and only the conflict clause in
            // the query differs, so a column change must be made in both.
            @Override
            public void bind(SupportSQLiteStatement stmt, User value) {
                String _tmp;
                _tmp = converters.formatList(value.getPhotos());
                if (_tmp == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, _tmp);
                }
                String _tmp_1;
                _tmp_1 = converters.formatCarInfo(value.getCarport());
                if (_tmp_1 == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, _tmp_1);
                }
                stmt.bindLong(3, value.getUid());
                if (value.getNick() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getNick());
                }
                if (value.getAvatar() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getAvatar());
                }
                if (value.getMiyinNo() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getMiyinNo());
                }
                if (value.getGender() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindLong(7, value.getGender().intValue());
                }
                if (value.getBirth() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindLong(8, value.getBirth().longValue());
                }
                if (value.getBirthStr() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getBirthStr());
                }
                if (value.getSignture() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getSignture());
                }
                if (value.getUserVoice() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getUserVoice());
                }
                if (value.getVoiceDura() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.getVoiceDura());
                }
                stmt.bindLong(13, value.getFollowNum());
                stmt.bindLong(14, value.getFansNum());
                stmt.bindLong(15, value.getFortune());
                stmt.bindLong(16, value.getDefUser());
                if (value.getRegion() == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindString(17, value.getRegion());
                }
                if (value.getUserDesc() == null) {
                    stmt.bindNull(18);
                } else {
                    stmt.bindString(18, value.getUserDesc());
                }
                if (value.getHobby() == null) {
                    stmt.bindNull(19);
                } else {
                    stmt.bindString(19, value.getHobby());
                }
                if (value.getPrettyNo() == null) {
                    stmt.bindNull(20);
                } else {
                    stmt.bindString(20, value.getPrettyNo());
                }
                stmt.bindLong(21, value.getRemainDay());
            }
        };
        this.__deletionAdapterOfUser = new EntityDeletionOrUpdateAdapter<User>(_db) {
            @Override
            public String createQuery() {
                // Matches on uid only, so at most the rows carrying that uid are removed.
                return "DELETE FROM `users` WHERE `uid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, User value) {
                // Only the uid is read from the User; a uid that matches no row deletes nothing.
                stmt.bindLong(1, value.getUid());
            }
        };
        this.__updateAdapterOfUser = new EntityDeletionOrUpdateAdapter<User>(_db) {
            @Override
            public String createQuery() {
                // The SET list has 21 placeholders and the WHERE clause a 22nd; uid appears in
                // both, so the row keeps the key it was found by.
                return "UPDATE OR ABORT `users` SET `photos` = ?,`carport` = ?,`uid` = ?,`nick` = ?,`avatar` = ?,`miyinNo` = ?,`gender` = ?,`birth` = ?,`birthStr` = ?,`signture` = ?,`userVoice` = ?,`voiceDura` = ?,`followNum` = ?,`fansNum` = ?,`fortune` = ?,`defUser` = ?,`region` = ?,`userDesc` = ?,`hobby` = ?,`prettyNo` = ?,`remainDay` = ? WHERE `uid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, User value) {
                String _tmp;
                _tmp = converters.formatList(value.getPhotos());
                if (_tmp == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, _tmp);
                }
                String _tmp_1;
                _tmp_1 = converters.formatCarInfo(value.getCarport());
                if (_tmp_1 == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, _tmp_1);
                }
                // Position 3 writes the uid back into the row as part of the full-column update.
                stmt.bindLong(3, value.getUid());
                if (value.getNick() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getNick());
                }
                if (value.getAvatar() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getAvatar());
                }
                if (value.getMiyinNo() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getMiyinNo());
                }
                if (value.getGender() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindLong(7, value.getGender().intValue());
                }
                if (value.getBirth() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindLong(8, value.getBirth().longValue());
                }
                if (value.getBirthStr() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getBirthStr());
                }
                if (value.getSignture() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getSignture());
                }
                if (value.getUserVoice() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getUserVoice());
                }
                if (value.getVoiceDura() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.getVoiceDura());
                }
                stmt.bindLong(13, value.getFollowNum());
                stmt.bindLong(14, value.getFansNum());
                stmt.bindLong(15, value.getFortune());
                stmt.bindLong(16, value.getDefUser());
                if (value.getRegion() == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindString(17, value.getRegion());
                }
                if (value.getUserDesc() == null) {
                    stmt.bindNull(18);
                } else {
                    stmt.bindString(18, value.getUserDesc());
                }
                if (value.getHobby() == null) {
                    stmt.bindNull(19);
                } else {
                    stmt.bindString(19, value.getHobby());
                }
                if (value.getPrettyNo() == null) {
                    stmt.bindNull(20);
                } else {
                    stmt.bindString(20, value.getPrettyNo());
                }
                stmt.bindLong(21, value.getRemainDay());
                // Position 22 selects the row by the same uid, so for a user with uid 7 the
                // statement becomes SET ... uid = 7 ... WHERE uid = 7.
                stmt.bindLong(22, value.getUid());
            }
        };
        this.__preparedStmtOfDeleteByUid = new SharedSQLiteStatement(_db) {
            @Override
            public String createQuery() {
                // These two statements name the table Users while the adapters use users; SQLite
                // table names are case-insensitive, so both address the same table.
                final String _query = "DELETE FROM Users where uid = ?";
                return _query;
            }
        };
        this.__preparedStmtOfClearUsers = new SharedSQLiteStatement(_db) {
            @Override
            public String createQuery() {
                // Has no WHERE clause, so it removes every row.
                final String _query = "DELETE FROM Users";
                return _query;
            }
        };
    }

    @Override
    public void saveUser(User user) {
        // The REPLACE insert runs in its own transaction: on an exception,
        // setTransactionSuccessful is skipped and endTransaction rolls the write back.
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfUser.insert(user);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void clearUsers() {
        // Acquired before the transaction and released in finally after endTransaction, so the
        // shared statement is handed back even when the delete fails.
        final SupportSQLiteStatement _stmt = this.__preparedStmtOfClearUsers.acquire();
        this.__db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfClearUsers.release(_stmt);
        }
    }

    @Override
    public User getUser(long uid) {
        final String _sql = "SELECT * FROM Users WHERE uid = ?";
        // Acquired with one argument slot, for the single uid placeholder.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // Query arguments are 1-based, so the uid goes to index 1.
        _statement.bindLong(_argIndex, uid);
        final Cursor _cursor = this.__db.query(_statement);
        try {
            // Column indexes are looked up by name, so the mapping does not depend on the column
            // order SELECT * returns; a missing column throws at once.
            final int _cursorIndexOfPhotos = _cursor.getColumnIndexOrThrow("photos");
            final int _cursorIndexOfCarport = _cursor.getColumnIndexOrThrow("carport");
            final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            final int _cursorIndexOfNick = _cursor.getColumnIndexOrThrow("nick");
            final int _cursorIndexOfAvatar = _cursor.getColumnIndexOrThrow("avatar");
            final int _cursorIndexOfMiyinNo = _cursor.getColumnIndexOrThrow("miyinNo");
            final int _cursorIndexOfGender = _cursor.getColumnIndexOrThrow("gender");
            final int _cursorIndexOfBirth = _cursor.getColumnIndexOrThrow("birth");
            final int _cursorIndexOfBirthStr = _cursor.getColumnIndexOrThrow("birthStr");
            final int _cursorIndexOfSignture = _cursor.getColumnIndexOrThrow("signture");
            final int _cursorIndexOfUserVoice = _cursor.getColumnIndexOrThrow("userVoice");
            final int _cursorIndexOfVoiceDura = _cursor.getColumnIndexOrThrow("voiceDura");
            final int _cursorIndexOfFollowNum = _cursor.getColumnIndexOrThrow("followNum");
            final int _cursorIndexOfFansNum = _cursor.getColumnIndexOrThrow("fansNum");
            final int _cursorIndexOfFortune = _cursor.getColumnIndexOrThrow("fortune");
            final int _cursorIndexOfDefUser = _cursor.getColumnIndexOrThrow("defUser");
            final int _cursorIndexOfRegion = _cursor.getColumnIndexOrThrow("region");
            final int _cursorIndexOfUserDesc = _cursor.getColumnIndexOrThrow("userDesc");
            final int _cursorIndexOfHobby = _cursor.getColumnIndexOrThrow("hobby");
            final int _cursorIndexOfPrettyNo = _cursor.getColumnIndexOrThrow("prettyNo");
            final int _cursorIndexOfRemainDay = _cursor.getColumnIndexOrThrow("remainDay");
            final User _result;
            // Only the first row is mapped. If no row has the uid, the method returns null, so
            // getUser(42) on an empty table yields null rather than an empty User.
            if (_cursor.moveToFirst()) {
                _result = new User();
                final String _tmpPhotos;
                _tmpPhotos = _cursor.getString(_cursorIndexOfPhotos);
                // The raw string, which may be null, is handed to the converters to rebuild the
                // photos list.
                _result.setPhotos(converters.toList(_tmpPhotos));
                final String _tmpCarport;
                _tmpCarport = _cursor.getString(_cursorIndexOfCarport);
                _result.setCarport(converters.toCarVo(_tmpCarport));
                // uid, the counters, defUser and remainDay are read with getLong or getInt and no
                // null check, unlike gender and birth below.
                _result.setUid(_cursor.getLong(_cursorIndexOfUid));
                _result.setNick(_cursor.getString(_cursorIndexOfNick));
                _result.setAvatar(_cursor.getString(_cursorIndexOfAvatar));
                _result.setMiyinNo(_cursor.getString(_cursorIndexOfMiyinNo));
                final Integer _tmpGender;
                // gender and birth are nullable, so isNull is checked first to keep a stored NULL
                // as null instead of reading it as a number.
                if (_cursor.isNull(_cursorIndexOfGender)) {
                    _tmpGender = null;
                } else {
                    _tmpGender = _cursor.getInt(_cursorIndexOfGender);
                }
                _result.setGender(_tmpGender);
                final Long _tmpBirth;
                if (_cursor.isNull(_cursorIndexOfBirth)) {
                    _tmpBirth = null;
                } else {
                    _tmpBirth = _cursor.getLong(_cursorIndexOfBirth);
                }
                _result.setBirth(_tmpBirth);
                _result.setBirthStr(_cursor.getString(_cursorIndexOfBirthStr));
                _result.setSignture(_cursor.getString(_cursorIndexOfSignture));
                _result.setUserVoice(_cursor.getString(_cursorIndexOfUserVoice));
                _result.setVoiceDura(_cursor.getString(_cursorIndexOfVoiceDura));
                _result.setFollowNum(_cursor.getLong(_cursorIndexOfFollowNum));
                _result.setFansNum(_cursor.getLong(_cursorIndexOfFansNum));
                _result.setFortune(_cursor.getLong(_cursorIndexOfFortune));
                _result.setDefUser(_cursor.getInt(_cursorIndexOfDefUser));
                _result.setRegion(_cursor.getString(_cursorIndexOfRegion));
                _result.setUserDesc(_cursor.getString(_cursorIndexOfUserDesc));
                _result.setHobby(_cursor.getString(_cursorIndexOfHobby));
                _result.setPrettyNo(_cursor.getString(_cursorIndexOfPrettyNo));
                _result.setRemainDay(_cursor.getInt(_cursorIndexOfRemainDay));
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // Closing the cursor and releasing the statement in finally covers the found, missing
            // and failing paths alike.
            _cursor.close();
            _statement.release();
        }
    }
}
