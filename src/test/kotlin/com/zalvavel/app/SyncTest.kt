package com.zalvavel.app

import android.accounts.AccountManager
import android.content.ContentValues
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import com.sun.net.httpserver.HttpServer
import java.nio.file.Files
import java.nio.file.Path
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.ContactsServer
import stubs.SyncRunner

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val dir: Path = Files.createTempDirectory("vcf")
    private val server: HttpServer = ContactsServer.start(dir, "ana", "pw", 0)
    private val url = "http://localhost:${server.address.port}/"
    private val resolver = RuntimeEnvironment.getApplication().contentResolver

    @After
    fun stop() = server.stop(0)

    private fun write(id: String, name: String) =
        Files.writeString(dir.resolve("$id.vcf"), "BEGIN:VCARD\nVERSION:3.0\nFN:$name\nTEL:555-$id\nEND:VCARD\n")

    /** Each raw contact as "sourceid: its data rows' mimetype=data1", sorted. */
    private fun rows(): List<String> {
        val out = mutableListOf<String>()
        resolver.query(RawContacts.CONTENT_URI, arrayOf(RawContacts._ID, RawContacts.SOURCE_ID), null, null, null)!!.use { raw ->
            while (raw.moveToNext()) {
                val data = mutableListOf<String>()
                resolver.query(Data.CONTENT_URI, arrayOf(Data.MIMETYPE, Data.DATA1), "${Data.RAW_CONTACT_ID}=?", arrayOf(raw.getString(0)), null)!!
                    .use { while (it.moveToNext()) data += it.getString(0).substringAfterLast('/') + "=" + it.getString(1) }
                out += "${raw.getString(1)}: ${data.sorted()}"
            }
        }
        return out.sorted()
    }

    @Test
    fun firstSyncInsertsServerContactsAndRemovesRowsWithoutSourceId() {
        write("1", "Ana Lima")
        write("2", "Rui Sá")
        val account = SyncRunner.account(url, "ana", "pw")
        resolver.insert(RawContacts.CONTENT_URI, ContentValues().apply {
            put(RawContacts.ACCOUNT_NAME, account.name)
            put(RawContacts.ACCOUNT_TYPE, account.type)
        })

        val result = SyncRunner.sync(account)

        assertEquals(2, result.stats.numInserts)
        assertEquals(
            listOf("1: [name=Ana Lima, phone_v2=555-1]", "2: [name=Rui Sá, phone_v2=555-2]"),
            rows()
        )
    }

    @Test
    fun nextSyncRewritesChangedDeletesRemovedAndSkipsUnchanged() {
        write("1", "Ana Lima")
        write("2", "Rui Sá")
        write("3", "Eva Reis")
        val account = SyncRunner.account(url, "ana", "pw")
        SyncRunner.sync(account)
        write("1", "Ana Costa")
        Files.delete(dir.resolve("2.vcf"))

        val stats = SyncRunner.sync(account).stats

        assertEquals(listOf(0L, 1L, 1L), listOf(stats.numInserts, stats.numUpdates, stats.numDeletes))
        assertEquals(
            listOf("1: [name=Ana Costa, phone_v2=555-1]", "3: [name=Eva Reis, phone_v2=555-3]"),
            rows()
        )
    }

    @Test
    fun failedFetchCountsItsErrorAndLeavesRows() {
        write("1", "Ana Lima")
        val account = SyncRunner.account(url, "ana", "pw")
        SyncRunner.sync(account)
        val before = rows()
        Files.delete(dir.resolve("1.vcf"))
        val am = AccountManager.get(RuntimeEnvironment.getApplication())

        am.setPassword(account, "wrong")
        assertEquals(1L, SyncRunner.sync(account).stats.numAuthExceptions)
        am.setPassword(account, "pw")
        am.setUserData(account, "server", url + "missing/")
        assertEquals(1L, SyncRunner.sync(account).stats.numIoExceptions)
        assertEquals(before, rows())
    }

    @Test
    fun accountWithoutServerCountsNothing() {
        write("1", "Ana Lima")
        val result = SyncRunner.sync(SyncRunner.account(null, "ana", "pw"))
        assertEquals(" stats []", result.stats.toString())
        assertEquals(emptyList<String>(), rows())
    }
}
