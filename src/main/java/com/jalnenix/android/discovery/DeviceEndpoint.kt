/*
 * Describes one network address and port for a device, tagged with a source and latency.
 */
package com.jalnenix.android.discovery

data class DeviceEndpoint(
    val host: String,
    val port: Int,
    val source: String,
    val latencyMs: Long = Long.MAX_VALUE
)
