/*
 * Mirrors the server's contact list into the phone's address book for one account. onPerformSync
 * reads the server address and password from the account manager and gets the entries through
 * fetch. It then indexes this account's existing raw contacts by SOURCE_ID and queues deletes for
 * ids the server no longer lists, then inserts or rewrites for ids that are new or changed. All
 * changes go through one shared ops list, which flush applies and clears, and the deletes are
 * flushed before any insert is queued. data turns one parsed Person into the data-row operations
 * for a raw contact.
 */
package com.zalvavel.app

import android.accounts.Account
import android.accounts.AccountManager
import android.content.AbstractThreadedSyncAdapter
import android.content.ContentProviderClient
import android.content.ContentProviderOperation
import android.content.Context
import android.content.SyncResult
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * The heavy lifting: pulls the current contact *state* from the server's
 * contacts.json and makes the phone's address book match it for this account.
 *
 * Matching is by the server's per-contact `id`, carried on the phone in the
 * RawContacts.SOURCE_ID column — so a contact maps to the same row across syncs.
 */
class SyncAdapter(context: Context) : AbstractThreadedSyncAdapter(context, true) {

    /**
     * rawId is the RawContacts _ID; etag is the value read from SYNC1 and is null when that column
     * is empty.
     */
    private data class Local(val rawId: Long, val etag: String?)
    /**
     * One element of the server's "entries" array; its etag is compared with Local.etag to decide
     * whether a contact changed.
     */
    private data class Entry(val id: String, val etag: String, val vcard: String)

    /** Thrown when the server responds 401 — surfaced to SyncResult. */
    private class AuthException : Exception()

    /**
     * A failed fetch returns before the local query, so on that path no local row is touched.
     */
    override fun onPerformSync(
        account: Account,
        extras: Bundle?,
        authority: String,
        provider: ContentProviderClient,
        result: SyncResult
    ) {
        val am = AccountManager.get(context)
        /**
         * A missing server value or password ends the sync silently, with no stats counted.
         */
        val server = am.getUserData(account, "server") ?: return
        val password = am.getPassword(account) ?: return
        val user = account.name

        val entries = try {
            fetch(server, user, password)
        } catch (e: AuthException) {
            // Don't wipe data on auth failure — just flag it.
            result.stats.numAuthExceptions++
            return
        } catch (e: Exception) {
            // Any other failure, such as a non-200 status or malformed JSON, counts as an I/O
            // error and leaves local contacts as they are.
            result.stats.numIoExceptions++
            return
        }

        /**
         * Scopes every URI to this account and sets CALLER_IS_SYNCADAPTER, so the provider removes
         * deleted rows outright instead of only flagging them DELETED.
         */
        fun forAccount(uri: Uri): Uri = uri.buildUpon()
            .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
            .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
            .build()

        // Index existing local contacts for this account by their server id.
        val local = mutableMapOf<String, Local>()
        /**
         * Rows already flagged DELETED are purged below and not indexed, so a server entry with
         * the same id is inserted again as a new row.
         */
        provider.query(
            forAccount(ContactsContract.RawContacts.CONTENT_URI),
            arrayOf(
                ContactsContract.RawContacts._ID,
                ContactsContract.RawContacts.SOURCE_ID,
                ContactsContract.RawContacts.SYNC1,
                ContactsContract.RawContacts.DELETED
            ),
            "${ContactsContract.RawContacts.ACCOUNT_TYPE}=? AND " +
                "${ContactsContract.RawContacts.ACCOUNT_NAME}=?",
            arrayOf(account.type, account.name),
            null
        )?.use { c ->
            while (c.moveToNext()) {
                // Index 1 is SOURCE_ID, index 2 is SYNC1 and index 3 is DELETED, following the
                // projection order above.
                val sourceId = c.getString(1)
                // This row is deleted at once rather than through the batch, while the cursor is
                // still open.
                if (sourceId == null || c.getInt(3) != 0) {
                    // Row without a server id mapping, or flagged DELETED on the phone — clean it.
                    provider.delete(
                        forAccount(ContactsContract.RawContacts.CONTENT_URI),
                        "${ContactsContract.RawContacts._ID}=?", arrayOf(c.getLong(0).toString())
                    )
                } else {
                    // If two rows share a SOURCE_ID, the later row read replaces the earlier one
                    // here, and this sync neither updates nor deletes the earlier row.
                    local[sourceId] = Local(c.getLong(0), c.getString(2))
                }
            }
        }

        /**
         * ops is shared by flush, both steps and data; the indexes of its operations serve as
         * back-references, so it may only be cleared between contacts.
         */
        val ops = ArrayList<ContentProviderOperation>()

        /**
         * Applies every queued operation in one applyBatch call and then empties the list; a
         * failing batch throws out of onPerformSync.
         */
        fun flush() {
            if (ops.isNotEmpty()) {
                provider.applyBatch(ops)
                ops.clear()
            }
        }

        /**
         * With duplicate ids in the response, the last entry wins here, while step 2 still visits
         * every entry.
         */
        val serverIds = HashMap<String, Entry>()
        for (entry in entries) serverIds[entry.id] = entry

        // 1. Delete contacts the server no longer lists.
        for ((id, row) in local) {
            if (id in serverIds) continue
            ops += ContentProviderOperation.newDelete(forAccount(ContactsContract.RawContacts.CONTENT_URI))
                .withSelection("${ContactsContract.RawContacts._ID}=?", arrayOf(row.rawId.toString()))
                .build()
            // Counts are added when an operation is queued, before the batch is applied.
            result.stats.numDeletes++
        }
        flush()

        // 2. Add new contacts / re-import changed ones.
        for (entry in entries) {
            val existing = local[entry.id]
            // A contact is unchanged when the stored SYNC1 equals the server etag: "a1" against
            // "a1" is skipped, and "a1" against "a2" is rewritten. A null local etag never equals
            // the server string, so such rows are always rewritten.
            if (existing != null && existing.etag == entry.etag) continue // unchanged

            // Only new or changed entries are parsed.
            val person = VCard.parse(entry.vcard)

            if (existing == null) {
                // idx is the position the raw-contact insert will take in ops, and every data row
                // reads RAW_CONTACT_ID from that operation's result. For example, with 4
                // operations already queued, idx is 4. This holds only because ops is not flushed
                // partway through a contact.
                val idx = ops.size
                ops += ContentProviderOperation.newInsert(forAccount(ContactsContract.RawContacts.CONTENT_URI))
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
                    .withValue(ContactsContract.RawContacts.SOURCE_ID, entry.id)
                    .withValue(ContactsContract.RawContacts.SYNC1, entry.etag)
                    .build()
                data(person, {
                    ContentProviderOperation.newInsert(forAccount(ContactsContract.Data.CONTENT_URI))
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, idx)
                }, ops)
                result.stats.numInserts++
            } else {
                // For a changed contact, all its existing data rows are dropped and rebuilt from
                // the vCard rather than edited field by field.
                ops += ContentProviderOperation.newDelete(forAccount(ContactsContract.Data.CONTENT_URI))
                    .withSelection("${ContactsContract.Data.RAW_CONTACT_ID}=?", arrayOf(existing.rawId.toString()))
                    .build()
                data(person, {
                    ContentProviderOperation.newInsert(forAccount(ContactsContract.Data.CONTENT_URI))
                        .withValue(ContactsContract.Data.RAW_CONTACT_ID, existing.rawId)
                }, ops)
                // Storing the new etag lets the next sync skip this contact, and DIRTY=0 clears
                // the flag for local changes.
                ops += ContentProviderOperation.newUpdate(forAccount(ContactsContract.RawContacts.CONTENT_URI))
                    .withSelection("${ContactsContract.RawContacts._ID}=?", arrayOf(existing.rawId.toString()))
                    .withValue(ContactsContract.RawContacts.SYNC1, entry.etag)
                    .withValue(ContactsContract.RawContacts.DIRTY, 0)
                    .build()
                result.stats.numUpdates++
            }

            // The check runs only after a whole contact is queued, so a back-reference never
            // points into a batch that was already applied; a batch can therefore exceed 300 by
            // one contact's rows.
            if (ops.size > 300) flush()
        }
        /**
         * Applies whatever is left from step 2.
         */
        flush()
    }

    /** Appends one data row per field of [p], each started from [row]. */
    private fun data(
        p: Person,
        row: () -> ContentProviderOperation.Builder,
        ops: MutableList<ContentProviderOperation>
    ) {
        // Each call takes a fresh builder from row, so every data operation carries its own
        // raw-contact reference or id.
        fun add(mimeType: String, vararg values: Pair<String, Any?>) {
            val b = row().withValue(ContactsContract.Data.MIMETYPE, mimeType)
            for ((key, value) in values) b.withValue(key, value)
            ops += b.build()
        }

        // Every contact gets exactly one name row, whatever p.name holds.
        add(
            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME to p.name
        )
        // An organization row is written when either value is present; the missing one is stored
        // as null.
        if (p.organization != null || p.title != null) {
            add(
                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Organization.COMPANY to p.organization,
                ContactsContract.CommonDataKinds.Organization.TITLE to p.title,
                ContactsContract.CommonDataKinds.Organization.TYPE to ContactsContract.CommonDataKinds.Organization.TYPE_WORK
            )
        }
        // Every email and phone is stored with the work type.
        for (email in p.emails) add(
            ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Email.ADDRESS to email,
            ContactsContract.CommonDataKinds.Email.TYPE to ContactsContract.CommonDataKinds.Email.TYPE_WORK
        )
        for (phone in p.phones) add(
            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
            ContactsContract.CommonDataKinds.Phone.NUMBER to phone,
            ContactsContract.CommonDataKinds.Phone.TYPE to ContactsContract.CommonDataKinds.Phone.TYPE_WORK
        )
        for ((label, url) in p.urls) {
            // An unlabelled URL is stored as a work website; any other label is carried as CUSTOM.
            if (label == null) {
                add(
                    ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.Website.URL to url,
                    ContactsContract.CommonDataKinds.Website.TYPE to ContactsContract.CommonDataKinds.Website.TYPE_WORK
                )
            } else {
                add(
                    ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE,
                    ContactsContract.CommonDataKinds.Website.URL to url,
                    ContactsContract.CommonDataKinds.Website.TYPE to ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM,
                    ContactsContract.CommonDataKinds.Website.LABEL to label
                )
            }
        }
        // At most one postal address is written, typed as work.
        p.address?.let { a ->
            add(
                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.StructuredPostal.STREET to a.street,
                ContactsContract.CommonDataKinds.StructuredPostal.CITY to a.city,
                ContactsContract.CommonDataKinds.StructuredPostal.REGION to a.region,
                ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE to a.postcode,
                ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY to a.country,
                ContactsContract.CommonDataKinds.StructuredPostal.TYPE to ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK
            )
        }
        p.note?.let { n ->
            add(
                ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Note.NOTE to n
            )
        }
    }

    /** GET {server}contacts.json with Basic auth and parse it. */
    private fun fetch(server: String, user: String, password: String): List<Entry> {
        // server is joined to the path with no separator, so it must already end with one.
        val conn = URL(server + "contacts.json").openConnection() as HttpURLConnection
        try {
            // Values are in milliseconds: 15 s to connect and 30 s per read.
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            // The Basic credential is "user:password" encoded as UTF-8 and then as Base64 without
            // line breaks.
            val token = "$user:$password".toByteArray(Charsets.UTF_8)
            conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(token, Base64.NO_WRAP))
            conn.setRequestProperty("Accept", "application/json")

            // Reading responseCode sends the request; 401 maps to AuthException and any other
            // non-200 status to IllegalStateException.
            if (conn.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) throw AuthException()
            if (conn.responseCode != HttpURLConnection.HTTP_OK) throw IllegalStateException("HTTP ${conn.responseCode}")

            val body = conn.inputStream.bufferedReader().use { it.readText() }
            // The body must be an object with an "entries" array whose items have string id, etag
            // and vcard keys; a missing key throws, and onPerformSync counts that as an I/O error.
            val arr = JSONObject(body).getJSONArray("entries")
            return (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                Entry(o.getString("id"), o.getString("etag"), o.getString("vcard"))
            }
        } finally {
            // Runs on success and on every throw.
            conn.disconnect()
        }
    }
}
