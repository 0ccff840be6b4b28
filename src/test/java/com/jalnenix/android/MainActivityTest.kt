package com.jalnenix.android

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.jalnenix.android.cast.CastService
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val nsd get() = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
    private val loopback = InetAddress.getLoopbackAddress()
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    private fun open(granted: Boolean = true) {
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun close() { controller.pause().stop().destroy() }

    private fun listeners() = nsd.getDiscoveryListeners(TYPE).orEmpty()
    private fun text(id: Int) = activity.requireViewById<TextView>(id).takeIf { it.isShown }?.text?.toString()
    private fun shown(id: Int) = activity.requireViewById<View>(id).isShown
    private fun rows() = activity.requireViewById<LinearLayout>(R.id.deviceList).let { list ->
        (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString().substringBefore('\n') }
    }

    private fun waitFor(condition: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out; status: ${text(R.id.statusText)}")
    }

    /** An mDNS service found (or its resolve number [resolve] answered) at 127.0.0.1, as NsdManager hands it on. */
    private fun found(serviceName: String, id: String?, port: Int = 45880, resolve: Int? = null) {
        val info = NsdServiceInfo().apply { this.serviceName = serviceName; serviceType = TYPE }
        if (resolve == null) listeners().single().onServiceFound(info)
        nsd.getResolveListeners(info)!!.run { get(resolve ?: lastIndex) }.onServiceResolved(NsdServiceInfo().apply {
            this.serviceName = serviceName
            this.port = port
            hostAddresses = listOf(loopback)
            id?.let { setAttribute("id", it) }
        })
    }

    @Test
    fun asksForNotificationsThenSearchesUntilMdnsFails() {
        open(granted = false)
        assertTrue(showing(R.string.waiting_permission))
        assertTrue(listeners().isEmpty())
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(-1))
        assertTrue(showing(R.string.searching))
        assertEquals(app.getString(R.string.no_devices), text(R.id.emptyTitle))
        assertTrue(shown(R.id.searchProgress))
        listeners().single().onStartDiscoveryFailed(TYPE, 0)
        assertFalse(shown(R.id.searchProgress))
        assertTrue(shown(R.id.emptyState))
    }

    @Test
    fun computersBecomeRowsSortedByNameWithClashingNamesToldApart() {
        open()
        found("Office", "pc-ab12cd")
        found("Office._jalnenix._tcp.local", "pc-99ef01")
        found("attic", null)
        assertEquals(listOf("attic", "Office · 12CD", "Office · EF01"), rows())
        assertFalse(shown(R.id.emptyState))
        assertEquals(null, text(R.id.statusText))
    }

    @Test
    fun anMdnsOnlyComputerIsResolvedAgainAndStays() {
        open()
        found("Office", "pc-1")
        for (resolve in 1..4) {
            Thread.sleep(5_500)
            waitFor { rows() == listOf("Office") }
            found("Office", "pc-1", resolve = resolve)
        }
    }

    @Test
    fun udpAnswerGivesARowOnlyWithThePrefix() {
        DatagramSocket(45879, loopback).use { computer ->
            open()
            val request = DatagramPacket(ByteArray(64), 64)
            computer.soTimeout = 5_000
            computer.receive(request)
            assertEquals("JALNENIX_DISCOVER/2\n", String(request.data, 0, request.length))
            for (answer in listOf("JALNENIX_HERE/1 {\"id\":\"a\",\"name\":\"Old\",\"host\":\"192.0.2.7\"}",
                    "JALNENIX_HERE/2 {\"id\":\"b\",\"name\":\"Den\",\"host\":\"192.0.2.8\",\"port\":45880}")) {
                computer.send(DatagramPacket(answer.toByteArray(), answer.toByteArray().size, request.socketAddress))
            }
            waitFor { rows().isNotEmpty() }
            assertEquals(listOf("Den"), rows())
        }
    }

    @Test
    fun refreshClearsTheRowsAndSearchesAgain() {
        open()
        found("Office", "pc-1")
        activity.requireViewById<View>(R.id.refreshButton).performClick()
        assertEquals(emptyList<String>(), rows())
        assertTrue(showing(R.string.searching))
        found("Den", "pc-2")
        assertEquals(listOf("Den"), rows())
    }

    /** Taps a computer at 127.0.0.1:port, skips the overlay dialog, answers the consent, and runs the service started. */
    private fun cast(port: Int, consent: Int = Activity.RESULT_OK): ServiceController<CastService>? {
        if (!::controller.isInitialized) open()
        found("Office", "pc-1", port)
        activity.requireViewById<LinearLayout>(R.id.deviceList).getChildAt(0).performClick()
        ShadowAlertDialog.getLatestAlertDialog()?.getButton(AlertDialog.BUTTON_NEGATIVE)?.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, consent, Intent())
        val start = shadowOf(app).nextStartedService ?: return null
        return Robolectric.buildService(CastService::class.java, start).create().startCommand(0, 1)
    }

    private fun showing(id: Int) = text(R.id.statusText) == app.getString(id, "Office")

    @Test
    fun castSaysHelloAndTheComputersRefusalIsDenied() {
        ServerSocket(0, 1, loopback).use { server ->
            cast(server.localPort)
            server.accept().use { computer ->
                val hello = JSONObject(computer.getInputStream().bufferedReader().readLine())
                assertEquals(Build.MODEL, hello.getString("deviceName"))
                assertTrue(hello.getInt("sourceWidth") > 0 && hello.getInt("sourceHeight") > 0)
                waitFor { showing(R.string.waiting_computer_approval) }
                assertTrue(shown(R.id.stopButton))
                computer.getOutputStream().write("JALNENIX/2 BUSY\n".toByteArray())
                waitFor { showing(R.string.connection_denied) }
                assertEquals(app.getColor(R.color.danger), activity.requireViewById<TextView>(R.id.statusText).currentTextColor)
                assertFalse(shown(R.id.stopButton))
            }
        }
    }

    @Test
    fun aRefusedConsentAndAnApprovalWithoutAProjectionAreProjectionDenied() {
        ServerSocket(0, 1, loopback).use { server ->
            assertEquals(null, cast(server.localPort, Activity.RESULT_CANCELED))
            assertTrue(showing(R.string.projection_denied))
            cast(server.localPort)
            server.accept().use { computer ->
                computer.getInputStream().bufferedReader().readLine()
                waitFor { showing(R.string.waiting_computer_approval) }
                computer.getOutputStream().write("JALNENIX/2 READY {}\n".toByteArray())
                waitFor { showing(R.string.projection_denied) }
                assertEquals(-1, computer.getInputStream().read())
            }
        }
    }

    @Test
    fun noConnectionIsConnectionFailed() {
        cast(ServerSocket(0, 1, loopback).use { it.localPort })
        waitFor { showing(R.string.connection_failed) }
    }

    @Test
    fun stopWhileWaitingClosesTheConnectionAndFloatingReturnBringsTheAppBack() {
        ShadowSettings.setCanDrawOverlays(true)
        ServerSocket(0, 1, loopback).use { server ->
            val service = cast(server.localPort)!!
            server.accept().use { computer ->
                computer.getInputStream().bufferedReader().readLine()
                waitFor { showing(R.string.waiting_computer_approval) }
                val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE))
                val floating = windows.views.filterIsInstance<Button>().single()
                assertEquals(app.getString(R.string.floating_return), floating.text)
                floating.performClick()
                assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
                activity.requireViewById<View>(R.id.stopButton).performClick()
                service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
                assertEquals(-1, computer.getInputStream().read())
                waitFor { showing(R.string.stopped) }
                assertTrue(windows.views.filterIsInstance<Button>().isEmpty())
            }
        }
    }

    private companion object {
        const val TYPE = "_jalnenix._tcp."
    }
}
