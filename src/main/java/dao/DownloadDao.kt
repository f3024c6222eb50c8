/*
 * onCreate builds the six-column table, findByKey maps a row back into a DownloadRecord by column
 * position, and save inserts a record or overwrites the row that has the same key.
 */
package dao

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import entity.DownloadRecord

// Download records in the app's SQLite database, one row per resource key.
class DownloadDao(context: Context) : SQLiteOpenHelper(context, "download.db", null, 1) {

    /**
     * Runs only when the database file is first created; onUpgrade also calls it after dropping
     * the table.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE download (key TEXT PRIMARY KEY, total_size INTEGER, downloaded_size INTEGER, " +
                "path TEXT, status INTEGER, version INTEGER)"
        )
    }

    // The records are a cache: a new schema starts empty.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS download")
        onCreate(db)
    }

    /**
     * Column indexes 0 to 5 must follow the SELECT list order; no matching row gives null, and use
     * closes the cursor on every path.
     */
    fun findByKey(key: String): DownloadRecord? = readableDatabase.rawQuery(
        "SELECT key, total_size, downloaded_size, path, status, version FROM download WHERE key = ?",
        arrayOf(key)
    ).use { c ->
        if (!c.moveToFirst()) null
        else DownloadRecord(c.getString(0), c.getLong(1), c.getLong(2), c.getString(3), c.getInt(4), c.getInt(5))
    }

    fun save(record: DownloadRecord) {
        writableDatabase.execSQL(
            "INSERT OR REPLACE INTO download (key, total_size, downloaded_size, path, status, version) " +
                "VALUES (?, ?, ?, ?, ?, ?)",
            arrayOf(record.key, record.totalSize, record.downloadedSize, record.path, record.status, record.version)
        )
    }
}
