/*
 * Groups a device's id and name with its known endpoints.
 */
package com.jalnenix.android.discovery

data class DeviceInfo(
    val id: String,
    val name: String,
    val endpoints: List<DeviceEndpoint>
) {
    /**
     * Both accessors read the first endpoint, so an empty list throws.
     */
    val host: String get() = endpoints.first().host
    val port: Int get() = endpoints.first().port
}
