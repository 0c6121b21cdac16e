/*
 * Stand-in for the system's part of a sync, run inside Robolectric as the Android host: it
 * registers the contacts provider stand-in, adds the account with its "server" user data and
 * password, binds SyncService and calls startSync on the binder, then waits for the result.
 * run() is the start: it takes the system properties server, user, password (and db, see
 * ContactsProvider) and prints the stats and each raw contact with its data rows.
 */
package stubs

import android.accounts.Account
import android.accounts.AccountManager
import android.content.ISyncAdapter
import android.content.ISyncContext
import android.content.Intent
import android.content.SyncResult
import android.database.Cursor
import android.os.Bundle
import android.os.Process
import android.provider.ContactsContract
import com.zalvavel.app.R
import com.zalvavel.app.SyncService
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBinder

@RunWith(RobolectricTestRunner::class)
class SyncRunner {

    @Test
    fun run() {
        val account = account(System.getProperty("server"), System.getProperty("user"), System.getProperty("password"))
        println(sync(account).stats)
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        resolver.query(ContactsContract.RawContacts.CONTENT_URI, null, null, null, null)!!.use { raw ->
            while (raw.moveToNext()) {
                println(row(raw))
                resolver.query(
                    ContactsContract.Data.CONTENT_URI, null, "${ContactsContract.Data.RAW_CONTACT_ID}=?",
                    arrayOf(raw.getString(0)), null
                )!!.use { data -> while (data.moveToNext()) println("  " + row(data)) }
            }
        }
        resolver.acquireContentProviderClient(ContactsContract.AUTHORITY)!!.use { it.localContentProvider!!.shutdown() }
    }

    private fun row(c: Cursor) =
        c.columnNames.indices.filter { !c.isNull(it) }.joinToString { "${c.getColumnName(it)}=${c.getString(it)}" }

    companion object {
        /** Registers the provider stand-in and adds the account; a null server adds no "server" user data. */
        fun account(server: String?, user: String, password: String): Account {
            Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
            val context = RuntimeEnvironment.getApplication()
            val account = Account(user, context.getString(R.string.account_type))
            AccountManager.get(context).addAccountExplicitly(account, password, null)
            if (server != null) AccountManager.get(context).setUserData(account, "server", server)
            return account
        }

        /** Binds SyncService, starts a sync of [account] through its binder and waits for the result. */
        fun sync(account: Account): SyncResult {
            val binder = Robolectric.setupService(SyncService::class.java)
                .onBind(Intent("android.content.SyncAdapter"))
            val finished = CompletableFuture<SyncResult>()
            // The adapter takes startSync only from the system's uid.
            ShadowBinder.setCallingUid(Process.SYSTEM_UID)
            ISyncAdapter.Stub.asInterface(binder).startSync(object : ISyncContext.Stub() {
                override fun sendHeartbeat() {}
                override fun onFinished(result: SyncResult) { finished.complete(result) }
            }, ContactsContract.AUTHORITY, account, Bundle())
            return finished.get(2, TimeUnit.MINUTES)
        }
    }
}
