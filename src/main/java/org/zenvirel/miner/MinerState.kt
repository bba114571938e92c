package org.zenvirel.miner

/** What the app is doing beside the benchmark: while it mines, no benchmark starts. */
object MinerState {
	@Volatile var running = false
}
