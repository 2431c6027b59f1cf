/*
 * Runs a training session through a fixed sequence of phases and supplies the preset scenes,
 * score, feedback and homework it displays. reduceTrainingState returns a new state for each
 * event. Complete, UploadCompleted and AssessmentCompleted advance only from their expected phase,
 * so an event that arrives out of order leaves the state unchanged.
 */
package com.welmeto.tongzhougongji.ui.training

fun reduceTrainingState(state: TrainingState, event: TrainingEvent): TrainingState = when (event) {
    is TrainingEvent.SelectScene -> state.copy(event.index, TrainingPhase.Ready)
    TrainingEvent.Start -> state.copy(phase = TrainingPhase.Practicing)
    // Start moves to Practicing from any phase, but Complete arriving while Ready returns the same
    // state, so Uploading is reachable only after Start.
    TrainingEvent.Complete -> if (state.phase == TrainingPhase.Practicing) {
        state.copy(phase = TrainingPhase.Uploading)
    } else state
    TrainingEvent.UploadCompleted -> if (state.phase == TrainingPhase.Uploading) {
        state.copy(phase = TrainingPhase.Evaluating)
    } else state
    TrainingEvent.AssessmentCompleted -> if (state.phase == TrainingPhase.Evaluating) {
        state.copy(phase = TrainingPhase.Completed)
    } else state
    // Returns to Ready from any phase, even mid-upload; copy keeps every other field.
    TrainingEvent.Reset -> state.copy(phase = TrainingPhase.Ready)
}

val TrainingScenes = listOf(
    TrainingScene(
        name = "播音朗读",
        task = "请用自然、清晰、温柔的语气朗读下方文本。",
        target = "训练发音清晰度、自然停顿和语速稳定性。",
        supportsSpeechAssessment = true,
    ),
    TrainingScene(
        name = "一分钟演讲",
        task = "请围绕“我最喜欢的一件事”进行一分钟表达，注意开头清楚、内容完整、结尾自然。",
        target = "训练表达结构、语言流畅度和自信表达。",
    ),
    TrainingScene(
        name = "角色配音",
        task = "请用开心、惊讶、坚定三种情绪模仿同一句台词，感受声音变化。",
        target = "训练角色代入、情绪切换和声音塑造。",
    ),
)

val TrainingWaveBars = listOf(42, 76, 58, 92, 46, 70, 86, 52, 78, 60, 96, 48, 72, 88, 54, 68)

val PresetTrainingScore = TrainingScore(total = 86, accuracy = 88, fluency = 82, emotion = 79, rhythm = 84)

val TrainingFeedbackItems = listOf(
    TrainingFeedback("优点", "整体朗读完整，发音较清晰，能够按照文本完成表达。"),
    TrainingFeedback("需要提升", "语速略快，句子之间停顿不够明显，情感表达还可以更自然。"),
    TrainingFeedback("下一步建议", "建议先慢读一遍，再用自然语气朗读一遍，最后加入情绪变化进行第三遍训练。"),
)

val TrainingHomework = listOf(
    "用较慢语速朗读同一段文字 2 遍。",
    "在每个句号后停顿 1 秒，感受句子边界。",
    "选择开心、平静、坚定三种语气各录一次。",
)

val TrainingPipelineSteps = listOf(
    "Audio Capture",
    "ASR Transcription",
    "Feature Extract",
    "Score Model",
    "LLM Feedback",
    "Homework Generate",
)
