/*
 * Embeds an Android WebView in Compose that fills the available space and opens the URL held in
 * the given state.
 */
package club.telvilix.vpn.ui

import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun PaymentWebViewContent(paymentUrlState: MutableState<String>) {
    // The WebView is created once and loads the payment URL current at creation time.
    val factory = remember {
        { ctx: Context ->
            val view = WebView(ctx)
            // Scripts and DOM storage are enabled so that pages relying on them can run.
            view.settings.javaScriptEnabled = true
            view.settings.domStorageEnabled = true
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // it to an external browser.
            view.webViewClient = WebViewClient()
            view.loadUrl(paymentUrlState.value)
            view
        }
    }
    // Because no update block is given, later writes to paymentUrlState never reload the page.
    AndroidView(
        factory = factory,
        modifier = Modifier.fillMaxSize()
    )
}
