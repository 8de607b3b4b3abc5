// STAND-IN for the Solana Mobile Wallet Adapter client library (not served by any registry here).
// Only the result types WalletManager reads.
package com.solana.mobilewalletadapter.clientlib.protocol

object MobileWalletAdapterClient {
    class AuthorizedAccount(val publicKey: ByteArray)

    class AuthorizationResult(val authToken: String, val accounts: Array<AuthorizedAccount>)

    class SignedMessage(val message: ByteArray, val signatures: Array<ByteArray>, val addresses: Array<ByteArray>)

    class SignMessagesResult(val messages: Array<SignedMessage>)

    class SignPayloadsResult(val signedPayloads: Array<ByteArray>)

    class SignAndSendTransactionsResult(val signatures: Array<ByteArray>)
}
