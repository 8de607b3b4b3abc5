/*
 * Writes "google" as the DNS provider setting to VpnPrefs when invoked.
 */
package club.telvilix.vpn.ui

import android.content.Context

import club.telvilix.vpn.data.VpnPrefs

class GoogleDnsUpdate(private val context: Context) {
    suspend operator fun invoke() {
        VpnPrefs.setDnsProvider(context, "google")
    }
}
