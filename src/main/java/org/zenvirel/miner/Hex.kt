/*
 * Converts bytes to lowercase hex and back, rejecting odd lengths and non-hex digits; reversed
 * decodes the string, then flips the byte order.
 */
package org.zenvirel.miner

/** Hex encoding and decoding of bytes. */
object Hex {
    fun decode(s: String): ByteArray {
        if (s.length % 2 != 0) throw IllegalArgumentException("hex: odd length")
        return ByteArray(s.length / 2) { i ->
            val hi = Character.digit(s[2 * i], 16)
            val lo = Character.digit(s[2 * i + 1], 16)
            // Character.digit returns -1 for any non-hex character and accepts both upper and
            // lower case digits.
            if (hi < 0 || lo < 0) throw IllegalArgumentException("hex: not a hex digit")
            ((hi shl 4) or lo).toByte()
        }
    }

    fun encode(b: ByteArray): String {
        val sb = StringBuilder(b.size * 2)
        // The high nibble is written first, and masking after the shift drops sign extension, so
        // byte -1 gives "ff".
        for (x in b) sb.append("0123456789abcdef"[(x.toInt() shr 4) and 15]).append("0123456789abcdef"[x.toInt() and 15])
        return sb.toString()
    }

    /** Display order ↔ wire order. */
    fun reversed(s: String): ByteArray = decode(s).reversedArray()
}
