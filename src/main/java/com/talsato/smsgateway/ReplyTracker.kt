package com.talsato.smsgateway

/**
 * Verfolgt versendete SMS je Lauf und ordnet eingehende Antworten ihnen zu.
 */
object ReplyTracker {

    /**
     * Keeps only whitespace-separated all-digit blocks of four or more, e.g. "M AB 1234" gives
     * ["1234"] and "AB 123" gives none.
     */
    class Tracked(
        val runId: String,
        val slug: String,
        val subId: Int,
        val destination: String,
        val message: String,
        val clientId: Long?,
        val parkingCode: String,
        val carNumber: String,
        val maxAttempts: Int,
        var ref: String,
        var sentAt: Long,
        var attempt: Int = 1,
        var replied: Boolean = false,
        var failed: Boolean = false,
    ) {
        // Reine Ziffernblöcke ab vier Stellen aus dem Parkcode
        val plateDigits: List<String> =
            parkingCode.split(Regex("\\s+"))
                .filter { it.length >= 4 && it.all(Char::isDigit) }
    }

    private val items = ArrayList<Tracked>()

    @Synchronized
    fun clear(runId: String) {
        items.removeAll { it.runId == runId }
    }

    @Synchronized
    fun track(t: Tracked) {
        items.add(t)
    }

    /**
     * Markiert den Eintrag mit dieser Referenz als fehlgeschlagen, wenn der Versand nicht ok war.
     */
    @Synchronized
    fun onSendResult(ref: String, ok: Boolean) {
        val t = items.firstOrNull { it.ref == ref } ?: return
        if (!ok) t.failed = true
    }

    /**
     * Markiert den zuletzt gesendeten offenen Eintrag an diesen Absender als beantwortet.
     * Einträge, deren Kennzeichen-Ziffern im Text vorkommen, haben Vorrang.
     */
    @Synchronized
    fun onReply(slug: String, sender: String?, body: String, at: Long) {
        // A null sender, or one with no digits, is ignored. Only digits are compared, so spaces,
        // dashes or '+' in either number do not matter.
        val from = digits(sender ?: return)
        if (from.isEmpty()) return
        val open = items.filter {
            !it.replied && it.slug == slug &&
                digits(it.destination) == from &&
                it.sentAt <= at + 5000
        }
        if (open.isEmpty()) return
        // Plate digits must stand alone: "1234" matches "AB 1234" but not "12345". With no plate
        // match, the most recently sent open entry is used.
        val match = open.filter { t ->
            t.plateDigits.any { body.contains(Regex("(?<!\\d)$it(?!\\d)")) }
        }.maxByOrNull { it.sentAt } ?: open.maxByOrNull { it.sentAt }
        match?.replied = true
    }

    /**
     * Bestellungen, die jetzt noch einmal rausmüssen: ohne Antwort, nach [afterMs] seit dem
     * letzten Versuch, und mit Restwegen zu [maxAttempts].
     */
    @Synchronized
    fun due(runId: String, now: Long, afterMs: Long): List<Tracked> =
        items.filter {
            // With maxAttempts 3, only entries on attempt 1 or 2 are due, so at most three sends
            // happen.
            it.runId == runId && !it.replied &&
                it.attempt < it.maxAttempts && now - it.sentAt >= afterMs
        }

    /** Gibt es für diesen Lauf noch unbeantwortete Einträge mit verbleibenden Versuchen? */
    @Synchronized
    fun anyRetryable(runId: String): Boolean =
        items.any { it.runId == runId && !it.replied && it.attempt < it.maxAttempts }

    /** Ist dieser Eintrag noch unbeantwortet? */
    @Synchronized
    fun stillOpen(t: Tracked): Boolean = !t.replied

    @Synchronized
    fun resent(t: Tracked, newRef: String, at: Long) {
        t.ref = newRef
        t.sentAt = at
        t.attempt += 1
        // A new attempt starts without the previous attempt's failure flag.
        t.failed = false
    }

    private fun digits(s: String) = s.filter(Char::isDigit)
}
