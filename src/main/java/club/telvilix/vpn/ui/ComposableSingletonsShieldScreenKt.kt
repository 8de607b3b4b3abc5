/*
 * Holds fixed composable lambdas for lazy-list items; three draw nothing and two add vertical
 * gaps, 16 dp and 96 dp.
 */
package club.telvilix.vpn.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsShieldScreenKt {
    /**
     * These three composables emit nothing, so an item built from any of them adds no visible
     * content.
     */
    internal val lambda_1: @Composable LazyItemScope.() -> Unit = {
    }

    internal val lambda_2: @Composable LazyItemScope.() -> Unit = {
    }

    internal val lambda_3: @Composable LazyItemScope.() -> Unit = {
    }

    internal val sectionGap: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(16.dp))
    }

    // Bottom padding below the last list item
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(96.dp))
    }
}
