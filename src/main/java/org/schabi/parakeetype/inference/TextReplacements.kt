package org.schabi.parakeetype.inference

import java.util.Locale

/**
 * The user's word replacements: whole words, matched without regard to case. An empty
 * replacement removes the word.
 */
class TextReplacements(replacements: Map<String, String>) {
    private val byWord = replacements.filterKeys { it.isNotBlank() }
        .mapKeys { it.key.trim().lowercase(Locale.ROOT) }

    /** Matches any of the words, longest first; null when there are none. */
    val regex: Regex? = if (byWord.isEmpty()) null else Regex(
        byWord.keys.sortedByDescending { it.length }
            .joinToString("|", "(?<![\\p{L}\\p{N}])(?:", ")(?![\\p{L}\\p{N}])") { Regex.escape(it) },
        RegexOption.IGNORE_CASE,
    )

    fun replacementFor(match: MatchResult): String = byWord[match.value.lowercase(Locale.ROOT)] ?: match.value

    companion object {
        val NONE = TextReplacements(emptyMap())
        val MULTI_SPACE_RE = Regex(" {2,}")

        /** Reads one "from=to" a line; lines without "=" are passed over. */
        fun parse(lines: String): TextReplacements = TextReplacements(
            lines.lines().filter { '=' in it }
                .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
        )
    }
}
