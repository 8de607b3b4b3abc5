// STAND-IN for the Solana Mobile Wallet Adapter client library (not served by any registry here).
// Only the members WalletManager calls. There is no wallet app: the "wallet" is this process, which
// holds an Ed25519 key of its own, authorizes with that key's public key and signs with it. Nothing
// is sent to a Solana cluster.
package com.solana.mobilewalletadapter.clientlib

import android.net.Uri
import androidx.activity.ComponentActivity
import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient
import java.security.KeyPairGenerator
import java.security.Signature

class ActivityResultSender(val rootActivity: ComponentActivity)

class ConnectionIdentity(val identityUri: Uri, val iconUri: Uri, val identityName: String)

open class Blockchain

sealed class Solana : Blockchain() {
    object Mainnet : Solana()
}

sealed class TransactionResult<T> {
    class Success<T>(val payload: T, val authResult: MobileWalletAdapterClient.AuthorizationResult) : TransactionResult<T>()
    class Failure<T>(val message: String, val e: Exception) : TransactionResult<T>()
    class NoWalletFound<T>(val message: String) : TransactionResult<T>()
}

/** What a wallet session offers inside [MobileWalletAdapter.transact]. */
class AdapterOperations internal constructor() {
    fun signMessagesDetached(messages: Array<ByteArray>, addresses: Array<ByteArray>) =
        MobileWalletAdapterClient.SignMessagesResult(
            messages.map { MobileWalletAdapterClient.SignedMessage(it, arrayOf(StandInWallet.sign(it)), addresses) }.toTypedArray(),
        )

    fun signTransactions(transactions: Array<ByteArray>) =
        MobileWalletAdapterClient.SignPayloadsResult(transactions.map { StandInWallet.signTransaction(it) }.toTypedArray())

    /** Signs like [signTransactions]; the signatures are returned, nothing is broadcast. */
    fun signAndSendTransactions(transactions: Array<ByteArray>) =
        MobileWalletAdapterClient.SignAndSendTransactionsResult(
            transactions.map { StandInWallet.signTransaction(it).copyOfRange(1, 65) }.toTypedArray(),
        )
}

class MobileWalletAdapter(val connectionIdentity: ConnectionIdentity) {
    var blockchain: Blockchain = Solana.Mainnet
    var authToken: String? = null

    suspend fun connect(sender: ActivityResultSender): TransactionResult<Unit> = transact(sender) { _, _ -> }

    suspend fun <T> transact(
        sender: ActivityResultSender,
        block: suspend (AdapterOperations, MobileWalletAdapterClient.AuthorizationResult) -> T,
    ): TransactionResult<T> {
        val auth = MobileWalletAdapterClient.AuthorizationResult(
            authToken ?: "standin-${System.nanoTime()}",
            arrayOf(MobileWalletAdapterClient.AuthorizedAccount(StandInWallet.publicKey)),
        )
        authToken = auth.authToken
        return try {
            TransactionResult.Success(block(AdapterOperations(), auth), auth)
        } catch (e: Exception) {
            TransactionResult.Failure(e.message ?: "wallet error", e)
        }
    }
}

internal object StandInWallet {
    private val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()

    /** The raw 32-byte key: the tail of its X.509 encoding. */
    val publicKey: ByteArray = keys.public.encoded.let { it.copyOfRange(it.size - 32, it.size) }

    fun sign(message: ByteArray): ByteArray =
        Signature.getInstance("Ed25519").run { initSign(keys.private); update(message); sign() }

    /** A wire transaction: a one-byte signature count (short vector), 64-byte slots, the message. The
     *  fee payer's slot (the first) gets this wallet's signature. */
    fun signTransaction(tx: ByteArray): ByteArray {
        val count = tx[0].toInt()
        val message = tx.copyOfRange(1 + 64 * count, tx.size)
        return tx.copyOf().also { sign(message).copyInto(it, 1) }
    }
}
