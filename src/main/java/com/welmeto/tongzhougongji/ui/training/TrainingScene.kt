/*
 * One practice scene; speech assessment support defaults to off.
 */
package com.welmeto.tongzhougongji.ui.training

data class TrainingScene(
    val name: String,
    val task: String,
    val target: String,
    val supportsSpeechAssessment: Boolean = false,
)
