// Stand-in (stubs/libs) for the TrueTime library, which no registry here serves: asks an NTP host
// for the time over SNTP (RFC 4330) and keeps the offset, so now() gives the server's time.
package com.instacart.library.truetime

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Date

/**
 * Sends one SNTP request in initialize(), works out the clock offset, and keeps that time with a
 * monotonic uptime in shared companion state, so that now() can add the uptime elapsed since then.
 */
class TrueTime private constructor() {

    private var cache: CacheInterface? = null
    private var ntpHost = "1.us.pool.ntp.org"
    private var timeoutMillis = 30_000

    fun withCustomizedCache(cache: CacheInterface): TrueTime = apply { this.cache = cache }

    /** "host" or "host:port"; the port is 123 unless given. */
    fun withNtpHost(ntpHost: String): TrueTime = apply { this.ntpHost = ntpHost }

    fun withConnectionTimeout(timeoutMillis: Int): TrueTime = apply { this.timeoutMillis = timeoutMillis }

    @Throws(IOException::class)
    fun initialize() {
        val host = ntpHost.substringBeforeLast(':')
        val port = ntpHost.substringAfterLast(':', "123").toInt()
        val request = ByteArray(48)
        request[0] = 0x1B // LI 0, version 3, mode 3 (client)

        DatagramSocket().use { socket ->
            socket.soTimeout = timeoutMillis
            val sentAt = System.currentTimeMillis()
            val sentUptime = uptimeMillis()
            writeTimestamp(request, 40, sentAt)
            socket.send(DatagramPacket(request, request.size, InetAddress.getByName(host), port))
            val response = ByteArray(48)
            socket.receive(DatagramPacket(response, response.size))
            val receivedUptime = uptimeMillis()
            val receivedAt = sentAt + (receivedUptime - sentUptime)

            val mode = response[0].toInt() and 0x7
            val stratum = response[1].toInt() and 0xff
            if (mode != 4 && mode != 5 || stratum == 0 || stratum > 15) {
                throw IOException("Untrusted SNTP reply: mode $mode, stratum $stratum")
            }
            val originate = readTimestamp(response, 24)
            val serverReceive = readTimestamp(response, 32)
            val serverTransmit = readTimestamp(response, 40)
            // Clock offset ((T2 - T1) + (T3 - T4)) / 2 of RFC 4330.
            val offset = ((serverReceive - originate) + (serverTransmit - receivedAt)) / 2

            synchronized(TrueTime) {
                sntpTime = receivedAt + offset
                sntpUptime = receivedUptime
                initialized = true
            }
            // The cache is only written here and never read, so a new process must call
            // initialize() again; the library itself can count as initialized from a result cached
            // earlier in the same boot.
            cache?.put(KEY_SNTP_TIME, receivedAt + offset)
            cache?.put(KEY_SNTP_UPTIME, receivedUptime)
        }
    }

    companion object {
        private const val KEY_SNTP_TIME = "com.instacart.library.truetime.sntp_time"
        private const val KEY_SNTP_UPTIME = "com.instacart.library.truetime.sntp_uptime"
        /** Seconds between 1900-01-01 (NTP era) and 1970-01-01. */
        private const val OFFSET_1900_TO_1970 = 2_208_988_800L

        private val INSTANCE = TrueTime()
        private var sntpTime = 0L
        private var sntpUptime = 0L
        private var initialized = false

        /** Monotonic milliseconds, not moved by changes of the device clock. */
        private fun uptimeMillis() = System.nanoTime() / 1_000_000

        @JvmStatic
        fun build(): TrueTime = INSTANCE

        @JvmStatic
        fun isInitialized(): Boolean = synchronized(TrueTime) { initialized }

        /** The NTP host's time now; initialize() must have succeeded first. */
        @JvmStatic
        fun now(): Date = synchronized(TrueTime) {
            check(initialized) { "TrueTime is not initialized: call initialize() first" }
            Date(sntpTime + (uptimeMillis() - sntpUptime))
        }

        private fun readTimestamp(buffer: ByteArray, offset: Int): Long {
            var seconds = 0L
            var fraction = 0L
            for (i in 0..3) {
                seconds = (seconds shl 8) or (buffer[offset + i].toLong() and 0xff)
                fraction = (fraction shl 8) or (buffer[offset + 4 + i].toLong() and 0xff)
            }
            return (seconds - OFFSET_1900_TO_1970) * 1000 + fraction * 1000 / 0x100000000L
        }

        private fun writeTimestamp(buffer: ByteArray, offset: Int, millis: Long) {
            val seconds = millis / 1000 + OFFSET_1900_TO_1970
            val fraction = (millis % 1000) * 0x100000000L / 1000
            for (i in 0..3) {
                buffer[offset + i] = (seconds shr (24 - 8 * i)).toByte()
                buffer[offset + 4 + i] = (fraction shr (24 - 8 * i)).toByte()
            }
        }
    }
}
