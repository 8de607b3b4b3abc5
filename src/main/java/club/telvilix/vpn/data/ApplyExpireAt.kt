/*
 * Writes a subscription expiry, passed through SubscriptionManager.normalizeExpiry, together with
 * the trial flag into the preferences store in a single edit.
 */
package club.telvilix.vpn.data

import android.content.Context

import androidx.datastore.preferences.core.edit

suspend fun setExpireAt(
    ctx: Context,
    expireAt: Long,
    trial: Boolean,
    source: String,
    sourceId: String,
) {
    ctx.ezclubDataStore.edit { prefs ->
        prefs[SubscriptionManager.KEY_EXPIRE_AT] = SubscriptionManager.normalizeExpiry(expireAt)
        prefs[SubscriptionManager.KEY_IS_TRIAL] = trial
        // A blank source or id leaves any previously stored value in place.
        if (source.isNotBlank()) prefs[SubscriptionManager.KEY_SOURCE] = source
        if (sourceId.isNotBlank()) prefs[SubscriptionManager.KEY_SOURCE_ID] = sourceId
    }
}
