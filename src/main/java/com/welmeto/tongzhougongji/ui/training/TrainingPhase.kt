/*
 * Ordered session stages, which reduceTrainingState advances from Ready to Completed.
 */
package com.welmeto.tongzhougongji.ui.training

enum class TrainingPhase { Ready, Practicing, Uploading, Evaluating, Completed }
