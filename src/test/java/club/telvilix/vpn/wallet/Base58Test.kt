/*
 * Checks Base58 round trips, the encoding of leading zero bytes, and the rejection of characters
 * outside the alphabet.
 */
package club.telvilix.vpn.wallet

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class Base58Test {
    @Test
    fun roundTripKeepsLeadingZeroBytes() {
        val bytes = byteArrayOf(0, 0, 0x3A, -1, 0x10, 0x7F)
        val encoded = Base58.encode(bytes)
        // Each leading zero byte encodes as the digit 1, so two zeros give 11.
        assertEquals("11", encoded.take(2))
        assertArrayEquals(bytes, Base58.decode(encoded))
        // 0x3A is 58, which is the digits 1 and 0 in base 58 and is written 21, after the 1 for
        // the zero byte.
        assertEquals("121", Base58.encode(byteArrayOf(0, 0x3A)))
    }

    @Test(expected = IllegalArgumentException::class)
    fun rejectsCharactersOutsideTheAlphabet() {
        Base58.decode("0OIl")
    }
}
