package org.schabi.parakeetype.ime

import android.Manifest
import android.content.pm.PackageManager
import android.inputmethodservice.InputMethodService
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.schabi.parakeetype.R
import org.schabi.parakeetype.audio.AudioRecorder
import org.schabi.parakeetype.audio.VadFilter
import org.schabi.parakeetype.inference.InferenceRepository
import org.schabi.parakeetype.inference.ParakeetEngine
import org.schabi.parakeetype.inference.TranscriptResult
import org.schabi.parakeetype.inference.cleanTranscriptStructural
import org.schabi.parakeetype.settings.DictationSettings
import org.schabi.parakeetype.settings.model.modelDirectory

/**
 * The keyboard: a mic key that starts and stops a dictation into the focused field, an Enter key
 * that does what the field asks, and a status line.
 */
class ParakeetypeInputMethodService : InputMethodService(), LifecycleOwner, SavedStateRegistryOwner {
    private val lifecycleRegistry = LifecycleRegistry(this)
    private val savedStateController = SavedStateRegistryController.create(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val savedStateRegistry: SavedStateRegistry get() = savedStateController.savedStateRegistry

    private val scope = MainScope()
    private var injector: TextInjector? = null
    private var repository: InferenceRepository? = null
    private var recorder: AudioRecorder? = null
    internal var dictation: Job? = null

    private var enterAction by mutableStateOf(EnterAction.ENTER_KEY)
    private var listening by mutableStateOf(false)
    private var level by mutableFloatStateOf(0f)
    private var message by mutableStateOf("")

    override fun onCreate() {
        super.onCreate()
        savedStateController.performRestore(null)
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
    }

    override fun onCreateInputView(): View {
        // Compose looks for its owners from the root of the input method's window.
        window.window?.decorView?.let {
            it.setViewTreeLifecycleOwner(this)
            it.setViewTreeSavedStateRegistryOwner(this)
        }
        return ComposeView(this).apply {
            setViewTreeLifecycleOwner(this@ParakeetypeInputMethodService)
            setViewTreeSavedStateRegistryOwner(this@ParakeetypeInputMethodService)
            setContent { ParakeetypeKeyboardTheme { Keyboard() } }
        }
    }

    @androidx.compose.runtime.Composable
    private fun Keyboard() {
        Column(
            Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceContainer).padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(if (listening) stringResource(R.string.listening, (level * 100).toInt()) else message)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = ::onMicKey, modifier = Modifier.weight(1f)) {
                    Text(stringResource(if (listening) R.string.mic_stop else R.string.mic))
                }
                Button(onClick = ::onEnterKey) { Text(stringResource(enterLabel(enterAction))) }
            }
        }
    }

    override fun onStartInput(attribute: EditorInfo, restarting: Boolean) {
        super.onStartInput(attribute, restarting)
        val connection = currentInputConnection ?: return
        injector = TextInjector(connection, attribute) { text, atSentenceStart ->
            cleanTranscriptStructural(text, null, !atSentenceStart)
        }
        enterAction = injector!!.enterAction
        message = if (isModelReady(this)) "" else modelMissing()
    }

    override fun onStartInputView(info: EditorInfo, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
        super.onFinishInputView(finishingInput)
    }

    override fun onFinishInput() {
        recorder?.stop()
        recorder = null
        listening = false
        injector?.clear()
        injector = null
        super.onFinishInput()
    }

    override fun onDestroy() {
        recorder?.stop()
        scope.cancel()
        repository?.engine?.close()
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
        super.onDestroy()
    }

    fun onMicKey() {
        val active = recorder
        if (active != null) {
            // Ending the recording ends the take, and the final arrives.
            active.stop()
            recorder = null
            listening = false
        } else {
            startDictation()
        }
    }

    fun onEnterKey() {
        val injector = injector ?: return
        when (injector.enterAction) {
            EnterAction.ENTER_KEY -> sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER)
            EnterAction.NEWLINE -> injector.inputConnection.commitText("\n", 1)
            else -> injector.inputConnection.performEditorAction(injector.enterAction.imeAction)
        }
    }

    private fun startDictation() {
        val injector = injector ?: return
        if (!isModelReady(this)) {
            message = modelMissing()
            return
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            message = getString(R.string.no_permission)
            return
        }
        if (dictation?.isActive == true) return
        val settings = DictationSettings.read(this)
        val recorder = AudioRecorder().also { recorder = it }
        val vad = findVadModel(this)?.let { VadFilter(it) }
        message = ""
        listening = true
        dictation = scope.launch {
            try {
                val repository = repository ?: withContext(Dispatchers.Default) {
                    InferenceRepository(ParakeetEngine(modelDirectory(this@ParakeetypeInputMethodService)))
                }.also { repository = it }
                repository.engine.currentLanguage = settings.language
                repository.transcribe(audio(recorder, vad), settings.postprocessing, settings.numbersAsDigits, false, settings.replacements)
                    .collect { result ->
                        when (result) {
                            is TranscriptResult.Partial -> injector.showPartial(result.text)
                            is TranscriptResult.Final -> injector.commitFinal(result.text)
                            is TranscriptResult.Failure -> message = result.cause.message ?: result.cause.toString()
                            TranscriptResult.NoSpeech, TranscriptResult.WindowTrimmed -> {}
                        }
                    }
            } catch (e: Exception) {
                message = e.message ?: e.toString()
            } finally {
                vad?.close()
                if (this@ParakeetypeInputMethodService.recorder === recorder) {
                    this@ParakeetypeInputMethodService.recorder = null
                    listening = false
                }
            }
        }
    }

    /** The recorder's chunks, through the VAD when there is one; its hangover is drained at the end. */
    private fun audio(recorder: AudioRecorder, vad: VadFilter?): Flow<ShortArray> = flow {
        var endMs = 0L
        recorder.record().collect { chunk ->
            val rms = calculateRms(chunk.samples)
            level = rms
            endMs = chunk.timestampMs + samplesToMs(chunk.samples.size.toLong())
            if (vad == null) emit(chunk.samples) else vad.process(chunk, rms).forEach { emit(it.samples) }
        }
        if (vad != null) drainHangover(vad, endMs).forEach { emit(it.samples) }
    }

    private fun modelMissing() = getString(R.string.model_missing, modelDirectory(this).path)

    @StringRes
    private fun enterLabel(action: EnterAction): Int = when (action) {
        EnterAction.ENTER_KEY -> R.string.enter
        EnterAction.NEWLINE -> R.string.newline
        EnterAction.GO -> R.string.go
        EnterAction.NEXT -> R.string.next
        EnterAction.SEARCH -> R.string.search
        EnterAction.SEND -> R.string.send
        EnterAction.DONE -> R.string.done
    }
}
