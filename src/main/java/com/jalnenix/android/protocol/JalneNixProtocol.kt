/*
 * Holds the wire constants and message builders for protocol version 2. hello and streamInfo turn
 * fields into UTF-8 JSON bytes, and writePacket frames any payload behind a fixed binary header
 * with a type and timestamp.
 */
package com.jalnenix.android.protocol

import java.io.DataOutputStream
import java.nio.charset.StandardCharsets
import org.json.JSONObject

object JalneNixProtocol {
    const val READY_PREFIX = "JALNENIX/2 READY "
    const val CONTROL_PREFIX = "JALNENIX/2 CONTROL "

    const val MAGIC = 1163543345
    const val VERSION = 2

    const val TYPE_CONFIG = 1
    const val TYPE_KEY_FRAME = 2
    const val TYPE_VIDEO_FRAME = 3
    const val TYPE_END = 4
    const val TYPE_STREAM_INFO = 5
    const val TYPE_PONG = 6

    /**
     * Appends a newline after the JSON, so the message ends with a line terminator.
     */
    fun hello(deviceName: String, sourceWidth: Int, sourceHeight: Int): ByteArray {
        val payload = JSONObject()
            .put("type", "hello")
            .put("protocol", VERSION)
            .put("deviceName", deviceName)
            .put("codec", "h264")
            .put("sourceWidth", sourceWidth)
            .put("sourceHeight", sourceHeight)
            .put("supportsAdaptiveBitrate", true)
            .toString() + "\n"
        return payload.toByteArray(StandardCharsets.UTF_8)
    }

    /**
     * Unlike hello, adds no type field and no trailing newline.
     */
    fun streamInfo(width: Int, height: Int, fps: Int, bitrate: Int, quality: String): ByteArray {
        return JSONObject()
            .put("width", width)
            .put("height", height)
            .put("fps", fps)
            .put("bitrate", bitrate)
            .put("quality", quality)
            .toString()
            .toByteArray(StandardCharsets.UTF_8)
    }

    // Header: magic, version, type, reserved short, payload length, timestamp; then the payload.
    @Synchronized
    fun writePacket(output: DataOutputStream, type: Int, presentationTimeUs: Long, payload: ByteArray) {
        // DataOutputStream writes big-endian, making the header 20 bytes: 4+1+1+2+4+8.
        output.writeInt(MAGIC)
        output.writeByte(VERSION)
        output.writeByte(type)
        output.writeShort(0)
        output.writeInt(payload.size)
        output.writeLong(presentationTimeUs)
        output.write(payload)
    }
}
