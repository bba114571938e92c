/*
 * Checks Blocks against bytes written out by hand. assemble turns a fixed template, a payout
 * script and an extranonce into a header prefix, a target, a seed height and a block. The other
 * tests pin the forms addressScript accepts, each of its refusal messages, and the bounds where
 * varint, heightPush and seedHeight change form. dsha is double SHA-256, and wire reverses
 * display-order hex into the byte order used in headers and Merkle nodes.
 */
package org.zenvirel.miner

import java.security.MessageDigest
import java.util.HexFormat
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class BlocksTest {
	private val hex = HexFormat.of()
	private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b)
	private fun dsha(b: ByteArray) = sha(sha(b))
	private fun wire(s: String) = hex.parseHex(s).reversedArray()

	// Made with the npm package bech32 (bech32m) from the program 01 08 0f … da.
	private val program = hex.parseHex("01080f161d242b323940474e555c636a71787f868d949ba2a9b0b7bec5ccd3da")
	private val address = "north1zqyyq79says4nyw2qga892hrrdfchslux3k2fhg4fkzmma3wv60dqmjug0l"

	private val txids = listOf("11".repeat(32), "22".repeat(32))
	private val hashes = listOf("33".repeat(32), "44".repeat(32))
	private val zero = ByteArray(32)
	// The node's way: the witness root over the coinbase's zero wtxid and the two hashes.
	private val commitment = "6a24aa21a9ed" + hex.formatHex(dsha(dsha(dsha(zero + wire(hashes[0])) + dsha(wire(hashes[1]) + wire(hashes[1]))) + zero))

	private fun template() = JSONObject().put("height", 300000).put("version", 0x20000000)
		.put("previousblockhash", "000000000000000000015f0c" + "ab".repeat(20)).put("curtime", 1700000000)
		.put("bits", "1d00ffff").put("target", "00000000ffff" + "0".repeat(52)).put("coinbasevalue", 625000000)
		.put("transactions", JSONArray().put(JSONObject().put("data", "aa").put("txid", txids[0]).put("hash", hashes[0]))
			.put(JSONObject().put("data", "bbcc").put("txid", txids[1]).put("hash", hashes[1])))
		.put("default_witness_commitment", commitment)

	@Test
	fun assembleBuildsTheHeaderAndTheBlock() {
		// 0x52 is OP_2 and 0x20 pushes the 32-byte program.
		val pay = byteArrayOf(0x52, 0x20) + program
		val work = Blocks.assemble(template(), pay, 7)

		// Height 300000 = 0x0493e0, then the extranonce 7 as 8 bytes.
		val inputs = "01" + "00".repeat(32) + "ffffffff" + "0d" + "03e0930408" + "0700000000000000" + "ffffffff"
		// 625000000 is 0x2540be40, written little-endian in 8 bytes. 22 is the 34-byte script, and
		// the zero-value second output holds the 38-byte (26) commitment.
		val outputs = "02" + "40be402500000000" + "22" + hex.formatHex(pay) + "0000000000000000" + "26" + commitment
		val coinbase = "01000000" + inputs + outputs + "00000000"
		// The block's coinbase adds the marker and flag 0001 and one 32-byte zero witness item.
		// The txid, and so the Merkle root, uses the form without them.
		val withWitness = "01000000" + "0001" + inputs + outputs + "0120" + "00".repeat(32) + "00000000"
		val root = dsha(dsha(dsha(hex.parseHex(coinbase)) + wire(txids[0])) + dsha(wire(txids[1]) + wire(txids[1])))
		// Time 1700000000 is 0x6553f100. Every field is little-endian, 76 bytes in all: the header
		// without its nonce.
		val header = hex.parseHex("00000020") + wire(template().getString("previousblockhash")) + root +
			hex.parseHex("00f15365") + hex.parseHex("ffff001d")

		assertArrayEquals(header, work.header76)
		assertEquals(template().getString("target"), hex.formatHex(work.target.reversedArray()))
		assertEquals(299008, work.seedHeight)
		// block(9) appends the nonce as 09000000, then the count 3, the witness-form coinbase and
		// the raw transactions.
		assertEquals(hex.formatHex(header) + "09000000" + "03" + withWitness + "aa" + "bbcc", hex.formatHex(work.block(9)))
	}

	@Test
	fun assembleRefusesATemplateThatDisagrees() {
		// Each case spoils one field: the commitment's last byte, a target one step off what bits
		// 1d00ffff gives, and bits with the compact form's sign bit 0x00800000 set.
		for ((key, value, message) in listOf(
			Triple("default_witness_commitment", commitment.dropLast(2) + "00", "the witness commitment differs from the node's"),
			Triple("target", "00000000fffe" + "0".repeat(52), "the target from bits differs from the template's target"),
			Triple("bits", "1d80ffff", "the template has a target that cannot be used"),
		)) assertEquals(message, assertThrows(Exception::class.java) {
			Blocks.assemble(template().put(key, value), byteArrayOf(), 0)
		}.message)
	}

	@Test
	fun addressGivesItsPrefixAndScript() {
		val script = byteArrayOf(0x52, 0x20) + program
		for ((input, prefix) in listOf(address to "north", address.uppercase() to "north",
				"rnorth1zqyyq79says4nyw2qga892hrrdfchslux3k2fhg4fkzmma3wv60dqf2pyrt" to "rnorth")) {
			val (hrp, paid) = Blocks.addressScript(input)
			assertEquals(prefix, hrp)
			assertArrayEquals(script, paid)
		}
	}

	@Test
	fun addressRefusesWhatIsNotANorth1zAddress() {
		// Cases: mixed case, too short, a foreign prefix, b (not in the bech32 alphabet), a bech32
		// checksum, version 1 (p), and a program under 32 bytes.
		for ((input, message) in listOf(
			"North1" + address.drop(6) to "the address mixes upper and lower case",
			"north1zqyyq7" to "the address does not have the right form",
			"bc1zqyyq79says4nyw2qga892hrrdfchslux3k2fhg4fkzmma3wv60dq5cfc42" to "the address does not start with north1 or with a test network's prefix",
			address.replace("79say", "79sby") to "the address has a character that does not belong in it",
			// bech32's checksum, not bech32m's
			"north1zqyyq79says4nyw2qga892hrrdfchslux3k2fhg4fkzmma3wv60dqwwvy2a" to "the address has a wrong checksum (a typo?)",
			"north1pqyyq79says4nyw2qga892hrrdfchslux3k2fhg4fkzmma3wv60dqn098p5" to "this is not a north1z address (version 2, 32 bytes)",
			"north1zqyyq79says4nyw2qga892hrrdfchsluxuxdl6u" to "this is not a north1z address (version 2, 32 bytes)",
		)) assertEquals(input, message, assertThrows(IllegalArgumentException::class.java) { Blocks.addressScript(input) }.message)
	}

	@Test
	fun encodingsChangeFormAtTheirBounds() {
		// Past 252 a varint is fd plus 2 little-endian bytes; past 65535 it is fe plus 4.
		for ((n, bytes) in listOf(252 to "fc", 253 to "fdfd00", 65535 to "fdffff", 65536 to "fe00000100"))
			assertEquals(bytes, hex.formatHex(Blocks.varint(n)))
		// 0 and 16 use single opcodes (0x60 is OP_16). 128 needs a trailing 00, since 0x80 alone
		// sets the sign bit.
		for ((height, bytes) in listOf(0 to "00", 16 to "60", 17 to "0111", 128 to "028000"))
			assertEquals(bytes, hex.formatHex(Blocks.heightPush(height)))
		assertEquals(0, Blocks.seedHeight(Blocks.EPOCH + Blocks.LAG - 1))
		assertEquals(Blocks.EPOCH, Blocks.seedHeight(Blocks.EPOCH + Blocks.LAG))
	}
}
