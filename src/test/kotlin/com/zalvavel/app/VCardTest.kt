package com.zalvavel.app

import org.junit.Assert.assertEquals
import org.junit.Test

class VCardTest {

    @Test
    fun parsesFoldedEscapedGroupedProperties() {
        val p = VCard.parse(
            "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ana\r\n  Lima\r\nORG:Acme\\, Inc;Sales\r\nTITLE:Lead\r\n" +
                "EMAIL;TYPE=work:ana@acme.test\nEMAIL:ana@home.test\nTEL;TYPE=cell:+1 555\n" +
                "item1.URL:https://blog.test\nitem1.X-ABLabel:Blog\nURL;TYPE=home:https://home.test\n" +
                "URL:https://acme.test\nADR;TYPE=work:;;1 Main St\\;Apt 2;Porto;;4000;PT\n" +
                "ADR:;;Other;;;;\nNOTE:a\\nb\\\\c\\;d\nEND:VCARD\n"
        )
        assertEquals("Ana Lima", p.name)
        assertEquals("Acme, Inc", p.organization)
        assertEquals("Lead", p.title)
        assertEquals(listOf("ana@acme.test", "ana@home.test"), p.emails)
        assertEquals(listOf("+1 555"), p.phones)
        assertEquals(listOf("Blog" to "https://blog.test", "home" to "https://home.test", null to "https://acme.test"), p.urls)
        assertEquals(Address("1 Main St;Apt 2", "Porto", null, "4000", "PT"), p.address)
        assertEquals("a\nb\\c;d", p.note)
    }

    @Test
    fun missingPropertiesLeaveNullOrEmpty() {
        assertEquals(
            Person("Dr. Ana Lima", null, null, emptyList(), emptyList(), emptyList(), null, null),
            VCard.parse("BEGIN:VCARD\nN:Lima;Ana;;Dr.;\nEND:VCARD")
        )
        assertEquals(null, VCard.parse("BEGIN:VCARD\nEND:VCARD").name)
    }
}
