package com.dortanex.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Each composable body here is held once in a singleton, so every call site receives the same
 * instance on each recomposition. A parameter that compares equal lets Compose skip the child
 * instead of recomposing it. Moving one of these into a call site would create a new lambda on
 * every recomposition and lose that skipping.
 */
object `ComposableSingletons$MainActivityKt` {

    /**
     * Each entry is a composable lambda that captures nothing and calls its body class, so its
     * value never changes.
     */
    internal val lambda_1: @Composable () -> Unit =
        { `ComposableSingletons$MainActivityKt$1`.INSTANCE() }

    internal val lambda_2: @Composable () -> Unit =
        { `ComposableSingletons$MainActivityKt$12`.INSTANCE() }

    /**
     * This entry takes a RowScope receiver, so it can only fill slots that provide one, such as
     * Row-based content. It cannot be swapped with one of the plain entries without changing
     * the slot's type.
     */
    internal val lambda_3: @Composable RowScope.() -> Unit =
        { `ComposableSingletons$MainActivityKt$23`.INSTANCE(this) }

    internal val lambda_4: @Composable () -> Unit =
        { `ComposableSingletons$MainActivityKt$32`.INSTANCE() }

    internal val lambda_5: @Composable () -> Unit =
        { `ComposableSingletons$MainActivityKt$33`.INSTANCE() }

    internal val lambda_6: @Composable () -> Unit =
        { `ComposableSingletons$MainActivityKt$34`.INSTANCE() }

    internal val lambda_7: @Composable () -> Unit =
        { `ComposableSingletons$MainActivityKt$35`.INSTANCE() }

    internal val lambda_8: @Composable RowScope.() -> Unit =
        { `ComposableSingletons$MainActivityKt$36`.INSTANCE(this) }

    internal val lambda_9: @Composable RowScope.() -> Unit =
        { `ComposableSingletons$MainActivityKt$37`.INSTANCE(this) }

    /**
     * The number in each entry's name does not follow the suffix of its INSTANCE class, as with
     * lambda_10 and its class suffix 2. Entries must be matched by name, never by position or
     * suffix.
     */
    internal val lambda_10: @Composable () -> Unit =
        { `ComposableSingletons$MainActivityKt$2`.INSTANCE() }

    internal val lambda_11: @Composable () -> Unit =
        { `ComposableSingletons$MainActivityKt$3`.INSTANCE() }

    internal val lambda_12: @Composable RowScope.() -> Unit =
        { `ComposableSingletons$MainActivityKt$4`.INSTANCE(this) }

    internal val lambda_13: @Composable RowScope.() -> Unit =
        { `ComposableSingletons$MainActivityKt$5`.INSTANCE(this) }

    internal val lambda_14: @Composable () -> Unit =
        { `ComposableSingletons$MainActivityKt$6`.INSTANCE() }

    internal val lambda_15: @Composable () -> Unit =
        { `ComposableSingletons$MainActivityKt$7`.INSTANCE() }

    internal val lambda_16: @Composable RowScope.() -> Unit =
        { `ComposableSingletons$MainActivityKt$8`.INSTANCE(this) }

    internal val lambda_17: @Composable RowScope.() -> Unit =
        { `ComposableSingletons$MainActivityKt$9`.INSTANCE(this) }

    internal val lambda_18: @Composable RowScope.() -> Unit =
        { `ComposableSingletons$MainActivityKt$10`.INSTANCE(this) }

    internal val lambda_19: @Composable RowScope.() -> Unit =
        { `ComposableSingletons$MainActivityKt$11`.INSTANCE(this) }

    internal val lambda_20: @Composable RowScope.() -> Unit =
        { `ComposableSingletons$MainActivityKt$13`.INSTANCE(this) }

    internal val lambda_21: @Composable RowScope.() -> Unit =
        { `ComposableSingletons$MainActivityKt$14`.INSTANCE(this) }

    internal val lambda_22: @Composable RowScope.() -> Unit =
        { `ComposableSingletons$MainActivityKt$15`.INSTANCE(this) }

    internal val lambda_23: @Composable RowScope.() -> Unit =
        { `ComposableSingletons$MainActivityKt$16`.INSTANCE(this) }

    internal val lambda_24: @Composable RowScope.() -> Unit =
        { `ComposableSingletons$MainActivityKt$17`.INSTANCE(this) }

    internal val lambda_25: @Composable () -> Unit =
        { `ComposableSingletons$MainActivityKt$18`.INSTANCE() }

    internal val lambda_26: @Composable () -> Unit =
        { `ComposableSingletons$MainActivityKt$19`.INSTANCE() }

    internal val lambda_27: @Composable RowScope.() -> Unit =
        { `ComposableSingletons$MainActivityKt$20`.INSTANCE(this) }

    internal val lambda_28: @Composable RowScope.() -> Unit =
        { `ComposableSingletons$MainActivityKt$21`.INSTANCE(this) }

    internal val lambda_29: @Composable RowScope.() -> Unit =
        { `ComposableSingletons$MainActivityKt$22`.INSTANCE(this) }

    internal val lambda_30: @Composable RowScope.() -> Unit =
        { `ComposableSingletons$MainActivityKt$24`.INSTANCE(this) }

    internal val lambda_31: @Composable () -> Unit =
        { `ComposableSingletons$MainActivityKt$25`.INSTANCE() }

    internal val lambda_32: @Composable () -> Unit =
        { `ComposableSingletons$MainActivityKt$26`.INSTANCE() }

    internal val lambda_33: @Composable RowScope.() -> Unit =
        { `ComposableSingletons$MainActivityKt$27`.INSTANCE(this) }

    internal val lambda_34: @Composable () -> Unit =
        { `ComposableSingletons$MainActivityKt$28`.INSTANCE() }

    internal val lambda_35: @Composable () -> Unit =
        { `ComposableSingletons$MainActivityKt$29`.INSTANCE() }

    internal val lambda_36: @Composable () -> Unit =
        { `ComposableSingletons$MainActivityKt$30`.INSTANCE() }

    internal val lambda_37: @Composable () -> Unit =
        { `ComposableSingletons$MainActivityKt$31`.INSTANCE() }
}
