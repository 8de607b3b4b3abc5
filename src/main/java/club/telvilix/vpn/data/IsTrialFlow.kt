/*
 * Streams the stored trial flag, emitting false until the key is written.
 */
package club.telvilix.vpn.data

import android.content.Context

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

fun isTrial(ctx: Context): Flow<Boolean> =
    ctx.ezclubDataStore.data.map { prefs ->
        prefs[SubscriptionManager.KEY_IS_TRIAL] ?: false
    }
