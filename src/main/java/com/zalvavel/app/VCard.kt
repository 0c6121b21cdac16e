/*
 * Parses one vCard (3.0/4.0 text) into the Person that SyncAdapter writes as data rows. Continued
 * lines are unfolded first; each property may carry a group (item1.URL) and parameters
 * (TEL;TYPE=work:...), and text values have their escapes undone.
 */
package com.zalvavel.app

/** The fields of one contact that the sync writes; a missing property leaves null or an empty list. */
data class Person(
    val name: String?,
    val organization: String?,
    val title: String?,
    val emails: List<String>,
    val phones: List<String>,
    /** Pairs of label (null when the URL has none) and URL. */
    val urls: List<Pair<String?, String>>,
    val address: Address?,
    val note: String?
)

/** The street, locality, region, postal code and country parts of an ADR. */
data class Address(
    val street: String?,
    val city: String?,
    val region: String?,
    val postcode: String?,
    val country: String?
)

object VCard {

    /** One content line: its group (or null), upper-case name, TYPE parameter and raw value. */
    private class Line(val group: String?, val name: String, val type: String?, val value: String)

    fun parse(text: String): Person {
        val lines = text.replace(Regex("\r?\n[ \t]"), "").lines().mapNotNull(::line)
        fun first(name: String) = lines.firstOrNull { it.name == name }?.value
        fun all(name: String) = lines.filter { it.name == name }.map { unescape(it.value) }

        // Given N's order (family; given; additional; prefix; suffix), the name reads prefix first.
        val name = first("FN")?.let(::unescape) ?: first("N")?.let { n ->
            val p = parts(n)
            listOf(3, 1, 2, 0, 4).mapNotNull { p.getOrNull(it)?.ifEmpty { null } }.joinToString(" ").ifEmpty { null }
        }
        val urls = lines.filter { it.name == "URL" }.map { url ->
            val label = url.type ?: lines.firstOrNull { it.group != null && it.group == url.group && it.name == "X-ABLABEL" }?.value
            label to unescape(url.value)
        }
        val address = first("ADR")?.let(::parts)?.let { p ->
            fun part(i: Int) = p.getOrNull(i)?.ifEmpty { null }
            Address(part(2), part(3), part(4), part(5), part(6))
        }
        return Person(
            name = name,
            organization = first("ORG")?.let { parts(it).first().ifEmpty { null } },
            title = first("TITLE")?.let(::unescape),
            emails = all("EMAIL"),
            phones = all("TEL"),
            urls = urls,
            address = address,
            note = first("NOTE")?.let(::unescape)
        )
    }

    /** Splits "group.NAME;PARAM=x:value" at the first colon outside quotes; null for a line without one. */
    private fun line(raw: String): Line? {
        var quoted = false
        val colon = raw.indices.firstOrNull { i ->
            if (raw[i] == '"') quoted = !quoted
            raw[i] == ':' && !quoted
        } ?: return null
        val head = raw.substring(0, colon).split(';')
        val group = head[0].substringBeforeLast('.', "").ifEmpty { null }
        val type = head.drop(1).firstOrNull { it.startsWith("TYPE=", ignoreCase = true) }
            ?.substring(5)?.trim('"')
        return Line(group, head[0].substringAfterLast('.').uppercase(), type, raw.substring(colon + 1))
    }

    /** Splits a structured value at each unescaped ';' and unescapes each part. */
    private fun parts(value: String): List<String> {
        val parts = mutableListOf(StringBuilder())
        var i = 0
        while (i < value.length) {
            when {
                value[i] == '\\' && i + 1 < value.length -> { parts.last().append(value, i, i + 2); i++ }
                value[i] == ';' -> parts += StringBuilder()
                else -> parts.last().append(value[i])
            }
            i++
        }
        return parts.map { unescape(it.toString()) }
    }

    /** Undoes \n (or \N), \, \; and \\. */
    private fun unescape(value: String): String =
        value.replace(Regex("\\\\([nN,;\\\\])")) { if (it.groupValues[1] in "nN") "\n" else it.groupValues[1] }
}
