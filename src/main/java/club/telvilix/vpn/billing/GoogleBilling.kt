/*
 * Runs one Google Play subscription purchase from start to finish and hands the activated
 * subscription back through callbacks. Each purchase call builds its own billing client. It
 * connects, queries the single subscription product, and opens the checkout screen. The purchase
 * result arrives later through the purchases listener. A completed purchase is acknowledged if
 * needed, then its token is sent to SubscriptionManager, whose snapshot goes to onComplete.
 * Failures along the chain report a message to onError, and most of those paths also end the
 * client connection.
 */
package club.telvilix.vpn.billing

import android.app.Activity
import android.content.Context
import android.util.Log
import club.telvilix.vpn.data.SubscriptionManager
import club.telvilix.vpn.data.SubscriptionSnapshot
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Minimal Google Play Billing wrapper for a 30-day VPN subscription.
 *
 * Product: [PRODUCT_ID] — configure as a subscription in Play Console.
 */
object GoogleBilling {
    /**
     * Used both to query product details and to pick the matching purchase out of the listener's
     * purchase list.
     */
    const val PRODUCT_ID = "prism_vpn_30day"

    private const val TAG = "GoogleBilling"
    /**
     * The SupervisorJob keeps one failed upload coroutine from cancelling the others.
     * Main.immediate runs the callbacks on the main thread, without re-dispatching when already
     * there. The scope is never cancelled.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    fun purchaseSubscription(
        activity: Activity,
        onComplete: (SubscriptionSnapshot) -> Unit,
        onError: (String) -> Unit,
    ) {
        val appContext = activity.applicationContext
        // Declared lateinit because the listener below captures this variable before the client is
        // built from that same listener.
        lateinit var billingClient: BillingClient

        val listener = PurchasesUpdatedListener { billingResult, purchases ->
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    // Only a purchase for PRODUCT_ID in PURCHASED state qualifies. A pending
                    // purchase, a null list or an empty list falls to the error branch even though
                    // the response code is OK.
                    val purchase = purchases?.firstOrNull { p ->
                        p.products.contains(PRODUCT_ID) &&
                            p.purchaseState == Purchase.PurchaseState.PURCHASED
                    } ?: run {
                        onError("Google Play did not return an active purchase.")
                        return@PurchasesUpdatedListener
                    }
                    handlePurchase(appContext, billingClient, purchase, onComplete, onError)
                }
                BillingClient.BillingResponseCode.USER_CANCELED -> onError("Purchase cancelled.")
                else -> onError(
                    billingResult.debugMessage.ifBlank { "Google Play billing failed." },
                )
            }
        }

        // The client gets the listener, which is the only place the checkout outcome is delivered.
        // enablePendingPurchases is set on the builder before build().
        billingClient = BillingClient.newBuilder(activity)
            .setListener(listener)
            .enablePendingPurchases()
            .build()

        // Connection setup is asynchronous, so the product query starts only from the success
        // callback.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    onError(billingResult.debugMessage.ifBlank { "Google Play is unavailable." })
                    billingClient.endConnection()
                    return
                }
                queryAndLaunch(activity, billingClient, onError)
            }

            // A disconnect is only logged and nothing retries, so a flow interrupted here produces
            // no callback to the caller.
            override fun onBillingServiceDisconnected() {
                Log.w(TAG, "Billing service disconnected")
            }
        })
    }

    private fun queryAndLaunch(
        activity: Activity,
        billingClient: BillingClient,
        onError: (String) -> Unit,
    ) {
        val productList = listOf(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(PRODUCT_ID)
                .setProductType(BillingClient.ProductType.SUBS)
                .build(),
        )
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build()

        billingClient.queryProductDetailsAsync(params) { billingResult, productDetailsList ->
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                onError(
                    billingResult.debugMessage.ifBlank { "Subscription product is unavailable." },
                )
                billingClient.endConnection()
                return@queryProductDetailsAsync
            }
            // Only one product was requested, so the first entry is taken. An empty list means
            // Play returned no such subscription.
            val productDetails = productDetailsList.firstOrNull() ?: run {
                onError("Subscription product $PRODUCT_ID is not configured in Google Play.")
                billingClient.endConnection()
                return@queryProductDetailsAsync
            }
            launchFlow(activity, billingClient, productDetails, onError)
        }
    }

    private fun launchFlow(
        activity: Activity,
        billingClient: BillingClient,
        productDetails: ProductDetails,
        onError: (String) -> Unit,
    ) {
        // Takes the first offer of the subscription. When there are no offers, the token becomes
        // an empty string, and the blank check below then skips setOfferToken.
        val offerToken = productDetails.subscriptionOfferDetails?.firstOrNull()?.offerToken
            ?: ""
        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(productDetails)
            .apply {
                if (offerToken.isNotBlank()) setOfferToken(offerToken)
            }
            .build()

        val flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productParams))
            .build()

        // An OK result here only means the checkout screen opened. The actual purchase outcome
        // comes later through the PurchasesUpdatedListener.
        val result = billingClient.launchBillingFlow(activity, flowParams)
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            onError(result.debugMessage.ifBlank { "Could not open Google Play checkout." })
            billingClient.endConnection()
        }
    }

    private fun handlePurchase(
        context: Context,
        billingClient: BillingClient,
        purchase: Purchase,
        onComplete: (SubscriptionSnapshot) -> Unit,
        onError: (String) -> Unit,
    ) {
        // Wrapped as a Unit-returning lambda so both the already-acknowledged path and the
        // acknowledge callback can start the same upload. The finally block ends the connection
        // whether submitGooglePurchase returns a snapshot or throws.
        val uploadAndFinish = {
            scope.launch {
                try {
                    val snapshot = SubscriptionManager.submitGooglePurchase(
                        ctx = context,
                        purchaseToken = purchase.purchaseToken,
                        productId = PRODUCT_ID,
                        orderId = purchase.orderId.orEmpty(),
                    )
                    onComplete(snapshot)
                } catch (e: Exception) {
                    onError(e.message ?: "Could not activate Google Play subscription.")
                } finally {
                    billingClient.endConnection()
                }
            }
            Unit
        }

        // An already acknowledged purchase skips acknowledgement and goes straight to upload.
        if (purchase.isAcknowledged) {
            uploadAndFinish()
            return
        }

        val ackParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        // Acknowledgement must succeed before the upload starts. On failure, the error is reported
        // and the connection closes without contacting SubscriptionManager.
        billingClient.acknowledgePurchase(ackParams) { ackResult ->
            if (ackResult.responseCode == BillingClient.BillingResponseCode.OK) {
                uploadAndFinish()
            } else {
                onError(
                    ackResult.debugMessage.ifBlank { "Could not acknowledge Google Play purchase." },
                )
                billingClient.endConnection()
            }
        }
    }
}
