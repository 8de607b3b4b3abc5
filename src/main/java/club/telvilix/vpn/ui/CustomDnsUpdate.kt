/*
 * Records "custom" as the chosen DNS provider in VpnPrefs when invoked.
 */
package club.telvilix.vpn.ui

import android.content.Context

import club.telvilix.vpn.data.VpnPrefs

class CustomDnsUpdate(private val context: Context) {
    suspend operator fun invoke() {
        VpnPrefs.setDnsProvider(context, "custom")
    }
}
