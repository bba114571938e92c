package org.zenvirel.miner

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import org.json.JSONObject

/**
 * The block builder: from a node's `getblocktemplate` to a 76-byte header and
 * the block's transactions, and from an address to the script that is paid.
 *
 * A template is somebody else's JSON, so [assemble] checks it against itself:
 * the coinbase must hash to the node's own witness commitment, the target from
 * `bits` must equal `target`, and the header must come out 76 bytes. If
 * anything disagrees, it stops.
 */
object Blocks {

    // ---- The seed epoch. ----
    // The seed changes every EPOCH blocks and takes effect LAG blocks later;
    // below EPOCH + LAG the seed height is 0.

    const val EPOCH = 2048
    const val LAG = 64

    fun seedHeight(next: Int): Int =
        if (next < EPOCH + LAG) 0 else ((next - LAG) / EPOCH) * EPOCH

    // ---- Serialization helpers. ----

    /** [v] as [bytes] little-endian bytes. */
    fun le(v: Long, bytes: Int): ByteArray =
        ByteArray(bytes) { i -> ((v ushr (i * 8)) and 0xffL).toByte() }

    /** SHA-256 applied twice. */
    fun dsha(b: ByteArray): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        return md.digest(md.digest(b))
    }

    fun varint(n: Int): ByteArray = when {
        n < 253 -> byteArrayOf(n.toByte())
        n <= 65535 -> byteArrayOf(0xfd.toByte()) + le(n.toLong(), 2)
        else -> byteArrayOf(0xfe.toByte()) + le(n.toLong(), 4)
    }

    private fun push(data: ByteArray): ByteArray {
        require(data.size < 76) { "push: too long" }
        return byteArrayOf(data.size.toByte()) + data
    }

    /** The height as a script number push: little-endian, with a zero byte if the sign bit is set. */
    fun heightPush(height: Int): ByteArray {
        require(height >= 0) { "height below zero" }
        if (height == 0) return byteArrayOf(0)
        if (height <= 16) return byteArrayOf((height + 80).toByte())
        val o = ByteArrayOutputStream()
        var h = height
        var last = 0
        while (h != 0) {
            last = h and 0xff
            o.write(last)
            h = h ushr 8
        }
        if (last and 0x80 != 0) o.write(0)
        return push(o.toByteArray())
    }

    fun merkleRoot(hashes: List<ByteArray>): ByteArray {
        require(hashes.isNotEmpty()) { "merkle: nothing to hash" }
        var level = hashes
        while (level.size > 1) {
            // An odd level repeats its last hash.
            if (level.size % 2 == 1) level = level + listOf(level.last())
            level = (0 until level.size step 2).map { dsha(level[it] + level[it + 1]) }
        }
        return level[0]
    }

    // ---- Coinbase. ----
    //
    // Version 1, one input with a null prevout and sequence 0xffffffff, one
    // output to [pay] (two with a witness commitment), locktime 0.

    /** The script of the witness commitment output. */
    fun commitmentScript(h: ByteArray): ByteArray =
        byteArrayOf(0x6a, 0x24, 0xaa.toByte(), 0x21, 0xa9.toByte(), 0xed.toByte()) + h

    private fun coinbase(
        height: Int,
        value: Long,
        pay: ByteArray,
        extranonce: Long,
        commitment: ByteArray?,
        withWitness: Boolean,
    ): ByteArray {
        // scriptSig: the height, then the extranonce as 8 bytes.
        val sig = heightPush(height) + push(le(extranonce, 8))

        val o = ByteArrayOutputStream()
        o.write(le(1, 4))                                                       // version 1
        if (withWitness && commitment != null) o.write(byteArrayOf(0x00, 0x01)) // witness marker and flag
        o.write(0x01)                                                           // 1 input
        o.write(ByteArray(32))                                                  // a null prevout
        o.write(le(0xffffffffL, 4))
        o.write(varint(sig.size))
        o.write(sig)
        o.write(le(0xffffffffL, 4))                                             // sequence = max

        if (commitment == null) {
            o.write(0x01)
            o.write(le(value, 8))
            o.write(varint(pay.size))
            o.write(pay)
        } else {
            val sc = commitmentScript(commitment)
            o.write(0x02)
            o.write(le(value, 8))
            o.write(varint(pay.size))
            o.write(pay)
            o.write(le(0L, 8))
            o.write(varint(sc.size))
            o.write(sc)
        }
        if (withWitness && commitment != null) {
            o.write(0x01)               // witness: 1 item,
            o.write(0x20)               // 32 bytes, zeroes —
            o.write(ByteArray(32))      // nonce-reserved-value
        }
        o.write(le(0, 4))               // locktime = 0
        return o.toByteArray()
    }

    // ---- The target from `bits`. ----
    //
    // A negative or zero mantissa, an exponent outside 3..32, or a mantissa
    // byte that would land beyond 256 bits makes the target unusable.

    fun targetFromBits(bits: Long): ByteArray {
        val exp = (bits ushr 24).toInt()
        val mant = bits and 0x007fffffL
        if (bits and 0x00800000L != 0L || mant == 0L || exp !in 3..32)
            throw IllegalArgumentException(tr("the template has a target that cannot be used", "šablona má nepoužitelný cíl"))
        val out = ByteArray(32)
        for (i in 0..2) {
            val byte = ((mant ushr (8 * i)) and 0xffL).toInt()
            val b = exp - 3 + i
            when {
                b < 32 -> out[b] = byte.toByte()
                byte != 0 -> throw IllegalArgumentException(tr("the template has a target that cannot be used", "šablona má nepoužitelný cíl"))
            }
        }
        return out
    }

    /**
     * From an untrusted template to a header. Every mismatching point stops
     * the assembly, never passes as "roughly".
     */
    fun assemble(
        t: JSONObject,
        pay: ByteArray,
        extranonce: Long,
    ): Work {
        val height = t.getInt("height")
        val txs = t.optJSONArray("transactions")
        val nTx = txs?.length() ?: 0

        // The witness commitment computed here must match the node's own.
        val commitment = if (t.has("default_witness_commitment")) {
            val wtxids = listOf(ByteArray(32)) +
                (0 until nTx).map { Hex.reversed(txs!!.getJSONObject(it).getString("hash")) }
            val c = dsha(merkleRoot(wtxids) + ByteArray(32))
            if (Hex.encode(commitmentScript(c)) != t.getString("default_witness_commitment"))
                error(tr("the witness commitment differs from the node's", "závazek svědků se liší od hodnoty uzlu"))
            c
        } else null

        val cb = coinbase(height, t.getLong("coinbasevalue"), pay, extranonce, commitment, false)
        val cbWitness = coinbase(height, t.getLong("coinbasevalue"), pay, extranonce, commitment, true)

        // The header's merkle root is over the txids; the coinbase txid comes
        // from its serialization without witness.
        val txids = listOf(dsha(cb)) +
            (0 until nTx).map { Hex.reversed(txs!!.getJSONObject(it).getString("txid")) }
        val mroot = merkleRoot(txids)

        // Version, previous hash, merkle root, time, bits; the nonce is not
        // part of these 76 bytes.
        val bits = t.getString("bits")
        val header = le(t.getLong("version"), 4) +
            Hex.reversed(t.getString("previousblockhash")) +
            mroot +
            le(t.getLong("curtime"), 4) +
            Hex.reversed(bits)
        if (header.size != 76) error(tr("the header is not 76 bytes", "hlavička nemá 76 bajtů"))

        val target = targetFromBits(bits.toLong(16))
        if (t.has("target") && Hex.encode(target.reversedArray()) != t.getString("target"))
            error(tr("the target from bits differs from the template's target", "cíl z bits se liší od cíle v šabloně"))

        // The transactions for `submitblock`, with the witness coinbase first.
        val body = ByteArrayOutputStream().apply {
            write(varint(nTx + 1)); write(cbWitness)
            for (i in 0 until nTx) write(Hex.decode(txs!!.getJSONObject(i).getString("data")))
        }.toByteArray()

        return Work(
            height, header, body, target,
            seedHeight(height),
            t.getString("previousblockhash"),
            if (t.has("longpollid")) t.getString("longpollid") else null,
            nTx,
        )
    }

    // ---- Addresses: bech32m with the "north" prefixes. ----

    val PREFIXES = mapOf(
        "north" to tr("mainnet", "hlavní síť"), "tnorth" to "testnet", "tnorth4" to "testnet4",
        "snorth" to "signet", "rnorth" to "regtest",
    )

    private const val CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"
    private const val BECH32M = 0x2bc830a3

    private fun polymod(values: List<Int>): Int {
        val gen = intArrayOf(0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3)
        var chk = 1
        for (v in values) {
            val top = chk ushr 25
            chk = ((chk and 0x1ffffff) shl 5) xor v
            for (i in 0..4) if ((top ushr i) and 1 == 1) chk = chk xor gen[i]
        }
        return chk
    }

    /**
     * A `north1z…` address → its prefix and the script built from its witness
     * program. Only witness version 2 with a 32-byte program is accepted.
     */
    fun addressScript(input: String): Pair<String, ByteArray> {
        val low = input.trim().let {
            if (it == it.uppercase()) it.lowercase() else it
        }
        if (low != low.lowercase())
            throw IllegalArgumentException(tr("the address mixes upper and lower case", "adresa míchá velká a malá písmena"))
        val sep = low.lastIndexOf('1')
        if (sep < 1 || low.length - sep - 1 < 6 + 1)
            throw IllegalArgumentException(tr("the address does not have the right form", "adresa nemá správný tvar"))
        val hrp = low.substring(0, sep)
        if (!PREFIXES.containsKey(hrp))
            throw IllegalArgumentException(tr("the address does not start with north1 or with a test network's prefix", "adresa nezačíná north1 ani předponou zkušební sítě"))
        val data = low.substring(sep + 1).map { CHARSET.indexOf(it) }
        if (data.any { it < 0 })
            throw IllegalArgumentException(tr("the address has a character that does not belong in it", "adresa obsahuje znak, který do ní nepatří"))
        if (polymod(hrp.map { it.code shr 5 } + 0 +
                hrp.map { it.code and 31 } + data) != BECH32M)
            throw IllegalArgumentException(tr("the address has a wrong checksum (a typo?)", "adresa má špatný kontrolní součet (překlep?)"))

        val ver = data[0]
        // 5-bit groups → bytes (`convertbits`, without padding).
        val out = ByteArrayOutputStream()
        var acc = 0; var bits = 0
        for (v in data.subList(1, data.size - 6)) {
            acc = (acc shl 5) or v; bits += 5
            if (bits >= 8) { bits -= 8; out.write((acc ushr bits) and 0xff) }
        }
        if (bits >= 5 || ((acc shl (8 - bits)) and 0xff) != 0)
            throw IllegalArgumentException(tr("the address ends wrongly", "adresa má špatné zakončení"))

        val program = out.toByteArray()
        if (ver != 2 || program.size != 32)
            throw IllegalArgumentException(tr("this is not a north1z address (version 2, 32 bytes)", "adresa není typu north1z (verze 2, 32 bajtů)"))
        return hrp to (byteArrayOf(0x52, 0x20) + program)
    }
}
