package com.welmeto.tongzhougongji.ui.community

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.sp
import com.welmeto.tongzhougongji.ui.theme.brandRed
import com.welmeto.tongzhougongji.ui.theme.textSecondary

// Shared, non-capturing composable lambdas used by CommunityScreen (buttons, labels, placeholders).
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$CommunityScreenKt` {
    /**
     * Each block is already a keyed, untracked composable lambda of the compiler's, which
     * composableLambdaInstance (AsComposable.kt) hands back as it is; the integer and false key
     * only a block that is not one yet.
     */
    internal val `lambda$619414801`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        619414801,
        false,
        @Composable { _: RowScope ->
            Text("刷新", color = brandRed)
        }
    ).let { asComposable(it) }

    internal val `lambda$122041664`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(122041664, false,
        @Composable { _: RowScope ->
            Text("申请", color = brandRed)
        }).let { asComposable(it) }

    /**
     * Without a RowScope receiver, this takes only the Composer and the change-bits Int, so it
     * fits slots that provide no scope.
     */
    internal val `lambda$1671898585`: Function2<Composer, Int, Unit> = composableLambdaInstance(1671898585, false,
        @Composable {
            Text("监护人或教师姓名")
        }) as Function2<Composer, Int, Unit>

    internal val `lambda$_864467888`: Function2<Composer, Int, Unit> = composableLambdaInstance(-864467888, false,
        @Composable {
            Text("核实联系方式")
        }) as Function2<Composer, Int, Unit>

    internal val `lambda$580346415`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(580346415, false,
        @Composable { _: RowScope ->
            Text("提交申请")
        }).let { asComposable(it) }

    internal val `lambda$_1822907085`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1822907085, false,
        @Composable {
            Text("作品标题")
        }) as Function2<Composer, Int, Unit>

    internal val `lambda$_2033652964`: Function2<Composer, Int, Unit> = composableLambdaInstance(-2033652964, false,
        @Composable {
            Text("作品简介（可选）")
        }) as Function2<Composer, Int, Unit>

    internal val `lambda$1230426208`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1230426208, false,
        @Composable { _: RowScope ->
            Text("系统录音")
        }).let { asComposable(it) }

    internal val `lambda$_1117981111`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1117981111, false,
        @Composable { _: RowScope ->
            Text("选择音频")
        }).let { asComposable(it) }

    internal val `lambda$_1722752266`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1722752266, false,
        @Composable { _: RowScope ->
            Text("播放作品")
        }).let { asComposable(it) }

    internal val `lambda$_767432746`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-767432746, false,
        @Composable { _: RowScope ->
            Text("举报", color = textSecondary)
        }).let { asComposable(it) }

    internal val `lambda$1250604253`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1250604253, false,
        @Composable { _: RowScope ->
            Text("关闭", color = brandRed)
        }).let { asComposable(it) }

    /**
     * This has the same text as `lambda$_1722752266` but its own instance and key, so each call
     * site keeps a separate group. Sharing one instance would also mean sharing one key.
     */
    internal val `lambda$_299264593`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-299264593, false,
        @Composable { _: RowScope ->
            Text("播放作品")
        }).let { asComposable(it) }

    internal val `lambda$562215219`: Function2<Composer, Int, Unit> = composableLambdaInstance(562215219, false,
        @Composable {
            Text("写一句友善评论")
        }) as Function2<Composer, Int, Unit>

    internal val `lambda$_1867791075`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1867791075, false,
        @Composable { _: RowScope ->
            Text("发送评论")
        }).let { asComposable(it) }

    /**
     * This is the only lambda here with an explicit font size (11.sp), so the comment report
     * action renders smaller than the other labels.
     */
    internal val `lambda$151614270`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(151614270, false,
        @Composable { _: RowScope ->
            Text("举报评论", color = textSecondary, fontSize = (11.sp))
        }).let { asComposable(it) }

    internal val `lambda$_448873945`: Function2<Composer, Int, Unit> = composableLambdaInstance(-448873945, false,
        @Composable {
            Text("提交举报")
        }) as Function2<Composer, Int, Unit>

    internal val `lambda$_1097889940`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1097889940, false,
        @Composable {
            Text("请简要说明原因")
        }) as Function2<Composer, Int, Unit>

    internal val `lambda$_383595636`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-383595636, false,
        @Composable { _: RowScope ->
            Text("取消")
        }).let { asComposable(it) }

    internal val `lambda$_1297202757`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1297202757, false,
        @Composable { _: RowScope ->
            Text("提交")
        }).let { asComposable(it) }
}
