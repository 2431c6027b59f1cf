/*
 * Holds the selected scene index and phase, which default to 0 and Ready.
 */
package com.welmeto.tongzhougongji.ui.training

data class TrainingState(
    val selectedSceneIndex: Int = 0,
    val phase: TrainingPhase = TrainingPhase.Ready
)
