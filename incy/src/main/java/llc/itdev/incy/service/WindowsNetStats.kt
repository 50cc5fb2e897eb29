/*
 * Reads the TUN adapter's traffic counters through iphlpapi using JNA. The library is loaded once,
 * and the result is null where it cannot be loaded. readTrafficBytes resolves the adapter alias to
 * a LUID and writes it into the start of a MibIfRow2 buffer. It then lets GetIfEntry2 fill the row
 * and returns the sent and received octet counts. Any nonzero status or exception yields null.
 */
package llc.itdev.incy.service

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Structure
import com.sun.jna.WString
import com.sun.jna.win32.W32APIOptions
import llc.itdev.incy.platform.TunController

/**
 * Reads byte counters of the TUN adapter via iphlpapi (JNA).
 */
class WindowsNetStats private constructor() {

    // prefix covers the bytes before the traffic counters; its first 8 bytes hold the interface LUID
    @Structure.FieldOrder(
        "prefix",
        "inOctets", "inUcastPkts", "inNUcastPkts", "inDiscards",
        "inErrors", "inUnknownProtos", "inUcastOctets", "inMulticastOctets", "inBroadcastOctets",
        "outOctets", "outUcastPkts", "outNUcastPkts", "outDiscards",
        "outErrors", "outUcastOctets", "outMulticastOctets", "outBroadcastOctets", "outQLen"
    )
    /**
     * JNA lays the fields out in FieldOrder order, each Long taking 8 bytes. Changing the prefix
     * size or the field order moves every counter to a different offset.
     */
    class MibIfRow2 : Structure() {
        @JvmField var prefix = ByteArray(1208)
        @JvmField var inOctets: Long = 0L
        @JvmField var inUcastPkts: Long = 0L
        @JvmField var inNUcastPkts: Long = 0L
        @JvmField var inDiscards: Long = 0L
        @JvmField var inErrors: Long = 0L
        @JvmField var inUnknownProtos: Long = 0L
        @JvmField var inUcastOctets: Long = 0L
        @JvmField var inMulticastOctets: Long = 0L
        @JvmField var inBroadcastOctets: Long = 0L
        @JvmField var outOctets: Long = 0L
        @JvmField var outUcastPkts: Long = 0L
        @JvmField var outNUcastPkts: Long = 0L
        @JvmField var outDiscards: Long = 0L
        @JvmField var outErrors: Long = 0L
        @JvmField var outUcastOctets: Long = 0L
        @JvmField var outMulticastOctets: Long = 0L
        @JvmField var outBroadcastOctets: Long = 0L
        @JvmField var outQLen: Long = 0L
    }

    @Structure.FieldOrder("value")
    class NetLuid : Structure() {
        @JvmField var value: Long = 0L
    }

    private interface IpHlpApi : Library {
        fun ConvertInterfaceAliasToLuid(alias: WString, luid: NetLuid): Int
        fun GetIfEntry2(row: MibIfRow2): Int

        companion object {
            /**
             * A load failure becomes null instead of an exception, so callers just get null.
             */
            val api: IpHlpApi? = runCatching {
                Native.load("iphlpapi", IpHlpApi::class.java, W32APIOptions.UNICODE_OPTIONS)
            }.getOrNull()
        }
    }

    companion object {
        val instance = WindowsNetStats()

        /**
         * Returns (bytesSent, bytesReceived) for the TUN adapter, or null on failure.
         */
        fun readTrafficBytes(): Pair<Long, Long>? {
            val api = IpHlpApi.api ?: return null
            return runCatching {
                val luid = NetLuid()
                // This return leaves readTrafficBytes itself, because runCatching is inline.
                if (api.ConvertInterfaceAliasToLuid(WString(TunController.TUN_DEVICE), luid) != 0) return null
                val row = MibIfRow2()
                // NetLuid.value sits at the start of MibIfRow2.prefix
                val bytes = java.nio.ByteBuffer.allocate(8)
                    .order(java.nio.ByteOrder.LITTLE_ENDIAN)
                    .putLong(luid.value)
                    .array()
                System.arraycopy(bytes, 0, row.prefix, 0, 8)
                if (api.GetIfEntry2(row) != 0) return null
                // Outgoing bytes come first, matching the (bytesSent, bytesReceived) contract.
                Pair(row.outOctets, row.inOctets)
            }.getOrNull()
        }
    }
}
