package com.server.auditor.ssh.client.knocking

import java.io.IOException
import java.net.ConnectException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Generates TCP and UDP knock packets
 *
 * @param host used destination host
 */
class PortKnocker(val host: String) {
    /**
     * Returns or sets timeout value for all requests
     * Value -1 used by default timeout (100ms)
     */
    private var timeout: Int = default_timeout

    /**
     * Knock is an asynchronous event
     * using delegation approach
     */
    private var listener: KnockListener = KnockListener()

    /**
     * Context of scope where knock jobs will be executed; its one thread ends once it is idle
     */
    private val scope = ThreadPoolExecutor(0, 1, 1L, TimeUnit.SECONDS, LinkedBlockingQueue()).asCoroutineDispatcher()

    /**
     * Represents open class rather than interface
     * for user comfort possibility to override only used funcs
     */
    open class KnockListener {
        /**
         * Pays for user can cancel knocking sequence
         */
        open fun onJob(job: Job?) {}

        /**
         * Called when knock sent successfully
         *
         * @param type describe knock protocol or .Pause
         * @param index current knock packet number
         * @param total amount of sending packets
         */
        open fun onKnock(type: KnockType, index: Int, total: Int) {}

        /**
         * Called when knock done successfully
         */
        open fun onStart() {}

        /**
         * Report if any error occurred while send knock packet
         */
        open fun onError(err: Throwable?) {}
    }

    /**
     * Use it to companion object for access from static contexts
     */
    companion object {
        /**
         * Default time-out for requests
         * It means that knock packet
         * sends in range of [default_timeout] ms
         * @see PortKnocker.knockKnock
         */
        private var default_timeout: Int = 100

        private const val knock_delay_ms: Int = 1000
    }

    /**
     * Send TCP packet to given port on [host] field
     * with timeout
     * @param port used knock packet
     */
    private fun tcpKnock(port: Int) {
        // Refused and timed-out connects are normal knock outcomes; any other IOException, such as
        // an unresolved host, stops the whole sequence.
        try {
            Socket().apply {
                connect(InetSocketAddress(host, port), timeout)
                if (isConnected) close()
            }
        } catch (refused: ConnectException) {
            // connection refused
        } catch (timed: SocketTimeoutException) {
            // timeout exceed
        }
    }

    /**
     * Send UDP packet to given port on [host] field
     * UDP payload: `{ 0xff, 0xff, 0xff }`
     * @param port used knock packet
     */
    private fun udpKnock(port: Int) {
        // UDP payload (0xFF, 0xFF, 0xFF)
        val msg = ByteArray(3) { 0xFF.toByte() }

        // An IOException from send is not caught here and also ends the sequence.
        try {
            DatagramSocket().use { socket ->
                socket.soTimeout = timeout
                val address = InetSocketAddress(host, port)
                val datagramPacket = DatagramPacket(msg, 0, 3, address)
                socket.send(datagramPacket)
            }
        } catch (err: IllegalArgumentException) {
            // wrong packet
        }
    }

    /**
     * Send list of knock-packets
     * @param knockType list of [KnockTarget]
     * @param timeout timeout for all packets
     * @param listener listener for sending progress
     * @see KnockType
     * @see KnockListener
     */
    public fun knockKnock(timeout: Int, listener: KnockListener?, vararg knockType: KnockTarget) {
        // A negative timeout keeps the value from earlier calls, and zero means no limit for the
        // TCP connect.
        if (timeout >= 0) this.timeout = timeout
        // A null listener keeps the previously set one.
        if (listener != null) this.listener = listener
        val length = knockType.size

        val counter = AtomicInteger()

        val job = Job()
        val uiScope = CoroutineScope(scope + job)

        uiScope.launch {
            // catch `PortKnocker::tcpKnock' and `PortKnocker::udpKnock'
            try {
                for (it in knockType) {
                    when (it.type) {
                        // is knock packet
                        KnockType.TCP -> {
                            // For TCP and UDP targets the delay field carries the port number, not
                            // a duration.
                            tcpKnock(it.delay)
                        }
                        KnockType.UDP -> {
                            udpKnock(it.delay)
                        }
                        // For Pause targets the same field is the pause length in milliseconds; it
                        // is counted and reported like a sent knock.
                        KnockType.Pause ->
                            delay(it.delay.toLong())

                        else -> {
                            withContext(Dispatchers.Main) {
                                this@PortKnocker.listener.onError(IllegalArgumentException("Unexpected knocking type"))
                            }
                            // an unknown type is not counted as a sent knock
                            continue
                        }
                    }
                    // notify about knock
                    withContext(Dispatchers.Main) {
                        // The index is 1-based, while the total also includes unknown-type
                        // entries, which never get an index.
                        this@PortKnocker.listener.onKnock(it.type, counter.incrementAndGet(), length)
                    }
                }
            } catch (err: IOException) {
                // Like the other callbacks in this coroutine, this one runs on Dispatchers.Main,
                // and the remaining targets are not sent.
                withContext(Dispatchers.Main) {
                    this@PortKnocker.listener.onError(err)
                }
            }

            // onStart fires only when every target was counted, so an unknown type or an
            // IOException anywhere in the list suppresses it.
            if (counter.get() == length) {
                withContext(Dispatchers.Main) {
                    this@PortKnocker.listener.onStart()
                }
            }
        }

        // This runs on the caller's thread, so the knock coroutine may already be running when the
        // listener gets the job.
        this.listener.onJob(job)
    }

    /**
     * Send list of knock-packets
     * @param knockType list of [KnockTarget]
     * @param listener listener for sending progress
     * @see knockKnock
     */
    public fun knockKnock(listener: KnockListener?, vararg knockType: KnockTarget) {
        knockKnock(-1, listener, *knockType)
    }
}
