package com.ralsavo.sd3prj.security.server

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName

/**
 * Stands in for the device's contacts provider (authority com.android.contacts), which Robolectric
 * lacks: an in-memory SQLite store of raw contacts and their data rows, answering the contacts,
 * raw_contacts, data, data/phones and data/emails URIs. Each raw contact is its own contact, named
 * by its StructuredName row. Tests register it with `Robolectric.setupContentProvider`.
 */
class ContactsStandIn : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        listOf("contacts", "raw_contacts", "data", "data/phones", "data/emails").forEachIndexed { i, path ->
            addURI(AUTHORITY, path, i)
        }
    }

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE raw_contacts(_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT, " +
                "aggregation_mode INTEGER, display_name TEXT)")
        db.execSQL("CREATE TABLE data(_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, " +
                (1..15).joinToString { "data$it TEXT" } + ")")
        db.execSQL("CREATE VIEW contacts AS SELECT _id, display_name FROM raw_contacts")
        db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contact_id AS contact_id, r.display_name AS display_name " +
                "FROM data JOIN raw_contacts r ON r._id = data.raw_contact_id")
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val (table, where, args) = when (matcher.match(uri)) {
            0 -> Triple("contacts", selection, selectionArgs)
            1 -> Triple("raw_contacts", selection, selectionArgs)
            2 -> Triple("view_data", selection, selectionArgs)
            else -> Triple("view_data", "mimetype = ?" + (selection?.let { " AND ($it)" } ?: ""),
                arrayOf(if (matcher.match(uri) == 3) Phone.CONTENT_ITEM_TYPE else Email.CONTENT_ITEM_TYPE) + (selectionArgs ?: arrayOf()))
        }
        return db.query(table, projection, where, args, null, null, sortOrder)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = values ?: ContentValues()
        if (matcher.match(uri) == 1) return ContentUris.withAppendedId(uri, db.insertOrThrow("raw_contacts", "account_type", row))
        // a name row names its raw contact
        if (row.getAsString("mimetype") == StructuredName.CONTENT_ITEM_TYPE)
            db.update("raw_contacts", ContentValues().apply { put("display_name", row.getAsString("data1")) },
                "_id = ?", arrayOf(row.getAsString("raw_contact_id")))
        return ContentUris.withAppendedId(uri, db.insertOrThrow("data", null, row))
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        require(matcher.match(uri) == 1) { "only raw contacts are deleted: $uri" }
        val where = selection?.let { "WHERE $it" } ?: ""
        db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts $where)", selectionArgs ?: arrayOf())
        return db.delete("raw_contacts", selection, selectionArgs)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("the app updates no contacts")

    override fun getType(uri: Uri): String? = null

    companion object {
        const val AUTHORITY = "com.android.contacts"
    }
}
