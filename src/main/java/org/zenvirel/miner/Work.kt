/*
 * Holds one block's mining job and builds a candidate header or full block for a nonce by
 * appending Blocks.le(nonce, 4) to header76, then rest.
 */
package org.zenvirel.miner

/**
 * The work for mining one block.
 */
class Work(
    val height: Int,
    val header76: ByteArray,   // the header before the nonce: the nonce follows it
    val rest: ByteArray,       // what follows the header in the block
    val target: ByteArray,
    val seedHeight: Int,
    val previous: String,
    val longPollId: String?,
    val transactions: Int
) {
    fun header(nonce: Long) = header76 + Blocks.le(nonce, 4)
    fun block(nonce: Long) = header(nonce) + rest
}
