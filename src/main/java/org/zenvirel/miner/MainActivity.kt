/*
 * Benchmarks hash throughput on the phone through the Native bindings and writes each result, with
 * a timestamp, to an on-screen log that can be copied. Button presses go through run(), which
 * starts one background thread per run. quick() and endurance() both begin with prepare(), which
 * sets up the fast or light mode and checks a self-test hash before any measuring. measure() and
 * endurance() start Native threads on a chosen core list, read the hash counter before and after a
 * timed pause(), and divide by the elapsed seconds. The volatile flags busy and cancel are shared
 * by the UI thread and the worker: Stop, onDestroy and the 45 °C check in pause() set cancel, and
 * the loops poll it between steps.
 */
package org.zenvirel.miner

import android.app.Activity
import android.app.ActivityManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.util.Log
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : Activity() {
	private lateinit var log: TextView
	private lateinit var scroll: ScrollView
	/**
	 * Holds the whole log text; it is appended only inside runOnUiThread in say(), and the copy
	 * button copies all of it.
	 */
	private val text = StringBuilder()
	/**
	 * SimpleDateFormat is not thread-safe, and worker threads call say() too, so say() formats
	 * under a lock on this object.
	 */
	private val clock = SimpleDateFormat("HH:mm:ss", Locale.ROOT)

	@Volatile private var busy = false
	@Volatile private var cancel = false
	@Volatile private var prepared = ""	// last prepare() result
	/**
	 * Core numbers of the fastest thread set found by quick(); endurance() reuses it, or falls
	 * back to every core when it is still empty.
	 */
	@Volatile private var best = intArrayOf()

	override fun onCreate(state: Bundle?) {
		super.onCreate(state)
		// The display stays on
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

		// 16 dp in pixels, e.g. density 2.75 gives 44 px; the top padding is three times that.
		val pad = (16 * resources.displayMetrics.density).toInt()
		val root = LinearLayout(this)
		root.orientation = LinearLayout.VERTICAL
		root.setPadding(pad, pad * 3, pad, pad)

		val info = TextView(this)
		info.textSize = 15f
		info.text = tr("Zenvirel Miner, benchmark. Nothing is mined and nothing leaves the phone. ",
				"Zenvirel Miner, měření. Nic se netěží a nic neodchází z telefonu. ") +
				tr("Keep the phone on the charger; the display stays on. At a battery temperature of 45 °C the benchmark stops by itself.",
				"Nech telefon na nabíječce, displej zůstane svítit. Při 45 °C baterie se měření samo zastaví.")
		root.addView(info)

		root.addView(button(tr("1. Short run (about 5 minutes)", "1. Krátké měření (asi 5 minut)")) { run(tr("short run", "krátké měření")) { quick() } })
		root.addView(button(tr("2. Endurance run (15 minutes)", "2. Měření výdrže (15 minut)")) { run(tr("endurance run", "měření výdrže")) { endurance() } })
		// Only sets the flag; the worker sees it at its next 100 ms pause() tick or loop check.
		root.addView(button(tr("Stop", "Zastavit")) { cancel = true })
		root.addView(button(tr("Copy the results", "Zkopírovat výsledky")) {
			val manager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
			manager.setPrimaryClip(ClipData.newPlainText("Zenvirel Miner", text.toString()))
			say(tr("copied to the clipboard", "zkopírováno do schránky"))
		})

		log = TextView(this)
		log.typeface = Typeface.MONOSPACE
		log.textSize = 11f
		log.setTextIsSelectable(true)
		scroll = ScrollView(this)
		scroll.addView(log)
		// Height 0 with weight 1 lets the log fill whatever space the text and buttons leave.
		root.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

		setContentView(root)
		say(tr("ready; ", "připraveno; ") + device())
	}

	override fun onDestroy() {
		cancel = true
		// cancel is set first so a running worker's loops exit; the Native calls run on a separate
		// thread rather than on the UI thread.
		Thread { Native.stop(); Native.release() }.start()
		super.onDestroy()
	}

	private fun button(label: String, action: () -> Unit) = Button(this).apply {
		text = label
		isAllCaps = false
		setOnClickListener { action() }
	}

	private fun say(line: String) {
		// The time is taken on the calling thread, so it reflects when the event happened, not
		// when the UI thread appends it.
		val stamped = synchronized(clock) { clock.format(Date()) } + " " + line + "\n"
		Log.i("ZenvirelMiner", line)
		runOnUiThread {
			text.append(stamped)
			log.text = text
			// Posted so the scroll happens after the new text has been laid out.
			scroll.post { scroll.fullScroll(ScrollView.FOCUS_DOWN) }
		}
	}

	// One background run at a time.
	private fun run(name: String, work: () -> Unit) {
		// run() is called only from click handlers, so busy is read and set on the UI thread; the
		// worker clears it in finally.
		if (busy) { say(tr("something is already running", "už něco běží")); return }
		busy = true
		cancel = false
		Thread {
			try {
				say(tr("---- $name: start; ", "---- $name: začátek; ") + state())
				work()
				// cancel separates a stopped run (Stop, onDestroy or 45 °C) from one that
				// finished.
				say("---- $name: " + tr(if (cancel) "stopped" else "done", if (cancel) "zastaveno" else "hotovo") + "; " + state())
			} catch (error: Throwable) {
				say(tr("error: $error", "chyba: $error"))
			} finally {
				// Native.stop() is called whether work() returned, was cancelled or threw.
				Native.stop()
				busy = false
			}
		}.start()
	}

	// List of (core number, nominal maximum frequency in kHz), fastest first.
	private fun cores(): List<Pair<Int, Long>> =
		(0 until Runtime.getRuntime().availableProcessors()).map { cpu ->
			val khz = try {
				// Any failure here (missing file, no access, bad number) yields 0 kHz, which sorts
				// that core last.
				File("/sys/devices/system/cpu/cpu$cpu/cpufreq/cpuinfo_max_freq").readText().trim().toLong()
			} catch (_: Exception) {
				0L
			}
			// Ties on frequency put the higher core number first, e.g. cores 0–3 at 1,800,000 kHz
			// and 4–7 at 2,400,000 kHz give 7,6,5,4,3,2,1,0.
			cpu to khz
		}.sortedWith(compareByDescending<Pair<Int, Long>> { it.second }.thenByDescending { it.first })

	private fun memory(): String {
		val info = ActivityManager.MemoryInfo()
		(getSystemService(ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(info)
		// shr 20 turns bytes into MiB, e.g. 8,589,934,592 bytes shows as 8192.
		return tr("memory free ${info.availMem shr 20} of ${info.totalMem shr 20} MiB",
				"paměť volná ${info.availMem shr 20} z ${info.totalMem shr 20} MiB")
	}

	private fun device(): String {
		val soc = "${Build.SOC_MANUFACTURER} ${Build.SOC_MODEL}"
		// groupBy keeps first-seen order, so clusters are listed fastest first, e.g. "2x 2800 MHz,
		// 6x 1800 MHz".
		val clusters = cores().groupBy { it.second }
		val frequencies = clusters.map { (khz, group) -> "${group.size}x ${khz / 1000} MHz" }.joinToString(", ")
		return tr(
			"${Build.MANUFACTURER} ${Build.MODEL}, chip $soc, Android ${Build.VERSION.RELEASE}, cores: $frequencies; ${memory()}",
			"${Build.MANUFACTURER} ${Build.MODEL}, čip $soc, Android ${Build.VERSION.RELEASE}, jádra: $frequencies; ${memory()}")
	}

	private fun state(): String {
		// A null receiver returns the sticky battery intent without registering anything.
		val status = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
		// EXTRA_TEMPERATURE is in tenths of a degree, so 452 becomes 45.2; a missing intent shows
		// as -0.1.
		val degrees = (status?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1) ?: -1) / 10.0
		val percent = status?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
		val charging = (status?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
		val thermal = (getSystemService(POWER_SERVICE) as PowerManager).currentThermalStatus
		return tr("battery %.1f °C, %d %%, %s, thermal status %d",
			"baterie %.1f °C, %d %%, %s, tepelný stav %d").format(
			Locale.ROOT, degrees, percent,
			tr(if (charging) "charging" else "NOT charging", if (charging) "nabíjí se" else "NENÍ na nabíječce"), thermal)
	}

	// Sleep with the mining on; stops the run when the battery reaches 45 °C.
	private fun pause(milliseconds: Long) {
		// The deadline uses nanoTime, which is monotonic and unaffected by wall-clock changes.
		val end = System.nanoTime() + milliseconds * 1_000_000
		var ticks = 0
		while (!cancel && System.nanoTime() < end) {
			Thread.sleep(100)
			ticks++
			if (ticks % 50 != 0) continue	// check the temperature every 5 s
			val status = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
			// Here a missing intent gives 0 °C, so a failed read never triggers the cutoff.
			val degrees = (status?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) ?: 0) / 10.0
			// Setting cancel ends this pause early and makes the callers' loops and run() treat
			// the run as stopped.
			if (degrees >= 45.0) {
				say(tr("stopping: the battery has reached %.1f °C", "zastavuji: baterie má %.1f °C").format(Locale.ROOT, degrees))
				cancel = true
			}
		}
	}

	private fun measure(threads: IntArray, seconds: Int, pipelined: Boolean): Double {
		Native.start(threads, pipelined)
		// Hashes done during the warm-up are left out because the counter is read only after it.
		pause(3000)	// let the threads warm up
		val hashes = Native.hashes()
		val started = System.nanoTime()
		pause(seconds * 1000L)
		// Rate is the hash difference over the real elapsed seconds, e.g. 60,000 hashes in 20.1 s
		// gives about 2985 H/s; a cancel makes the interval shorter than requested.
		val rate = (Native.hashes() - hashes) / ((System.nanoTime() - started) / 1e9)
		val failed = Native.failed()
		Native.stop()
		if (failed > 0) say(tr("warning: threads that could not start: $failed", "pozor: nepodařilo se spustit vlákna, počet: $failed"))
		return rate
	}

	// Prepare the fast mode (or the light one as a fallback) and check the self-test hash.
	private fun prepare(): Boolean {
		if (MinerState.running) { say(tr("mining is running; start the benchmark after you stop it", "běží těžba; měření spusť, až ji zastavíš")); return false }
		// Only a successful fast setup is reused; after a light-mode result, the next run tries
		// the fast mode again.
		if (prepared.startsWith("ok: fast")) return true
		say(tr("preparing the fast mode (about 2.3 GiB of memory), this can take a minute or two; ", "připravuji rychlý režim (asi 2,3 GiB paměti), může to trvat minutu až dvě; ") + memory())
		// The fast attempt is given the processor count, while the light fallback is given 1.
		var result = Native.prepare(null, true, Runtime.getRuntime().availableProcessors())
		say("$result; ${memory()}")
		if (!result.startsWith("ok")) {
			say(tr("the fast mode failed, trying the light one (256 MiB), which is many times slower", "rychlý režim se nepodařil, zkouším lehký (256 MiB), ten je řádově pomalejší"))
			result = Native.prepare(null, false, 1)
			say(result)
		}
		prepared = result
		if (!result.startsWith("ok")) return false
		// Self-test right away: if it disagrees with the reference number, there is no point measuring
		val light = Native.selfHash(false)
		// In light mode there is no fast hash, so full equals light and only the comparison with
		// the reference can fail.
		val full = if (result.startsWith("ok: fast")) Native.selfHash(true) else light
		say(tr("check hash: $light", "kontrolní hash: $light") +
			if (light == full) tr(" (the light and the fast mode agree)", " (lehký i rychlý režim se shodují)")
			else tr(" WARNING, the fast mode gives $full", " POZOR, rychlý režim dává $full"))
		// Continuing needs both conditions: the light hash equals the fixed reference, and the
		// fast hash equals the light one.
		if (light != "639183aae1bf4c9a35884cb46b09cad9175f04efd7684e7262a0ac1c2f0b4e3f" || full != light) {
			say(tr("ERROR: the check hash differs from the reference value 639183aae1bf4c9a35884cb46b09cad9175f04efd7684e7262a0ac1c2f0b4e3f. This phone computes RandomX differently from the network; a benchmark makes no sense.",
				"CHYBA: kontrolní hash nesouhlasí s referenční hodnotou 639183aae1bf4c9a35884cb46b09cad9175f04efd7684e7262a0ac1c2f0b4e3f. Tento telefon počítá RandomX jinak než síť, měření nemá smysl."))
			return false
		}
		say(tr("the check hash agrees with the reference value from a PC", "kontrolní hash souhlasí s referenční hodnotou z PC"))
		return true
	}

	// About 5 minutes: how many threads and how to pin them.
	private fun quick() {
		if (!prepare()) return
		val fastest = cores()
		val total = fastest.size
		// Thread counts below the core count, plus the total itself, e.g. 8 cores give 1, 2, 4, 6,
		// 8 and 3 cores give 1, 2, 3.
		val sweep = listOf(1, 2, 4, 6, 8).filter { it < total } + total
		var finest = 0.0
		for (count in sweep) {
			if (cancel) break
			// Takes from the front of the sorted list, so each step adds the next slower cores.
			val chosen = fastest.take(count)
			val rate = measure(chosen.map { it.first }.toIntArray(), 20, false)
			say(tr("threads %d, fastest cores: %.0f H/s (%.0f per thread); %s", "počet vláken %d, nejrychlejší jádra: %.0f H/s (%.0f na vlákno); %s").format(Locale.ROOT, count, rate, rate / count, state()))
			// Only a strictly higher rate replaces best, so on a tie the smaller thread set is
			// kept.
			if (rate > finest) {
				finest = rate
				best = chosen.map { it.first }.toIntArray()
			}
		}
		if (cancel) return
		// The same number of threads without pinning them to cores
		val unpinned = measure(IntArray(total) { -1 }, 20, false)
		say(tr("threads %d, not pinned to cores: %.0f H/s; %s", "počet vláken %d, bez přiřazení k jádrům: %.0f H/s; %s").format(Locale.ROOT, total, unpinned, state()))
		if (cancel) return
		// Chained computation on the best set of cores
		val pipelined = measure(best, 20, true)
		say(tr("threads %d, chained computation: %.0f H/s (against %.0f); %s", "počet vláken %d, zřetězený výpočet: %.0f H/s (proti %.0f); %s").format(Locale.ROOT, best.size, pipelined, finest, state()))
	}

	// About 15 minutes with a reading every minute, so a drop over time shows up too.
	private fun endurance() {
		if (!prepare()) return
		if (best.isEmpty()) best = cores().map { it.first }.toIntArray()
		say(tr("endurance: threads ${best.size}, 15 minutes, a line every minute", "výdrž: počet vláken ${best.size}, 15 minut, hlášení každou minutu"))
		Native.start(best, false)
		pause(3000)
		// Each reading starts from the previous one's counter and clock, so every line covers that
		// minute alone, not a running average.
		var hashes = Native.hashes()
		var mark = System.nanoTime()
		for (minute in 1..15) {
			pause(60_000)
			// A cancelled minute is not reported, since its interval would be partial.
			if (cancel) break
			val now = Native.hashes()
			val at = System.nanoTime()
			say(tr("minute %2d: %.0f H/s; %s", "%2d. minuta: %.0f H/s; %s").format(Locale.ROOT, minute, (now - hashes) / ((at - mark) / 1e9), state()))
			hashes = now
			mark = at
		}
		// run()'s finally also calls Native.stop(); this call ends the threads before the final
		// log line.
		Native.stop()
	}
}
