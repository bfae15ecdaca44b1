package org.schabi.parakeetype.inference

import android.util.Log
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

private const val TAG = "InferenceRepository"

/**
 * Holds the speech engine and turns a take's audio (16 kHz mono PCM chunks) into transcript
 * results.
 */
class InferenceRepository(val engine: SpeechEngine) {

    fun transcribe(
        audio: Flow<ShortArray>,
        postprocessingEnabled: Boolean,
        formatNumbersAsDigits: Boolean,
        wordTimings: Boolean,
        replacements: TextReplacements,
    ): Flow<TranscriptResult> = channelFlow {
        TranscribeProducer(this@InferenceRepository, audio, postprocessingEnabled, formatNumbersAsDigits, wordTimings, replacements)
            .invoke(this)
    }.flowOn(Dispatchers.Default)

    /**
     * Path of an engine without chunked decoding: the take is decoded whole once it has ended,
     * then cleaned and script-guarded as the chunked path does.
     */
    fun legacyTranscribe(
        audio: Flow<ShortArray>,
        postprocessingEnabled: Boolean,
        formatNumbersAsDigits: Boolean,
    ): Flow<TranscriptResult> = flow {
        val chunks = ArrayList<ShortArray>()
        audio.collect { chunks.add(it) }
        if (chunks.isEmpty()) return@flow
        val samples = FloatArray(chunks.sumOf { it.size })
        var position = 0
        for (chunk in chunks) for (sample in chunk) samples[position++] = sample / 32768.0f
        val rawText = engine.transcribe(samples)
        if (rawText.none { it.isLetterOrDigit() }) {
            emit(TranscriptResult.NoSpeech)
            return@flow
        }
        val language = engine.currentLanguage
        val text = (if (postprocessingEnabled) rawText.cleanTranscript(false, language, formatNumbersAsDigits) else rawText)
            .ifBlank { rawText }
        if (isScriptHallucination(text, language)) {
            val stripped = stripScriptHallucinations(text, language)
            emit(
                if (stripped == null) {
                    TranscriptResult.Failure(RuntimeException("Non-Latin script detected \u2014 likely hallucination"))
                } else {
                    applyGrammarCorrection(TranscriptResult.Final(stripped, false, 1f), language)
                }
            )
        } else {
            emit(applyGrammarCorrection(TranscriptResult.Final(text, false, 1f), language))
        }
    }

    /** No grammar rule or model is configured, so the final is handed on as it is. */
    fun applyGrammarCorrection(final: TranscriptResult.Final, language: String): TranscriptResult = final
}

// ── Script-detection constants ───────────────────────────────────────────────
//
// Simple allowlist. Covers Latin (up to Latin Extended-B), Cyrillic and Greek.
private val LATIN_RANGE           = '\u0000'..'\u024F'
private val CYRILLIC_RANGE        = '\u0400'..'\u052F'
private val GREEK_RANGE_1         = '\u0370'..'\u03FF'
private val GREEK_RANGE_2         = '\u1F00'..'\u1FFF'

private val ALLOWED_PUNCTUATION = setOf(
    // ASCII punctuation
    '!', '"', '#', '$', '%', '&', '\'', '(', ')', '*',
    '+', ',', '-', '.', '/', ':', ';', '<', '=', '>',
    '?', '@', '[', '\\', ']', '^', '_', '`', '{', '|',
    '}', '~',
    // Euro sign
    '\u20AC',
    // Low-9, curly and guillemet double quotes used in European languages
    '\u201E', '\u201C', '\u201D', '\u00AB', '\u00BB'
)

// ── Post-processing regexes ──────────────────────────────────────────────────
private val LEADING_DOTS_RE     = Regex("^\\.+\\s*")
private val DOT_RUNS_RE         = Regex("\\.{2,}")
private val LEADING_PUNCT_RE    = Regex("^[,;]+\\s*")
private val MISSING_SENTENCE_SPACE_RE = Regex("([.!?])(\\p{L})")

// ── German output cleanup ────────────────────────────────────────────────────
/**
 * Convert German 24-hour output like "16.29 Uhr" into colon-time form,
 * "16:29 Uhr". This is intentionally narrow and only matches a sensible
 * 24-hour clock time immediately followed by "Uhr", so dates ("25.12.2026")
 * and ordinary decimals ("3.14") are not time-rewritten.
 */
private val DOTTED_TIME_RE = Regex("(?<![\\d.])([01]?\\d|2[0-3])\\.([0-5]\\d)(?=\\s+Uhr\\b)")

private fun normaliseGermanDottedTimes(text: String): String {
    return DOTTED_TIME_RE.replace(text, "$1:$2")
}

// ── Spurious sentence-boundary period filter ─────────────────────────────────
//
// Short clauses are often sentence *continuations* that get split across
// chunks, so the period after them is spurious. A period is kept only if it
// ends the transcript, or if the preceding segment has at least 5 words and
// does not end on one of [NON_SENTENCE_CLOSING_WORDS]. The heuristic is
// word-list + length based; no verb detection is done.

/**
 * Closed-class words that rarely end a sentence. A period placed after one of
 * these is treated as a spurious chunk-boundary period.
 */
private val NON_SENTENCE_CLOSING_WORDS = setOf(
    // English closed-class words
    "and", "but", "or", "the", "a", "an", "of", "to", "in", "for", "with",
    "at", "by", "from", "on", "as", "into", "through", "during",
    // German closed-class words
    "und", "aber", "oder", "die", "der", "das", "ein", "eine", "von",
    "zu", "für", "mit", "bei", "durch",
)

/** Languages whose nouns are capitalised mid-sentence. */
private val LANGUAGES_WITH_NOUN_CAPITALISATION = setOf("de")

/**
 * Words that stay lower-case when they start a sentence after a full stop,
 * and that a lower-case first word may keep.
 */
private val SHOULD_STAY_LOWERCASE = setOf(
    "the", "a", "an", "and", "but", "or", "nor", "for", "yet", "so",
    "in", "on", "at", "to", "of", "by", "up", "as", "if", "with", "from",
    "into", "onto", "upon", "over", "under", "between", "through", "because",
    "although", "while", "when", "where", "that",
    "die", "der", "das", "ein", "eine", "und", "aber", "oder", "an", "auf",
    "zu", "von", "mit", "bei", "aus", "durch", "für",
)

/**
 * Remove spurious sentence-boundary periods from model output (see
 * [NON_SENTENCE_CLOSING_WORDS]). A period is KEPT only on the last token, or
 * when the preceding segment has at least 5 words and does not end on a
 * closed-class word. In languages without noun capitalisation the word after a
 * removed period is lower-cased, unless it is an acronym or an "I'…" contraction.
 */
private fun removeSpuriousPeriods(text: String, language: String): String {
    // Text without a period is returned unchanged. Otherwise the tokens are rejoined with single
    // spaces.
    if ('.' !in text) return text

    val tokens = text.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (tokens.isEmpty()) return text

    // Region subtags are ignored, so "de-AT" and "de" behave the same.
    val langCode   = language.substringBefore('-').lowercase(Locale.ROOT)
    val hasNouns   = langCode in LANGUAGES_WITH_NOUN_CAPITALISATION
    // Capitalisation after a removed period is only undone where nouns are not
    // capitalised anyway.
    val shouldLowerCaseAfterRemovedPeriod = !hasNouns
    val result = mutableListOf<String>()
    var words         = 0       // words since the last kept sentence boundary
    var lowercaseNext = false   // true right after a period we removed

    for (i in tokens.indices) {
        var tok = tokens[i]

        if (lowercaseNext && !hasNouns) {
            // Preserve acronyms (NASA, CPU, FAQ, …: at least 2 letters, all
            // upper-case) and "I'm"/"I’m"-style contractions.
            val lowered = if (tok.length >= 2 && tok[0].isUpperCase()) {
                // Only letters are examined, so "NASA," counts as an acronym but "NASAs" does not.
                val isAcronym = tok.filter { it.isLetter() }.let { letters ->
                    letters.length >= 2 && letters.all { it.isUpperCase() }
                }
                val isIContraction = tok[0] == 'I' && (tok[1] == '\'' || tok[1] == '\u2019')
                if (isAcronym || isIContraction) tok else tok[0].lowercaseChar() + tok.substring(1)
            } else {
                tok
            }
            if (lowered != tok) {
                Log.d(TAG, "[CLEAN:SPURIOUS_PERIOD] lower-cased word after removed period")
                tok = lowered
            }
        }
        lowercaseNext = false

        // Digits before the period are an ordinal that the number pass wrote ("3."), not a sentence end.
        val isOrdinal = tok.length > 1 && tok.dropLast(1).all { it.isDigit() }
        if (tok.isNotEmpty() && tok.last() == '.' && !tok.endsWith("..") && !isOrdinal) {
            val stripped  = tok.dropLast(1)
            // Edge punctuation is trimmed before the list lookup, so "und)." is checked as "und".
            val lastWord  = stripped.lowercase(Locale.ROOT).trim { !it.isLetterOrDigit() }
            // The token carrying the period counts toward the segment. "Ich gehe heute nach
            // Hause." reaches 5 and keeps its period, while "Ja gut." with 2 words loses it.
            words++

            // Always keep the last token — nothing follows it within this chunk,
            // so the period has no sentence to glue to and may be a real terminator.
            val isLast            = (i == tokens.size - 1)
            val endsWithNonSentence = lastWord in NON_SENTENCE_CLOSING_WORDS
            val isShortPreceding  = (words < 5)
            val shouldRemove = !isLast && (endsWithNonSentence || isShortPreceding)
            if (shouldRemove) {
                val reason = when {
                    !endsWithNonSentence -> "short segment ($words words)"
                    !isShortPreceding    -> "non-closing word"
                    else                 -> "non-closing word + short segment ($words words)"
                }
                Log.d(TAG, "[CLEAN:SPURIOUS_PERIOD] removed period after a word ($reason)")
                result.add(if (stripped.isNotEmpty()) stripped else tok)
                // A removed period does not reset the word count, so the words before and after it
                // are summed until a period is kept.
                lowercaseNext = shouldLowerCaseAfterRemovedPeriod
            } else {
                result.add(tok)
                words = 0         // kept-period boundary → reset counter
            }
        } else {
            result.add(tok)
            words++
        }
    }
    return result.joinToString(" ")
}

// ─── Logging helpers ────────────────────────────────────────────────────────
fun toSec(samples: Int): String =
    String.format(Locale.ROOT, "%.2fs", samples / 16000f)

// ─── Text-processing rules ─────────────────────────────────────────────────

/**
 * Full transcript cleanup: filler removal, stutter collapse, optional
 * number-word conversion, dotted-time fix, repeated-phrase removal, optional
 * spurious-period removal, word-list replacements and finally
 * [cleanTranscriptStructural].
 *
 * @param preserveFirstByteExact when true the first word is not capitalised.
 * @param normaliseNumbers convert spelled-out numbers to digits.
 * @param skipSpuriousPeriodFilter when true the spurious-period pass is skipped.
 */
fun String.cleanTranscript(
    preserveFirstByteExact: Boolean = false,
    language: String,
    normaliseNumbers: Boolean = true,
    skipSpuriousPeriodFilter: Boolean = false,
    replacements: TextReplacements = TextReplacements.NONE,
): String {
    if (isBlank()) {
        Log.d(TAG, "[CLEAN] blank input → discarded")
        return ""
    }
    val trimmed = trim()

    // First word of the raw transcript, used by the capitaliser.
    var firstLetter = 0
    // The first word is taken before filler removal. For "um the cat" it is "um", so the later
    // lower-case "the" is not exempted from capitalisation.
    while (firstLetter < trimmed.length && !Character.isLetter(trimmed[firstLetter])) firstLetter++
    val firstWord = peekWord(firstLetter, trimmed).lowercase(Locale.ROOT)

    val withoutFillers = removeFillers(trimmed, language)
    if (withoutFillers != trimmed) {
        Log.d(TAG, "[CLEAN:FILLERS]     ${trimmed.length} → ${withoutFillers.length} chars")
    }

    val destuttered = stripStutteredWords(withoutFillers)
    if (destuttered != withoutFillers) {
        Log.d(TAG, "[CLEAN:STUTTER]     ${withoutFillers.length} → ${destuttered.length} chars")
    }

    val numbered = if (normaliseNumbers) {
        val converted = normaliseNumberWords(destuttered, language)
        if (converted != destuttered) {
            Log.d(TAG, "[CLEAN:NUMBERS]     ${destuttered.length} → ${converted.length} chars")
        }
        converted
    } else {
        destuttered
    }

    // This runs for every language. It only rewrites hours 0–23 and minutes 00–59 before "Uhr":
    // "16.29 Uhr" becomes "16:29 Uhr", while "25.30 Uhr" stays.
    val timed = normaliseGermanDottedTimes(numbered)
    if (timed != numbered) {
        Log.d(TAG, "[CLEAN:TIMES]       \"$numbered\" → \"$timed\"")
    }

    val deduped = removeRepeatedPhrases(timed)
    if (deduped != destuttered) {
        Log.d(TAG, "[CLEAN:PHRASES]     ${destuttered.length} → ${deduped.length} chars")
    }

    // Periods are filtered before the structural pass, so capitalisation only reacts to the
    // periods that survive.
    val periodsFixed = if (!skipSpuriousPeriodFilter) {
        val fixed = removeSpuriousPeriods(deduped, language)
        if (fixed != deduped) {
            Log.d(TAG, "[CLEAN:SPURIOUS_P]  \"$deduped\" → \"$fixed\"")
        }
        fixed
    } else {
        deduped
    }

    val regex = replacements.regex
    val replaced = regex?.replace(periodsFixed) { replacements.replacementFor(it) }
    // Replacements can leave double spaces, which are collapsed only when a replacement actually
    // changed the text.
    val withReplacements = if (replaced != null && replaced != periodsFixed) {
        TextReplacements.MULTI_SPACE_RE.replace(replaced, " ").trim()
    } else {
        periodsFixed
    }
    if (withReplacements != periodsFixed) {
        Log.d(TAG, "[CLEAN:REPLACE]     ${periodsFixed.length} → ${withReplacements.length} chars")
    }

    return cleanTranscriptStructural(withReplacements, firstWord, preserveFirstByteExact)
}

// ─── Filler removal ────────────────────────────────────────────────────────
//
// The filler list is chosen from the language prefix:
//
//   • English  → English filler words (uh, um, hmm, …)
//   • German   → German filler words (äh, ähm, hm, …)
//   • any other language → no filler pass at all
//
// Removal is boundary aware so that "Umm" matches but "Ummah" does not: a
// filler is removed only when it is not adjacent to a letter or digit, together
// with a directly following comma or period.
private fun removeFillers(text: String, language: String): String {
    val englishFillers = listOf("uh", "um", "uhm", "umm", "uhh", "uhhh", "ah", "hmm", "hm", "mmm", "mm", "mh", "eh", "ehh")
    val germanFillers = listOf("\u00E4h", "\u00E4hm", "hm", "hmm", "mh", "ehm")
    val fillers = when {
        language.startsWith("en", ignoreCase = true) -> englishFillers
        language.startsWith("de", ignoreCase = true) -> germanFillers
        else -> emptyList()
    }
    if (fillers.isEmpty()) return text

    val alternation = fillers.sortedByDescending { it.length }.joinToString("|")
    val fillerRe = Regex(
        "(?<![a-zA-Z0-9\u00C0-\u024F])(?:$alternation)(?![a-zA-Z0-9\u00C0-\u024F])[,.]?",
        RegexOption.IGNORE_CASE,
    )
    return text.replace(fillerRe, "").replace(Regex(" {2,}"), " ").trim()
}

/**
 * Strip stuttered repetitions of a single word:
 *
 *  - **3+ identical words** → collapsed to a single word:
 *    "I I I think" → "I think"
 *  - **2 identical words** ("I I" / "Ich Ich") → both are kept **verbatim**.
 *    Two adjacent repeats cannot be told apart from genuine emphasis.
 *
 * Words are compared case-insensitively, ignoring surrounding punctuation.
 * Operates on whitespace tokens and rejoins them with single spaces. Returns
 * the input unchanged when it has fewer than 3 words.
 */
private fun stripStutteredWords(text: String): String {
    val tokens = text.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    // Short input is returned as given, without its whitespace being normalised.
    if (tokens.size < 3) return text

    val out = ArrayList<String>()
    var i = 0
    while (i < tokens.size) {
        val norm = normalizedForComparison(tokens[i])
        // Tokens with no letter or digit, such as "-", never start a run.
        if (norm.isEmpty()) {
            out.add(tokens[i]); i++; continue
        }
        var run = 1
        var j = i + 1
        // Comparison ignores case and edge punctuation, so "I, I. i" is a run of 3 and collapses
        // to the first "I,".
        while (j < tokens.size && normalizedForComparison(tokens[j]) == norm) { run++; j++ }

        when {
            run >= 3 -> {
                // Stammer: keep a single word, drop the duplicates.
                out.add(tokens[i])
                Log.d(TAG, "[STUTTER] collapsed $run repeats → kept 1")
                i += run
            }
            run == 2 -> {
                // Keep both adjacent identical words — do NOT merge, do NOT drop.
                out.add(tokens[i]); out.add(tokens[i + 1])
                i += 2
            }
            else -> { out.add(tokens[i]); i++ }
        }
    }
    return out.joinToString(" ")
}

// ─── Number-word conversion ────────────────────────────────────────────────

/**
 * Replace runs of spelled-out number words (with connectors such as "and"/"und"
 * inside the run) by digits, keeping the punctuation around the run. Ordinals
 * become "3rd"-style in English and "3." in German.
 */
private fun normaliseNumberWords(text: String, language: String): String {
    var tokens: List<String> = text.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (tokens.isNotEmpty()) {
        val isGerman = language.startsWith("de", ignoreCase = true)
        val out = ArrayList<String>()
        var i = 0
        while (i < tokens.size) {
            val word = NumberNormaliser.splitPunctuation(tokens[i]).first.lowercase(Locale.ROOT)
            if (NumberNormaliser.isNumberWord(word, isGerman)) {
                val raw = mutableListOf(tokens[i])
                val words = mutableListOf(word)
                while (true) {
                    i++
                    if (i >= tokens.size) break
                    val next = NumberNormaliser.splitPunctuation(tokens[i]).first.lowercase(Locale.ROOT)
                    if (!NumberNormaliser.isNumberWord(next, isGerman) &&
                        !NumberNormaliser.isConnector(next, isGerman)
                    ) break
                    raw.add(tokens[i])
                    words.add(next)
                }
                // A run never ends on a connector; give those back to the text.
                while (words.isNotEmpty() && NumberNormaliser.isConnector(words.last(), isGerman)) {
                    raw.removeAt(raw.lastIndex)
                    words.removeAt(words.lastIndex)
                    i--
                }
                if (words.isEmpty()) {
                    out.add(tokens[i - 1])
                } else {
                    val (isOrdinal, suffix, parts) = detectOrdinal(words, isGerman)
                    val value: Long = when {
                        parts.isEmpty() -> 0L
                        // A single English ordinal arrives as the "__ordinal_<n>" marker from
                        // detectOrdinal, e.g. "third" gives 3 with suffix "rd".
                        parts.size == 1 && parts[0].startsWith("__ordinal_") ->
                            parts[0].removePrefix("__ordinal_").toLongOrNull() ?: 0L
                        else -> NumberNormaliser.parseChunk(
                            parts.filter { !NumberNormaliser.isConnector(it, isGerman) },
                            isGerman,
                        )
                    }
                    // Leading punctuation of the first token and trailing punctuation of the last
                    // token are reattached around the digits.
                    val lead = NumberNormaliser.splitPunctuation(raw.first()).second
                    val trail = NumberNormaliser.splitPunctuation(raw.last()).third
                    out.add(
                        if (isOrdinal) {
                            // German ordinals take a trailing dot instead of a suffix, so the
                            // value 3 becomes "3." followed by any trailing punctuation.
                            if (isGerman) "$lead$value.$trail" else "$lead$value$suffix$trail"
                        } else {
                            "$lead$value$trail"
                        }
                    )
                }
                continue
            }
            out.add(tokens[i])
            i++
        }
        tokens = out
    }
    return tokens.joinToString(" ")
}

/**
 * Checks whether the last word of a number run is an ordinal. Returns
 * (isOrdinal, suffix, words with the ordinal replaced by its cardinal form).
 */
private fun detectOrdinal(words: List<String>, isGerman: Boolean): Triple<Boolean, String, List<String>> {
    if (words.isEmpty()) return Triple(false, "", words)
    val last = words.last()
    if (!isGerman) {
        val (value, suffix) = NumberNormaliser.EN_ORDINALS[last] ?: return Triple(false, "", words)
        return Triple(true, suffix, words.dropLast(1) + listOf("__ordinal_$value"))
    }
    for (suffix in NumberNormaliser.DE_ORDINAL_SUFFIXES) {
        // The length check keeps the stem non-empty. The stem must then be a known number word
        // that is not cardinal-only, or a compound tens form.
        if (last.endsWith(suffix) && last.length > suffix.length) {
            val stem = last.dropLast(suffix.length)
            if (stem !in NumberNormaliser.DE_CARDINAL_ONLY &&
                (stem in NumberNormaliser.DE_ALL_WORDS || NumberNormaliser.DE_COMPOUND_TENS_RE.matches(stem))
            ) {
                return Triple(true, ".", words.dropLast(1) + listOf(stem))
            }
        }
    }
    return Triple(false, "", words)
}

// ─── Repeated-phrase removal ───────────────────────────────────────────────

/**
 * Collapse a phrase of up to 8 words that is immediately repeated one or more
 * times into a single occurrence. Longer phrases are tried first.
 */
private fun removeRepeatedPhrases(text: String): String {
    val tokens = text.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (tokens.size < 2) return text

    val out = ArrayList<String>()
    var i = 0
    while (i < tokens.size) {
        // len starts at half the remaining tokens, capped at 8, so a second copy always fits. With
        // 5 tokens left the first try is len 2.
        var len = minOf(8, (tokens.size - i) / 2)
        var matched = false
        // With len 1 this also merges two identical adjacent words such as "the the", which the
        // stutter pass leaves in place. Matching ignores case and edge punctuation, and the first
        // copy is kept as written.
        while (len > 0) {
            var end = i + len
            val phrase = tokens.subList(i, end)
            val next = tokens.subList(end, i + 2 * len)
            if (phrase.size == next.size &&
                phrase.zip(next).all { (a, b) -> normalizedForComparison(a) == normalizedForComparison(b) }
            ) {
                // After one confirmed repeat, further back-to-back copies are absorbed too. In "a
                // b a b a b c" end moves from i+2 to i+6, and only the first "a b" is kept.
                while (end + len <= tokens.size &&
                    phrase.zip(tokens.subList(end, end + len))
                        .all { (a, b) -> normalizedForComparison(a) == normalizedForComparison(b) }
                ) {
                    end += len
                }
                val repeats = (end - i) / len
                out.addAll(phrase)
                if (repeats > 1) {
                    Log.d(TAG, "[DEDUP] phrase ×$repeats → kept 1")
                }
                i = end
                matched = true
                break
            }
            len--
        }
        if (!matched) {
            out.add(tokens[i])
            i++
        }
    }
    return out.joinToString(" ")
}

/** Lower-cased word with leading and trailing non-alphanumerics removed. */
fun normalizedForComparison(word: String): String =
    word.lowercase(Locale.ROOT).trim { !it.isLetterOrDigit() }

/**
 * Pure structural cleanup of a transcript: strips leading dots and leading
 * commas/semicolons, collapses runs of dots to one, inserts a missing space
 * after sentence punctuation, capitalises sentence starts and discards text
 * without any letter or digit.
 *
 * @param firstWord lower-cased first word of the raw transcript; a lower-case
 *   first word that matches it (or any first word when null) and is in
 *   [SHOULD_STAY_LOWERCASE] keeps its case.
 * @param preserveFirstByteExact when true the first word is never capitalised.
 */
fun cleanTranscriptStructural(
    text: String,
    firstWord: String?,
    preserveFirstByteExact: Boolean,
): String {
    if (text.isBlank()) {
        Log.d(TAG, "[CLEAN] blank input → discarded")
        return ""
    }
    val trimmed = text.trim()
    val leadingDotsRemoved = trimmed.replace(LEADING_DOTS_RE, "")
    if (leadingDotsRemoved != trimmed) {
        Log.d(TAG, "[CLEAN:LEAD_DOTS]   ${trimmed.length} → ${leadingDotsRemoved.length} chars")
    }
    
    // Strip leading commas and semicolons
    val leadingPunctRemoved = leadingDotsRemoved.replace(LEADING_PUNCT_RE, "")
    if (leadingPunctRemoved != leadingDotsRemoved) {
        Log.d(TAG, "[CLEAN:LEAD_PUNCT]  ${leadingDotsRemoved.length} → ${leadingPunctRemoved.length} chars")
    }
    
    // Any run of two or more dots anywhere becomes one. "wait... what" turns into "wait. what",
    // and capitalisation then gives "What".
    val dotsCollapsed = leadingPunctRemoved.replace(DOT_RUNS_RE, ".")
    if (dotsCollapsed != leadingPunctRemoved) {
        Log.d(TAG, "[CLEAN:TRAIL_DOTS]  ${leadingPunctRemoved.length} → ${dotsCollapsed.length} chars")
    }
    // A letter must follow the mark, so "3.14" is untouched but "e.g." becomes "e. g.".
    val spaced = dotsCollapsed.replace(MISSING_SENTENCE_SPACE_RE, "$1 $2").trim()
    if (spaced != dotsCollapsed.trim()) {
        Log.d(TAG, "[CLEAN:SENT_SPACE]  ${dotsCollapsed.trim().length} → ${spaced.length} chars")
    }
    // Capitalisation: the first letter after '.', '!' or '?' (and the first
    // letter of the text unless preserveFirstByteExact) is upper-cased.
    val capitalised: String = if (spaced.isBlank()) {
        spaced
    } else {
        val sb = StringBuilder(spaced.length)
        // preserveFirstByteExact only spares the first letter of the text. Letters after later
        // sentence ends are still capitalised.
        var shouldCap = !preserveFirstByteExact
        var isFirstWord = shouldCap
        var afterPeriod = false
        var i = 0
        while (i < spaced.length) {
            val c = spaced[i]
            // Closed-class words keep their case only after '.', not after '!' or '?'. "Done. the
            // end" stays as it is, while "Done? the end" becomes "Done? The end".
            if (shouldCap && Character.isLetter(c)) {
                // After a full stop, closed-class words keep their case.
                val keepAfterPeriod = afterPeriod && !isFirstWord &&
                    peekWord(i, spaced).lowercase(Locale.ROOT) in SHOULD_STAY_LOWERCASE
                val word = peekWord(i, spaced).lowercase(Locale.ROOT)
                val matchesFirstWord = firstWord == null || word == firstWord
                // The first word stays lower-case only if it already is lower-case, is in
                // SHOULD_STAY_LOWERCASE and equals firstWord (any word when firstWord is null).
                val keepFirstLower = isFirstWord && Character.isLowerCase(c) &&
                    matchesFirstWord && word in SHOULD_STAY_LOWERCASE
                if (!keepAfterPeriod && !keepFirstLower) {
                    sb.append(Character.toUpperCase(c))
                } else {
                    sb.append(c)
                }
                // The flag is cleared only at a letter, so digits and punctuation in between do
                // not use it up: "1. 2 apples" becomes "1. 2 Apples".
                shouldCap = false
                isFirstWord = false
                afterPeriod = false
            } else {
                sb.append(c)
            }
            // A '.' is a decimal point (not a sentence end) when flanked by digits
            // on both sides (e.g. "3.14", "44.1").
            val isDecimalPoint = c == '.' &&
                i > 0 && Character.isDigit(spaced[i - 1]) &&
                i + 1 < spaced.length && Character.isDigit(spaced[i + 1])
            if (c == '.' && !isDecimalPoint) {
                shouldCap = true
                afterPeriod = true
            } else if (c == '!' || c == '?') {
                shouldCap = true
                afterPeriod = false
            }
            i++
        }
        sb.toString()
    }
    if (capitalised != spaced) {
        Log.d(TAG, "[CLEAN:CAPITALIZE]  ${spaced.length} → ${capitalised.length} chars")
    }
    // Text made only of punctuation, such as "?!", is discarded here.
    val hasAlphanumeric = capitalised.any { it.isLetterOrDigit() }
    if (!hasAlphanumeric) {
        Log.d(TAG, "[CLEAN] ${text.trim().length} chars → discarded (no alphanumeric content)")
        return ""
    }
    return capitalised
}

/**
 * Only letters are collected, so "don't" yields "don" and a start on a non-letter yields "".
 */
fun peekWord(start: Int, text: String): String {
    val sb = StringBuilder()
    var i = start
    while (i < text.length && Character.isLetter(text[i])) {
        sb.append(text[i])
        i++
    }
    return sb.toString()
}

// ─── Script-hallucination guard ────────────────────────────────────────────
//
// The model sometimes emits characters from scripts outside the allowlist
// (Latin, Cyrillic, Greek). A transcript is judged a "script hallucination"
// when more than `SCRIPT_HALLUCINATION_THRESHOLD` (20 %) of its characters that
// are neither whitespace nor allowed punctuation fall outside that allowlist.

/** Fraction of transcript characters allowed to be out-of-script before discarding. */
private const val SCRIPT_HALLUCINATION_THRESHOLD = 0.20f

/**
 * Does the transcript look like a script hallucination?
 *
 * Whitespace and [ALLOWED_PUNCTUATION] are ignored. Every other character
 * counts, and it is out-of-script unless it is a letter or digit inside the
 * Latin, Cyrillic or Greek ranges. Returns true when more than
 * [SCRIPT_HALLUCINATION_THRESHOLD] of the counted characters are out-of-script.
 */
fun isScriptHallucination(text: String, language: String): Boolean {
    var considered = 0
    var outOfScript = 0
    for (c in text) {
        if (c.isWhitespace()) continue
        // Symbols outside ALLOWED_PUNCTUATION, such as '’' or '…', are counted as out-of-script
        // even though they are not letters.
        if (c in ALLOWED_PUNCTUATION) continue

        val isLetterOrDigit = c.isLetterOrDigit()
        considered++

        val inScript = isLetterOrDigit && (c in LATIN_RANGE ||
            c in CYRILLIC_RANGE || c in GREEK_RANGE_1 || c in GREEK_RANGE_2)
        if (!inScript) outOfScript++
    }

    // Text of only whitespace and allowed punctuation is never flagged.
    if (considered == 0) return false
    // The comparison is strict. 2 of 10 counted characters (0.2) passes, while 3 of 10 (0.3) is a
    // hallucination.
    return (outOfScript.toFloat() / considered) > SCRIPT_HALLUCINATION_THRESHOLD
}

/**
 * Remove out-of-script characters from a transcript. Whitespace, allowed
 * punctuation and letters/digits in the Latin, Cyrillic or Greek ranges are
 * kept; every other character is dropped.
 *
 * Returns null when the input is blank or the result carries no letter or digit.
 */
fun stripScriptHallucinations(text: String, language: String): String? {
    if (text.isBlank()) return null
    val cleaned = StringBuilder(text.length)
    for (c in text) {
        when {
            c.isWhitespace() -> cleaned.append(c)
            c in ALLOWED_PUNCTUATION -> cleaned.append(c)
            // Non-letter symbols inside the ranges are dropped too, e.g. '°' or '§', as are digits
            // from other scripts.
            c.isLetterOrDigit() && (c in LATIN_RANGE ||
                c in CYRILLIC_RANGE || c in GREEK_RANGE_1 || c in GREEK_RANGE_2) -> cleaned.append(c)
            else -> { }
        }
    }
    val result = cleaned.toString().trim()
    // Returns null when only whitespace or punctuation survives.
    return if (result.any { it.isLetterOrDigit() }) result else null
}

// ─── Log labels ────────────────────────────────────────────────────────────
fun TranscriptResult.logLabel(): String = when (this) {
    is TranscriptResult.Partial -> "Partial(\"$text\")"
    is TranscriptResult.Final   -> "Final(\"$text\")"
    is TranscriptResult.Failure -> "Failure(${cause.message})"
    is TranscriptResult.WindowTrimmed -> "WindowTrimmed"
    is TranscriptResult.NoSpeech -> "NoSpeech"
}
