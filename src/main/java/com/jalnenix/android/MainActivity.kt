package com.jalnenix.android

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.jalnenix.android.cast.CastService
import com.jalnenix.android.discovery.DeviceInfo
import com.jalnenix.android.discovery.NsdDiscoveryManager

class MainActivity : Activity() {
    private lateinit var discovery: NsdDiscoveryManager
    private lateinit var statusText: TextView
    private lateinit var deviceList: LinearLayout
    private var devices = emptyList<DeviceInfo>()
    private var target: DeviceInfo? = null
    private var castStatus: String? = null
    private var castColor = R.color.text_primary
    private var started = false
    private var failed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        statusText = requireViewById(R.id.statusText)
        deviceList = requireViewById(R.id.deviceList)
        // The callbacks come on discovery's threads; the screen changes on the UI thread.
        discovery = NsdDiscoveryManager(
            this,
            onDevicesChanged = { found -> runOnUiThread { if (found != devices) { devices = found; render() } } },
            onError = { runOnUiThread { failed = true; render() } },
        )
        requireViewById<View>(R.id.refreshButton).setOnClickListener {
            devices = emptyList()
            failed = false
            render()
            discovery.restart()
        }
        requireViewById<View>(R.id.stopButton).setOnClickListener {
            startService(Intent(this, CastService::class.java).setAction(CastService.ACTION_STOP))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
            render()
        } else {
            startDiscovery()
        }
        CastService.listener = ::showCast
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == REQUEST_NOTIFICATIONS) startDiscovery()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val device = target ?: return
        if (requestCode == REQUEST_OVERLAY) return requestCapture()
        if (resultCode != RESULT_OK || data == null) return showCast(R.string.projection_denied, device.name)
        startForegroundService(Intent(this, CastService::class.java)
            .putExtra(CastService.EXTRA_RESULT_CODE, resultCode)
            .putExtra(CastService.EXTRA_DATA, data)
            .putExtra(CastService.EXTRA_NAME, device.name)
            .putExtra(CastService.EXTRA_ENDPOINTS, device.endpoints.map { "${it.host}:${it.port}" }.toTypedArray()))
    }

    override fun onDestroy() {
        CastService.listener = null
        discovery.stop()
        super.onDestroy()
    }

    private fun startDiscovery() {
        started = true
        render()
        discovery.start()
    }

    private fun cast(device: DeviceInfo) {
        target = device
        if (Settings.canDrawOverlays(this)) return requestCapture()
        AlertDialog.Builder(this)
            .setTitle(R.string.floating_permission_title)
            .setMessage(R.string.floating_permission_message)
            .setPositiveButton(R.string.floating_permission_enable) { _, _ ->
                startActivityForResult(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")),
                    REQUEST_OVERLAY)
            }
            .setNegativeButton(R.string.floating_permission_skip) { _, _ -> requestCapture() }
            .show()
    }

    private fun requestCapture() {
        startActivityForResult((getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager).createScreenCaptureIntent(), REQUEST_CAPTURE)
    }

    private fun showCast(status: Int, name: String) {
        castStatus = getString(status, name)
        castColor = when (status) {
            R.string.streaming -> R.color.success
            R.string.connection_denied, R.string.connection_failed, R.string.projection_denied -> R.color.danger
            else -> R.color.text_primary
        }
        val running = status == R.string.connecting || status == R.string.waiting_computer_approval || status == R.string.streaming
        requireViewById<View>(R.id.stopButton).visibility = if (running) View.VISIBLE else View.GONE
        render()
    }

    private fun render() {
        val searching = started && devices.isEmpty() && !failed
        val status = when {
            castStatus != null -> castStatus
            !started -> getString(R.string.waiting_permission)
            searching -> getString(R.string.searching)
            else -> null
        }
        statusText.text = status
        statusText.visibility = if (status == null) View.GONE else View.VISIBLE
        statusText.setTextColor(getColor(castColor))
        requireViewById<View>(R.id.searchProgress).visibility = if (searching) View.VISIBLE else View.GONE
        requireViewById<View>(R.id.emptyState).visibility = if (devices.isEmpty()) View.VISIBLE else View.GONE
        deviceList.removeAllViews()
        for (device in devices) {
            val row = TextView(this).apply {
                text = "${device.name}\n${getString(R.string.tap_to_cast)}"
                setTextColor(getColor(R.color.text_primary))
                setBackgroundResource(R.drawable.bg_card)
                setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_app, 0, 0, 0)
                compoundDrawablePadding = 32
                setPadding(32, 32, 32, 32)
                setOnClickListener { cast(device) }
            }
            deviceList.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = 16 })
        }
    }

    private companion object {
        const val REQUEST_NOTIFICATIONS = 1
        const val REQUEST_OVERLAY = 2
        const val REQUEST_CAPTURE = 3
    }
}
