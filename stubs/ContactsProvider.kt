/*
 * Stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric
 * lacks: a raw_contacts and a data table in SQLite, reached as content://com.android.contacts/TABLE
 * with the columns that ContactsContract names. Deleting a raw contact deletes its data rows.
 * applyBatch, back-references included, is ContentProvider's own. The database file is the
 * system property "db" when set, so that successive runs see what the last one left.
 */
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import java.io.File

class ContactsProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        val file = System.getProperty("db")?.let(::File) ?: context!!.getDatabasePath("contacts.db")
        file.parentFile?.mkdirs()
        db = SQLiteDatabase.openOrCreateDatabase(file, null)
        db.setForeignKeyConstraintsEnabled(true)
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS raw_contacts (_id INTEGER PRIMARY KEY, account_name TEXT, " +
                "account_type TEXT, sourceid TEXT, sync1 TEXT, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)"
        )
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER NOT NULL " +
                "REFERENCES raw_contacts(_id) ON DELETE CASCADE, mimetype TEXT, " +
                (1..15).joinToString { "data$it" } + ")"
        )
        return true
    }

    private fun table(uri: Uri) = uri.pathSegments.first()

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
        db.query(table(uri), projection, selection, args, null, null, order)

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
        db.update(table(uri), values, selection, args)

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int =
        db.delete(table(uri), selection, args)

    override fun getType(uri: Uri): String? = null

    override fun shutdown() = db.close()
}
