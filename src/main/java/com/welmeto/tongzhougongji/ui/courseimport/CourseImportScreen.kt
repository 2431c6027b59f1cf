/*
 * Lets the user pick a course CSV document, reads and validates it into a preview, and saves the
 * valid courses once the user confirms. CourseImportRoute owns the single CourseImportUiState and
 * moves it from Idle to Loading, then to Preview or Error; confirming moves Preview to Saving,
 * which ends either by navigating back or by returning to Preview with a save error.
 * CourseImportScreen holds no import state of its own except the confirm-dialog flag and the
 * document launcher, and draws one content block per state. The remaining private composables are
 * shared cards, titles and buttons used by those blocks.
 */
package com.welmeto.tongzhougongji.ui.courseimport

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welmeto.tongzhougongji.data.course.Course
import com.welmeto.tongzhougongji.data.course.CourseFileReadException
import com.welmeto.tongzhougongji.data.course.CourseRepository
import com.welmeto.tongzhougongji.data.course.CourseValidationError
import com.welmeto.tongzhougongji.data.course.courseCategories
import com.welmeto.tongzhougongji.ui.theme.brandDarkRed
import com.welmeto.tongzhougongji.ui.theme.brandRed
import com.welmeto.tongzhougongji.ui.theme.paper
import com.welmeto.tongzhougongji.ui.theme.pageBackground
import com.welmeto.tongzhougongji.ui.theme.softRed
import com.welmeto.tongzhougongji.ui.theme.textPrimary
import com.welmeto.tongzhougongji.ui.theme.textSecondary

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun CourseImportRoute(
    courseRepository: CourseRepository,
    onBack: () -> Unit,
    onImportSucceeded: () -> Unit
) {
    val context = LocalContext.current
    val contentResolver = context.contentResolver
    // The reader is rebuilt only when the content resolver changes, while the processor and state
    // live across recompositions; plain remember does not keep the state through a configuration
    // change, so a rotation starts over at Idle.
    val reader = remember(contentResolver) { CourseFileReader(contentResolver) }
    val processor = remember { CourseImportProcessor() }
    val scope = rememberCoroutineScope()
    val uiState = remember { mutableStateOf<CourseImportUiState>(CourseImportUiState.Idle) }

    // Back is always intercepted; it is ignored while saving is in progress.
    BackHandler {
        if (uiState.value !is CourseImportUiState.Saving) onBack()
    }

    // The top bar's back button gets the same saving check through backEnabled, so both back paths
    // stay blocked during a save.
    CourseImportScreen(
        state = uiState.value,
        onBack = onBack,
        onFileSelected = { uri ->
            uiState.value = CourseImportUiState.Loading
            scope.launch {
                // The value of the whole try expression becomes the new state: a Preview from the
                // processor on success, or an Error from one of the catch branches.
                uiState.value = try {
                    // Only the document read is moved to the IO dispatcher, because content
                    // resolver access can block; process then runs back on the scope's own
                    // dispatcher.
                    val document = withContext(Dispatchers.IO) {
                        reader.read(uri)
                    }
                    processor.process(
                        file = document.metadata,
                        text = document.text
                    )
                } catch (exception: CancellationException) {
                    // Cancellation is rethrown so that leaving the composition stops the job
                    // instead of being shown as a read error by the generic catch below.
                    throw exception
                } catch (exception: CourseFileReadException) {
                    // A read exception without a message falls back to the same generic text used
                    // for every other failure.
                    CourseImportUiState.Error(exception.message ?: "课程文件读取失败，请重新选择")
                } catch (_: Exception) {
                    CourseImportUiState.Error("课程文件读取失败，请重新选择")
                }
            }
        },
        onConfirmImport = {
            val preview = uiState.value as? CourseImportUiState.Preview ?: return@CourseImportScreen
            if (preview.validCourses.isEmpty()) return@CourseImportScreen

            uiState.value = CourseImportUiState.Saving(preview)
            scope.launch {
                // This is reached only from a Preview with at least one valid course, and the
                // state is already Saving here. That hides the confirm button and dialog, so
                // repeated taps cannot start a second save.
                try {
                    courseRepository.saveCourses(preview.validCourses)
                    // The success callback runs before onBack, so the caller is told about the
                    // import before this screen is left.
                    onImportSucceeded()
                    onBack()
                } catch (exception: CancellationException) {
                    throw exception
                } catch (_: Exception) {
                    // A failed save returns to the same preview with saveError set, which shows
                    // the message and re-enables the confirm button so the user can retry.
                    uiState.value = preview.copy(saveError = "课程保存失败，请重试")
                }
            }
        }
    )
}

@Composable
internal fun CourseImportScreen(
    state: CourseImportUiState,
    onBack: () -> Unit,
    onFileSelected: (Uri) -> Unit,
    onConfirmImport: () -> Unit
) {
    // The picker returns null when the user cancels; in that case nothing is called and the
    // current state stays as it is.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) onFileSelected(uri)
    }
    // The dialog flag lives only in this composable, so opening or closing the dialog never
    // changes the route's state.
    val showConfirmDialog = remember { mutableStateOf(false) }
    // Saving carries the preview it came from, so both states give the dialog guard a non-null
    // preview. Every other state gives null.
    val preview = when (state) {
        is CourseImportUiState.Preview -> state
        is CourseImportUiState.Saving -> state.preview
        else -> null
    }

    fun launchFilePicker() {
        // The MIME type list is passed as an array because OpenDocument takes the accepted types
        // that way.
        launcher.launch(SupportedCsvMimeTypes.toTypedArray())
    }

    Column(Modifier.fillMaxSize().background(pageBackground).statusBarsPadding().navigationBarsPadding()) {
        ImportTopBar(onBack = onBack, backEnabled = state !is CourseImportUiState.Saving)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            when (state) {
                // Saving reuses PreviewContent with no-op callbacks and saving = true, which
                // replaces the buttons with a progress card.
                CourseImportUiState.Idle -> IdleContent(onChooseFile = ::launchFilePicker)
                CourseImportUiState.Loading -> LoadingContent()
                is CourseImportUiState.Preview -> PreviewContent(
                    preview = state,
                    saving = false,
                    onChooseFile = ::launchFilePicker,
                    onConfirm = { showConfirmDialog.value = true }
                )
                is CourseImportUiState.Saving -> PreviewContent(
                    preview = state.preview,
                    saving = true,
                    onChooseFile = {},
                    onConfirm = {}
                )
                is CourseImportUiState.Error -> ErrorContent(
                    message = state.message,
                    onChooseFile = ::launchFilePicker
                )
            }
        }
    }

    // The dialog needs all three conditions. Once the state turns to Saving it is hidden even if
    // the flag were still true.
    if (showConfirmDialog.value && preview != null && state !is CourseImportUiState.Saving) {
        AlertDialog(
            onDismissRequest = { showConfirmDialog.value = false },
            title = {
                Text(
                    "确认导入课程",
                    color = brandDarkRed,
                    fontWeight = FontWeight.Black
                )
            },
            text = {
                Text(
                    "确认后将导入有效课程，错误数据不会写入。",
                    color = textPrimary
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    showConfirmDialog.value = false
                    onConfirmImport()
                }) {
                    // Pressing confirm clears the flag before calling onConfirmImport, so the
                    // dialog is already closed when the state switches to Saving.
                    Text("确认导入", color = brandRed, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { showConfirmDialog.value = false }) {
                    Text("取消", color = textSecondary)
                }
            }
        )
    }
}

@Composable
private fun ImportTopBar(onBack: () -> Unit, backEnabled: Boolean) {
    Row(
        Modifier.fillMaxWidth().background(paper).padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TextButton(onClick = onBack, enabled = backEnabled) {
            Text("返回", color = if (backEnabled) brandRed else textSecondary)
        }
        Text(
            text = "导入课程",
            color = brandDarkRed,
            fontSize = 20.sp,
            fontWeight = FontWeight.Black,
            modifier = Modifier.semantics { heading() }
        )
    }
}

@Composable
private fun IdleContent(onChooseFile: () -> Unit) {
    FileFormatCard()
    PrimaryImportButton(text = "选择课程文件", onClick = onChooseFile)
}

@Composable
private fun FileFormatCard() {
    // The card's content is the formatSection composable lambda, passed as it is without adding
    // children of its own.
    ImportCard(content = formatSection)
}

@Composable
private fun LoadingContent() {
    ImportCard(horizontal = Alignment.CenterHorizontally) {
        CircularProgressIndicator(color = brandRed)
        Text("正在读取课程文件…", color = textSecondary)
    }
}

@Composable
private fun PreviewContent(
    preview: CourseImportUiState.Preview,
    saving: Boolean,
    onChooseFile: () -> Unit,
    onConfirm: () -> Unit
) {
    ImportCard {
        SectionTitle("文件信息")
        // The document may not report a display name, so a placeholder is shown instead.
        Text(preview.file.displayName ?: "未获取到文件名", color = textPrimary, fontWeight = FontWeight.Bold)
        // The size line is shown only when formatFileSize returns a non-null string for the
        // reported size.
        formatFileSize(preview.file.sizeBytes)?.let { Text("文件大小：$it", color = textSecondary) }
    }
    ImportCard {
        SectionTitle("导入统计")
        // The statistics show three numbers taken as they are: preview.total, the size of
        // validCourses and the size of errors.
        Text("总数据行数：${preview.total}", color = textPrimary)
        Text("有效课程数：${preview.validCourses.size}", color = textPrimary)
        Text("错误数：${preview.errors.size}", color = textPrimary)
    }
    // Each detail card appears only when its list has entries, so a file that is all errors shows
    // no course preview card.
    if (preview.validCourses.isNotEmpty()) {
        ImportCard {
            SectionTitle("有效课程预览")
            preview.validCourses.forEach { CoursePreview(it) }
        }
    }
    if (preview.errors.isNotEmpty()) {
        ImportCard {
            SectionTitle("需要修正的内容")
            preview.errors.forEach { ValidationErrorText(it) }
        }
    }
    preview.saveError?.let {
        Text(
            text = it,
            color = brandRed,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
                .fillMaxWidth()
                .background(paper, RoundedCornerShape(14.dp))
                .padding(14.dp)
        )
    }
    if (saving) {
        ImportCard(horizontal = Alignment.CenterHorizontally) {
            CircularProgressIndicator(color = brandRed)
            Text("正在保存课程…", color = textSecondary)
        }
    } else {
        OutlinedButton(
            onClick = onChooseFile,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("重新选择课程文件", color = brandRed)
        }
        // The confirm button has the same non-empty check that the route's confirm handler repeats
        // before saving.
        Button(
            onClick = onConfirm,
            enabled = preview.validCourses.isNotEmpty(),
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = brandRed)
        ) {
            Text("确认导入", fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun CoursePreview(course: Course) {
    // The stored category value is looked up in courseCategories to get its label. A value with no
    // match is shown raw, for example a category "x" with no entry displays as "x".
    val categoryLabel = courseCategories.find { it.value == course.category }?.label ?: course.category
    Column(
        Modifier.fillMaxWidth().background(softRed, RoundedCornerShape(12.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(course.name, color = brandDarkRed, fontWeight = FontWeight.Black)
        Text(
            text = "教师：${course.teacher} · 分类：$categoryLabel · 等级：${course.level.ifBlank { "未设置" }}",
            color = textSecondary
        )
    }
}

@Composable
private fun ValidationErrorText(error: CourseValidationError) {
    Text(
        text = "第 ${error.row} 行：${error.message}",
        color = brandRed,
        fontWeight = FontWeight.Medium,
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFFFF0F0), RoundedCornerShape(10.dp))
            .padding(11.dp)
    )
}

@Composable
private fun ErrorContent(message: String, onChooseFile: () -> Unit) {
    // This card shows the message stored in the Error state, followed by a fixed hint to check the
    // file format.
    ImportCard {
        SectionTitle("导入失败")
        Text(message, color = brandRed, fontWeight = FontWeight.Bold)
        Text("请检查文件格式后重新选择。", color = textSecondary)
    }
    // Choosing a new file from here calls the same launcher, and a picked document sends the state
    // back to Loading.
    PrimaryImportButton(text = "重新选择课程文件", onClick = onChooseFile)
}

@Composable
private fun PrimaryImportButton(text: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = brandRed)
    ) {
        // The text is bold, and the container colour matches the confirm button in PreviewContent.
        Text(text, fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun SectionTitle(text: String) {
    // The heading semantics let screen readers move between section titles.
    Text(
        text = text,
        color = brandDarkRed,
        fontSize = 18.sp,
        fontWeight = FontWeight.Black,
        modifier = Modifier.semantics { heading() }
    )
}

@Composable
private fun ImportCard(
    horizontal: Alignment.Horizontal = Alignment.Start,
    content: @Composable ColumnScope.() -> Unit
) {
    // Every card shares this rounded paper background, padding and 10 dp spacing. Only the
    // horizontal alignment can be changed, and the loading and saving cards centre their spinner
    // this way.
    Column(
        Modifier.fillMaxWidth().background(paper, RoundedCornerShape(17.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = horizontal,
        content = content
    )
}
