/*
 * Creates one SyncAdapter when the service starts and returns its binder on every bind, so the
 * system runs syncs through it.
 */
package com.zalvavel.app

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Hands the system our sync adapter. */
class SyncService : Service() {
    private lateinit var adapter: SyncAdapter
    override fun onCreate() { adapter = SyncAdapter(applicationContext) }
    override fun onBind(intent: Intent?): IBinder = adapter.syncAdapterBinder
}
