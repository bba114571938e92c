package org.zenvirel.miner

import java.util.Locale

/** Czech when the phone speaks it, English otherwise. */
fun tr(en: String, cs: String) = if (Locale.getDefault().language == "cs") cs else en
