package com.jalnenix.android.protocol

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JalneNixProtocolTest {
    @Test
    fun packetHasBigEndianHeaderThenPayload() {
        val bytes = ByteArrayOutputStream()
        JalneNixProtocol.writePacket(DataOutputStream(bytes), JalneNixProtocol.TYPE_KEY_FRAME, 0x0102030405L, byteArrayOf(7, 8, 9))
        val packet = ByteBuffer.wrap(bytes.toByteArray())
        assertEquals(23, packet.remaining())
        assertEquals(JalneNixProtocol.MAGIC, packet.int)
        assertEquals(2, packet.get().toInt())
        assertEquals(JalneNixProtocol.TYPE_KEY_FRAME, packet.get().toInt())
        assertEquals(0, packet.short.toInt())
        assertEquals(3, packet.int)
        assertEquals(0x0102030405L, packet.long)
        assertEquals(listOf<Byte>(7, 8, 9), listOf(packet.get(), packet.get(), packet.get()))
    }

    @Test
    fun helloIsOneLineAndStreamInfoHasNoNewline() {
        val hello = String(JalneNixProtocol.hello("Pixel", 1080, 2400), Charsets.UTF_8)
        assertEquals(hello.trimEnd('\n') + "\n", hello)
        assertEquals(1, hello.count { it == '\n' })
        val json = JSONObject(hello)
        assertEquals(listOf("hello", 2, "Pixel", "h264", 1080, 2400, true),
            listOf("type", "protocol", "deviceName", "codec", "sourceWidth", "sourceHeight", "supportsAdaptiveBitrate").map { json.get(it) })
        val info = String(JalneNixProtocol.streamInfo(720, 1280, 30, 6_000_000, "auto"), Charsets.UTF_8)
        assertFalse(info.contains('\n'))
        assertEquals(6_000_000, JSONObject(info).getInt("bitrate"))
        assertEquals("auto", JSONObject(info).getString("quality"))
    }
}
