/*
 * Handles preference changes, choosing one of three behaviours by the kind number given at
 * construction and casting target to the fragment type that behaviour expects. Kind 21 checks a
 * list choice by probing the device for an HEVC or AV1 encoder, caches the probe result in
 * CodecSupport, and updates the summary. Kind 22 switches a USB receiver on or off. Every other
 * kind requires the fine-location permission before the switch can be turned on. Returning false
 * makes the preference framework keep the old value, so each path that rejects a change leaves the
 * stored setting as it was.
 */
package app.callback

import android.media.MediaCodec
import android.graphics.Rect
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.preference.ListPreference
import androidx.preference.Preference

import com.gallalio.android.usbcamera.PrefFragment.CommonFragment
import com.gallalio.android.usbcamera.PrefFragment.GeneralFragment
import com.gallalio.android.usbcamera.PrefFragment.VideoOverlayFragment
import com.gallalio.android.usbcamerapro.R

import app.codec.CodecSupport

import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Enumeration
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

import kotlin.coroutines.coroutineContext

class CallbackHandler : Preference.OnPreferenceChangeListener {

    constructor(kind: Int, target: Any?) {
        this.kind = kind
        this.target = target
    }

    /**
     * Set once at construction; it picks the branch in onPreferenceChange and so fixes which type
     * target must be.
     */
    val kind: Int
    /**
     * Must be a CommonFragment for kind 21, a GeneralFragment for kind 22 and a
     * VideoOverlayFragment for any other kind, or the cast throws ClassCastException.
     */
    var target: Any? = null


    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {

        when (this.kind) {
            21 -> {
                val entries = (preference as ListPreference).mEntries
                val context = (this.target as CommonFragment).context
                // With no context the change is accepted without any probe or summary update.
                if (context != null) {
                    try {
                        // A value that does not parse, or an index outside entries, lands in
                        // the catch and rejects the change.
                        val newIdx = Integer.parseInt(newValue as String)
                        if (newIdx == 1) {
                            // Null means the encoder has not been probed yet, so the probe runs
                            // once and later selections reuse the cached answer.
                            if (CodecSupport.hevcEncoderSupported == null) {
                                try {
                                    // Creating an encoder and releasing it at once tests for
                                    // support; any exception counts as unsupported.
                                    val codec = MediaCodec.createEncoderByType("video/hevc")
                                    codec.release()
                                    CodecSupport.hevcEncoderSupported = true
                                } catch (e: Exception) {
                                    CodecSupport.hevcEncoderSupported = false
                                }
                            }
                            // For example, choosing "1" on a device without an HEVC encoder shows
                            // the toast and returns false, so the list keeps its old value.
                            if (CodecSupport.hevcEncoderSupported == false) {
                                Toast.makeText(
                                    context,
                                    R.string.hevc_not_support,
                                    Toast.LENGTH_LONG
                                ).show()
                                return false
                            }
                        } else if (newIdx == 2) {
                            if (CodecSupport.av1EncoderSupported == null) {
                                try {
                                    val codec = MediaCodec.createEncoderByType("video/av01")
                                    codec.release()
                                    CodecSupport.av1EncoderSupported = true
                                } catch (e: Exception) {
                                    CodecSupport.av1EncoderSupported = false
                                }
                            }
                            if (CodecSupport.av1EncoderSupported == false) {
                                Toast.makeText(
                                    context,
                                    R.string.av1_not_support,
                                    Toast.LENGTH_LONG
                                ).show()
                                return false
                            }
                        }
                        // Other in-range indices skip the probes and only set the summary; for
                        // example, "0" shows entries[0].
                        preference.setSummary(entries[newIdx])
                    } catch (e: Exception) {
                        return false
                    }
                }
                return true
            }

            22 -> {
                // A null result from m() rejects the change.
                val activity = (this.target as GeneralFragment).m()
                return if (activity != null) {
                    // The receiver state is the inverse of the switch: turning the switch off
                    // enables the receiver, and turning it on disables it.
                    if (!(newValue as Boolean)) {
                        GeneralFragment.setUsbReceiverEnabled(activity, true)
                    } else {
                        GeneralFragment.setUsbReceiverEnabled(activity, false)
                    }
                    true
                } else {
                    false
                }
            }

            else -> {
                // Only turning the switch on needs the permission check; turning it off is always
                // accepted.
                return if (newValue as Boolean) {
                    val fragment = this.target as VideoOverlayFragment
                    val context = fragment.context
                    if (context == null) {
                        false
                    } else if (context.checkSelfPermission(
                            "android.permission.ACCESS_FINE_LOCATION"
                        ) != 0
                    ) {
                        fragment.requestPermissions(
                            arrayOf("android.permission.ACCESS_FINE_LOCATION"),
                            200
                        )
                        false
                    } else {
                        true
                    }
                } else {
                    true
                }
            }
        }
    }
}
