/*
 * Applies a shield on/off change while holding isToggleLoading true. It stores the flag in
 * VpnPrefs, then passes the same flag to setShieldForegroundService. It asks for a battery
 * exemption only when the shield is being enabled.
 */
package club.telvilix.vpn.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import club.telvilix.vpn.data.VpnPrefs

internal suspend fun shieldToggle(context: Context, enabled: Boolean, isToggleLoading: MutableState<Boolean>) {
                                                // This is set before the suspend calls, so observers
                                                // of the state see loading for the whole change.
                                                isToggleLoading.value = true
                                                try {
                                                    VpnPrefs.setShieldEnabled(context, enabled)
                                                    setShieldForegroundService(context, enabled)
                                                    if (enabled) {
                                                        requestShieldBatteryExemption(context)
                                                    }
                                                } finally {
                                                    // Clearing this in finally resets the flag even when
                                                    // a step throws or the coroutine is cancelled.
                                                    isToggleLoading.value = false
                                                }
                                            }
