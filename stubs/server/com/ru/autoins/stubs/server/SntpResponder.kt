// Stand-in, in stubs/, for an SNTP time server: answers client requests on a loopback UDP port with
// this machine's clock as a stratum-1 server.
package com.ru.autoins.stubs.server

import java.io.Closeable
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import kotlin.concurrent.thread

internal class SntpResponder(address: InetAddress) : Closeable {
    private val socket = DatagramSocket(0, address)
    val port: Int = socket.localPort

    init {
        thread(isDaemon = true, name = "stub-sntp") {
            val buf = ByteArray(512)
            while (!socket.isClosed) {
                val packet = DatagramPacket(buf, buf.size)
                try { socket.receive(packet) } catch (e: IOException) { break }
                val received = System.currentTimeMillis()
                if (packet.length < 48 || (buf[0].toInt() and 7) != 3) continue
                val reply = ByteBuffer.allocate(48)
                reply.put(0, ((buf[0].toInt() and 0x38) or 4).toByte()) // LI 0, version copied, mode 4
                reply.put(1, 1)                                       // stratum 1
                reply.put(2, buf[2])                                  // poll copied
                reply.put(3, (-20).toByte())                          // precision ~1 µs
                // root delay (4..7) and root dispersion (8..11) stay 0
                reply.put(12, 'L'.code.toByte()); reply.put(13, 'O'.code.toByte())
                reply.put(14, 'C'.code.toByte()); reply.put(15, 'L'.code.toByte())
                // This is stamped with the receive time, whereas an NTP server reports when its
                // clock was last set or corrected.
                reply.putLong(16, ntpTime(received))                  // reference
                reply.putLong(24, ByteBuffer.wrap(buf, 40, 8).long)   // originate = client's transmit
                reply.putLong(32, ntpTime(received))                  // receive
                reply.putLong(40, ntpTime(System.currentTimeMillis())) // transmit
                try { socket.send(DatagramPacket(reply.array(), 48, packet.socketAddress)) } catch (e: IOException) { }
            }
        }
    }

    override fun close() = socket.close()

    private fun ntpTime(millis: Long): Long {
        val seconds = millis / 1000 + 2_208_988_800L // 1900-01-01 to 1970-01-01
        val fraction = (millis % 1000) * 0x1_0000_0000L / 1000
        return (seconds shl 32) or fraction
    }
}
