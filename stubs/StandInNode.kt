/*
 * A stand-in for the node that NodeClient talks to, for the tests and the README's example. It is a
 * small working node on the JDK's HTTP server with a chain of its own, and it serves only what
 * NodeClient calls: JSON-RPC (getblocktemplate, getblockhash, submitblock) behind Basic auth, and
 * REST (GET /v1/mining/template, GET /v1/mining/block-hash, POST /v1/mining/blocks) without it.
 * It leaves out all else a node does: no peers, no mempool, no checks of transactions, scripts or
 * amounts, a fixed easy target, and it does not check a block's RandomX work: any nonce is taken.
 */
package org.zenvirel.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.HexFormat
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class StandInNode(port: Int, user: String, password: String) {
	private val auth = "Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray())
	private val hex = HexFormat.of()
	private val lock = Object()
	/** Block hashes in display order, the genesis block first. */
	private val chain = mutableListOf<String>()
	private val pool = Executors.newCachedThreadPool()
	private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
	val port: Int get() = server.address.port

	init {
		val time = le(System.currentTimeMillis() / 1000, 4)
		chain += display(dsha(le(1, 4) + ByteArray(32) + dsha("genesis".toByteArray()) + time + BITS + le(0, 4)))
		server.createContext("/") { x -> try { serve(x) } finally { x.close() } }
		server.executor = pool
		server.start()
	}

	fun stop() {
		server.stop(0)
		pool.shutdownNow()
	}

	val height: Int get() = synchronized(lock) { chain.size - 1 }

	private fun serve(x: HttpExchange) {
		val query = (x.requestURI.rawQuery ?: "").split("&").associate {
			it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
		}
		when (x.requestURI.path) {
			"/" -> if (x.requestHeaders.getFirst("Authorization") != auth) x.sendResponseHeaders(401, -1) else rpc(x)
			"/v1/mining/template" -> send(x, 200, template(query["longpollid"]))
			"/v1/mining/block-hash" -> {
				val h = synchronized(lock) { chain.getOrNull(query["height"]?.toIntOrNull() ?: -1) }
				if (h == null) send(x, 400, JSONObject().put("message", "no block at height ${query["height"]}"))
				else send(x, 200, JSONObject().put("hash", h))
			}
			"/v1/mining/blocks" -> {
				val reason = submit(JSONObject(x.requestBody.readBytes().decodeToString()).getString("block_hex"))
				send(x, 200, if (reason == null) JSONObject().put("status", "accepted")
					else JSONObject().put("status", "rejected").put("result", reason))
			}
			else -> send(x, 404, JSONObject().put("message", "not found"))
		}
	}

	private fun rpc(x: HttpExchange) {
		val request = JSONObject(x.requestBody.readBytes().decodeToString())
		val params = request.optJSONArray("params") ?: JSONArray()
		val answer = JSONObject().put("id", request.opt("id")).put("error", JSONObject.NULL)
		when (request.getString("method")) {
			"getblocktemplate" -> answer.put("result", template(params.optJSONObject(0)?.optString("longpollid", null)))
			"getblockhash" -> synchronized(lock) { chain.getOrNull(params.getInt(0)) }
				?.let { answer.put("result", it) }
				?: answer.put("result", JSONObject.NULL).put("error", error(-8, "Block height out of range"))
			"submitblock" -> answer.put("result", submit(params.getString(0)) ?: JSONObject.NULL)
			else -> answer.put("result", JSONObject.NULL).put("error", error(-32601, "Method not found"))
		}
		send(x, 200, answer)
	}

	private fun error(code: Int, message: String) = JSONObject().put("code", code).put("message", message)

	private fun send(x: HttpExchange, code: Int, body: JSONObject) {
		val bytes = body.toString().toByteArray()
		x.responseHeaders.add("Content-Type", "application/json")
		x.sendResponseHeaders(code, bytes.size.toLong())
		x.responseBody.write(bytes)
	}

	/** A template on the tip; a long poll on the tip is held until the tip changes or HOLD ms pass. */
	private fun template(longPollId: String?): JSONObject = synchronized(lock) {
		val end = System.currentTimeMillis() + HOLD
		while (longPollId == chain.last() && System.currentTimeMillis() < end) lock.wait(end - System.currentTimeMillis())
		val height = chain.size
		val txs = (1..2).map { transaction(height, it) }
		val witnessRoot = merkle(listOf(ByteArray(32)) + txs.map { dsha(it) })
		JSONObject().put("height", height).put("version", 0x20000000).put("previousblockhash", chain.last())
			.put("curtime", System.currentTimeMillis() / 1000).put("bits", hex.formatHex(BITS.reversedArray()))
			.put("target", "7fffff" + "00".repeat(29)).put("coinbasevalue", 5_000_000_000L)
			.put("transactions", JSONArray(txs.map {
				JSONObject().put("data", hex.formatHex(it)).put("txid", display(txid(Reader(it)))).put("hash", display(dsha(it)))
			}))
			.put("default_witness_commitment", "6a24aa21a9ed" + hex.formatHex(dsha(witnessRoot + ByteArray(32))))
			.put("longpollid", chain.last())
	}

	/** A transaction of the node's own, with a witness: one input that no other block spends, one output. */
	private fun transaction(height: Int, index: Int): ByteArray =
		le(2, 4) + byteArrayOf(0, 1, 1) + dsha("$height:$index".toByteArray()) + le(0, 4) + byteArrayOf(0) + le(0xffffffffL, 4) +
			byteArrayOf(1) + le(1000, 8) + byteArrayOf(1, 0x51, 1, 1, index.toByte()) + le(0, 4)

	/** Null when the block goes on the tip, otherwise the reason it was refused. */
	private fun submit(blockHex: String): String? = synchronized(lock) {
		val r = try { Reader(hex.parseHex(blockHex)) } catch (_: IllegalArgumentException) { return "not hex" }
		try {
			val header = r.take(80)
			if (display(header.copyOfRange(4, 36)) != chain.last()) return "bad-prevblk"
			val txids = (0 until r.varint()).map { txid(r) }
			if (!merkle(txids).contentEquals(header.copyOfRange(36, 68))) return "bad-txnmrklroot"
			if (r.at != r.b.size) return "bad-blk-length"
			chain += display(dsha(header))
			lock.notifyAll()
			return null
		} catch (_: IndexOutOfBoundsException) {
			return "bad-blk-length"
		}
	}

	private class Reader(val b: ByteArray) {
		var at = 0
		fun take(n: Int): ByteArray = b.copyOfRange(at, at + n).also { at += n }
		fun varint(): Int = when (val first = b[at++].toInt() and 0xff) {
			0xfd -> take(2).let { (it[0].toInt() and 0xff) or ((it[1].toInt() and 0xff) shl 8) }
			0xfe -> take(4).foldRight(0) { byte, v -> (v shl 8) or (byte.toInt() and 0xff) }
			else -> first
		}
	}

	/** Reads one transaction; its txid is the hash of it without the marker, the flag and the witness. */
	private fun txid(r: Reader): ByteArray {
		val version = r.take(4)
		val witness = r.b[r.at] == 0.toByte() && r.b[r.at + 1] == 1.toByte()
		if (witness) r.at += 2
		val from = r.at
		val inputs = r.varint()
		repeat(inputs) { r.take(36); r.take(r.varint()); r.take(4) }
		repeat(r.varint()) { r.take(8); r.take(r.varint()) }
		val body = r.b.copyOfRange(from, r.at)
		if (witness) repeat(inputs) { repeat(r.varint()) { r.take(r.varint()) } }
		return dsha(version + body + r.take(4))
	}

	private fun dsha(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").let { it.digest(it.digest(b)) }
	private fun display(hash: ByteArray) = hex.formatHex(hash.reversedArray())
	private fun le(v: Long, bytes: Int) = ByteArray(bytes) { (v ushr (8 * it)).toByte() }
	private fun le(v: Int, bytes: Int) = le(v.toLong(), bytes)

	private fun merkle(hashes: List<ByteArray>): ByteArray =
		if (hashes.size == 1) hashes[0]
		else merkle(hashes.chunked(2).map { dsha(it[0] + it.getOrElse(1) { _ -> it[0] }) })

	companion object {
		/** The easy target 7fffff << 232 of a test network, in the header's byte order. */
		private val BITS = byteArrayOf(0xff.toByte(), 0xff.toByte(), 0x7f, 0x20)
		private const val HOLD = 10_000L

		/** Port, user, password: serves on 127.0.0.1 until it is ended. */
		@JvmStatic
		fun main(args: Array<String>) {
			val node = StandInNode(args[0].toInt(), args[1], args[2])
			println("stand-in node on http://127.0.0.1:${node.port}/ (JSON-RPC as ${args[1]}, REST without a user), height ${node.height}")
		}
	}
}
