/*
 * Stores MediaItem rows in the SQLite table media through Room and exposes them as paged, live
 * queries. insertMedia writes an item with INSERT OR REPLACE and deleteMedia rewrites every column
 * of the row whose id matches the item's, each inside its own transaction. rxQueryMediaList
 * returns a Flowable that runs the paged query for rows with deleted=0 and runs it again whenever
 * the media table changes, so these writes reach subscribers without a manual refresh. Each
 * adapter binds the seven columns in the same order, which must match the column list in its SQL.
 */
package com.galdanor.lib_business.music;

import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.RxRoom;
import android.database.Cursor;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class MediaDaoImpl implements MusicRepository {
    /**
     * Shared by the adapters, the transactions and the query; the adapters prepare their
     * statements against it.
     */
    private final RoomDatabase database;

    /**
     * On a constraint conflict with an existing row, INSERT OR REPLACE deletes that row and
     * inserts the new one instead of failing.
     */
    private final android.arch.persistence.room.EntityInsertionAdapter insertAdapter;

    /**
     * Same binding as insertAdapter, but INSERT OR ABORT makes a conflicting insert fail with an
     * exception and undoes the statement.
     */
    private final android.arch.persistence.room.EntityInsertionAdapter insertOrAbortAdapter;

    /**
     * Rewrites a whole row located by id; see the eighth placeholder in its bind.
     */
    private final EntityDeletionOrUpdateAdapter updateAdapter;

    public MediaDaoImpl(RoomDatabase database) {
        this.database = database;
        insertAdapter = new android.arch.persistence.room.EntityInsertionAdapter<MediaItem>(database) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `media`(`title`,`album`,`duration`,`artist`,`localUri`,`id`,`deleted`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(android.arch.persistence.db.SupportSQLiteStatement stmt, MediaItem value) {
                // SQLite rejects a null passed to bindString and a null Long cannot unbox for
                // bindLong, so every nullable field is bound with bindNull instead; the
                // placeholder number is the column's position in the INSERT list.
                if (value.getTitle() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getTitle());
                }
                if (value.getAlbum() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getAlbum());
                }
                if (value.getDuration() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindLong(3, value.getDuration());
                }
                if (value.getArtist() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getArtist());
                }
                if (value.getLocalUri() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getLocalUri());
                }
                if (value.getId() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindLong(6, value.getId());
                }
                final int _tmp;
                // Both null and false store 0, so an item whose deleted flag is unset is inserted
                // as visible to rxQueryMediaList.
                _tmp = Boolean.TRUE.equals(value.getDeleted()) ? 1 : 0;
                stmt.bindLong(7, _tmp);
            }
        };
        insertOrAbortAdapter = new android.arch.persistence.room.EntityInsertionAdapter<MediaItem>(database) {
            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `media`(`title`,`album`,`duration`,`artist`,`localUri`,`id`,`deleted`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(android.arch.persistence.db.SupportSQLiteStatement stmt, MediaItem value) {
                if (value.getTitle() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getTitle());
                }
                if (value.getAlbum() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getAlbum());
                }
                if (value.getDuration() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindLong(3, value.getDuration());
                }
                if (value.getArtist() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getArtist());
                }
                if (value.getLocalUri() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getLocalUri());
                }
                if (value.getId() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindLong(6, value.getId());
                }
                final int _tmp;
                _tmp = Boolean.TRUE.equals(value.getDeleted()) ? 1 : 0;
                stmt.bindLong(7, _tmp);
            }
        };
        updateAdapter = new EntityDeletionOrUpdateAdapter<MediaItem>(database) {
            @Override
            public String createQuery() {
                // Eight placeholders: the seven SET columns and then the id in the WHERE clause,
                // so bind writes the id twice.
                return "UPDATE OR ABORT `media` SET `title` = ?,`album` = ?,`duration` = ?,`artist` = ?,`localUri` = ?,`id` = ?,`deleted` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(android.arch.persistence.db.SupportSQLiteStatement stmt, MediaItem value) {
                if (value.getTitle() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getTitle());
                }
                if (value.getAlbum() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getAlbum());
                }
                if (value.getDuration() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindLong(3, value.getDuration());
                }
                if (value.getArtist() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getArtist());
                }
                if (value.getLocalUri() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getLocalUri());
                }
                if (value.getId() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindLong(6, value.getId());
                }
                final int _tmp;
                _tmp = Boolean.TRUE.equals(value.getDeleted()) ? 1 : 0;
                stmt.bindLong(7, _tmp);
                // With a null id the WHERE clause becomes id = NULL, which SQL never treats as
                // true, so the update touches no row.
                if (value.getId() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindLong(8, value.getId());
                }
            }
        };
    }

    @Override
    public void insertMedia(MediaItem item) {
        // If insert throws, setTransactionSuccessful is skipped and endTransaction in finally
        // rolls the write back.
        database.beginTransaction();
        try {
            insertAdapter.insert(item);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * The row is matched by item.getId() and all seven columns take the item's values, so the
     * item's own deleted flag decides whether the row disappears from rxQueryMediaList.
     */
    @Override
    public void deleteMedia(MediaItem item) {
        database.beginTransaction();
        try {
            // Only marks the row; rxQueryMediaList filters it out by deleted=0.
            updateAdapter.handle(item);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * In SQLite, LIMIT ?,? reads as LIMIT offset, count, so last is a row count, not an end
     * position: offset 20 and last 10 return the 21st through 30th non-deleted rows.
     */
    @Override
    public Flowable<List<MediaItem>> rxQueryMediaList(int offset, int last) {
        // Taken from Room's query pool with two arguments and held for the Flowable's lifetime;
        // finalize returns it.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM  media  WHERE deleted=0 limit ?,?", 2);
        int _argIndex = 1;
        query.bindLong(_argIndex, offset);

        _argIndex = 2;
        query.bindLong(_argIndex, last);

        // RxRoom emits the first result and reruns the Callable each time the invalidation tracker
        // reports a write to media, including those made by insertMedia and deleteMedia.
        return RxRoom.createFlowable(this.database, new String[]{"media"}, new Callable<List<MediaItem>>() {
            @Override
            public List<MediaItem> call() throws Exception {
                final Cursor _cursor = database.query(query);
                try {
                    // Columns are looked up by name once per run; a missing column throws
                    // IllegalArgumentException before any row is read.
                    final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
                    final int _cursorIndexOfAlbum = _cursor.getColumnIndexOrThrow("album");
                    final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
                    final int _cursorIndexOfArtist = _cursor.getColumnIndexOrThrow("artist");
                    final int _cursorIndexOfLocalUri = _cursor.getColumnIndexOrThrow("localUri");
                    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                    final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
                    // Sized to the cursor's row count so the list does not grow while it is
                    // filled.
                    final List<MediaItem> _result = new ArrayList<MediaItem>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final MediaItem _item;
                        final String _tmpTitle;
                        // getString returns null for a NULL cell, so string fields need no isNull
                        // check.
                        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                        final String _tmpAlbum;
                        _tmpAlbum = _cursor.getString(_cursorIndexOfAlbum);
                        final Long _tmpDuration;
                        // getLong would read NULL as 0, so the isNull check keeps an absent
                        // duration as null.
                        if (_cursor.isNull(_cursorIndexOfDuration)) {
                            _tmpDuration = null;
                        } else {
                            _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
                        }
                        final String _tmpArtist;
                        _tmpArtist = _cursor.getString(_cursorIndexOfArtist);
                        final String _tmpLocalUri;
                        _tmpLocalUri = _cursor.getString(_cursorIndexOfLocalUri);
                        final Long _tmpId;
                        if (_cursor.isNull(_cursorIndexOfId)) {
                            _tmpId = null;
                        } else {
                            _tmpId = _cursor.getLong(_cursorIndexOfId);
                        }
                        final Boolean _tmpDeleted;
                        final int _tmp;
                        // Any nonzero value becomes true; with the deleted=0 filter every row read
                        // here yields false.
                        _tmp = _cursor.getInt(_cursorIndexOfDeleted);
                        _tmpDeleted = _tmp != 0;
                        _item = new MediaItem(_tmpTitle, _tmpAlbum, _tmpDuration, _tmpArtist, _tmpLocalUri, _tmpId, _tmpDeleted);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Closed in finally so the cursor is released even when mapping a row throws.
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Returns the shared query to Room's pool once the Callable is garbage-collected,
                // which happens only after the Flowable no longer references it.
                query.release();
            }
        });
    }
}
