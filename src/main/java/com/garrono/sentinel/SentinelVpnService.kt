package com.garrono.sentinel

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class SentinelVpnService : VpnService() {
    private var tunnel: ParcelFileDescriptor? = null
    private var worker: Thread? = null

    companion object {
        private const val VPN_NOTIFICATION_ID = 1
        private const val VPN_CHANNEL_ID = "sentinel_vpn_channel"
        private val TUNNEL_ADDRESS = InetAddress.getByAddress(byteArrayOf(10, 7, 0, 1))
        private val DNS_ADDRESS = InetAddress.getByAddress(byteArrayOf(10, 7, 0, 53))

        /**
         * Keys must be lowercase, since handlePacket lowercases the question name before looking
         * it up; pool threads read it while other threads change it, and startVpn only adds
         * entries.
         */
        val blockedDomains = ConcurrentHashMap<String, Boolean>()

        // The resolver that answers the names that are not blocked
        @JvmField
        var upstreamDns = InetSocketAddress(InetAddress.getByAddress(byteArrayOf(8, 8, 8, 8)), 53)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "com.garrono.sentinel.START_VPN" -> startVpn()
            "com.garrono.sentinel.STOP_VPN" -> stopVpn()
        }
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        stopVpn()
    }

    override fun onDestroy() {
        stopVpn()
        super.onDestroy()
    }

    private fun startVpn() {
        getSharedPreferences("sentinel_blocked", Context.MODE_PRIVATE).getStringSet("domains", emptySet())
            ?.forEach { blockedDomains[it] = true }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(VPN_CHANNEL_ID, "VPN Status", NotificationManager.IMPORTANCE_LOW)
            )
        }
        startForeground(VPN_NOTIFICATION_ID, NotificationCompat.Builder(this, VPN_CHANNEL_ID)
            .setContentTitle("Sentinel VPN Active")
            .setContentText("Blocking unwanted domains")
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setOngoing(true)
            .build())

        val tun = Builder()
            .setSession("Sentinel")
            .addAddress(TUNNEL_ADDRESS, 32)
            .addDnsServer(DNS_ADDRESS)
            .addRoute(DNS_ADDRESS, 32)
            .establish()
        if (tun == null) {
            stopVpn()
            return
        }
        // A repeated START drops the previous tunnel: its reader is interrupted and its descriptor
        // closed.
        worker?.interrupt()
        tunnel?.close()
        tunnel = tun
        worker = Thread({ readTunnel(tun) }, "SentinelVpn").apply { start() }
    }

    private fun stopVpn() {
        worker?.interrupt()
        worker = null
        tunnel?.close()
        tunnel = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun readTunnel(tun: ParcelFileDescriptor) {
        val input = FileInputStream(tun.fileDescriptor)
        val output = FileOutputStream(tun.fileDescriptor)
        val packet = ByteArray(32767)
        // Each query is answered on its own thread, so a slow upstream holds up no other lookup
        val lookups = Executors.newCachedThreadPool()
        try {
            // The interrupt flag is checked only between reads, so an interrupt takes effect once
            // the pending read returns or fails.
            while (!Thread.interrupted()) {
                val length = input.read(packet)
                if (length > 0) {
                    // The next read reuses the buffer, so each task gets its own copy.
                    val request = packet.copyOf(length)
                    lookups.execute {
                        handlePacket(request)?.let {
                            try {
                                synchronized(output) { output.write(it) }
                            } catch (e: IOException) {
                                // The tunnel was closed
                            }
                        }
                    }
                }
            }
        } catch (e: IOException) {
            // The tunnel was closed
        } finally {
            lookups.shutdown()
        }
    }

    /** One IPv4 packet from the tunnel: the packet to write back, or null to drop it. */
    fun handlePacket(packet: ByteArray): ByteArray? {
        // Needs a 20-byte header, version 4 in the high nibble of byte 0, and protocol 17 (UDP) in
        // byte 9.
        if (packet.size < 20 || packet[0].toInt() shr 4 != 4 || packet[9].toInt() != 17) return null
        val ipHeader = (packet[0].toInt() and 0x0F) * 4
        // Leaves room for the 8-byte UDP header and the 12-byte DNS header; any destination port
        // other than 53 is dropped.
        if (packet.size < ipHeader + 20 || u16(packet, ipHeader + 2) != 53) return null
        val query = packet.copyOfRange(ipHeader + 8, packet.size)

        // The question name, from offset 12 of the DNS message
        val name = StringBuilder()
        var i = 12
        // Each label is a length byte followed by that many bytes, and a zero byte ends the name:
        // 3 ads 7 example 3 com 0 gives ads.example.com.
        while (i < query.size && query[i].toInt() != 0) {
            val end = i + 1 + (query[i].toInt() and 0xFF)
            if (end > query.size) return null
            if (name.isNotEmpty()) name.append('.')
            name.append(String(query, i + 1, end - i - 1, Charsets.US_ASCII).lowercase())
            i = end
        }
        // i sits on the zero byte: +1 passes it and +4 covers QTYPE and QCLASS. For
        // ads.example.com, i = 28 and questionEnd = 33, the whole query. With no terminator, i
        // reaches query.size and the check below drops the packet.
        val questionEnd = i + 5
        if (questionEnd > query.size) return null

        // Tries the name, then each suffix after a dot (track.ads.example.com, ads.example.com,
        // example.com, com), until no dot is left.
        val blocked = generateSequence(name.toString()) { it.substringAfter('.', "").ifEmpty { null } }
            .any { blockedDomains[it] == true }
        // If the upstream fails, the query gets no reply.
        val answer = if (blocked) nxdomain(query, questionEnd) else resolve(query) ?: return null
        return reply(packet, ipHeader, answer)
    }

    private fun nxdomain(query: ByteArray, questionEnd: Int): ByteArray {
        // Keeps the ID and the question, and drops any records that follow them.
        val answer = query.copyOf(questionEnd)
        answer[2] = (answer[2].toInt() or 0x80).toByte() // response
        answer[3] = 0x83.toByte() // recursion available, NXDOMAIN
        answer.fill(0, 6, 12) // no answer, authority or additional records
        return answer
    }

    private fun resolve(query: ByteArray): ByteArray? = try {
        DatagramSocket().use { socket ->
            protect(socket)
            // After 5 s without an answer, the timeout (an IOException) makes this null.
            socket.soTimeout = 5000
            socket.send(DatagramPacket(query, query.size, upstreamDns))
            val answer = DatagramPacket(ByteArray(4096), 4096)
            socket.receive(answer)
            answer.data.copyOf(answer.length)
        }
    } catch (e: IOException) {
        null
    }

    /** [dns] in an IPv4/UDP packet from the request's destination back to its source. */
    private fun reply(request: ByteArray, ipHeader: Int, dns: ByteArray): ByteArray {
        // Always a 20-byte IPv4 header, then UDP. Addresses and ports are swapped from the
        // request, and identification, flags and the UDP checksum are zero. A 33-byte answer gives
        // a total length of 61 and a UDP length of 41.
        val out = ByteBuffer.allocate(28 + dns.size)
            .put(0x45).put(0).putShort((28 + dns.size).toShort()).putInt(0).put(64).put(17).putShort(0)
            .put(request, 16, 4).put(request, 12, 4)
            .put(request, ipHeader + 2, 2).put(request, ipHeader, 2).putShort((8 + dns.size).toShort()).putShort(0)
            .put(dns)
            .array()
        // One's-complement sum of the ten header words, with the checksum field still zero and
        // carries folded back: 0x2A5F3 folds to 0xA5F5, which is stored inverted as 0x5A0A.
        var sum = 0
        for (k in 0 until 20 step 2) sum += u16(out, k)
        while (sum shr 16 != 0) sum = (sum and 0xFFFF) + (sum shr 16)
        out[10] = (sum.inv() shr 8).toByte()
        out[11] = sum.inv().toByte()
        return out
    }

    private fun u16(bytes: ByteArray, at: Int) = ((bytes[at].toInt() and 0xFF) shl 8) or (bytes[at + 1].toInt() and 0xFF)
}
