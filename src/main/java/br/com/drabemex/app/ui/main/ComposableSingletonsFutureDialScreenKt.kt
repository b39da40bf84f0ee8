/*
 * Holds five prebuilt composable lambdas for a dial screen. Three are row-scoped button contents:
 * an arrow icon with "Modo normal", "Sincronizar rádios" and "Fechar". Two are icon-only contents
 * with left and right chevrons for paging through memories. Each lambda is created once by
 * composableLambdaInstance under a fixed integer key and kept in a val, so callers reuse the same
 * instance on every recomposition. Every invoke runs the same steps in order: record source
 * information, decide whether to run, open a trace section, emit the UI, close the trace, or else
 * skip to the group end.
 */
package br.com.drabemex.app.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A Kotlin object initializes its vals once, on first access, so each lambda instance is shared by
 * every caller.
 */
internal object ComposableSingletonsFutureDialScreenKt {

    /**
     * The RowScope receiver is never used. The enclosing row places the 18dp icon, the 6dp spacer
     * and the text side by side.
     */
    internal val normalModeButtonContent: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1201825625,
        false,
        object : Function3<RowScope, Composer, Int, Unit> {
            override fun invoke(rowScope: RowScope, composer: Composer, changedFlags: Int) {
                sourceInformation(composer, "C109@4759L69,110@4841L28,111@4882L19:FutureDialScreen.kt#vk58ee")
                // Skip when nothing changed and the composer allows skipping
                if (composer.shouldExecute((changedFlags and 17) != 16, changedFlags and 1)) {
                    // The trace start here pairs with the traceEventEnd after the content. Both
                    // sit behind the same isTraceInProgress check, so they are either both emitted
                    // or both left out.
                    if (isTraceInProgress()) {
                        traceEventStart(
                            -1201825625,
                            changedFlags,
                            -1,
                            "br.com.drabemex.app.ui.main.ComposableSingletons\$FutureDialScreenKt.lambda\$-1201825625.<anonymous> (FutureDialScreen.kt:109)",
                        )
                    }
                    // The icon has a null content description, so the text after it is the only
                    // label this content exposes.
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(text = "Modo normal")
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                } else {
                    // Skipping leaves the icon, spacer and text from the previous composition in
                    // place rather than emitting them again.
                    composer.skipToGroupEnd()
                }
            }
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This lambda is a text-only button content. Its key differs from the other four, so each
     * lambda keeps its own identity in the composer.
     */
    internal val syncRadiosButtonContent: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        2041077722,
        false,
        object : Function3<RowScope, Composer, Int, Unit> {
            override fun invoke(rowScope: RowScope, composer: Composer, changedFlags: Int) {
                sourceInformation(composer, "C196@10970L26:FutureDialScreen.kt#vk58ee")
                // Mask 17 keeps bits 1 and 16. If changedFlags is 16, then 16 and 17 = 16, the
                // first argument is false, and the composer may skip. If changedFlags is 17, the
                // result is 17, which is not 16, so the body runs.
                if (composer.shouldExecute((changedFlags and 17) != 16, changedFlags and 1)) {
                    if (isTraceInProgress()) {
                        traceEventStart(
                            2041077722,
                            changedFlags,
                            -1,
                            "br.com.drabemex.app.ui.main.ComposableSingletons\$FutureDialScreenKt.lambda\$2041077722.<anonymous> (FutureDialScreen.kt:196)",
                        )
                    }
                    Text(text = "Sincronizar rádios")
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This lambda is the close button content. It has the same shape as the sync label and differs
     * only in its key and its text.
     */
    internal val closeButtonContent: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1035569633,
        false,
        object : Function3<RowScope, Composer, Int, Unit> {
            override fun invoke(rowScope: RowScope, composer: Composer, changedFlags: Int) {
                sourceInformation(composer, "C217@12176L14:FutureDialScreen.kt#vk58ee")
                if (composer.shouldExecute((changedFlags and 17) != 16, changedFlags and 1)) {
                    if (isTraceInProgress()) {
                        traceEventStart(
                            -1035569633,
                            changedFlags,
                            -1,
                            "br.com.drabemex.app.ui.main.ComposableSingletons\$FutureDialScreenKt.lambda\$-1035569633.<anonymous> (FutureDialScreen.kt:217)",
                        )
                    }
                    Text(text = "Fechar")
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This is a Function2 with no RowScope receiver. It is meant for slots that take plain
     * composable content, such as an icon-only button.
     */
    internal val previousMemoriesIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1820450955,
        false,
        object : Function2<Composer, Int, Unit> {
            override fun invoke(composer: Composer, changedFlags: Int) {
                sourceInformation(composer, "C241@13640L54:FutureDialScreen.kt#vk58ee")
                // Without a row receiver the mask is 3. A changedFlags of 2 gives 2 and 3 = 2,
                // which allows a skip. A value of 3 gives 3, so the body runs.
                if (composer.shouldExecute((changedFlags and 3) != 2, changedFlags and 1)) {
                    if (isTraceInProgress()) {
                        traceEventStart(
                            -1820450955,
                            changedFlags,
                            -1,
                            "br.com.drabemex.app.ui.main.ComposableSingletons\$FutureDialScreenKt.lambda\$-1820450955.<anonymous> (FutureDialScreen.kt:241)",
                        )
                    }
                    // The chevron stands alone with no text beside it, so its content description
                    // is the only label for the control.
                    Icon(imageVector = Icons.Default.ChevronLeft, contentDescription = "Memórias anteriores")
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        },
    ) as Function2<Composer, Int, Unit>

    /**
     * This lambda mirrors the left chevron for the next memories and uses its own key.
     */
    internal val nextMemoriesIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -50387412,
        false,
        object : Function2<Composer, Int, Unit> {
            override fun invoke(composer: Composer, changedFlags: Int) {
                sourceInformation(composer, "C243@13870L53:FutureDialScreen.kt#vk58ee")
                if (composer.shouldExecute((changedFlags and 3) != 2, changedFlags and 1)) {
                    if (isTraceInProgress()) {
                        traceEventStart(
                            -50387412,
                            changedFlags,
                            -1,
                            "br.com.drabemex.app.ui.main.ComposableSingletons\$FutureDialScreenKt.lambda\$-50387412.<anonymous> (FutureDialScreen.kt:243)",
                        )
                    }
                    // The description here must stay distinct from the left chevron's, so the two
                    // controls can be told apart.
                    Icon(imageVector = Icons.Default.ChevronRight, contentDescription = "Próximas memórias")
                    if (isTraceInProgress()) {
                        traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        },
    ) as Function2<Composer, Int, Unit>
}
