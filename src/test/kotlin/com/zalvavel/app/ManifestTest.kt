package com.zalvavel.app

import android.content.Intent
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ManifestTest {

    @Test
    fun syncAdapterIntentResolvesToSyncServiceWithItsMetaData() {
        val app = RuntimeEnvironment.getApplication()
        val pm = app.packageManager
        val service = pm.queryIntentServices(
            Intent("android.content.SyncAdapter").setPackage(app.packageName), PackageManager.GET_META_DATA
        ).single().serviceInfo
        assertEquals(SyncService::class.java.name, service.name)

        val xml = service.loadXmlMetaData(pm, "android.content.SyncAdapter")!!
        while (xml.name != "sync-adapter") xml.next()
        val ns = "http://schemas.android.com/apk/res/android"
        assertEquals("com.android.contacts", xml.getAttributeValue(ns, "contentAuthority"))
        assertEquals(app.getString(R.string.account_type), app.getString(xml.getAttributeResourceValue(ns, "accountType", 0)))
        assertNotNull(service.loadXmlMetaData(pm, "android.provider.CONTACTS_STRUCTURE"))

        assertNotNull(Robolectric.setupService(SyncService::class.java).onBind(Intent("android.content.SyncAdapter")))
    }
}
