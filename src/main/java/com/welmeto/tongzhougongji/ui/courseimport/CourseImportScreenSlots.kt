/*
 * Supplies stateless composable slot lambdas for the course import screen: button labels with a
 * RowScope receiver, stacked content with ColumnScope, and receiver-less dialog text. Each one's
 * receiver type must match the slot it fills.
 */
package com.welmeto.tongzhougongji.ui.courseimport

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welmeto.tongzhougongji.ui.theme.brandRed
import com.welmeto.tongzhougongji.ui.theme.softRed
import com.welmeto.tongzhougongji.ui.theme.textSecondary

/**
 * Coloured brandRed, unlike cancelLabel, so continuing reads as the emphasised choice.
 */
internal val continueImportLabel: @Composable RowScope.() -> Unit = { Text("继续导入", color = brandRed) }

internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }

internal val confirmImportLabel: @Composable () -> Unit = { Text("确认导入") }

/**
 * Warns that importing replaces the current course list rather than merging into it.
 */
internal val replaceWarning: @Composable () -> Unit = { Text("导入后将替换当前课程列表，是否继续？") }

/**
 * Describes the accepted CSV: UTF-8 only, a header row first, the six columns in the highlighted
 * box, focus values split by '|', and progress fixed at 0.
 */
internal val formatSection: @Composable ColumnScope.() -> Unit = { SectionTitle("文件格式说明")
Text("仅支持 UTF-8 CSV，第一行为表头。", color = textSecondary)
Text(
    text = "name,category,teacher,level,desc,focus",
    modifier = Modifier.fillMaxWidth().background(softRed, RoundedCornerShape(10.dp)).padding(12.dp),
    color = brandRed,
    fontSize = 13.sp,
    fontWeight = FontWeight.Bold,
)
Text("focus 使用英文 | 分隔；导入课程的 progress 固定为 0。", color = textSecondary, fontSize = 13.sp) }

/**
 * Differs from savingProgress only in its message, which covers parsing and validation.
 */
internal val parsingProgress: @Composable ColumnScope.() -> Unit = { CircularProgressIndicator(color = brandRed)
Text("正在解析并校验 CSV 内容，请稍候。", color = textSecondary) }

internal val savingProgress: @Composable ColumnScope.() -> Unit = { CircularProgressIndicator(color = brandRed)
Text("正在保存课程，请稍候。", color = textSecondary) }

internal val reselectFileLabel: @Composable RowScope.() -> Unit = { Text("重新选择文件") }

/**
 * Same wording as confirmImportLabel but bold and RowScope-typed, so it suits button content.
 */
internal val confirmImportButtonLabel: @Composable RowScope.() -> Unit = { Text("确认导入", fontWeight = FontWeight.Bold) }
