package org.zenvirel.miner

import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** MainActivity's screen under Robolectric, used as a person uses it: its buttons and its log. */
class Screen {
	val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
	val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
	val buttons get() = (1..4).map { root.getChildAt(it) as Button }

	/** Taps the button whose label starts with [label]; after 1 or 2, waits for the run's first line. */
	fun tap(label: String) {
		val before = log().length
		buttons.first { it.text.startsWith(label) }.performClick()
		while ((label == "1" || label == "2") && log().length == before) idle()
	}

	fun log() = ((root.getChildAt(5) as ScrollView).getChildAt(0) as TextView).text.toString()

	/** Lets the main looper show what the run has said, then waits a moment. */
	fun idle() {
		shadowOf(Looper.getMainLooper()).idle()
		Thread.sleep(100)
	}

	/** A run has started and not yet ended. */
	fun running() = Regex(": start;").findAll(log()).count() > Regex(": (done|stopped);|error: ").findAll(log()).count()
}
