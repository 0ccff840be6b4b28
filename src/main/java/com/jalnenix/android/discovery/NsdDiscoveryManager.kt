/*
 * Finds devices on the local network by running three paths side by side: DNS-SD discovery through
 * NsdManager, a UDP request broadcast every 2.4 s, and TCP probes of gateways and, while nothing
 * has been found, of the nearby /24. Every mDNS resolve or parsed reply line goes through
 * addCandidate into one candidates map, and publish regroups that map into per-id DeviceInfo lists
 * for onDevicesChanged. A generation counter plus the running flag lets background tasks from an
 * earlier start see that they are outdated and quit. mDNS resolves run one at a time from a queue,
 * restart waits for NsdManager to confirm the stop, and entries not seen for 15 s are dropped.
 */
package com.jalnenix.android.discovery

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.charset.StandardCharsets
import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * onDevicesChanged receives the full sorted list after every change, and may be called from the
 * caller of start, the UDP thread, probe threads or NSD callbacks. onError fires only when mDNS
 * cannot start and no other path has found anything.
 */
class NsdDiscoveryManager(
    context: Context,
    private val onDevicesChanged: (List<DeviceInfo>) -> Unit,
    private val onError: () -> Unit,
) {
    /**
     * One sighting of a device at one endpoint; seenAt is wall-clock milliseconds, compared by
     * expireStale.
     */
    private data class Candidate(
        val id: String,
        val name: String,
        val endpoint: DeviceEndpoint,
        val seenAt: Long,
    )

    /**
     * The first non-loopback IPv4 address of a Wi-Fi or Ethernet network, its prefix length, and
     * the IPv4 default gateway if one exists.
     */
    private data class LocalNetwork(
        val address: Inet4Address,
        val prefixLength: Int,
        val gateway: Inet4Address?,
    )

    private val appContext = context.applicationContext
    private val nsdManager = appContext.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Keyed "id|host|port", so one device reachable at two addresses keeps two entries, and a
     * repeat sighting overwrites its entry and refreshes seenAt.
     */
    private val candidates = ConcurrentHashMap<String, Candidate>()
    /**
     * Services mDNS currently lists, keyed by service name; expireStale re-resolves each of them.
     */
    private val services = ConcurrentHashMap<String, NsdServiceInfo>()
    /**
     * The queue and the resolving flag are both read and changed only under resolveLock.
     */
    private val resolveQueue = ArrayDeque<NsdServiceInfo>()
    private val resolveLock = Any()
    private val running = AtomicBoolean(false)

    private var multicastLock: WifiManager.MulticastLock? = null
    private var scheduler: ScheduledExecutorService? = null
    /**
     * Eight threads cap how many TCP probes run at once; stop replaces the pool because a pool is
     * unusable after shutdownNow.
     */
    private var probePool: ExecutorService = Executors.newFixedThreadPool(8)
    private var udpSocket: DatagramSocket? = null
    /**
     * Raised by both start and stop; each task captures the value at launch and stops work once
     * isCurrent sees a different one.
     */
    private var generation: Long = 0
    private var discovering = false
    /**
     * Set when restart must wait for onDiscoveryStopped before calling start.
     */
    private var restartRequested = false
    private var resolving = false

    fun start() {
        // A second start without a stop in between does nothing.
        if (running.getAndSet(true)) return
        generation += 1
        candidates.clear()
        services.clear()
        // Publishing the emptied map sends an empty list, so listeners drop devices from the
        // previous run.
        publish()
        acquireMulticastLockIfNeeded()
        startNsd()
        startFallbackDiscovery(generation)
    }

    fun restart() {
        stop()
        // NsdManager keeps the listener until it confirms the stop; onDiscoveryStopped starts again then.
        if (discovering) restartRequested = true else start()
    }

    fun stop() {
        running.set(false)
        // Bumping here makes isCurrent false for every loop and queued probe of this run, even if
        // start follows at once.
        generation += 1
        restartRequested = false

        if (discovering) {
            // If the stop call throws, the listener is treated as unregistered, so restart calls
            // start directly instead of waiting.
            runCatching { nsdManager.stopServiceDiscovery(discoveryListener) }.onFailure { discovering = false }
        }

        synchronized(resolveLock) {
            resolveQueue.clear()
        }

        // Closing the socket makes a blocked receive fail, so udpLoop reaches its isCurrent check
        // and exits.
        runCatching { udpSocket?.close() }
        udpSocket = null

        scheduler?.shutdownNow()
        scheduler = null

        probePool.shutdownNow()
        probePool = Executors.newFixedThreadPool(8)

        // The lock is not reference-counted, so this one release frees it however often it was
        // acquired.
        multicastLock?.takeIf { it.isHeld }?.release()
        multicastLock = null
    }

    private fun startNsd() {
        if (discovering) return
        // Set before the call so a second startNsd while the first is pending returns early;
        // cleared again if the call throws.
        discovering = true
        runCatching {
            nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener)
        }.onFailure {
            discovering = false
            Log.w(TAG, "Unable to start mDNS", it)
        }
    }

    private fun startFallbackDiscovery(myGeneration: Long) {
        // One thread stays busy in udpLoop for the whole run; the other runs the timed tasks.
        val executor = Executors.newScheduledThreadPool(2)
        scheduler = executor

        executor.execute { udpLoop(myGeneration) }
        // Gateways are probed after 250 ms, and the subnet sweep waits 2.2 s so UDP and gateway
        // replies can fill candidates first and skip it.
        executor.schedule({ probeGateways(myGeneration) }, 250, TimeUnit.MILLISECONDS)
        executor.schedule(
            { scanNearbySubnet(myGeneration) },
            2_200, TimeUnit.MILLISECONDS
        )
        // Expiry runs first at 5 s and then 5 s after each previous run ends.
        executor.scheduleWithFixedDelay({ expireStale(myGeneration) }, 5, 5, TimeUnit.SECONDS)
    }

    private fun udpLoop(myGeneration: Long) {
        runCatching {
            // Binds an ephemeral port with broadcast enabled; the 450 ms timeout wakes receive so
            // the loop rechecks isCurrent and the broadcast schedule.
            DatagramSocket(null).apply {
                reuseAddress = true
                broadcast = true
                soTimeout = 450
                bind(InetSocketAddress(0))
            }
        }.onSuccess { socket ->
            udpSocket = socket
            // Zero makes the first iteration broadcast at once; after that, with a send at t=0,
            // the next comes at t=2400 ms after about five receive timeouts.
            var nextBroadcast = 0L
            val buffer = ByteArray(4096)
            while (isCurrent(myGeneration)) {
                val now = System.currentTimeMillis()
                if (now >= nextBroadcast) {
                    sendDiscoveryBroadcasts(socket)
                    nextBroadcast = now + 2_400
                }
                try {
                    // A new packet per receive resets its length to the full 4096-byte buffer,
                    // which a reused packet would shrink to the last reply's size.
                    val packet = DatagramPacket(buffer, buffer.size)
                    socket.receive(packet)
                    val response = String(packet.data, packet.offset, packet.length, StandardCharsets.UTF_8)
                    // The sender's address stands in when the reply names no usable host; UDP
                    // replies are not timed, so latency is 0.
                    parseDiscoveryResponse(
                        response = response,
                        fallbackHost = packet.address.hostAddress.orEmpty(),
                        source = "udp",
                        latencyMs = 0L,
                    )
                } catch (_: SocketTimeoutException) {
                } catch (error: Throwable) {
                    // Errors after stop come from the closed socket, so only errors during a
                    // current run are logged.
                    if (isCurrent(myGeneration)) Log.w(TAG, "UDP receive failed", error)
                }
            }
            runCatching { socket.close() }
        }.onFailure {
            Log.w(TAG, "UDP discovery unavailable", it)
        }
    }

    private fun sendDiscoveryBroadcasts(socket: DatagramSocket) {
        val payload = DISCOVERY_REQUEST.toByteArray(StandardCharsets.UTF_8)
        // Targets are the address in a system property (limited broadcast by default), plus each
        // local network's directed broadcast and gateway; the linked set drops duplicates and
        // keeps this order.
        val targets = linkedSetOf(System.getProperty("jalnenix.discovery.broadcast", "255.255.255.255"))
        localNetworks().forEach { network ->
            directedBroadcast(network.address, network.prefixLength)?.let {
                targets += it.hostAddress.orEmpty()
            }
            network.gateway?.hostAddress?.let { targets += it }
        }
        // A failure on one target is ignored so the remaining targets are still tried.
        targets.filter { it.isNotBlank() }.forEach { host ->
            runCatching {
                val address = InetAddress.getByName(host)
                socket.send(DatagramPacket(payload, payload.size, address, UDP_PORT))
            }
        }
    }

    private fun probeGateways(myGeneration: Long) {
        // Each distinct IPv4 gateway gets one TCP probe with a 500 ms connect timeout.
        localNetworks().mapNotNull { it.gateway?.hostAddress }
            .distinct()
            .forEach { host ->
                probePool.execute {
                    // Checked when the task actually runs, which can be after a stop or restart.
                    if (isCurrent(myGeneration)) probeHost(host, "gateway", 500)
                }
            }
    }

    // Sweeps the local /24 only while nothing has been discovered yet.
    private fun scanNearbySubnet(myGeneration: Long) {
        if (candidates.isNotEmpty()) return
        for (network in localNetworks()) {
            // The sweep uses the first three octets whatever the prefix length, and `and 0xff`
            // turns signed bytes such as -64 back into 192.
            val octets = network.address.address
            if (octets.size != 4) continue
            for (last in 1..254) {
                if ((octets[3].toInt() and 0xff) == last) continue
                val host = "${octets[0].toInt() and 0xff}.${octets[1].toInt() and 0xff}.${octets[2].toInt() and 0xff}.$last"
                probePool.execute {
                    if (isCurrent(myGeneration)) probeHost(host, "scan", 160)
                }
            }
        }
    }

    /**
     * Connects, sends the request and reads one line with a 650 ms read timeout. Refused
     * connections and timeouts are the normal result for hosts without the service and are
     * swallowed by runCatching.
     */
    private fun probeHost(host: String, source: String, timeoutMs: Int) {
        val started = System.nanoTime()
        runCatching {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, TCP_PORT), timeoutMs)
                socket.soTimeout = 650
                socket.getOutputStream().write(DISCOVERY_REQUEST.toByteArray(StandardCharsets.UTF_8))
                socket.getOutputStream().flush()
                val response = socket.getInputStream().bufferedReader(StandardCharsets.UTF_8).readLine()
                    ?: return@use
                // Latency is measured from before connect until the line arrives, so connect time
                // is included.
                val latency = (System.nanoTime() - started) / 1_000_000
                parseDiscoveryResponse(response, host, source, latency)
            }
        }
    }

    private fun parseDiscoveryResponse(
        response: String,
        fallbackHost: String,
        source: String,
        latencyMs: Long,
    ) {
        // Trimming removes the trailing newline and any padding before the prefix check; the rest
        // after the prefix must be a JSON object.
        val line = response.trim()
        if (!line.startsWith(DISCOVERY_RESPONSE_PREFIX)) return
        runCatching {
            val json = JSONObject(line.removePrefix(DISCOVERY_RESPONSE_PREFIX))
            val name = json.optString("name").ifBlank { "Windows 电脑" }
            val id = json.optString("id").ifBlank { name.lowercase(Locale.ROOT) }
            // A host field is used only if it parses as a usable IPv4 address; otherwise the
            // address that replied or was probed is used.
            val host = json.optString("host").takeIf { isUsableIpv4(it) } ?: fallbackHost
            val port = json.optInt("port", TCP_PORT)
            // A reply such as {"name":"Desk","port":0} fails the port range check and is dropped
            // quietly.
            if (isUsableIpv4(host) && port in 1..65535) {
                addCandidate(id, name, DeviceEndpoint(host, port, source, latencyMs))
            }
        }.onFailure {
            Log.d(TAG, "Ignored malformed discovery response")
        }
    }

    private fun addCandidate(id: String, name: String, endpoint: DeviceEndpoint) {
        // An id that trims to blank falls back to an endpoint-based id, so such a device still
        // gets its own entry.
        val stableId = id.trim().ifBlank { "endpoint:${endpoint.host}:${endpoint.port}" }
        val key = "$stableId|${endpoint.host}|${endpoint.port}"
        candidates[key] = Candidate(
            id = stableId,
            name = name,
            endpoint = endpoint,
            seenAt = System.currentTimeMillis(),
        )
        publish()
    }

    private fun publish() {
        // Grouped by id; the display name comes from whichever candidate of the group the map
        // yields first.
        val rawDevices = candidates.values
            .groupBy { it.id }
            .mapNotNull { (_, values) ->
                val first = values.firstOrNull() ?: return@mapNotNull null
                val endpoints = values
                    .map { it.endpoint }
                    .distinctBy { "${it.host}:${it.port}" }
                    .sortedWith(
                        compareBy<DeviceEndpoint> {
                            // Endpoints are ranked gateway, udp, mdns, then any other source such
                            // as scan, with lower latency first within a rank.
                            when (it.source) {
                                "gateway" -> 0
                                "udp" -> 1
                                "mdns" -> 2
                                else -> 3
                            }
                        }.thenBy { it.latencyMs }
                    )
                DeviceInfo(
                    id = first.id,
                    name = first.name,
                    endpoints = endpoints,
                )
            }

        // Names are counted trimmed and case-insensitively, so "Office" and " office" count as
        // duplicates.
        val nameCounts = rawDevices
            .groupingBy { it.name.trim().lowercase(Locale.ROOT) }
            .eachCount()

        val devices = rawDevices
            .map { device ->
                val duplicateCount = nameCounts[device.name.trim().lowercase(Locale.ROOT)] ?: 0
                if (duplicateCount > 1) {
                    // Ids "a1-b2-c3d4" and "mdns:office-2" under one shared name become "Office ·
                    // C3D4" and "Office · ICE2".
                    device.copy(name = "${device.name} · ${shortIdentity(device.id)}")
                } else {
                    device
                }
            }
            .sortedBy { it.name.lowercase(Locale.ROOT) }

        onDevicesChanged(devices)
    }

    /**
     * Keeps only letters and digits, uppercases them and takes the last four; an id with none of
     * them gives "PC".
     */
    private fun shortIdentity(id: String): String {
        val compact = id
            .filter { it.isLetterOrDigit() }
            .uppercase(Locale.ROOT)
        return compact.takeLast(4).ifBlank { "PC" }
    }

    private fun expireStale(myGeneration: Long) {
        if (!isCurrent(myGeneration)) return
        // An entry not refreshed within 15 s is removed. Repeated UDP replies and mDNS resolves
        // keep live devices fresh, so each service that mDNS still lists is resolved again.
        services.values.forEach(::enqueueResolve)
        // At now = 100000 ms the threshold is 85000, so an entry seen at 84000 is removed; publish
        // runs even when nothing was removed.
        val threshold = System.currentTimeMillis() - 15_000
        candidates.entries.removeIf { it.value.seenAt < threshold }
        publish()
    }

    /**
     * A service whose name is already queued is not queued again, but one whose resolve is in
     * flight can be.
     */
    private fun enqueueResolve(serviceInfo: NsdServiceInfo) {
        synchronized(resolveLock) {
            if (resolveQueue.any { it.serviceName == serviceInfo.serviceName }) return
            resolveQueue.addLast(serviceInfo)
        }
        resolveNext()
    }

    private fun resolveNext() {
        // At most one resolveService call is outstanding at a time; each listener callback
        // continues the chain through finishResolve.
        val next = synchronized(resolveLock) {
            if (resolving || resolveQueue.isEmpty()) return
            resolving = true
            resolveQueue.removeFirst()
        }
        // Captured at launch so a result that arrives after stop or restart is discarded.
        val myGeneration = generation

        nsdManager.resolveService(next, object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                finishResolve()
            }

            override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                // From API 34 a service can report several addresses; older versions report a
                // single host.
                val addresses = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    serviceInfo.hostAddresses
                } else {
                    @Suppress("DEPRECATION")
                    listOfNotNull(serviceInfo.host)
                }
                // The id comes from the TXT attribute "id" decoded as UTF-8, else "mdns:" plus the
                // lowercased service name.
                val id = serviceInfo.attributes["id"]
                    ?.let { String(it, StandardCharsets.UTF_8).trim() }
                    ?.takeIf { it.isNotBlank() }
                    ?: "mdns:${serviceInfo.serviceName.lowercase(Locale.ROOT)}"
                // Only IPv4 addresses become endpoints, matching the IPv4-only UDP and TCP paths.
                addresses.filterIsInstance<Inet4Address>().forEach { address ->
                    if (serviceInfo.port in 1..65535 && isCurrent(myGeneration)) {
                        addCandidate(
                            id = id,
                            name = friendlyName(serviceInfo.serviceName),
                            endpoint = DeviceEndpoint(
                                host = address.hostAddress.orEmpty(),
                                port = serviceInfo.port,
                                source = "mdns",
                            ),
                        )
                    }
                }
                finishResolve()
            }
        })
    }

    private fun finishResolve() {
        // The flag is cleared under the lock before resolveNext takes the next queued service.
        synchronized(resolveLock) { resolving = false }
        resolveNext()
    }

    private fun localNetworks(): List<LocalNetwork> {
        return connectivityManager.allNetworks.mapNotNull { network ->
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return@mapNotNull null
            // Only Wi-Fi and Ethernet networks are used for broadcasts, gateway probes and the
            // subnet sweep.
            if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            ) {
                return@mapNotNull null
            }
            val linkProperties = connectivityManager.getLinkProperties(network) ?: return@mapNotNull null
            val linkAddress = linkProperties.linkAddresses.firstOrNull { address ->
                address.address is Inet4Address && !address.address.isLoopbackAddress
            } ?: return@mapNotNull null
            // Uses the first default route whose gateway is IPv4; networks without one get a null
            // gateway.
            val gateway = linkProperties.routes
                .firstOrNull { route -> route.isDefaultRoute && route.gateway is Inet4Address }
                ?.gateway
                as? Inet4Address
            LocalNetwork(
                address = linkAddress.address as Inet4Address,
                prefixLength = linkAddress.prefixLength,
                gateway = gateway,
            )
        }.distinctBy { it.address.hostAddress }
    }

    private fun directedBroadcast(address: Inet4Address, prefixLength: Int): Inet4Address? {
        // Prefixes of 31 and 32 have no broadcast address; for 0 the shift count of 32 would wrap
        // to 0 in Int arithmetic.
        if (prefixLength !in 1..30) return null
        val raw = address.address.fold(0) { acc, byte -> (acc shl 8) or (byte.toInt() and 0xff) }
        val mask = (-1 shl (32 - prefixLength))
        val broadcast = raw or mask.inv()
        val bytes = byteArrayOf(
            (broadcast ushr 24).toByte(),
            (broadcast ushr 16).toByte(),
            (broadcast ushr 8).toByte(),
            broadcast.toByte(),
        )
        return InetAddress.getByAddress(bytes) as? Inet4Address
    }

    private fun friendlyName(serviceName: String): String {
        // Keeps the text before "._jalnenix", which is the whole name when that text is absent,
        // and uses a fixed fallback name if the result is blank.
        return serviceName.substringBefore("._jalnenix").ifBlank { "附近的电脑" }
    }

    private fun isUsableIpv4(value: String): Boolean {
        return runCatching {
            val address = InetAddress.getByName(value)
            // Rejects IPv6, loopback, the wildcard address and anything that fails to parse.
            address is Inet4Address && !address.isLoopbackAddress && !address.isAnyLocalAddress
        }.getOrDefault(false)
    }

    private fun isCurrent(myGeneration: Long): Boolean = running.get() && generation == myGeneration

    private fun acquireMulticastLockIfNeeded() {
        val wifi = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        multicastLock = wifi.createMulticastLock("jalnenix-discovery").apply {
            // Android holds back multicast packets on Wi-Fi unless a multicast lock is held, and
            // mDNS needs those packets.
            setReferenceCounted(false)
            acquire()
        }
    }

    private val discoveryListener = object : NsdManager.DiscoveryListener {
        override fun onDiscoveryStarted(serviceType: String) {
            discovering = true
        }

        override fun onServiceFound(serviceInfo: NsdServiceInfo) {
            // Ignores services of any other type that the platform reports.
            if (!serviceInfo.serviceType.startsWith("_jalnenix._tcp")) return
            services[serviceInfo.serviceName] = serviceInfo
            enqueueResolve(serviceInfo)
        }

        override fun onServiceLost(serviceInfo: NsdServiceInfo) {
            // Only the service is forgotten; its candidates stay until expireStale drops them.
            services.remove(serviceInfo.serviceName)
        }

        override fun onDiscoveryStopped(serviceType: String) {
            discovering = false
            // Completes a restart that had to wait for NsdManager to confirm the stop.
            if (restartRequested) {
                restartRequested = false
                start()
            }
        }

        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
            discovering = false
            runCatching { nsdManager.stopServiceDiscovery(this) }
            Log.w(TAG, "mDNS discovery failed code=$errorCode")
            // UDP and TCP discovery keep running, so the error is reported only if they have found
            // nothing.
            if (candidates.isEmpty()) onError()
        }

        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
            discovering = false
            runCatching { nsdManager.stopServiceDiscovery(this) }
        }
    }

    companion object {
        private const val TAG = "JalneNixDiscovery"
        const val SERVICE_TYPE = "_jalnenix._tcp."
        /**
         * The request goes verbatim over UDP to UDP_PORT and over TCP to TCP_PORT; a reply must
         * start with DISCOVERY_RESPONSE_PREFIX followed by JSON.
         */
        private const val UDP_PORT = 45879
        private const val TCP_PORT = 45880
        private const val DISCOVERY_REQUEST = "JALNENIX_DISCOVER/2\n"
        private const val DISCOVERY_RESPONSE_PREFIX = "JALNENIX_HERE/2 "
    }
}
