package org.zenvirel.miner

/**
 * The README's example: one block for ADDRESS on the node at URL, once over REST (no user and no
 * password) and once over JSON-RPC (USER and PASSWORD). Arguments: URL USER PASSWORD ADDRESS.
 */
fun main(args: Array<String>) {
	val (url, user, password, address) = args
	for (node in listOf(NodeClient(url, "", ""), NodeClient(url, user, password))) {
		val work = Blocks.assemble(node.template(null), Blocks.addressScript(address).second, 0)
		// A miner looks for a nonce whose RandomX hash meets work.target; the stand-in takes any.
		val refused = node.submit(Hex.encode(work.block(0)))
		println("${if (node.rest) "REST" else "JSON-RPC"}: block ${work.height} " +
			(refused ?: "accepted, hash ${node.blockHash(work.height)}"))
	}
}
