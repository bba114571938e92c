package org.zenvirel.miner

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app in its host: the real MainActivity under Robolectric. It taps the buttons that
 * -Dtap names (1, 2, Stop=SECONDS: Stop that many seconds after the tap before it, Copy: once the
 * run has ended), and runs the main looper, printing the log as it comes, until the run has ended.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
	@Test
	fun launch() {
		val screen = Screen()
		var shown = 0
		fun show() {
			screen.idle()
			val log = screen.log()
			print(log.substring(shown))
			shown = log.length
		}
		for (word in (System.getProperty("tap") ?: "1").split(" ", ",").filter { it.isNotEmpty() }) {
			val end = System.nanoTime() + (word.substringAfter("Stop=", "").toLongOrNull() ?: 0) * 1_000_000_000L
			while (screen.running() && (System.nanoTime() < end || word == "Copy")) show()
			screen.tap(word.substringBefore("="))
		}
		do show() while (screen.running())
	}
}
