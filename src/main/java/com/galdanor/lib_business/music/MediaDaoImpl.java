package com.galdanor.lib_business.music;

import android.arch.persistence.room.b_2;
import android.arch.persistence.room.f;
import android.arch.persistence.room.i;
import android.arch.persistence.room.j;
import android.database.Cursor;

import io.reactivex.g;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room-style DAO for the `media` table; writes run inside a transaction that is committed only
 * when the adapter call returns.
 */
public class MediaDaoImpl implements MusicRepository {
    private final f database;

    private final android.arch.persistence.room.c insertAdapter;

    private final android.arch.persistence.room.c insertOrAbortAdapter;

    private final b_2 updateAdapter;

    public MediaDaoImpl(f database) {
        this.database = database;
        insertAdapter = new android.arch.persistence.room.c<MediaItem>(database) {
            @Override
            public String a() {
                // REPLACE means inserting an item whose id already exists overwrites that row
                // rather than failing.
                return "INSERT OR REPLACE INTO `media`(`title`,`album`,`duration`,`artist`,`localUri`,`id`,`deleted`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void a(android.arch.persistence.db.f stmt, MediaItem value) {
                if (value.getTitle() == null) {
                    stmt.a(1);
                } else {
                    stmt.a(1, value.getTitle());
                }
                if (value.getAlbum() == null) {
                    stmt.a(2);
                } else {
                    stmt.a(2, value.getAlbum());
                }
                if (value.getDuration() == null) {
                    stmt.a(3);
                } else {
                    stmt.a(3, value.getDuration());
                }
                if (value.getArtist() == null) {
                    stmt.a(4);
                } else {
                    stmt.a(4, value.getArtist());
                }
                if (value.getLocalUri() == null) {
                    stmt.a(5);
                } else {
                    stmt.a(5, value.getLocalUri());
                }
                if (value.getId() == null) {
                    stmt.a(6);
                } else {
                    stmt.a(6, value.getId());
                }
                // The deleted flag is stored as 1 or 0 and read back as true for any nonzero
                // value.
                final int _tmp;
                _tmp = value.getDeleted() ? 1 : 0;
                stmt.a(7, _tmp);
            }
        };
        insertOrAbortAdapter = new android.arch.persistence.room.c<MediaItem>(database) {
            @Override
            public String a() {
                // Built but never used by the methods below; unlike insertAdapter it aborts on an
                // id conflict.
                return "INSERT OR ABORT INTO `media`(`title`,`album`,`duration`,`artist`,`localUri`,`id`,`deleted`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void a(android.arch.persistence.db.f stmt, MediaItem value) {
                if (value.getTitle() == null) {
                    stmt.a(1);
                } else {
                    stmt.a(1, value.getTitle());
                }
                if (value.getAlbum() == null) {
                    stmt.a(2);
                } else {
                    stmt.a(2, value.getAlbum());
                }
                if (value.getDuration() == null) {
                    stmt.a(3);
                } else {
                    stmt.a(3, value.getDuration());
                }
                if (value.getArtist() == null) {
                    stmt.a(4);
                } else {
                    stmt.a(4, value.getArtist());
                }
                if (value.getLocalUri() == null) {
                    stmt.a(5);
                } else {
                    stmt.a(5, value.getLocalUri());
                }
                if (value.getId() == null) {
                    stmt.a(6);
                } else {
                    stmt.a(6, value.getId());
                }
                final int _tmp;
                _tmp = value.getDeleted() ? 1 : 0;
                stmt.a(7, _tmp);
            }
        };
        updateAdapter = new b_2<MediaItem>(database) {
            @Override
            public String a() {
                // The id is bound twice: slot 6 sets it, slot 8 selects the row, so the row keeps
                // its id.
                return "UPDATE OR ABORT `media` SET `title` = ?,`album` = ?,`duration` = ?,`artist` = ?,`localUri` = ?,`id` = ?,`deleted` = ? WHERE `id` = ?";
            }

            @Override
            public void a(android.arch.persistence.db.f stmt, MediaItem value) {
                if (value.getTitle() == null) {
                    stmt.a(1);
                } else {
                    stmt.a(1, value.getTitle());
                }
                if (value.getAlbum() == null) {
                    stmt.a(2);
                } else {
                    stmt.a(2, value.getAlbum());
                }
                if (value.getDuration() == null) {
                    stmt.a(3);
                } else {
                    stmt.a(3, value.getDuration());
                }
                if (value.getArtist() == null) {
                    stmt.a(4);
                } else {
                    stmt.a(4, value.getArtist());
                }
                if (value.getLocalUri() == null) {
                    stmt.a(5);
                } else {
                    stmt.a(5, value.getLocalUri());
                }
                if (value.getId() == null) {
                    stmt.a(6);
                } else {
                    stmt.a(6, value.getId());
                }
                final int _tmp;
                _tmp = value.getDeleted() ? 1 : 0;
                stmt.a(7, _tmp);
                // A null id binds NULL to the WHERE clause, which matches no row, so nothing is
                // updated.
                if (value.getId() == null) {
                    stmt.a(8);
                } else {
                    stmt.a(8, value.getId());
                }
            }
        };
    }

    @Override
    public void insertMedia(MediaItem item) {
        database.f();
        try {
            insertAdapter.a(item);
            database.h();
        } finally {
            database.g();
        }
    }

    /**
     * Deletion is soft: it rewrites the whole row through the update adapter, so the caller must
     * set deleted to true on the item first.
     */
    @Override
    public void deleteMedia(MediaItem item) {
        database.f();
        try {
            // Only marks the row; getMediaRange filters it out by deleted=0.
            updateAdapter.a(item);
            database.h();
        } finally {
            database.g();
        }
    }

    /**
     * The second argument is a row count, not an end index: offset 20, last 10 returns rows 21 to
     * 30.
     */
    @Override
    public g<List<MediaItem>> getMediaRange(int offset, int last) {
        // No ORDER BY, so page contents depend on SQLite's row order and can shift between calls.
        final i query = i.a("SELECT * FROM  media  WHERE deleted=0 limit ?,?", 2);
        int _argIndex = 1;
        query.a(_argIndex, offset);

        _argIndex = 2;
        query.a(_argIndex, last);

        // The Flowable re-runs the query whenever the media table is invalidated by a write.
        return j.a(this.database, new String[]{"media"}, new Callable<List<MediaItem>>() {
            @Override
            public List<MediaItem> call() throws Exception {
                final Cursor _cursor = database.a(query);
                try {
                    final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
                    final int _cursorIndexOfAlbum = _cursor.getColumnIndexOrThrow("album");
                    final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
                    final int _cursorIndexOfArtist = _cursor.getColumnIndexOrThrow("artist");
                    final int _cursorIndexOfLocalUri = _cursor.getColumnIndexOrThrow("localUri");
                    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                    final int _cursorIndexOfDeleted = _cursor.getColumnIndexOrThrow("deleted");
                    // Presizing to getCount avoids regrowing the list; an empty result gives an
                    // empty list, not null.
                    final List<MediaItem> _result = new ArrayList<MediaItem>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final MediaItem _item;
                        final String _tmpTitle;
                        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                        final String _tmpAlbum;
                        _tmpAlbum = _cursor.getString(_cursorIndexOfAlbum);
                        final Long _tmpDuration;
                        // Duration and id are nullable, so NULL is checked before getLong, which
                        // would return 0.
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
                        _tmp = _cursor.getInt(_cursorIndexOfDeleted);
                        _tmpDeleted = _tmp != 0;
                        _item = new MediaItem(_tmpTitle, _tmpAlbum, _tmpDuration, _tmpArtist, _tmpLocalUri, _tmpId, _tmpDeleted);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Releases the query object back to its pool when the callable is collected.
                query.b();
            }
        });
    }
}
