/*
 * Runs NodeClient against a local StandInNode over both routes: rpc sends Basic credentials to
 * JSON-RPC, and rest sends none and uses REST. roundTrip assembles a block, submits it and reads
 * its hash back. The other tests check that interrupt cuts a held long poll and that each failure
 * comes back as the expected message.
 */
package org.zenvirel.miner

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.zenvirel.stubs.StandInNode

class NodeClientTest {
	/**
	 * Port 0 lets the system pick a free port, which is read back through node.port.
	 */
	private val node = StandInNode(0, "miner", "secret")
	private val url = "http://127.0.0.1:${node.port}/"
	private val rpc = NodeClient(url, "miner", "secret")
	private val rest = NodeClient(url, "", "")
	private val pay = Blocks.addressScript("north1zqyyq79says4nyw2qga892hrrdfchslux3k2fhg4fkzmma3wv60dqmjug0l").second

	@After
	fun stop() = node.stop()

	/** The README's example: a template, a block for a nonce, the block sent, then its hash read back. */
	private fun roundTrip(client: NodeClient): Work {
		val work = Blocks.assemble(client.template(null), pay, 1)
		assertNull(client.submit(Hex.encode(work.block(5))))
		assertEquals(work.height, node.height)
		// A block's hash is dsha of its 80-byte header, shown reversed.
		assertEquals(Hex.encode(Blocks.dsha(work.header(5)).reversedArray()), client.blockHash(work.height))
		return work
	}

	@Test
	fun roundTripOverJsonRpc() {
		roundTrip(rpc)
	}

	@Test
	fun roundTripOverRest() {
		roundTrip(rest)
	}

	@Test
	fun interruptCutsALongPoll() {
		// The id is the current tip, so the node holds this poll until the tip changes or its hold
		// ends.
		val id = rest.template(null).getString("longpollid")
		var failure: Exception? = null
		val started = System.nanoTime()
		val poll = Thread { try { rest.template(id) } catch (e: Exception) { failure = e } }
		poll.start()
		Thread.sleep(500)
		rest.interrupt()
		poll.join()
		// The node holds the poll for 10 s and the client would wait 45 s.
		assertTrue((System.nanoTime() - started) / 1e9 < 3)
		assertTrue(failure != null)
	}

	@Test
	fun errorsAreReported() {
		for ((client, message) in listOf(
			NodeClient(url, "miner", "wrong") to "the node refused the name or the password (401)",
			NodeClient(url + "other", "", "") to "nothing hands out work at this address (404): check the server's address, or the server has no mining routes",
		)) assertEquals(message, assertThrows(NodeError::class.java) { client.template(null) }.message)
		assertEquals("node: Block height out of range", assertThrows(NodeError::class.java) { rpc.blockHash(99) }.message)

		val stale = roundTrip(rpc)
		// The round trip moved the tip, so a second block on the old parent is refused.
		assertEquals("bad-prevblk", rpc.submit(Hex.encode(stale.block(6))))
		val work = Blocks.assemble(rest.template(null), pay, 1)
		// Changing the last byte alters the last transaction, so its txid no longer fits the
		// header's Merkle root.
		assertEquals("bad-txnmrklroot", rest.submit(Hex.encode(work.block(5)).dropLast(2) + "01"))
	}
}
