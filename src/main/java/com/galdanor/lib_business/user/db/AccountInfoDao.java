/*
 * Stores and reads rows of the t_qq_info table through a Room database. Each AccountInfo is
 * written as eight columns, a uid plus seven text values, and is read back in the same order.
 * saveAccount and clearAccounts each run one statement inside their own transaction. getAccounts
 * reads the table once, and observeAccounts re-runs the same read whenever Room reports that
 * t_qq_info has changed. Both read paths map cursor rows to AccountInfo the same way, so a column
 * change must be made in the insert query, the bind method and both readers together.
 */
package com.galdanor.lib_business.user.db;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.RxRoom;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.galdanor.lib_business.user.vo.AccountInfo;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Builds its Room helpers once in the constructor and reuses them on every call; all of them work
 * against the single RoomDatabase passed in.
 */
public class AccountInfoDao implements AccountDao {

    private final RoomDatabase __db;

    /**
     * Writes one AccountInfo per insert call; its query and bind method below must agree on the
     * order of the eight placeholders.
     */
    private final EntityInsertionAdapter __insertionAdapterOfAccountInfo;

    /**
     * Shared delete statement; every acquire must be paired with a release so the statement can be
     * handed out again.
     */
    private final SharedSQLiteStatement __preparedStmtOfClearAccounts;

    public AccountInfoDao(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfAccountInfo = new EntityInsertionAdapter<AccountInfo>(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE means a row that conflicts with an existing row on a unique key
                // replaces that row instead of aborting the insert.
                return "INSERT OR REPLACE INTO `t_qq_info`(`uid`,`t_qq_info_1`,`t_qq_info_2`,`t_qq_info_3`,`t_qq_info_4`,`t_qq_info_5`,`t_qq_info_6`,`t_qq_info_7`) VALUES (?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt,
                    AccountInfo value) {
                // Placeholders are 1-based and follow the column list. Position 1 is uid, and
                // positions 2 to 8 take the seven string getters in order, so getAccessToken lands
                // in t_qq_info_1 and getJti in t_qq_info_7. Each null is bound explicitly as SQL
                // NULL because bindLong and bindString take non-null values.
                if (value.getUid() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, value.getUid());
                }
                if (value.getAccessToken() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getAccessToken());
                }
                if (value.getNetEaseToken() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getNetEaseToken());
                }
                if (value.getTokenType() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getTokenType());
                }
                if (value.getRefreshToken() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getRefreshToken());
                }
                if (value.getExpiresIn() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getExpiresIn());
                }
                if (value.getScope() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getScope());
                }
                if (value.getJti() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getJti());
                }
            }
        };
        this.__preparedStmtOfClearAccounts = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                String _query = "DELETE FROM t_qq_info";
                return _query;
            }
        };
    }

    @Override
    public void saveAccount(AccountInfo account) {
        // The insert runs in its own transaction: if insert throws, setTransactionSuccessful is
        // skipped and endTransaction rolls the write back.
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfAccountInfo.insert(account);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void clearAccounts() {
        // The statement is acquired before the transaction and released in finally after
        // endTransaction, so it returns to the shared slot even when the delete throws.
        final SupportSQLiteStatement _stmt = this.__preparedStmtOfClearAccounts.acquire();
        this.__db.beginTransaction();
        try {
            // Removes every row; running it on an empty table changes nothing and is not an error.
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfClearAccounts.release(_stmt);
        }
    }

    @Override
    public Flowable<List<AccountInfo>> observeAccounts() {
        // The query has no placeholders, which is why acquire below is given an argument count of
        // 0.
        final String _sql = "SELECT * FROM t_qq_info ";
        // Acquired once here and reused by every run of the callable below, rather than once per
        // emission.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Room runs the callable on subscription and again each time a write to t_qq_info
        // invalidates the table, emitting a fresh full list each time.
        return RxRoom.createFlowable(this.__db, new String[]{"t_qq_info"}, new Callable<List<AccountInfo>>() {
            @Override
            public List<AccountInfo> call() throws Exception {
                final Cursor _cursor = __db.query(_statement);
                try {
                    // getColumnIndexOrThrow throws if the table lacks a named column, so a schema
                    // mismatch fails at once instead of reading from a wrong index.
                    final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
                    final int _cursorIndexOftJqqInfo1 = _cursor.getColumnIndexOrThrow("t_qq_info_1");
                    final int _cursorIndexOftJqqInfo2 = _cursor.getColumnIndexOrThrow("t_qq_info_2");
                    final int _cursorIndexOftJqqInfo3 = _cursor.getColumnIndexOrThrow("t_qq_info_3");
                    final int _cursorIndexOftJqqInfo4 = _cursor.getColumnIndexOrThrow("t_qq_info_4");
                    final int _cursorIndexOftJqqInfo5 = _cursor.getColumnIndexOrThrow("t_qq_info_5");
                    final int _cursorIndexOftJqqInfo6 = _cursor.getColumnIndexOrThrow("t_qq_info_6");
                    final int _cursorIndexOftJqqInfo7 = _cursor.getColumnIndexOrThrow("t_qq_info_7");
                    // Sized from the row count; an empty table yields an empty list, never null.
                    final List<AccountInfo> _result = new ArrayList<AccountInfo>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final AccountInfo _item;
                        final Long _tmpUid;
                        // uid is a nullable Long, so NULL is checked explicitly; getLong returns a
                        // primitive and could not express a missing value.
                        if (_cursor.isNull(_cursorIndexOfUid)) {
                            _tmpUid = null;
                        } else {
                            _tmpUid = _cursor.getLong(_cursorIndexOfUid);
                        }
                        final String _tmpAccessToken;
                        // getString returns null for a NULL column, so the string fields need no
                        // check. Column t_qq_info_1 feeds the second constructor argument,
                        // matching bind position 2 on write, so each value returns to the field it
                        // came from.
                        _tmpAccessToken = _cursor.getString(_cursorIndexOftJqqInfo1);
                        final String _tmpNetEaseToken;
                        _tmpNetEaseToken = _cursor.getString(_cursorIndexOftJqqInfo2);
                        final String _tmpTokenType;
                        _tmpTokenType = _cursor.getString(_cursorIndexOftJqqInfo3);
                        final String _tmpRefreshToken;
                        _tmpRefreshToken = _cursor.getString(_cursorIndexOftJqqInfo4);
                        final String _tmpExpiresIn;
                        _tmpExpiresIn = _cursor.getString(_cursorIndexOftJqqInfo5);
                        final String _tmpScope;
                        _tmpScope = _cursor.getString(_cursorIndexOftJqqInfo6);
                        final String _tmpJti;
                        _tmpJti = _cursor.getString(_cursorIndexOftJqqInfo7);
                        _item = new AccountInfo(_tmpUid,_tmpAccessToken,_tmpNetEaseToken,_tmpTokenType,_tmpRefreshToken,_tmpExpiresIn,_tmpScope,_tmpJti);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Closed in finally so a failing mapping does not leave the cursor open; the
                    // statement stays acquired for later runs.
                    _cursor.close();
                }
            }

            // The shared query is released only when this callable is collected.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public List<AccountInfo> getAccounts() {
        final String _sql = "SELECT * FROM t_qq_info ";
        // Unlike observeAccounts, this method acquires its own statement on each call and releases
        // it when the read ends.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            final int _cursorIndexOftJqqInfo1 = _cursor.getColumnIndexOrThrow("t_qq_info_1");
            final int _cursorIndexOftJqqInfo2 = _cursor.getColumnIndexOrThrow("t_qq_info_2");
            final int _cursorIndexOftJqqInfo3 = _cursor.getColumnIndexOrThrow("t_qq_info_3");
            final int _cursorIndexOftJqqInfo4 = _cursor.getColumnIndexOrThrow("t_qq_info_4");
            final int _cursorIndexOftJqqInfo5 = _cursor.getColumnIndexOrThrow("t_qq_info_5");
            final int _cursorIndexOftJqqInfo6 = _cursor.getColumnIndexOrThrow("t_qq_info_6");
            final int _cursorIndexOftJqqInfo7 = _cursor.getColumnIndexOrThrow("t_qq_info_7");
            // The row mapping below matches observeAccounts column for column; when the table
            // changes, the two must be kept in step.
            final List<AccountInfo> _result = new ArrayList<AccountInfo>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final AccountInfo _item;
                final Long _tmpUid;
                if (_cursor.isNull(_cursorIndexOfUid)) {
                    _tmpUid = null;
                } else {
                    _tmpUid = _cursor.getLong(_cursorIndexOfUid);
                }
                final String _tmpAccessToken;
                _tmpAccessToken = _cursor.getString(_cursorIndexOftJqqInfo1);
                final String _tmpNetEaseToken;
                _tmpNetEaseToken = _cursor.getString(_cursorIndexOftJqqInfo2);
                final String _tmpTokenType;
                _tmpTokenType = _cursor.getString(_cursorIndexOftJqqInfo3);
                final String _tmpRefreshToken;
                _tmpRefreshToken = _cursor.getString(_cursorIndexOftJqqInfo4);
                final String _tmpExpiresIn;
                _tmpExpiresIn = _cursor.getString(_cursorIndexOftJqqInfo5);
                final String _tmpScope;
                _tmpScope = _cursor.getString(_cursorIndexOftJqqInfo6);
                final String _tmpJti;
                _tmpJti = _cursor.getString(_cursorIndexOftJqqInfo7);
                _item = new AccountInfo(_tmpUid,_tmpAccessToken,_tmpNetEaseToken,_tmpTokenType,_tmpRefreshToken,_tmpExpiresIn,_tmpScope,_tmpJti);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            // Released after the cursor is closed, which returns the statement to Room's pool for
            // later queries.
            _statement.release();
        }
    }
}
