/*
 * Runs a practice session for one entry of TrainingScenes: the user picks a scene tab, starts,
 * then finishes or cancels, and a card below shows controls for the current phase. Every phase
 * change goes through reduceTrainingState via dispatch. The phase is kept as a TrainingPhase name
 * string in a state object that submitRecording also writes. For scenes with speech assessment,
 * reading materials load from AppRepository and microphone permission is requested when missing.
 * WavRecorder captures the reading, and submitRecording runs in a stored Job that the cancel
 * actions stop. Other scenes step straight to Completed and show preset sample scores, and
 * AppSettings switches vibration and spoken phase announcements on or off.
 */
package com.welmeto.tongzhougongji.ui.training

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.welmeto.tongzhougongji.data.AppRepository
import com.welmeto.tongzhougongji.data.audio.WavRecorder
import com.welmeto.tongzhougongji.data.remote.ReadingMaterial
import com.welmeto.tongzhougongji.data.remote.SpeechAssessment
import com.welmeto.tongzhougongji.ui.settings.AppSettings
import com.welmeto.tongzhougongji.ui.theme.brandDarkRed
import com.welmeto.tongzhougongji.ui.theme.brandRed
import com.welmeto.tongzhougongji.ui.theme.pageBackground
import com.welmeto.tongzhougongji.ui.theme.paper
import com.welmeto.tongzhougongji.ui.theme.softRed
import com.welmeto.tongzhougongji.ui.theme.textPrimary
import com.welmeto.tongzhougongji.ui.theme.textSecondary
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Non-capturing button contents come from TrainingScreenSlots.
 */
@Composable
fun TrainingScreen(
    appRepository: AppRepository,
    settings: AppSettings,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on context, so a new Context yields a new recorder; the recorder is given the
    // application context rather than the screen's own context.
    val recorder = remember(context) { WavRecorder(context.applicationContext) }
    // RecorderDisposable supplies the DisposableEffectResult, whose onDispose runs when the screen
    // leaves composition or the recorder instance changes.
    DisposableEffect(recorder) { RecorderDisposable(recorder) }

    // Index into TrainingScenes. It is only written in dispatch from reduceTrainingState's result,
    // which must keep it in range, or the TrainingScenes lookup below throws.
    var sceneIndex by remember { mutableIntStateOf(0) }
    // Holds a TrainingPhase name, the form submitRecording writes.
    val phaseName = remember { mutableStateOf(TrainingPhase.Ready.name) }
    // Filled by submitRecording, which receives this state object; cleared by start, stopAll and
    // the practise-again button.
    val assessment = remember { mutableStateOf<SpeechAssessment?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Holds the running submitRecording coroutine so stopAll and the cancel-assessment button can
    // cancel it; cancelling a Job that already finished has no effect.
    val assessmentJob = remember { mutableStateOf<Job?>(null) }
    // Null means not loaded yet, while an empty list means the load succeeded with no material.
    var materials by remember { mutableStateOf<List<ReadingMaterial>?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Bumped by the reload button; each new value restarts the loading effect below.
    var loadRequest by remember { mutableIntStateOf(0) }

    // valueOf throws IllegalArgumentException if phaseName ever holds a string that is not a
    // TrainingPhase name.
    val state = TrainingState(sceneIndex, TrainingPhase.valueOf(phaseName.value))
    val scene = TrainingScenes[state.selectedSceneIndex]
    // Only the first material is shown and sent for assessment.
    val material = materials?.firstOrNull()

    // Runs on entry and again on each loadRequest change. materials is not reset first, so after a
    // failed first load the retry shows the loading text until the call returns.
    LaunchedEffect(loadRequest) {
        loadError = null
        try {
            materials = appRepository.readingMaterials()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            loadError = error.message ?: "朗读材料加载失败"
        }
    }
    // Restarts on every phase change, but only entering Completed vibrates; on the speech path
    // finishReading has already vibrated once, so reaching Completed later gives a second pulse.
    LaunchedEffect(state.phase) {
        if (state.phase == TrainingPhase.Completed && settings.vibrateOnAssessment) vibrate(context)
    }

    // Reads the phase from its state object, so several events in a row each see the last result.
    fun dispatch(event: TrainingEvent) {
        val next = reduceTrainingState(TrainingState(sceneIndex, TrainingPhase.valueOf(phaseName.value)), event)
        sceneIndex = next.selectedSceneIndex
        // Written back as the enum name, the same form submitRecording receives and writes through
        // phaseName.
        phaseName.value = next.phase.name
    }

    fun startRecording() {
        // If start throws, the message is shown and the phase stays Ready, so the user can retry
        // from the same button.
        try {
            recorder.start()
        } catch (error: Exception) {
            errorMessage.value = error.message ?: "无法开始录音"
            return
        }
        // Reached only after the recorder started, so this path never enters Practicing without a
        // recording under way.
        errorMessage.value = null
        dispatch(TrainingEvent.Start)
        if (settings.vibrateOnAssessment) vibrate(context)
    }

    // The callback runs after the system dialog closes; a denial leaves the phase at Ready with a
    // message under the start button.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording() else errorMessage.value = "需要麦克风权限才能录音"
    }

    // Entry point of the start button. Scenes without assessment skip the recorder and the
    // permission check. Assessment scenes record at once if RECORD_AUDIO is granted, else they ask
    // and continue in the launcher callback.
    fun start() {
        // Drops the previous result so a stale assessment cannot appear for the new attempt.
        assessment.value = null
        if (!scene.supportsSpeechAssessment) {
            errorMessage.value = null
            dispatch(TrainingEvent.Start)
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startRecording()
        } else {
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    // The phase moves on before any upload starts, so the UI leaves Practicing immediately.
    // submitRecording then gets the recorder plus the phase, result and error states to update.
    fun finishReading(materialId: String) {
        dispatch(TrainingEvent.Complete)
        if (settings.vibrateOnAssessment) vibrate(context)
        // Launched in the composition's scope, so leaving the screen cancels it too, not only the
        // cancel buttons.
        assessmentJob.value = scope.launch {
            submitRecording(recorder, appRepository, materialId, scope, phaseName, assessment, errorMessage)
        }
    }

    // Called from the scene tabs before SelectScene, so the old scene's job, recording, result and
    // error are dropped before the new scene shows.
    fun stopAll() {
        assessmentJob.value?.cancel()
        recorder.cancel()
        assessment.value = null
        errorMessage.value = null
    }

    // The whole page scrolls, which keeps long materials and results reachable on small screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each scene is a tab of equal weight; heightIn keeps a 48 dp minimum touch target.
            TrainingScenes.forEachIndexed { index, item ->
                val selected = index == state.selectedSceneIndex
                Text(
                    text = item.name,
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .background(if (selected) brandRed else paper, RoundedCornerShape(12.dp))
                        .selectable(selected = selected, role = Role.Tab, onClick = {
                            stopAll()
                            dispatch(TrainingEvent.SelectScene(index))
                        })
                        .padding(vertical = 12.dp),
                    color = if (selected) paper else textPrimary,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
            }
        }

        Column(modifier = cardModifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Marked as a heading so screen readers can jump straight to the scene title.
            Text(
                text = scene.name,
                modifier = Modifier.semantics { heading() },
                color = brandDarkRed,
                style = MaterialTheme.typography.titleLarge,
            )
            Text(text = scene.task, color = textPrimary)
            Text(text = "训练目标：${scene.target}", color = textSecondary)
        }

        // Only assessment scenes need reading material, so only they show this card.
        if (scene.supportsSpeechAssessment) {
            Column(modifier = cardModifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The order matters: an error wins, then null means still loading, then a loaded
                // but empty list shows the empty text.
                when {
                    loadError != null -> {
                        Text(text = loadError.orEmpty(), color = brandRed)
                        OutlinedButton(
                            onClick = { loadRequest++ },
                            modifier = Modifier.heightIn(min = 48.dp),
                            content = TrainingScreenSlots.reloadLabel,
                        )
                    }
                    materials == null -> Text(text = "正在加载朗读材料…", color = textSecondary)
                    material == null -> Text(text = "暂无朗读材料", color = textSecondary)
                    else -> ReadingMaterialText(material)
                }
            }
        }

        Column(modifier = cardModifier, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                text = "当前状态：${phaseLabel(state.phase, scene)}",
                // The live region makes screen readers announce each phase change.
                modifier = if (settings.announceAssessmentProgress) {
                    Modifier.semantics { liveRegion = LiveRegionMode.Polite }
                } else Modifier,
                color = textSecondary,
            )
            when (state.phase) {
                TrainingPhase.Ready -> {
                    errorMessage.value?.let { Text(text = it, color = brandRed) }
                    // Example: an assessment scene whose materials are still null keeps this
                    // button disabled, while a scene without assessment is always enabled.
                    Button(
                        onClick = { start() },
                        enabled = !scene.supportsSpeechAssessment || material != null,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = brandRed),
                    ) {
                        Text(text = "开始${scene.name}")
                    }
                }
                TrainingPhase.Practicing -> {
                    WaveBars()
                    if (scene.supportsSpeechAssessment) {
                        // This button has no enabled guard, so material is checked again; with no
                        // material a tap does nothing.
                        Button(
                            onClick = { material?.let { finishReading(it.id) } },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = brandRed),
                            content = TrainingScreenSlots.finishReadingLabel,
                        )
                        // Stops the recorder and returns to Ready through Reset without submitting
                        // anything.
                        OutlinedButton(
                            onClick = {
                                recorder.cancel()
                                dispatch(TrainingEvent.Reset)
                                if (settings.vibrateOnAssessment) vibrate(context)
                            },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                            content = TrainingScreenSlots.cancelReadingLabel,
                        )
                    } else {
                        // Without speech assessment the pipeline has nothing to wait for, so the
                        // phases pass straight through to Completed.
                        Button(
                            onClick = {
                                dispatch(TrainingEvent.Complete)
                                dispatch(TrainingEvent.UploadCompleted)
                                dispatch(TrainingEvent.AssessmentCompleted)
                            },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = brandRed),
                        ) {
                            Text(text = "完成${scene.name}")
                        }
                    }
                }
                // Cancels the submitRecording job and resets the phase, during either the upload
                // or the evaluation step.
                TrainingPhase.Uploading, TrainingPhase.Evaluating -> OutlinedButton(
                    onClick = {
                        assessmentJob.value?.cancel()
                        dispatch(TrainingEvent.Reset)
                    },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    content = TrainingScreenSlots.cancelAssessmentLabel,
                )
                TrainingPhase.Completed -> {
                    val result = assessment.value
                    // For assessment scenes nothing appears above the button while the result is
                    // null; other scenes always show the preset sample.
                    if (scene.supportsSpeechAssessment) result?.let { AssessmentResult(it) } else PresetResult()
                    // Clears the result and resets to Ready for another attempt in the same scene.
                    Button(
                        onClick = {
                            assessment.value = null
                            dispatch(TrainingEvent.Reset)
                        },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = brandRed),
                        content = TrainingScreenSlots.practiseAgainLabel,
                    )
                }
            }
        }
    }
}

/**
 * Shared by every card. Background comes before padding in the chain, so the 16 dp padding sits
 * inside the rounded paper background.
 */
private val cardModifier = Modifier
    .fillMaxWidth()
    .background(paper, RoundedCornerShape(18.dp))
    .padding(16.dp)

/**
 * Practicing and Completed wording depends on whether the scene records speech; the other phases
 * read the same for every scene.
 */
private fun phaseLabel(phase: TrainingPhase, scene: TrainingScene): String = when (phase) {
    TrainingPhase.Ready -> "准备开始"
    TrainingPhase.Practicing -> if (scene.supportsSpeechAssessment) "正在录音" else "正在练习"
    TrainingPhase.Uploading -> "正在上传录音"
    TrainingPhase.Evaluating -> "正在评测"
    TrainingPhase.Completed -> if (scene.supportsSpeechAssessment) "评测完成" else "练习完成"
}

/**
 * Emits four Text nodes directly into the caller's Column, which provides their spacing.
 */
@Composable
private fun ReadingMaterialText(material: ReadingMaterial) {
    Text(
        text = material.title,
        color = textPrimary,
        style = MaterialTheme.typography.titleMedium,
    )
    // Example: author A, category B and difficulty C render as "A · B · C".
    Text(text = "${material.author} · ${material.category} · ${material.difficulty}", color = textSecondary)
    Text(
        text = material.content,
        modifier = Modifier.fillMaxWidth().background(softRed, RoundedCornerShape(12.dp)).padding(12.dp),
        color = textPrimary,
        style = MaterialTheme.typography.bodyLarge,
    )
    Text(text = "朗读提示：${material.readingTip}", color = textSecondary)
}

/**
 * Decorative bars with a single content description on the whole row, so screen readers announce
 * the waveform once rather than per bar.
 */
@Composable
private fun WaveBars() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(100.dp)
            .semantics { contentDescription = "声音波形" },
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each value in TrainingWaveBars becomes one bar's height in dp; the bars are 6 dp wide,
        // and a 50 percent corner radius gives them rounded ends.
        TrainingWaveBars.forEach { height ->
            Box(Modifier.width(6.dp).height(height.dp).background(brandRed, RoundedCornerShape(50)))
        }
    }
}

@Composable
private fun AssessmentResult(result: SpeechAssessment) {
    // The total is rounded to a whole number, e.g. 86.5 shows as 87.
    ScoreLine(total = result.totalScore.roundToInt())
    // Null scores are dropped. Example: accuracy 87.6, fluency null and tone 90.2, with the rest
    // null, give "准确度 88 · 声调 90".
    val dimensions = listOf(
        "准确度" to result.accuracyScore,
        "流利度" to result.fluencyScore,
        "完整度" to result.integrityScore,
        "声韵母" to result.phoneScore,
        "声调" to result.toneScore,
        "情感" to result.emotionScore,
    ).mapNotNull { (label, score) -> score?.let { "$label ${it.roundToInt()}" } }
    if (dimensions.isNotEmpty()) Text(text = dimensions.joinToString(" · "), color = textPrimary)
    // A rejected attempt adds this notice, but the scores above are still shown.
    if (result.rejected) {
        Text(text = "本次录音未通过评测，请对照文本清晰地重新朗读。", color = brandRed)
    }
    if (result.issues.isNotEmpty()) {
        Text(text = "需要注意", color = textPrimary, fontWeight = FontWeight.Bold)
        // Each issue shows its quoted text followed by its message.
        result.issues.forEach { Text(text = "「${it.content}」${it.message}", color = textSecondary) }
    }
    result.feedback.forEach { Text(text = it, color = textPrimary) }
}

/**
 * Fixed sample content for scenes without speech assessment; nothing here depends on the user's
 * attempt.
 */
@Composable
private fun PresetResult() {
    Text(text = "该场景暂未接入语音评测，以下为示例评分。", color = textSecondary)
    ScoreLine(total = PresetTrainingScore.total)
    Text(
        text = "准确度 ${PresetTrainingScore.accuracy} · 流畅度 ${PresetTrainingScore.fluency} · " +
            "情感 ${PresetTrainingScore.emotion} · 节奏 ${PresetTrainingScore.rhythm}",
        color = textPrimary,
    )
    TrainingFeedbackItems.forEach {
        Text(text = it.title, color = textPrimary, fontWeight = FontWeight.Bold)
        Text(text = it.description, color = textSecondary)
    }
    Text(text = "课后练习", color = textPrimary, fontWeight = FontWeight.Bold)
    // Numbering starts at 1, so the first task shows as "1. " followed by its text.
    TrainingHomework.forEachIndexed { index, task -> Text(text = "${index + 1}. $task", color = textSecondary) }
    // Steps are joined with arrows; for example, three steps give "a → b → c".
    Text(text = "评测流程：${TrainingPipelineSteps.joinToString(" → ")}", color = textSecondary)
}

@Composable
private fun ScoreLine(total: Int) {
    Text(
        text = "总分 $total",
        color = brandRed,
        style = MaterialTheme.typography.headlineMedium,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * On Android 12 (API 31, S) and later the vibrator comes from VibratorManager, and older versions
 * use the deprecated VIBRATOR_SERVICE. A missing service leaves vibrator null, and nothing
 * happens.
 */
private fun vibrate(context: Context) {
    val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        context.getSystemService(VibratorManager::class.java)?.defaultVibrator
    } else {
        @Suppress("DEPRECATION")
        context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }
    // One 60 ms pulse at the device's default strength.
    vibrator?.vibrate(VibrationEffect.createOneShot(60, VibrationEffect.DEFAULT_AMPLITUDE))
}
