/*
 * Drives the real MainActivity through Screen under Robolectric and judges it only by its log. The
 * tests cover the startup text, a short run's hash check and rate, the endurance run's first
 * minute, copying, and the guards against a second run, active mining and a hot battery. Every
 * test ends in stop, which clears MinerState and waits until the run has ended, so the next test
 * starts idle.
 */
package org.zenvirel.miner

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
	private val screen = Screen()

	/** Runs the main looper until the log matches, and gives the match. */
	private fun await(pattern: String): MatchResult {
		// A ten-minute limit. Each pass runs the looper and sleeps 100 ms before matching again.
		val end = System.nanoTime() + 600_000_000_000L
		while (System.nanoTime() < end) {
			screen.idle()
			Regex(pattern).find(screen.log())?.let { return it }
		}
		throw AssertionError("no \"$pattern\" in the log:\n" + screen.log())
	}

	/** Taps Stop and waits until the run has ended. */
	@After
	fun stop() {
		// Cleared first: runsAreGuarded sets it, and a failure there would leave it set for later
		// tests.
		MinerState.running = false
		screen.tap("Stop")
		while (screen.running()) screen.idle()
	}

	@Test
	fun startShowsTheScreenAndTheDevice() {
		assertTrue((screen.root.getChildAt(0) as TextView).text.startsWith("Zenvirel Miner, benchmark."))
		assertEquals(listOf("1. Short run (about 5 minutes)", "2. Endurance run (15 minutes)", "Stop", "Copy the results"),
			screen.buttons.map { it.text.toString() })
		assertTrue(screen.log(), Regex("\\d\\d:\\d\\d:\\d\\d ready; .*, cores: \\d+x .*; memory free \\d+ of \\d+ MiB\n").matches(screen.log()))
	}

	@Test
	fun shortRunChecksTheHashAndMeasures() {
		screen.tap("1")
		await("the check hash agrees with the reference value")
		assertTrue(screen.log().contains("check hash: 639183aae1bf4c9a35884cb46b09cad9175f04efd7684e7262a0ac1c2f0b4e3f (the light and the fast mode agree)"))
		assertTrue(await("threads 1, fastest cores: (\\d+) H/s").groupValues[1].toInt() > 0)
		screen.tap("Stop")
		await("---- short run: stopped")
	}

	@Test
	fun enduranceRunReportsEachMinute() {
		screen.tap("2")
		assertTrue(await("minute  1: (\\d+) H/s").groupValues[1].toInt() > 0)
	}

	@Test
	fun copyPutsTheLogOnTheClipboard() {
		val before = screen.log()
		screen.tap("Copy")
		val clipboard = screen.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
		assertEquals(before, clipboard.primaryClip!!.getItemAt(0).text.toString())
		await("copied to the clipboard")
	}

	@Test
	fun runsAreGuarded() {
		screen.tap("1")
		screen.tap("2")
		await("something is already running")
		stop()

		// With the flag set, tap 1 must be refused. The loop below waits until Screen.running
		// counts that run as ended.
		MinerState.running = true
		screen.tap("1")
		await("mining is running; start the benchmark after you stop it")
		MinerState.running = false
		while (screen.running()) screen.idle()

		// EXTRA_TEMPERATURE is in tenths of a degree, so 452 reads as 45.2 °C. Being sticky, the
		// broadcast reaches any receiver for ACTION_BATTERY_CHANGED at once.
		screen.activity.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 452))
		screen.tap("2")
		await("stopping: the battery has reached 45.2 °C")
		await("---- endurance run: stopped")
	}
}
