package com.welmeto.tongzhougongji.ui.community

import androidx.compose.runtime.internal.ComposableLambda

/**
 * A ComposableLambda implements Function2 up to Function21 at once, and Kotlin's checked cast to a
 * function type takes the first arity it finds (2), so `as Function3<…>` throws for it. This
 * unchecked cast leaves only the JVM's plain checkcast, which it passes.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> asComposable(lambda: Any): T = lambda as T

/**
 * For `ComposableSingletons$CommunityScreenKt`: its blocks are composable lambdas, which the
 * compiler already wraps in a keyed, untracked ComposableLambda. Wrapping one again breaks every
 * RowScope block, because the outer wrapper calls its block through that same checked cast, so such
 * a block is handed back as it is.
 */
internal fun composableLambdaInstance(key: Int, tracked: Boolean, block: Any): ComposableLambda =
    block as? ComposableLambda ?: androidx.compose.runtime.internal.composableLambdaInstance(key, tracked, block)
