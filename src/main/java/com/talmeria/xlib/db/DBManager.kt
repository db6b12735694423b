/*
 * Lazily opens a single writable database named xlib.db at schema version 5 and hands the same
 * instance to every caller. A check, a lock and a second check keep it from being opened twice.
 * Raising the version number makes DBHelper.onUpgrade run on existing installs.
 */
package com.talmeria.xlib.db

import android.database.sqlite.SQLiteDatabase

import com.talmeria.xlib.CGMManager

object DBManager {
    private var sqLiteDatabase: SQLiteDatabase? = null
    val writableDatabase: SQLiteDatabase?
        get() {
            if (sqLiteDatabase == null) {
                synchronized(DBManager::class) {
                    if (sqLiteDatabase == null) {
                        // While CGMManager.context is null nothing is cached and the getter
                        // returns null, so a later call tries again.
                        CGMManager.context?.let {
                            sqLiteDatabase = DBHelper(
                                it,
                                "xlib.db",
                                null,
                                5
                            ).writableDatabase
                        }
                    }
                }
            }
            return sqLiteDatabase
        }
}
