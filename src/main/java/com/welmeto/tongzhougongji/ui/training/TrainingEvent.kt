/*
 * Lists the training screen's events; only SelectScene carries data, a scene index.
 */
package com.welmeto.tongzhougongji.ui.training

/**
 * Being sealed, a when over it must cover all six cases.
 */
sealed interface TrainingEvent {
    data class SelectScene(val index: Int) : TrainingEvent
    data object Start : TrainingEvent
    data object AssessmentCompleted : TrainingEvent
    data object UploadCompleted : TrainingEvent
    data object Complete : TrainingEvent
    data object Reset : TrainingEvent
}
