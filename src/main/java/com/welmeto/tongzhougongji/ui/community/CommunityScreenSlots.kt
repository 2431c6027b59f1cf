package com.welmeto.tongzhougongji.ui.community

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.welmeto.tongzhougongji.ui.theme.brandRed
import com.welmeto.tongzhougongji.ui.theme.textSecondary

// Shared, non-capturing composable lambdas used by CommunityScreen (buttons, labels, placeholders).
internal object `ComposableSingletons$CommunityScreenKt` {
    /**
     * Each block reads no outer state, so one shared instance serves every recomposition; the
     * number in each name stays unique in this object.
     */
    internal val `lambda$619414801`: @Composable RowScope.() -> Unit = {
        Text("刷新", color = brandRed)
    }

    internal val `lambda$122041664`: @Composable RowScope.() -> Unit = {
        Text("申请", color = brandRed)
    }

    /**
     * Without a RowScope receiver, this fits slots that provide no scope.
     */
    internal val `lambda$1671898585`: @Composable () -> Unit = {
        Text("监护人或教师姓名")
    }

    internal val `lambda$_864467888`: @Composable () -> Unit = {
        Text("核实联系方式")
    }

    internal val `lambda$580346415`: @Composable RowScope.() -> Unit = {
        Text("提交申请")
    }

    internal val `lambda$_1822907085`: @Composable () -> Unit = {
        Text("作品标题")
    }

    internal val `lambda$_2033652964`: @Composable () -> Unit = {
        Text("作品简介（可选）")
    }

    internal val `lambda$1230426208`: @Composable RowScope.() -> Unit = {
        Text("系统录音")
    }

    internal val `lambda$_1117981111`: @Composable RowScope.() -> Unit = {
        Text("选择音频")
    }

    internal val `lambda$_1722752266`: @Composable RowScope.() -> Unit = {
        Text("播放作品")
    }

    internal val `lambda$_767432746`: @Composable RowScope.() -> Unit = {
        Text("举报", color = textSecondary)
    }

    internal val `lambda$1250604253`: @Composable RowScope.() -> Unit = {
        Text("关闭", color = brandRed)
    }

    /**
     * This has the same text as `lambda$_1722752266` but its own instance and key, so each call
     * site keeps a separate group. Sharing one instance would also mean sharing one key.
     */
    internal val `lambda$_299264593`: @Composable RowScope.() -> Unit = {
        Text("播放作品")
    }

    internal val `lambda$562215219`: @Composable () -> Unit = {
        Text("写一句友善评论")
    }

    internal val `lambda$_1867791075`: @Composable RowScope.() -> Unit = {
        Text("发送评论")
    }

    /**
     * This is the only lambda here with an explicit font size (11.sp), so the comment report
     * action renders smaller than the other labels.
     */
    internal val `lambda$151614270`: @Composable RowScope.() -> Unit = {
        Text("举报评论", color = textSecondary, fontSize = (11.sp))
    }

    internal val `lambda$_448873945`: @Composable () -> Unit = {
        Text("提交举报")
    }

    internal val `lambda$_1097889940`: @Composable () -> Unit = {
        Text("请简要说明原因")
    }

    internal val `lambda$_383595636`: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val `lambda$_1297202757`: @Composable RowScope.() -> Unit = {
        Text("提交")
    }
}
