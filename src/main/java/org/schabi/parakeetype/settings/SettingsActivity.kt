/*
 * Builds the app's settings screen in Compose and writes each edit at once into the preferences
 * that DictationSettings.read loads. onCreate asks for the microphone first, then builds the
 * screen from those preferences. Each control keeps its own Compose state, seeded once from the
 * stored values, and persists on every change. Two status lines report whether the speech model's
 * files and the VAD model are found in the model directory.
 */
package org.schabi.parakeetype.settings

import android.Manifest
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.schabi.parakeetype.R
import org.schabi.parakeetype.settings.DictationSettings.Companion.KEY_LANGUAGE
import org.schabi.parakeetype.settings.DictationSettings.Companion.KEY_NUMBERS_AS_DIGITS
import org.schabi.parakeetype.settings.DictationSettings.Companion.KEY_POSTPROCESSING
import org.schabi.parakeetype.settings.DictationSettings.Companion.KEY_REPLACEMENTS
import org.schabi.parakeetype.settings.model.modelDirectory

/** The app's screen: the dictation settings and whether the model's files are in place. */
class SettingsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The keyboard can't ask for the microphone itself; its app's screen does.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // This runs only while the permission is missing, and the screen below is built
            // whether or not it is granted.
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1)
        }
        val preferences = DictationSettings.preferences(this)
        setContent {
            ParakeetypeTheme {
                SettingsScreen(preferences)
            }
        }
    }
}

@Composable
private fun SettingsScreen(preferences: SharedPreferences) {
    val context = LocalContext.current
    // Because of remember, this read happens only on the first composition, so later edits live
    // only in the states below.
    val settings = remember { DictationSettings.read(context) }
    var language by remember { mutableStateOf(settings.language) }
    var postprocessing by remember { mutableStateOf(settings.postprocessing) }
    var numbersAsDigits by remember { mutableStateOf(settings.numbersAsDigits) }
    // The raw stored text is shown, not settings.replacements. Parsing trims entries and drops
    // lines without "=", so the parsed form could not be shown back as the user typed it.
    var replacements by remember { mutableStateOf(preferences.getString(KEY_REPLACEMENTS, null).orEmpty()) }
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The field shows the language as typed, but the stored value is trimmed. A blank
            // entry is stored as empty and reads back as "en".
            OutlinedTextField(
                value = language,
                onValueChange = {
                    language = it
                    preferences.edit().putString(KEY_LANGUAGE, it.trim()).apply()
                },
                label = { Text(stringResource(R.string.language)) },
                singleLine = true,
            )
            // The state is set first so the switch redraws, then apply writes the preference in
            // the background.
            SwitchRow(R.string.postprocessing, postprocessing) {
                postprocessing = it
                preferences.edit().putBoolean(KEY_POSTPROCESSING, it).apply()
            }
            SwitchRow(R.string.numbers_as_digits, numbersAsDigits) {
                numbersAsDigits = it
                preferences.edit().putBoolean(KEY_NUMBERS_AS_DIGITS, it).apply()
            }
            // Every keystroke stores the whole unparsed text. It is parsed only when
            // DictationSettings.read runs.
            OutlinedTextField(
                value = replacements,
                onValueChange = {
                    replacements = it
                    preferences.edit().putString(KEY_REPLACEMENTS, it).apply()
                },
                label = { Text(stringResource(R.string.replacements)) },
                modifier = Modifier.fillMaxWidth(),
                minLines = 3,
            )
            // This is re-evaluated on each recomposition and is not observed. Files copied in
            // while the screen is open appear only after something redraws it.
            Text(
                if (isModelReady(context)) {
                    stringResource(R.string.model_ready)
                } else {
                    // The message includes the directory path, files/models/parakeet-tdt-0.6b-v3
                    // under the app's files dir, so the user knows where the files belong.
                    stringResource(R.string.model_missing, modelDirectory(context).path)
                }
            )
            Text(stringResource(if (findVadModel(context) != null) R.string.vad_ready else R.string.vad_missing))
        }
    }
}

@Composable
private fun SwitchRow(@StringRes label: Int, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row handles the tap as a switch. The Switch gets onCheckedChange = null, so it
    // only draws the state and the tap is not handled twice.
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(label), Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}
