package com.dortanex.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Each composable body here is held once in a singleton, so every call site receives the same
 * instance on each recomposition. A parameter that compares equal lets Compose skip the child
 * instead of recomposing it. Moving one of these into a call site would create a new lambda on
 * every recomposition and lose that skipping.
 */
object `ComposableSingletons$MainActivityKt` {

    /**
     * The first integer is the group key that Compose uses to match this body against the slot
     * table across recompositions. If a key changes, or two entries share one, remembered state
     * inside that body is dropped or mismatched. Passing false means the lambda is not tracked for
     * invalidation of its own. That only holds while the body reads no outer state. The
     * composableLambdaInstance result implements several function arities, and the cast picks the
     * one each caller invokes. The Int argument carries Compose's changed-parameter bits, not data
     * from the app.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(-992529170,
        false, `ComposableSingletons$MainActivityKt$1`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(-1534035817,
        false, `ComposableSingletons$MainActivityKt$12`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * This entry takes a RowScope receiver, so it can only fill slots that provide one, such as
     * Row-based content. It cannot be swapped with one of the Function2 entries without changing
     * the slot's type. Casting to the wrong arity compiles but fails when the lambda is invoked.
     */
    internal val lambda_3: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1559905423,
        false, `ComposableSingletons$MainActivityKt$23`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(1706923785, false,
        `ComposableSingletons$MainActivityKt$32`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_5: Function2<Composer, Int, Unit> = composableLambdaInstance(184589957, false,
        `ComposableSingletons$MainActivityKt$33`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_6: Function2<Composer, Int, Unit> = composableLambdaInstance(-235006670, false,
        `ComposableSingletons$MainActivityKt$34`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_7: Function2<Composer, Int, Unit> = composableLambdaInstance(1386032558, false,
        `ComposableSingletons$MainActivityKt$35`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_8: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(305493042,
        false, `ComposableSingletons$MainActivityKt$36`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_9: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1479910220,
        false, `ComposableSingletons$MainActivityKt$37`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The number in each entry's name does not follow the suffix of its INSTANCE class, as with
     * lambda_10 and its class suffix 2. Entries must be matched by name, never by position or
     * suffix.
     */
    internal val lambda_10: Function2<Composer, Int, Unit> = composableLambdaInstance(1528508025, false,
        `ComposableSingletons$MainActivityKt$2`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_11: Function2<Composer, Int, Unit> = composableLambdaInstance(-1288291116, false,
        `ComposableSingletons$MainActivityKt$3`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_12: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(777573884,
        false, `ComposableSingletons$MainActivityKt$4`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_13: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(378067454,
        false, `ComposableSingletons$MainActivityKt$5`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_14: Function2<Composer, Int, Unit> = composableLambdaInstance(-483307389, false,
        `ComposableSingletons$MainActivityKt$6`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_15: Function2<Composer, Int, Unit> = composableLambdaInstance(-56593890, false,
        `ComposableSingletons$MainActivityKt$7`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_16: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1444255269, false,
        `ComposableSingletons$MainActivityKt$8`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_17: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-229334617,
        false, `ComposableSingletons$MainActivityKt$9`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_18: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1276047386,
        false, `ComposableSingletons$MainActivityKt$10`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_19: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(542436370,
        false, `ComposableSingletons$MainActivityKt$11`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_20: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(511349610,
        false, `ComposableSingletons$MainActivityKt$13`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_21: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1392271063,
        false, `ComposableSingletons$MainActivityKt$14`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_22: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1185490132,
        false, `ComposableSingletons$MainActivityKt$15`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_23: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-671860770,
        false, `ComposableSingletons$MainActivityKt$16`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_24: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1121700069,
        false, `ComposableSingletons$MainActivityKt$17`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_25: Function2<Composer, Int, Unit> = composableLambdaInstance(1021704672, false,
        `ComposableSingletons$MainActivityKt$18`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_26: Function2<Composer, Int, Unit> = composableLambdaInstance(-522768182, false,
        `ComposableSingletons$MainActivityKt$19`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_27: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1644014648,
        false, `ComposableSingletons$MainActivityKt$20`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_28: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-581289146,
        false, `ComposableSingletons$MainActivityKt$21`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_29: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1435051901,
        false, `ComposableSingletons$MainActivityKt$22`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_30: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1644457625,
        false, `ComposableSingletons$MainActivityKt$24`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_31: Function2<Composer, Int, Unit> = composableLambdaInstance(533445090, false,
        `ComposableSingletons$MainActivityKt$25`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_32: Function2<Composer, Int, Unit> = composableLambdaInstance(-1669992669, false,
        `ComposableSingletons$MainActivityKt$26`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_33: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1618118092,
        false, `ComposableSingletons$MainActivityKt$27`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_34: Function2<Composer, Int, Unit> = composableLambdaInstance(-308859769, false,
        `ComposableSingletons$MainActivityKt$28`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_35: Function2<Composer, Int, Unit> = composableLambdaInstance(1527374546, false,
        `ComposableSingletons$MainActivityKt$29`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_36: Function2<Composer, Int, Unit> = composableLambdaInstance(-1903647669, false,
        `ComposableSingletons$MainActivityKt$30`.INSTANCE) as Function2<Composer, Int, Unit>

    internal val lambda_37: Function2<Composer, Int, Unit> = composableLambdaInstance(-1270013325, false,
        `ComposableSingletons$MainActivityKt$31`.INSTANCE) as Function2<Composer, Int, Unit>
}
