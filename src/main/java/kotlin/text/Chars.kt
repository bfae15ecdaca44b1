// Library-internal members of kotlin.time, kotlinx.coroutines and material3 are used below.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:JvmName("ParakeetypeChars")

package kotlin.text

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.Log
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicTonalPalette
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sign
import kotlin.math.sqrt
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.unboxState
import org.schabi.parakeetype.audio.AudioChunk
import org.schabi.parakeetype.audio.VadFilter
import org.schabi.parakeetype.settings.model.ModelId
import org.schabi.parakeetype.settings.model.ModelInfo
import org.schabi.parakeetype.settings.model.ModelRegistry
import org.schabi.parakeetype.ui.theme.Typography

/**
 * Collects top-level helpers that work independently of one another: Material 3 color schemes and
 * themes built from the device's system colors, Duration construction and millisecond arithmetic
 * that saturate instead of overflowing, an undispatched coroutine start, 16 kHz PCM audio helpers,
 * checks for model files under filesDir/models, and word-level comparison of successive
 * transcripts. findNewContent compares word lists with wordsMatch, which runs normalizeWord on
 * both words and allows one edit on longer words. toDuration, saturatingFiniteDiff and
 * addMillisWithoutOverflow share two bounds. MAX_MILLIS is both the clamp bound and the infinity
 * marker for millisecond values, and MAX_NANOS caps the range that toDuration stores in
 * nanoseconds.
 */
private const val MAX_MILLIS = 4611686018427387903L
/**
 * toDuration converts this bound into the caller's unit to decide whether a value can be stored in
 * nanoseconds.
 */
private const val MAX_NANOS = 4611686018426999999L

/**
 * Same theme as ParakeetypeTheme, but it also sets LocalContentColor to onSurface, so text and
 * icons inside content default to the scheme's on-surface color instead of whatever an outer
 * provider set.
 */
@Composable
fun ParakeetypeKeyboardTheme(
    content: @Composable () -> Unit
) {
    // The scheme is built once and held, so the theme and the content color come from the same
    // instance.
    val colorScheme = systemColorScheme()
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography
    ) {
        CompositionLocalProvider(LocalContentColor provides colorScheme.onSurface, content = content)
    }
}

/**
 * Unlike ParakeetypeKeyboardTheme, this leaves LocalContentColor as inherited from the enclosing
 * composition.
 */
@Composable
fun ParakeetypeTheme(
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = systemColorScheme(),
        typography = Typography,
        content = content
    )
}

/**
 * Builds the scheme from the current Context and Configuration composition locals, so a change of
 * night mode in the configuration leads to a new scheme on recomposition.
 */
@Composable
fun systemColorScheme(): ColorScheme {
    val context = LocalContext.current
    // The mask isolates the night bits of uiMode; UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED
    // both produce the light scheme.
    val isDark = (LocalConfiguration.current.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

    // From API 34 the role-named android.R.color.system_* resources are read directly; older
    // devices get the roles from tones of dynamicTonalPalette instead.
    return if (Build.VERSION.SDK_INT >= 34) {
        if (isDark) {
            // The inverse roles (inversePrimary, inverseSurface, inverseOnSurface) take the light
            // resources, surfaceTint repeats primary, and the fixed roles have no light or dark
            // variant, so both branches share them; scrim keeps the library default here.
            darkColorScheme(
                primary = Color(context.getColor(android.R.color.system_primary_dark)),
                onPrimary = Color(context.getColor(android.R.color.system_on_primary_dark)),
                primaryContainer = Color(context.getColor(android.R.color.system_primary_container_dark)),
                onPrimaryContainer = Color(context.getColor(android.R.color.system_on_primary_container_dark)),
                inversePrimary = Color(context.getColor(android.R.color.system_primary_light)),
                secondary = Color(context.getColor(android.R.color.system_secondary_dark)),
                onSecondary = Color(context.getColor(android.R.color.system_on_secondary_dark)),
                secondaryContainer = Color(context.getColor(android.R.color.system_secondary_container_dark)),
                onSecondaryContainer = Color(context.getColor(android.R.color.system_on_secondary_container_dark)),
                tertiary = Color(context.getColor(android.R.color.system_tertiary_dark)),
                onTertiary = Color(context.getColor(android.R.color.system_on_tertiary_dark)),
                tertiaryContainer = Color(context.getColor(android.R.color.system_tertiary_container_dark)),
                onTertiaryContainer = Color(context.getColor(android.R.color.system_on_tertiary_container_dark)),
                background = Color(context.getColor(android.R.color.system_background_dark)),
                onBackground = Color(context.getColor(android.R.color.system_on_background_dark)),
                surface = Color(context.getColor(android.R.color.system_surface_dark)),
                onSurface = Color(context.getColor(android.R.color.system_on_surface_dark)),
                surfaceVariant = Color(context.getColor(android.R.color.system_surface_variant_dark)),
                onSurfaceVariant = Color(context.getColor(android.R.color.system_on_surface_variant_dark)),
                surfaceTint = Color(context.getColor(android.R.color.system_primary_dark)),
                inverseSurface = Color(context.getColor(android.R.color.system_surface_light)),
                inverseOnSurface = Color(context.getColor(android.R.color.system_on_surface_light)),
                outline = Color(context.getColor(android.R.color.system_outline_dark)),
                outlineVariant = Color(context.getColor(android.R.color.system_outline_variant_dark)),
                surfaceBright = Color(context.getColor(android.R.color.system_surface_bright_dark)),
                surfaceDim = Color(context.getColor(android.R.color.system_surface_dim_dark)),
                surfaceContainer = Color(context.getColor(android.R.color.system_surface_container_dark)),
                surfaceContainerHigh = Color(context.getColor(android.R.color.system_surface_container_high_dark)),
                surfaceContainerHighest = Color(context.getColor(android.R.color.system_surface_container_highest_dark)),
                surfaceContainerLow = Color(context.getColor(android.R.color.system_surface_container_low_dark)),
                surfaceContainerLowest = Color(context.getColor(android.R.color.system_surface_container_lowest_dark)),
                primaryFixed = Color(context.getColor(android.R.color.system_primary_fixed)),
                primaryFixedDim = Color(context.getColor(android.R.color.system_primary_fixed_dim)),
                onPrimaryFixed = Color(context.getColor(android.R.color.system_on_primary_fixed)),
                onPrimaryFixedVariant = Color(context.getColor(android.R.color.system_on_primary_fixed_variant)),
                secondaryFixed = Color(context.getColor(android.R.color.system_secondary_fixed)),
                secondaryFixedDim = Color(context.getColor(android.R.color.system_secondary_fixed_dim)),
                onSecondaryFixed = Color(context.getColor(android.R.color.system_on_secondary_fixed)),
                onSecondaryFixedVariant = Color(context.getColor(android.R.color.system_on_secondary_fixed_variant)),
                tertiaryFixed = Color(context.getColor(android.R.color.system_tertiary_fixed)),
                tertiaryFixedDim = Color(context.getColor(android.R.color.system_tertiary_fixed_dim)),
                onTertiaryFixed = Color(context.getColor(android.R.color.system_on_tertiary_fixed)),
                onTertiaryFixedVariant = Color(context.getColor(android.R.color.system_on_tertiary_fixed_variant))
            )
        } else {
            // Mirrors the dark branch: the inverse roles read the dark resources and every other
            // role reads its light resource.
            lightColorScheme(
                primary = Color(context.getColor(android.R.color.system_primary_light)),
                onPrimary = Color(context.getColor(android.R.color.system_on_primary_light)),
                primaryContainer = Color(context.getColor(android.R.color.system_primary_container_light)),
                onPrimaryContainer = Color(context.getColor(android.R.color.system_on_primary_container_light)),
                inversePrimary = Color(context.getColor(android.R.color.system_primary_dark)),
                secondary = Color(context.getColor(android.R.color.system_secondary_light)),
                onSecondary = Color(context.getColor(android.R.color.system_on_secondary_light)),
                secondaryContainer = Color(context.getColor(android.R.color.system_secondary_container_light)),
                onSecondaryContainer = Color(context.getColor(android.R.color.system_on_secondary_container_light)),
                tertiary = Color(context.getColor(android.R.color.system_tertiary_light)),
                onTertiary = Color(context.getColor(android.R.color.system_on_tertiary_light)),
                tertiaryContainer = Color(context.getColor(android.R.color.system_tertiary_container_light)),
                onTertiaryContainer = Color(context.getColor(android.R.color.system_on_tertiary_container_light)),
                background = Color(context.getColor(android.R.color.system_background_light)),
                onBackground = Color(context.getColor(android.R.color.system_on_background_light)),
                surface = Color(context.getColor(android.R.color.system_surface_light)),
                onSurface = Color(context.getColor(android.R.color.system_on_surface_light)),
                surfaceVariant = Color(context.getColor(android.R.color.system_surface_variant_light)),
                onSurfaceVariant = Color(context.getColor(android.R.color.system_on_surface_variant_light)),
                surfaceTint = Color(context.getColor(android.R.color.system_primary_light)),
                inverseSurface = Color(context.getColor(android.R.color.system_surface_dark)),
                inverseOnSurface = Color(context.getColor(android.R.color.system_on_surface_dark)),
                outline = Color(context.getColor(android.R.color.system_outline_light)),
                outlineVariant = Color(context.getColor(android.R.color.system_outline_variant_light)),
                surfaceBright = Color(context.getColor(android.R.color.system_surface_bright_light)),
                surfaceDim = Color(context.getColor(android.R.color.system_surface_dim_light)),
                surfaceContainer = Color(context.getColor(android.R.color.system_surface_container_light)),
                surfaceContainerHigh = Color(context.getColor(android.R.color.system_surface_container_high_light)),
                surfaceContainerHighest = Color(context.getColor(android.R.color.system_surface_container_highest_light)),
                surfaceContainerLow = Color(context.getColor(android.R.color.system_surface_container_low_light)),
                surfaceContainerLowest = Color(context.getColor(android.R.color.system_surface_container_lowest_light)),
                primaryFixed = Color(context.getColor(android.R.color.system_primary_fixed)),
                primaryFixedDim = Color(context.getColor(android.R.color.system_primary_fixed_dim)),
                onPrimaryFixed = Color(context.getColor(android.R.color.system_on_primary_fixed)),
                onPrimaryFixedVariant = Color(context.getColor(android.R.color.system_on_primary_fixed_variant)),
                secondaryFixed = Color(context.getColor(android.R.color.system_secondary_fixed)),
                secondaryFixedDim = Color(context.getColor(android.R.color.system_secondary_fixed_dim)),
                onSecondaryFixed = Color(context.getColor(android.R.color.system_on_secondary_fixed)),
                onSecondaryFixedVariant = Color(context.getColor(android.R.color.system_on_secondary_fixed_variant)),
                tertiaryFixed = Color(context.getColor(android.R.color.system_tertiary_fixed)),
                tertiaryFixedDim = Color(context.getColor(android.R.color.system_tertiary_fixed_dim)),
                onTertiaryFixed = Color(context.getColor(android.R.color.system_on_tertiary_fixed)),
                onTertiaryFixedVariant = Color(context.getColor(android.R.color.system_on_tertiary_fixed_variant))
            )
        }
    } else {
        // Each tpN value is a tone of one palette, and a higher N is lighter; surfaces come from
        // the neutralVariant palette.
        val tp = dynamicTonalPalette(context)
        if (isDark) {
            // Dark roles use light tones for accents and dark tones for their on-colors. For
            // example, primary is primary80 and onPrimary is primary20. Surfaces sit between
            // neutralVariant4 and neutralVariant24.
            darkColorScheme(
                primary = tp.primary80, onPrimary = tp.primary20,
                primaryContainer = tp.primary30, onPrimaryContainer = tp.primary90,
                inversePrimary = tp.primary40,
                secondary = tp.secondary80, onSecondary = tp.secondary20,
                secondaryContainer = tp.secondary30, onSecondaryContainer = tp.secondary90,
                tertiary = tp.tertiary80, onTertiary = tp.tertiary20,
                tertiaryContainer = tp.tertiary30, onTertiaryContainer = tp.tertiary90,
                background = tp.neutralVariant6, onBackground = tp.neutralVariant90,
                surface = tp.neutralVariant6, onSurface = tp.neutralVariant90,
                surfaceVariant = tp.neutralVariant30, onSurfaceVariant = tp.neutralVariant80,
                surfaceTint = tp.primary80, inverseOnSurface = tp.neutralVariant20,
                inverseSurface = tp.neutralVariant90, outline = tp.neutralVariant60,
                outlineVariant = tp.neutralVariant30, scrim = tp.neutralVariant0,
                surfaceBright = tp.neutralVariant24, surfaceContainer = tp.neutralVariant12,
                surfaceContainerHigh = tp.neutralVariant17, surfaceContainerHighest = tp.neutralVariant22,
                surfaceContainerLow = tp.neutralVariant10, surfaceContainerLowest = tp.neutralVariant4,
                surfaceDim = tp.neutralVariant6,
                primaryFixed = tp.primary90, primaryFixedDim = tp.primary80,
                onPrimaryFixed = tp.primary10, onPrimaryFixedVariant = tp.primary30,
                secondaryFixed = tp.secondary90, secondaryFixedDim = tp.secondary80,
                onSecondaryFixed = tp.secondary10, onSecondaryFixedVariant = tp.secondary30,
                tertiaryFixed = tp.tertiary90, tertiaryFixedDim = tp.tertiary80,
                onTertiaryFixed = tp.tertiary10, onTertiaryFixedVariant = tp.tertiary30,
            )
        } else {
            // Light roles reverse the tones: primary is primary40 and onPrimary is primary100,
            // background and surface are neutralVariant98, and surfaceDim is neutralVariant87.
            lightColorScheme(
                primary = tp.primary40, onPrimary = tp.primary100,
                primaryContainer = tp.primary90, onPrimaryContainer = tp.primary10,
                inversePrimary = tp.primary80,
                secondary = tp.secondary40, onSecondary = tp.secondary100,
                secondaryContainer = tp.secondary90, onSecondaryContainer = tp.secondary10,
                tertiary = tp.tertiary40, onTertiary = tp.tertiary100,
                tertiaryContainer = tp.tertiary90, onTertiaryContainer = tp.tertiary10,
                background = tp.neutralVariant98, onBackground = tp.neutralVariant10,
                surface = tp.neutralVariant98, onSurface = tp.neutralVariant10,
                surfaceVariant = tp.neutralVariant90, onSurfaceVariant = tp.neutralVariant30,
                surfaceTint = tp.primary40, inverseOnSurface = tp.neutralVariant95,
                inverseSurface = tp.neutralVariant20, outline = tp.neutralVariant50,
                outlineVariant = tp.neutralVariant80, scrim = tp.neutralVariant0,
                surfaceBright = tp.neutralVariant98, surfaceContainer = tp.neutralVariant94,
                surfaceContainerHigh = tp.neutralVariant92, surfaceContainerHighest = tp.neutralVariant90,
                surfaceContainerLow = tp.neutralVariant96, surfaceContainerLowest = tp.neutralVariant100,
                surfaceDim = tp.neutralVariant87,
                primaryFixed = tp.primary90, primaryFixedDim = tp.primary80,
                onPrimaryFixed = tp.primary10, onPrimaryFixedVariant = tp.primary30,
                secondaryFixed = tp.secondary90, secondaryFixedDim = tp.secondary80,
                onSecondaryFixed = tp.secondary10, onSecondaryFixedVariant = tp.secondary30,
                tertiaryFixed = tp.tertiary90, tertiaryFixedDim = tp.tertiary80,
                onTertiaryFixed = tp.tertiary10, onTertiaryFixedVariant = tp.tertiary30
            )
        }
    }
}

/**
 * Adds two millisecond values, keeping infinities and clamping the sum to the finite range.
 */
fun addMillisWithoutOverflow(a: Long, b: Long): Long {
    // ±MAX_MILLIS act as the infinite values; anything strictly between them is finite.
    if (a != MAX_MILLIS && a != -MAX_MILLIS) {
        // Each finite operand is within ±MAX_MILLIS, and twice that bound is still below
        // Long.MAX_VALUE, so the plain sum cannot wrap before it is clamped. For example, a =
        // MAX_MILLIS - 5 and b = 10 clamp to MAX_MILLIS, which then reads as infinite.
        if (b != MAX_MILLIS && b != -MAX_MILLIS) {
            return (a + b).coerceIn(-MAX_MILLIS, MAX_MILLIS)
        }
        // A finite a plus an infinite b gives that infinity unchanged.
        return b
    }
    // a is infinite here. When b is finite, or b has the same sign bit as a (a non-negative xor),
    // the result stays a.
    if (-MAX_MILLIS < b && b < MAX_MILLIS || (b xor a) >= 0L) {
        return a
    }
    return 9223372036854759646L
}

/**
 * A given transform always wins. Otherwise nulls and CharSequences go through the CharSequence
 * overload (a null appends "null"), a Char is appended as a character rather than its code, and
 * anything else is appended through toString.
 */
fun <T> StringBuilder.appendElement(element: T, transform: ((T) -> CharSequence)?) {
    when {
        transform != null -> append(transform(element))
        element == null || element is CharSequence -> append(element as CharSequence?)
        element is Char -> append(element)
        else -> append(element.toString())
    }
}

/**
 * Root mean square of 16-bit PCM samples, normalized to 0..1.
 */
fun calculateRms(samples: ShortArray): Float {
    // An empty array returns 0 rather than dividing 0.0 by zero, which would produce NaN.
    if (samples.isEmpty()) {
        return 0.0f
    }
    // The squares are summed in a Double: a single full-scale sample squared is about 1.07e9, so
    // an Int sum would overflow after a few samples.
    var sumOfSquares = 0.0
    for (sample in samples) {
        val value = sample.toDouble()
        sumOfSquares += value * value
    }
    // The value is divided by 32767 to normalize it. All samples at 16384 give about 0.5, and all
    // at -32768 give slightly above 1, which the clamp brings back to 1.
    return (sqrt(sumOfSquares / samples.size) / 32767.0).toFloat().coerceIn(0.0f, 1.0f)
}

/**
 * The valid range runs from binary to 36, which covers the digits 0–9 plus 26 letters; the message
 * prints the range as 2..36.
 */
fun checkRadix(radix: Int) {
    if (radix !in 2..36) {
        throw IllegalArgumentException("radix $radix was not in valid range ${2..36}")
    }
}

/**
 * Feeds silent frames into the VAD until its speech hangover ends (at most 20 frames)
 * and returns the chunks it emits meanwhile.
 */
fun drainHangover(filter: VadFilter, startTimestampMs: Long): List<AudioChunk> {
    // When the filter is not in a speech segment, no frames are fed and nothing is emitted.
    if (!filter.isSpeechActive()) {
        return emptyList()
    }
    val drained = ArrayList<AudioChunk>()
    // Caps the drain so a filter that never leaves speech cannot loop forever.
    var framesLeft = 20
    var frameIndex = 0L
    // The post-decrement tests the old value, so the loop runs at most 20 times. If speech ends
    // after 3 frames, framesLeft is logged as 17; if the cap is reached while speech is still
    // active, the final failed test leaves it at -1.
    while (filter.isSpeechActive() && framesLeft-- > 0) {
        // Each frame is 512 zero samples, and frameIndex shl 9 equals frameIndex * 512, so the
        // timestamps advance by one frame each time. Frame 1 starts 512 * 1000 / 16000 = 32 ms
        // after startTimestampMs, and frame 3 starts 96 ms after it.
        drained.addAll(
            filter.process(AudioChunk(ShortArray(512), samplesToMs(frameIndex shl 9) + startTimestampMs, 10), 0.0f)
        )
        frameIndex++
    }
    Log.d("VadFilter", "VAD hangover drain complete (framesLeft=$framesLeft)")
    return drained
}

// Millisecond-based encoding: value in the upper bits, lowest bit set.
fun durationOfMillis(millis: Long): Duration = Duration((millis shl 1) + 1L)

/**
 * Equal chars match even when ignoreCase is false. Otherwise both chars are uppercased, and then
 * the uppercase forms are lowercased, because a pair whose uppercase forms differ can still share
 * a lowercase form.
 */
fun Char.equals(other: Char, ignoreCase: Boolean): Boolean {
    if (this == other) {
        return true
    }
    if (!ignoreCase) {
        return false
    }
    val thisUpper = this.uppercaseChar()
    val otherUpper = other.uppercaseChar()
    return thisUpper == otherUpper || thisUpper.lowercaseChar() == otherUpper.lowercaseChar()
}

/**
 * Returns the words of [current] that are not already covered by [previous], by matching
 * the whole previous text, then a suffix/prefix overlap, then a short suffix further inside.
 */
fun findNewContent(previous: List<String>, current: List<String>): List<String> {
    // With nothing seen before, every current word is new.
    if (previous.isEmpty()) {
        return current
    }
    // The first case is that current starts with all of previous. For example, previous [hello,
    // world] and current [Hello, world., again] give [again], because normalization drops case and
    // punctuation.
    if (current.size >= previous.size &&
        previous.indices.all { wordsMatch(previous[it], current[it]) }
    ) {
        return current.drop(previous.size)
    }
    // The longest overlap is tried first, and a one-word overlap is never accepted. For example,
    // previous [a, b, c, d] and current [c, d, e] fail at an overlap of 3 ([b, c, d] against [c,
    // d, e]) and match at 2, giving [e].
    for (overlap in min(previous.size, current.size) downTo 2) {
        val suffix = previous.takeLast(overlap)
        val prefix = current.take(overlap)
        if (suffix.indices.all { wordsMatch(suffix[it], prefix[it]) }) {
            return current.drop(overlap)
        }
    }
    // The last 2 to 6 words of previous are searched for inside current starting at offset 1.
    // Offset 0 is skipped because the overlap loop already covered it. For example, previous [x,
    // y, the, cat] and current [so, the, cat, sat] first match with the window [the, cat] at
    // offset 1 and return [sat].
    for (windowSize in min(previous.size, 6) downTo 2) {
        val suffix = previous.takeLast(windowSize)
        // When current is shorter than the window plus one, maxOffset is below 1 and the offset
        // range is empty, so that window is skipped.
        val maxOffset = current.size - windowSize
        for (offset in 1..maxOffset) {
            if (suffix.indices.all { wordsMatch(suffix[it], current[it + offset]) }) {
                return current.drop(offset + windowSize)
            }
        }
    }
    // If no anchor is found, no word is reported as new rather than every word.
    return emptyList()
}

/**
 * The registry's models are searched in ModelRegistry.all order for a VAD file inside each model's
 * storage directory. The first file that exists and has a non-zero length wins; an empty file
 * counts as absent, and null means none was found.
 */
fun findVadModel(context: Context): File? =
    ModelRegistry.all
        .map { File(File(File(context.filesDir, "models"), it.id.storageDirName), "silero_vad_v6.onnx") }
        .firstOrNull { it.exists() && it.length() > 0L }

/**
 * Zero maps to positive infinity.
 */
fun infinityOfSign(value: Long): Duration =
    if (value < 0L) Duration.NEG_INFINITE else Duration.INFINITE

/**
 * A model is ready only when every listed file exists under its storage directory and is
 * non-empty. A model with no files counts as ready, because all is true on an empty list.
 */
fun isModelReady(context: Context, info: ModelInfo): Boolean =
    info.files.map { it.filename }.all { filename ->
        val file = File(File(File(context.filesDir, "models"), info.id.storageDirName), filename)
        // A zero-length file counts as missing.
        file.exists() && file.length() > 0L
    }

/**
 * Character.isSpaceChar adds Unicode space separators such as the no-break space U+00A0, which
 * Character.isWhitespace rejects.
 */
fun Char.isWhitespace(): Boolean = Character.isWhitespace(this) || Character.isSpaceChar(this)

/**
 * Lowercases a word and strips leading and trailing characters that are not letters or digits.
 */
fun normalizeWord(word: String): String =
    word.lowercase().trim { !it.isLetterOrDigit() }

// Sample count at 16 kHz to milliseconds.
fun samplesToMs(samples: Long): Long = samples * 1000L / 16000L

/**
 * The unit is fixed to nanoseconds, so the inputs are nanosecond readings and the result is their
 * difference as a Duration.
 */
fun saturatingFiniteDiff(value1: Long, value2: Long): Duration {
    // The subtraction may wrap; the next check detects that case.
    val result = value1 - value2
    val unit = DurationUnit.NANOSECONDS
    // value1 - value2 has overflowed exactly when the result's sign differs from value1 and
    // matches value2, which is what the combined xor test finds in the sign bit.
    if (((result xor value1) and (result xor value2).inv()) < 0L) {
        // the difference overflowed; compute it in two parts
        if (unit < DurationUnit.MILLISECONDS) {
            // The inputs are split into whole milliseconds and a sub-millisecond remainder, and
            // each part's difference fits in a Long. For example, value1 = Long.MAX_VALUE and
            // value2 = -1 give 9223372036854 ms plus 775807 - (-1) = 775808 ns.
            val millisDiff = value1 / 1000000L - value2 / 1000000L
            val nanosDiff = value1 % 1000000L - value2 % 1000000L
            return toDuration(millisDiff, DurationUnit.MILLISECONDS) + toDuration(nanosDiff, unit)
        }
        return -infinityOfSign(result)
    }
    return toDuration(result, unit)
}

/**
 * Trimming first keeps leading whitespace from producing an empty first element, and the filter
 * removes the single "" that an empty or blank input splits into.
 */
fun splitToWords(text: String): ArrayList<String> =
    text.trim().split(Regex("\\s+")).filterTo(ArrayList()) { it.isNotEmpty() }

/**
 * Runs block directly in the caller's thread and returns its result, or COROUTINE_SUSPENDED when
 * the caller must wait for this coroutine to finish.
 */
internal fun <T, R : ScopeCoroutine<*>> ScopeCoroutine<T>.startUndispatchedOrReturn(
    receiver: R,
    block: suspend R.() -> T
): Any? {
    // A throw from block is not propagated here. It is wrapped as a completed-exceptionally state,
    // so it goes through the same completion path as a normal result.
    val result = try {
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        CompletedExceptionally(e, false)
    }
    // The block suspended, so the result will arrive later through this coroutine's continuation.
    if (result === COROUTINE_SUSPENDED) {
        return COROUTINE_SUSPENDED
    }
    // Completes the coroutine with the block's result. The returned state reports whether it must
    // still wait for children or finished with an exception.
    val state = makeCompletingOnce(result)
    // Children are still running, so the caller must suspend until they complete.
    if (state === COMPLETING_WAITING_CHILDREN) {
        return COROUTINE_SUSPENDED
    }
    if (state is CompletedExceptionally) {
        // The failure cause is rethrown to the caller instead of being returned as a value.
        throw state.cause
    }
    return state.unboxState()
}

/**
 * Values whose nanosecond equivalent fits within ±MAX_NANOS are stored in nanoseconds. Larger
 * values are stored in milliseconds, saturating at ±MAX_MILLIS, which reads as infinite.
 */
fun toDuration(value: Long, unit: DurationUnit): Duration {
    // TimeUnit.convert truncates, so this is the largest whole count of unit that fits within
    // MAX_NANOS nanoseconds.
    val maxNsInUnit = unit.timeUnit.convert(MAX_NANOS, TimeUnit.NANOSECONDS)
    if (value in -maxNsInUnit..maxNsInUnit) {
        // nanosecond-based encoding: value in the upper bits, lowest bit clear
        return Duration(TimeUnit.NANOSECONDS.convert(value, unit.timeUnit) shl 1)
    }
    // From milliseconds upward, the value is multiplied into milliseconds with saturation instead
    // of being converted with TimeUnit.
    if (unit >= DurationUnit.MILLISECONDS) {
        val sign = value.sign.toLong()
        // abs(Long.MIN_VALUE) would stay negative, so that one value is first raised to
        // -Long.MAX_VALUE.
        val magnitude = abs(if (value < -Long.MAX_VALUE) -Long.MAX_VALUE else value)
        val millisMultiplier = when (unit) {
            DurationUnit.MILLISECONDS -> 1L
            DurationUnit.SECONDS -> 1000L
            DurationUnit.MINUTES -> 60000L
            DurationUnit.HOURS -> 3600000L
            DurationUnit.DAYS -> 86400000L
            else -> throw IllegalArgumentException("Wrong unit for millisMultiplier: $unit")
        }
        // multiplication saturating at MAX_MILLIS
        val millis = when {
            magnitude == 0L -> 0L
            magnitude == 1L -> if (millisMultiplier <= MAX_MILLIS) millisMultiplier else MAX_MILLIS
            millisMultiplier == 1L -> if (magnitude > MAX_MILLIS) MAX_MILLIS else magnitude
            else -> {
                // The product of factors with bit lengths la and lb is below 2^(la+lb). For
                // example, magnitude 100000 (17 bits) in DAYS (86400000, 27 bits) gives 44 bits,
                // and 8640000000000 ms is used as is.
                val bits = 128 - magnitude.countLeadingZeroBits() - millisMultiplier.countLeadingZeroBits()
                when {
                    // A product with fewer than 63 bits cannot overflow a Long.
                    bits < 63 -> magnitude * millisMultiplier
                    // A product of exactly 63 bits still fits in a signed Long, so it is computed
                    // and only clamped.
                    bits == 63 -> (magnitude * millisMultiplier).let { if (it > MAX_MILLIS) MAX_MILLIS else it }
                    else -> MAX_MILLIS
                }
            }
        }
        // The sign is applied after saturation, so negative values saturate to -MAX_MILLIS.
        return durationOfMillis(sign * millis)
    }
    // Sub-millisecond units that fall outside the nanosecond range are truncated to milliseconds
    // and clamped.
    return durationOfMillis(TimeUnit.MILLISECONDS.convert(value, unit.timeUnit).coerceIn(-MAX_MILLIS, MAX_MILLIS))
}

/**
 * Compares two words after normalization; words of four or more characters may differ
 * by one edit (Levenshtein distance).
 */
internal fun wordsMatch(a: String, b: String): Boolean {
    // Comparison ignores case and any surrounding punctuation.
    val wordA = normalizeWord(a)
    val wordB = normalizeWord(b)
    if (wordA == wordB) {
        return true
    }
    // One edit is allowed only when both normalized words have at least four characters. For
    // example, "running" and "runnin" match, while "cat" and "cut" do not.
    val maxDistance = if (min(wordA.length, wordB.length) >= 4) 1 else 0
    if (maxDistance > 0) {
        val distance = when {
            wordA == wordB -> 0
            wordA.isEmpty() -> wordB.length
            wordB.isEmpty() -> wordA.length
            else -> {
                // Two-row Levenshtein distance. previousRow starts as the distances from the empty
                // prefix of wordA to each prefix of wordB.
                var previousRow = IntArray(wordB.length + 1) { it }
                var currentRow = IntArray(wordB.length + 1)
                for (i in 1..wordA.length) {
                    currentRow[0] = i
                    for (j in 1..wordB.length) {
                        // Equal characters carry the diagonal cost forward. Otherwise the cost is
                        // 1 plus the cheapest of deletion, insertion and substitution.
                        currentRow[j] = if (wordA[i - 1] == wordB[j - 1]) {
                            previousRow[j - 1]
                        } else {
                            min(previousRow[j], min(currentRow[j - 1], previousRow[j - 1])) + 1
                        }
                    }
                    // The rows are swapped rather than copied. After the final swap the last
                    // computed row sits in previousRow, which is why the result is read from
                    // there.
                    val swap = previousRow
                    previousRow = currentRow
                    currentRow = swap
                }
                previousRow[wordB.length]
            }
        }
        if (distance <= maxDistance) {
            return true
        }
    }
    return false
}

/**
 * Looks up the model's ModelInfo by id in ModelRegistry and applies the file check to it.
 */
fun isModelReady(context: Context, id: ModelId): Boolean =
    isModelReady(context, ModelRegistry.get(id))

/**
 * Checks the model that ModelId.DEFAULT names.
 */
fun isModelReady(context: Context): Boolean =
    isModelReady(context, ModelId.DEFAULT)
