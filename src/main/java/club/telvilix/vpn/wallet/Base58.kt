/*
 * Converts bytes to and from Base58 text by long division, with no checksum. encode divides the
 * byte number by 58, writing each remainder as a digit from the right; decode reverses this by
 * dividing by 256.
 */
package club.telvilix.vpn.wallet

/** Base58 (Bitcoin/Solana alphabet, no checksum). */
object Base58 {
    private const val ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"

    fun encode(input: ByteArray): String {
        if (input.isEmpty()) return ""
        var zeros = 0
        while (zeros < input.size && input[zeros].toInt() == 0) zeros++
        val work = input.copyOf(input.size)
        // Two characters per byte is ample, since a byte needs at most about 1.37 digits.
        val out = CharArray(input.size * 2)
        var outPos = out.size
        var start = zeros
        while (start < work.size) {
            var rem = 0
            for (i in start until work.size) {
                val num = (work[i].toInt() and 0xFF) + rem * 256
                work[i] = (num / 58).toByte()
                rem = num % 58
            }
            outPos--
            out[outPos] = ALPHABET[rem]
            // Skips the quotient's top byte once it is zero, so the loop ends when the number is
            // zero.
            if (work[start].toInt() == 0) start++
        }
        // Each leading zero byte becomes '1', e.g. [0, 0] encodes to "11".
        repeat(zeros) { out[--outPos] = '1' }
        return String(out, outPos, out.size - outPos)
    }

    fun decode(input: String): ByteArray {
        if (input.isEmpty()) return ByteArray(0)
        val b = ByteArray(input.length) { i ->
            val c = ALPHABET.indexOf(input[i])
            require(c >= 0) { "invalid base58 char" }
            c.toByte()
        }
        var zeros = 0
        while (zeros < b.size && b[zeros].toInt() == 0) zeros++
        var out = ByteArray(input.length)
        var outPos = out.size
        var start = zeros
        while (start < b.size) {
            var carry = 0
            for (i in start until b.size) {
                val v = carry * 58 + (b[i].toInt() and 0xFF)
                b[i] = (v / 256).toByte()
                carry = v % 256
            }
            out[--outPos] = carry.toByte()
            if (b[start].toInt() == 0) start++
        }
        // Strips leading zero bytes, then adds back one per leading '1', e.g. "1" decodes to [0].
        while (outPos < out.size && out[outPos].toInt() == 0) outPos++
        return out.copyOfRange(outPos - zeros, out.size)
    }
}
