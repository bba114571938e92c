/*
 * Fetches block templates and block hashes from a node and posts finished blocks, using one of two
 * protocols chosen at construction. JSON-RPC POSTs with Basic auth go to the bare URL through
 * call(). Plain REST requests go to /v1/mining paths through ask(). Both read bodies through
 * text() and turn HTTP, parse and node failures into NodeError. An interruptible call stores its
 * connection in waiting, so another thread can call interrupt() to close it and make the blocked
 * call fail early.
 */
package org.zenvirel.miner

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Talks to the node: with a user or a password through its JSON-RPC
 * interface, without them through the server's /v1 routes.
 */
class NodeClient(url: String, user: String, password: String) {

    /**
     * Both strings must be empty for REST mode; a user with an empty password, or the reverse,
     * still selects JSON-RPC.
     */
    val rest = user.isEmpty() && password.isEmpty()
    private val url = if (rest) url.trimEnd('/') else url
    /**
     * The credentials are encoded once, and NO_WRAP keeps the header value on one line.
     */
    private val auth = if (rest) null else
        "Basic " + Base64.encodeToString(
            "$user:$password".toByteArray(),
            Base64.NO_WRAP)
    private var id = 0

    /**
     * The connection the miner is waiting on, so that interrupt() can close it.
     */
    @Volatile private var waiting: HttpURLConnection? = null

    /**
     * Read the whole answer. A capped buffer (16 MB), so an answer cannot
     * take unbounded memory.
     */
    private fun text(c: HttpURLConnection, code: Int): String {
        // Error bodies are read too, so the server's message can be reported; with no stream the
        // result is "", which then fails to parse as JSON.
        val stream = (if (code in 200..299) c.inputStream else c.errorStream) ?: return ""
        stream.use {
            val out = ByteArrayOutputStream()
            val buf = ByteArray(65536)
            var len: Int
            while (it.read(buf).also { n -> len = n } >= 0) {
                out.write(buf, 0, len)
                // The size is checked after each write, so up to one more 64 KB chunk past the cap
                // may be buffered before the throw.
                if (out.size() > 16 * 1024 * 1024)
                    throw NodeError(tr("the node's answer is too large",
                        "odpověď uzlu je příliš velká"))
            }
            return out.toString("UTF-8")
        }
    }

    /**
     * The answer, whatever its HTTP status; a body with a message is reported.
     *
     * [interruptible] marks a call that interrupt() may cut: only that
     * connection is registered for it.
     */
    private fun ask(path: String, body: JSONObject?, readTimeoutMs: Int,
                    interruptible: Boolean): JSONObject {
        val c = URL("$url$path").openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 10_000
            c.readTimeout = readTimeoutMs
            c.setRequestProperty("Accept", "application/json")
            // The connection is registered before the body is sent and the response is awaited, so
            // interrupt() can cut a call blocked at either step.
            if (interruptible) waiting = c
            if (body != null) {
                c.requestMethod = "POST"
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = c.responseCode
            val s = text(c, code)
            // 429 and 404 get fixed messages whatever the body says, although the body has already
            // been read.
            if (code == 429)
                throw NodeError(tr("the server asks for fewer requests (429)",
                    "server žádá méně dotazů (429)"))
            if (code == 404)
                throw NodeError(tr(
                    "nothing hands out work at this address (404): check the " +
                        "server's address, or the server has no mining routes",
                    "na této adrese nikdo práci nerozdává (404): zkontroluj " +
                        "adresu serveru, nebo server těžební trasy nemá"))
            // An empty or unparsable body becomes null instead of an error, so the status check
            // below decides the message.
            val j = try { JSONObject(s) } catch (t: Exception) { null }
            if (code !in 200..299)
                // Only printable ASCII is kept, up to 160 characters: a 400 whose message contains
                // "bad", a newline and "block" gives "server: badblock (HTTP 400)", and a missing
                // message gives "server: HTTP 400".
                throw NodeError("server: " + (j?.optString("message") ?: "")
                    .filter { ch -> ch.code in 32..126 }.take(160)
                    .let { m -> if (m.isEmpty()) "HTTP $code" else "$m (HTTP $code)" })
            return j ?: throw NodeError(tr(
                "an answer from the server that was not expected (HTTP $code)",
                "server odpověděl nečekaně (HTTP $code)"))
        } finally {
            // The connection is cleared on every exit, so a later interrupt() does not reach a
            // finished connection.
            if (interruptible) waiting = null
            c.disconnect()
        }
    }

    /**
     * The password-protected node, over JSON-RPC.
     *
     * Returns the "result" of the answer, or throws the node's error.
     */
    private fun call(method: String, params: JSONArray, readTimeoutMs: Int,
                     interruptible: Boolean): Any? {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 10_000
            c.readTimeout = readTimeoutMs
            c.requestMethod = "POST"
            c.doOutput = true
            if (auth != null) c.setRequestProperty("Authorization", auth)
            c.setRequestProperty("Content-Type", "application/json")
            val req = JSONObject().put("jsonrpc", "1.0").put("id", ++id)
                .put("method", method).put("params", params)
            if (interruptible) waiting = c
            c.outputStream.use { it.write(req.toString().toByteArray()) }
            val code = c.responseCode
            // These statuses are checked before the body is read, because their messages do not
            // depend on it.
            if (code == 429)
                throw NodeError(tr("the server asks for fewer requests (429)",
                    "server žádá méně dotazů (429)"))
            if (code == 401)
                throw NodeError(tr("the node refused the name or the password (401)",
                    "uzel odmítl jméno nebo heslo (401)"))
            if (code == 403)
                throw NodeError(tr(
                    "the node does not allow this user that call ($method, 403)",
                    "uzel toto volání uživateli nedovoluje ($method, 403)"))
            val s = text(c, code)
            // Unlike in ask(), any body that is not a JSON object fails here whatever the status,
            // while a non-2xx with a JSON body goes on to the error check below.
            val j = try { JSONObject(s) } catch (t: Exception) {
                throw NodeError(tr(
                    "an answer from the node that was not expected (HTTP $code)",
                    "uzel odpověděl nečekaně (HTTP $code)"))
            }
            // isNull is true for a missing error or a JSON null error; an object reports its
            // message, and any other value reports its text, cut to 200 characters.
            if (!j.isNull("error"))
                throw NodeError(tr("node: ", "uzel: ") +
                    (j.optJSONObject("error")?.optString("message") ?: j.get("error")
                        .toString()).take(200))
            // opt gives JSONObject.NULL for an explicit null result and null for a missing one,
            // and every caller handles both.
            return j.opt("result")
        } finally {
            if (interruptible) waiting = null
            c.disconnect()
        }
    }

    /**
     * The block template. With a long-poll id the answer is held back until
     * the work changes, within the read timeout.
     */
    fun template(longPollId: String?): JSONObject {
        // A REST long poll waits up to 45 s and is interruptible; without an id, the request times
        // out after 30 s.
        if (rest) {
            // The id is URL-encoded into the query, so "a b" is sent as longpollid=a+b.
            return ask("/v1/mining/template" + if (longPollId != null)
                "?longpollid=" + URLEncoder.encode(longPollId, "UTF-8")
            else "", null, if (longPollId != null) 45_000 else 30_000,
                longPollId != null)
        }
        // The segwit rule is always requested, and getblocktemplate takes one object holding the
        // rules and, for a long poll, the capability and the id.
        val tpl = JSONObject().put("rules", JSONArray().put("segwit"))
        // Ask the node for a long poll on the given id.
        if (longPollId != null) {
            tpl.put("capabilities", JSONArray().put("longpoll"))
               .put("longpollid", longPollId)
        }
        val p = JSONArray().put(tpl)
        // A JSON-RPC long poll allows the node 150 s to hold the answer back; a result that is not
        // an object, null included, throws.
        return call("getblocktemplate", p, if (longPollId != null) 150_000 else 30_000,
            longPollId != null) as? JSONObject
            ?: throw NodeError(tr("the node gave no block template",
                "uzel nedal šablonu bloku"))
    }

    /** Hash of the block at the given height. */
    fun blockHash(height: Int): String {
        if (rest) {
            // Only a 64-character hash is taken.
            val h = ask("/v1/mining/block-hash?height=$height", null, 30_000, false)
                .optString("hash")
            // optString gives "" for a missing hash, so this length check rejects a missing hash
            // as well as a malformed one.
            if (h.length != 64) throw NodeError(tr(
                "the server gave a block hash in a wrong form",
                "server dal hash bloku ve špatném tvaru"))
            return h
        }
        val h = call("getblockhash", JSONArray().put(height), 30_000, false)
            as? String ?: throw NodeError(tr(
                "the node gave no hash for block $height",
                "uzel nedal hash bloku $height"))
        if (h.length != 64) throw NodeError(tr(
            "the node gave a block hash in a wrong form",
            "uzel dal hash bloku ve špatném tvaru"))
        return h
    }

    /**
     * Post the finished block. Null when the block was accepted, the refusal
     * otherwise.
     */
    fun submit(blockHex: String): String? {
        if (rest) {
            // The reason comes from the server, so only printable ASCII passes.
            val j = ask("/v1/mining/blocks", JSONObject().put("block_hex", blockHex),
                45_000, false)
            // Any status other than "accepted" counts as a refusal:
            // {"status":"rejected","result":"bad-txns"} gives "bad-txns", {"status":"rejected"}
            // gives "rejected", and a missing status gives "?".
            return if (j.optString("status") == "accepted") null
            else (j.opt("result")?.takeIf { it != JSONObject.NULL }?.toString()
                ?: j.optString("status", "?")).filter { it.code in 32..126 }.take(100)
        }
        val r = call("submitblock", JSONArray().put(blockHex), 30_000, false)
        // A null or JSON null result means the block was accepted; any other result is returned as
        // its text.
        return if (r == null || r == JSONObject.NULL) null else r.toString()
    }

    /**
     * Closes the connection we are waiting on, so the blocking call
     * returns by an error.
     */
    fun interrupt() {
        // Exceptions from disconnect are swallowed so that interrupt() never throws, and only a
        // connection registered by an interruptible call is closed.
        try { waiting?.disconnect() } catch (_: Exception) {}
    }
}
