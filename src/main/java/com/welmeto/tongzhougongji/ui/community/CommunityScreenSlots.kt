/*
 * Holds fixed Text lambdas for label slots, each kept as a val on an object, so it is built once
 * on first access and the same instance is handed out each time it is read. Lambdas with a
 * RowScope receiver can go only into slots whose content runs in a Row scope; those without one
 * fit any plain composable slot. Colors come from the theme values brandRed and textSecondary, and
 * all text is fixed in code.
 */
package com.welmeto.tongzhougongji.ui.community

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.welmeto.tongzhougongji.ui.theme.brandRed
import com.welmeto.tongzhougongji.ui.theme.textSecondary

// Shared, non-capturing composable lambdas used by CommunityScreen (buttons, labels, placeholders).
internal object CommunityScreenSlots {
    /**
     * Each block reads no outer state, so one shared instance serves every recomposition.
     */
    internal val refreshLabel: @Composable RowScope.() -> Unit = {
        Text("刷新", color = brandRed)
    }

    /**
     * Shares brandRed with refreshLabel and closeLabel, so these three are the only labels here
     * drawn in the brand color.
     */
    internal val applyLabel: @Composable RowScope.() -> Unit = {
        Text("申请", color = brandRed)
    }

    /**
     * Without a RowScope receiver, this fits slots that provide no scope.
     */
    internal val contactNameLabel: @Composable () -> Unit = {
        Text("监护人或教师姓名")
    }

    internal val contactInfoLabel: @Composable () -> Unit = {
        Text("核实联系方式")
    }

    /**
     * Unlike the field labels just above it, this one takes a RowScope receiver, so it fits only a
     * slot that supplies that scope.
     */
    internal val submitApplicationLabel: @Composable RowScope.() -> Unit = {
        Text("提交申请")
    }

    internal val workTitleLabel: @Composable () -> Unit = {
        Text("作品标题")
    }

    internal val workDescriptionLabel: @Composable () -> Unit = {
        Text("作品简介（可选）")
    }

    internal val recordAudioLabel: @Composable RowScope.() -> Unit = {
        Text("系统录音")
    }

    internal val pickAudioLabel: @Composable RowScope.() -> Unit = {
        Text("选择音频")
    }

    internal val playWorkLabel: @Composable RowScope.() -> Unit = {
        Text("播放作品")
    }

    /**
     * Uses textSecondary instead of brandRed, so the report action is drawn in the muted theme
     * color.
     */
    internal val reportWorkLabel: @Composable RowScope.() -> Unit = {
        Text("举报", color = textSecondary)
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text("关闭", color = brandRed)
    }

    /**
     * This has the same text as playWorkLabel; the detail view's play button has its own.
     */
    internal val playWorkDetailLabel: @Composable RowScope.() -> Unit = {
        Text("播放作品")
    }

    internal val commentDraftLabel: @Composable () -> Unit = {
        Text("写一句友善评论")
    }

    internal val sendCommentLabel: @Composable RowScope.() -> Unit = {
        Text("发送评论")
    }

    /**
     * The only label here with an explicit fontSize; the others take their size from the current
     * text style.
     */
    internal val reportCommentLabel: @Composable RowScope.() -> Unit = {
        Text("举报评论", color = textSecondary, fontSize = 11.sp)
    }

    internal val submitReportLabel: @Composable () -> Unit = {
        Text("提交举报")
    }

    internal val reportReasonLabel: @Composable () -> Unit = {
        Text("请简要说明原因")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val publishWorkLabel: @Composable RowScope.() -> Unit = {
        Text("提交")
    }
}
