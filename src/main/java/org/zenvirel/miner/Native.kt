package org.zenvirel.miner

/** The RandomX engine (src/main/cpp/native.c, linked against the RandomX library). */
object Native {
	init { System.loadLibrary("zenvirel") }

	/**
	 * The cache from [key] (null: the self-test key) and, with [fast], the full dataset built on
	 * [threads] threads. "ok: fast …" or "ok: light …", or the reason it failed.
	 */
	external fun prepare(key: ByteArray?, fast: Boolean, threads: Int): String

	/** Hex of the self-test input's hash, with a light VM or with a full-dataset one. */
	external fun selfHash(full: Boolean): String

	/** One hashing thread per entry, pinned to that core (-1: not pinned). */
	external fun start(cpus: IntArray, pipelined: Boolean)

	/** The hashes counted since [start]. */
	external fun hashes(): Long

	/** How many threads of the last [start] could not start. */
	external fun failed(): Int

	external fun stop()

	/** Frees the VMs, the dataset and the cache. */
	external fun release()
}
