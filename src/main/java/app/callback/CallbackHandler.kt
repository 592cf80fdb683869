package app.callback

import android.media.MediaCodec
import android.graphics.Rect
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.ActionMenuView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.preference.ListPreference
import androidx.preference.Preference

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.behavior.SwipeDismissBehavior
import com.google.android.material.internal.ScrimInsetsFrameLayout
import com.google.android.material.navigation.NavigationView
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

import o0.o1_2
import o0.s0_2

class CallbackHandler : o0.r_2, i.h_2, p0.p_2, Preference.OnPreferenceChangeListener {

    constructor(kind: Int) {
        // Kind 27 needs a map for acquire; any other kind gets the object from s5.d_2.b for this
        // class, which getLocalAddresses uses for logging.
        val target: Any = when (kind) {
            27 -> ConcurrentHashMap<Any, Any>()
            else -> s5.d_2.b(CallbackHandler::class.java)
        }
        this.kind = kind
        this.target = target
    }

    constructor(kind: Int, target: Any?) {
        this.kind = kind
        this.target = target
    }

    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
        this.target = null
    }

    constructor(text: EditText) {
        this.kind = 2
        this.target = a1.a_2(text)
    }

    constructor(textView: TextView) {
        this.kind = 3
        this.target = a1.h_2(textView)
    }

    // Pairs up the cubics of two polygons so that one outline can be morphed into the other
    constructor(start: e1.o_2, end: e1.o_2) {
        this.kind = 24

        // Measure the outline of each polygon around its center
        val startMeasured = e1.i_2.Q(
            e1.b_2(start.b, start.c),
            start
        )

        var endMeasured = e1.i_2.Q(
            e1.b_2(end.b, end.c),
            end
        )

        val startFeatures = startMeasured.c
        val endFeatures = endMeasured.c

        // Only corner features take part in the matching
        val startCorners = l4.b_2<Any?>()
        for (index in 0 until startFeatures.a()) {
            if ((startFeatures.get(index) as e1.m_2).b is e1.f_2) {
                startCorners.add(startFeatures.get(index))
            }
        }
        e1.i_2.i(startCorners)

        val endCorners = l4.b_2<Any?>()
        for (index in 0 until endFeatures.a()) {
            if ((endFeatures.get(index) as e1.m_2).b is e1.f_2) {
                endCorners.add(endFeatures.get(index))
            }
        }
        e1.i_2.i(endCorners)

        // Match each corner of the polygon with fewer corners to one of the other polygon
        val mapping: j4.b_2<*, *>
        // The u5.g_2.z result always takes the side of the polygon with more corners, and the side
        // with fewer corners is kept whole.
        if (startCorners.a() > endCorners.a()) {
            val list = u5.g_2.z(endCorners, startCorners)
            mapping = j4.b_2(list, endCorners)
        } else {
            val list = u5.g_2.z(startCorners, endCorners)
            mapping = j4.b_2(startCorners, list)
        }
        val startMatched = mapping.a as List<*>
        val endMatched = mapping.b as List<*>

        val progressPairs = l4.b_2<j4.b_2<Float, Float>>()
        val matchedCount = startMatched.size
        var pairIndex = 0
        // Pairing stops at the shorter matched list, so extra entries on either side are dropped.
        while (pairIndex < matchedCount && pairIndex != endMatched.size) {
            val startProgress = (startMatched[pairIndex] as e1.m_2).a
            val endProgress = (endMatched[pairIndex] as e1.m_2).a
            progressPairs.add(j4.b_2(startProgress, endProgress))
            pairIndex++
        }
        e1.i_2.i(progressPairs)

        val mapper = e1.e(*progressPairs.toTypedArray())
        val sourceValues = mapper.a
        val targetValues = mapper.b
        val cutPoint = e1.i_2.O(sourceValues, targetValues, 0.0f)
        val endCubics = endMeasured.b
        // Cut points outside 0..1 are rejected before any cubic is split.
        if (!(0.0f <= cutPoint) || !(cutPoint <= 1.0f)) {
            throw IllegalArgumentException("Cutting point is expected to be between 0 and 1")
        }

        // A cut point below 0.0001 is treated as 0, and the end outline is used unrotated.
        if (!(cutPoint < 0.0001f)) {
            // Rotate the end outline so that it starts at the cutting point
            var cutIndex = -1
            for (index in 0 until endCubics.size) {
                val cubic = endCubics[index] as e1.j_2
                if (cutPoint <= cubic.d && cubic.c <= cutPoint) {
                    cutIndex = index
                    break
                }
            }
            val split = (endCubics[cutIndex] as e1.j_2).a(cutPoint)
            val firstPart = split.a as e1.j_2
            val cubics = k4.j_2.i0((split.b as e1.j_2).a)
            // Cubics after cutIndex follow in order, wrapping round; the first half of the split
            // cubic goes last, closing the outline.
            for (index in 1 until endCubics.size) {
                cubics.add((endCubics[(index + cutIndex) % endCubics.size] as e1.j_2).a)
            }
            cubics.add(firstPart.a)

            // Holds one cut per cubic plus the fixed endpoints 0 and 1, so endCubics.size + 2
            // entries.
            val outlineCuts = n.m_2(endCubics.size + 2)
            val cutCount = endCubics.size + 2
            for (index in 0 until cutCount) {
                outlineCuts.a(
                    if (index == 0) 0.0f
                    else if (index == endCubics.size + 1) 1.0f
                    else e1.p_2.d((endCubics[(cutIndex + index - 1) % endCubics.size] as e1.j_2).d - cutPoint, 1.0f)
                )
            }

            val shiftedFeatures = l4.b_2<e1.m_2>()
            // Features move by the same cutPoint as the cubics, so corner progress stays aligned
            // with the rotated outline.
            for (index in 0 until endFeatures.a()) {
                shiftedFeatures.add(
                    e1.m_2(
                        e1.p_2.d((endFeatures.get(index) as e1.m_2).a - cutPoint, 1.0f),
                        (endFeatures.get(index) as e1.m_2).b
                    )
                )
            }
            e1.i_2.i(shiftedFeatures)
            endMeasured = e1.k_2(endMeasured.a, shiftedFeatures, cubics, outlineCuts)
        }

        // Walk both outlines together, cutting cubics so that every pair ends at the same progress
        val pairs = ArrayList<j4.b_2<e1.d_2, e1.d_2>>()
        var startCubic = k4.i_2.l0(startMeasured, 0) as e1.j_2?
        var endCubic = k4.i_2.l0(endMeasured, 0) as e1.j_2?
        var endIndex = 1
        var startIndex = 1
        while (startCubic != null && endCubic != null) {
            // The last cubic of each outline is treated as ending at exactly 1, so rounding cannot
            // leave a sliver unmatched.
            val startEnd = if (startIndex == startMeasured.b.size) 1.0f else startCubic.d
            val endEnd = if (endIndex == endMeasured.b.size) 1.0f
            else e1.i_2.O(targetValues, sourceValues, e1.p_2.d(endCubic.d + cutPoint, 1.0f))
            val minEnd = Math.min(startEnd, endEnd)
            // Ends within 1e-6 of the smaller one count as equal; that cubic is taken whole rather
            // than split into a near-empty piece.
            val tolerance = 1e-06f + minEnd

            val startPair: j4.b_2<*, *>
            if (startEnd > tolerance) {
                startPair = startCubic.a(minEnd)
            } else {
                startPair = j4.b_2(startCubic, k4.i_2.l0(startMeasured, startIndex))
                startIndex++
            }
            val startSegment = startPair.a as e1.j_2
            startCubic = startPair.b as e1.j_2?

            val endPair: j4.b_2<*, *>
            if (endEnd > tolerance) {
                // Map minEnd into end progress and undo the rotation before splitting, so both
                // pieces end at the same morph progress.
                endPair = endCubic.a(e1.p_2.d(e1.i_2.O(sourceValues, targetValues, minEnd) - cutPoint, 1.0f))
            } else {
                endPair = j4.b_2(endCubic, k4.i_2.l0(endMeasured, endIndex))
                endIndex++
            }
            val endSegment = endPair.a as e1.j_2
            endCubic = endPair.b as e1.j_2?

            pairs.add(j4.b_2(startSegment.a, endSegment.a))
        }
        // A leftover cubic on either side means the outlines did not reach 1.0 together.
        if (startCubic != null || endCubic != null) {
            throw IllegalArgumentException("Expected both Polygon's Cubic to be fully matched")
        }
        this.target = pairs
    }


    /**
     * Selects which branch every override takes; target must have the type that branch casts it
     * to.
     */
    val kind: Int
    var target: Any? = null


    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {

        when (this.kind) {
            21 -> {
                val entryValues = (preference as ListPreference).T
                val context = (this.target as CommonFragment).o()
                // Without a context no encoder check runs and the change is accepted.
                if (context != null) {
                    try {
                        // A value that does not parse, or an index outside entryValues, lands in
                        // the catch and rejects the change.
                        val newIdx = Integer.parseInt(newValue as String)
                        if (newIdx == 1) {
                            // The HEVC probe runs at most once per process; the cached result in
                            // CodecSupport answers later changes.
                            if (CodecSupport.hevcEncoderSupported == null) {
                                try {
                                    val codec = MediaCodec.createEncoderByType("video/hevc")
                                    codec.release()
                                    CodecSupport.hevcEncoderSupported = true
                                } catch (e: Exception) {
                                    CodecSupport.hevcEncoderSupported = false
                                }
                            }
                            if (CodecSupport.hevcEncoderSupported == false) {
                                Toast.makeText(
                                    context,
                                    R.string.hevc_not_support,
                                    Toast.LENGTH_LONG
                                ).show()
                                // Returning false keeps the previous encoder selection.
                                return false
                            }
                        } else if (newIdx == 2) {
                            // AV1 is probed and cached the same way as HEVC.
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
                        preference.B(entryValues[newIdx])
                    } catch (e: Exception) {
                        return false
                    }
                }
                return true
            }

            22 -> {
                val activity = (this.target as GeneralFragment).m()
                return if (activity != null) {
                    // The receiver is enabled when the new value is false and disabled when it is
                    // true.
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
                // Turning the option off is always accepted; turning it on needs fine location
                // permission.
                return if (newValue as Boolean) {
                    val fragment = this.target as VideoOverlayFragment
                    val families = VideoOverlayFragment.fontFamilies
                    val context = fragment.o()
                    if (context == null) {
                        false
                    } else if (c0.c_2.a(
                            context,
                            "android.permission.ACCESS_FINE_LOCATION"
                        ) != 0
                    ) {
                        // The permission request uses code 200, and the change is rejected until
                        // permission is granted.
                        fragment.N(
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


    override fun b(view: View): Boolean {
        val behavior = target as SwipeDismissBehavior<*>
        if (behavior.w(view)) {
            val isRtl =
                if (view.layoutDirection == 1) 1 else 0
            val swipeDirection = behavior.d
            // With layout direction 1 (right to left), direction 0 moves the view left; in left to
            // right, direction 1 does. Otherwise it moves right by its full width.
            val distance =
                if (swipeDirection == 0 && isRtl != 0 || swipeDirection == 1 && isRtl == 0) -view.width else view.width
            s0_2.a
            view.offsetLeftAndRight(distance)
            // Hidden and pushed off by one width, so the view is gone without an animation.
            view.setAlpha(0f)
            return true
        }
        return false
    }


    override fun d(menu: i.j_2) {

        when (kind) {
            5 -> {
                val menuCallback = (target as ActionMenuView).v
                if (menuCallback != null) {
                    menuCallback.d(menu)
                }
            }
        }
    }


    override fun c(menu: i.j_2, item: MenuItem): Boolean {
        when (this.kind) {
            5 -> {
                val listener = (target as ActionMenuView).A
                if (listener != null) {
                    val toolbar = listener.a
                    var consumed = false
                    // The first entry that returns true consumes the item, and the window callback
                    // is skipped.
                    val iterator = (toolbar.G.b as CopyOnWriteArrayList<*>).iterator()
                    while (iterator.hasNext()) {
                        if ((iterator.next() as androidx.fragment.app.c0_2).a.o()) {
                            consumed = true
                            break
                        }
                    }
                    if (!consumed) {
                        val windowCallbackHolder = toolbar.I
                        consumed = if (windowCallbackHolder != null) {
                            // Feature id 0 is passed with the item to the window callback.
                            windowCallbackHolder.a.e.onMenuItemSelected(0, item)
                        } else {
                            false
                        }
                    }
                    return consumed
                }
                return false
            }

            19 -> {
                // Kinds 19 and the default only check the target type and never consume the item.
                target as com.google.android.material.navigation.s_2
            }

            else -> {
                target as NavigationView
            }
        }
        return false
    }

    override fun e(view: View, insets: o1_2): o1_2 {
        var insetsCompat: o1_2? = null
        when (this.kind) {
            1 -> {
                val impl = insets.a
                val layout = target as CoordinatorLayout
                // Equal insets skip the whole update, so repeated dispatches do not force a
                // relayout.
                if (layout.n != insets) {

                    layout.n = insets

                    // insets.d() is the top inset; the layout draws only with a positive top inset
                    // or a background.
                    val z = insets.d() > 0
                    layout.o = z

                    layout.setWillNotDraw(!z && layout.getBackground() == null)

                    if (!impl.k()) {
                        val childCount = layout.childCount
                        for (i in 0 until childCount) {
                            val child = layout.getChildAt(i)
                            s0_2.a
                            if (child.getFitsSystemWindows()
                                && (child.getLayoutParams() as androidx.coordinatorlayout.widget.c_2).a != null
                                && impl.k()
                            ) {
                                break
                            }
                        }
                    }

                    layout.requestLayout()
                }
                return insets
            }

            14 -> {
                val appBar = target as AppBarLayout
                // Insets are kept only when the bar fits system windows; otherwise null is stored.
                if (appBar.getFitsSystemWindows()) {
                    insetsCompat = insets
                }
                if (appBar.g != insetsCompat) {
                    appBar.g = insetsCompat
                    // Drawing is needed only when w is set and f() is positive.
                    appBar.setWillNotDraw(!(appBar.w != null && appBar.f() > 0))
                    appBar.requestLayout()
                }
                return insets
            }

            15 -> {
                val impl = insets.a
                val layout = target as CollapsingToolbarLayout
                if (layout.getFitsSystemWindows()) {
                    insetsCompat = insets
                }
                if (layout.D != insetsCompat) {
                    layout.D = insetsCompat
                    layout.requestLayout()
                }
                return impl.c()
            }

            else -> {
                val layout = target as ScrimInsetsFrameLayout
                if (layout.b == null) {
                    layout.b = Rect()
                }
                val rect = layout.b
                val left = insets.b()
                val impl = insets.a
                // Rect.set takes left, top, right, bottom, so b(), d(), c() and a() are read in
                // that order.
                rect.set(
                    left,
                    insets.d(),
                    insets.c(),
                    insets.a()
                )
                layout.a(insets)
                layout.setWillNotDraw(impl.i() == g0.c_2.e || layout.a == null)
                layout.postInvalidateOnAnimation()
                return impl.c()
            }
        }
    }

    // Collects the wrapped flow through a safe collector bound to the caller's context
    suspend fun collect(collector: e5.d_2<Any?>) {
        val safeCollector = f5.e(collector, coroutineContext)
        try {
            (target as androidx.window.layout.z_2).f(safeCollector)
        } finally {
            // Runs even when collection throws, so the safe collector is always released.
            safeCollector.j()
        }
    }

    /**
     * Returns the addresses of the network interfaces that are up, support multicast
     * and are not loopback interfaces.
     *
     * @return an array of the matching network interface addresses.
     */
    fun getLocalAddresses(): Array<InetAddress> {
        val logger = target as s5.b_2

        // Find out all current interface addresses
        val addresses = HashSet<InetAddress>()

        try {
            val ifaceE: Enumeration<NetworkInterface> = NetworkInterface.getNetworkInterfaces()

            while (ifaceE.hasMoreElements()) {
                val iface = ifaceE.nextElement()
                val ie: Enumeration<InetAddress> = iface.inetAddresses

                while (ie.hasMoreElements()) {
                    val addr = ie.nextElement()

                    // Every address is logged before filtering, including the ones left out.
                    logger.b(
                        iface, "Found NetworkInterface/InetAddress: {} -- {}",
                        addr
                    )

                    val hasMulticastSupport = try {
                        iface.isUp() && iface.supportsMulticast() && !iface.isLoopback
                    } catch (e: Exception) {
                        // retrieval of support could cause an exception, assume NO multicast support
                        false
                    }

                    if (hasMulticastSupport) {
                        addresses.add(addr)
                    }
                }
            }
        } catch (e: SocketException) {
            logger.o("Error while fetching network interfaces addresses: ", e)
        }

        return addresses.toTypedArray()
    }


    fun acquireUnchecked(lockID: String): h4.d_2 {
        try {
            val acquire: h4.d_2
            acquire = acquire(lockID)
            return acquire
        } catch (e: h4.c_2) {
            throw RuntimeException(e)
        } catch (e: InterruptedException) {
            // Restore the interrupt flag before wrapping, so callers further up can still see the
            // interruption.
            Thread.currentThread().interrupt()
            throw RuntimeException(e)
        }

    }

    @Throws(h4.c_2::class, InterruptedException::class)
    fun acquire(lockID: String): h4.d_2 {
        // TimeUnit.toNanos saturates instead of overflowing, so timeout is Long.MAX_VALUE
        // nanoseconds and the check below effectively never trips; the loop waits until the ID is
        // free.
        val timeout = TimeUnit.MILLISECONDS.toNanos(Long.MAX_VALUE)
        val attempt = System.nanoTime()
        val success = h4.d_2(this, lockID)
        // Spin until no other holder has registered a lock under the same ID
        while ((target as ConcurrentHashMap<String, h4.d_2>).putIfAbsent(lockID, success) != null) {
            if (System.nanoTime() - attempt >= timeout)
                throw h4.c_2()
            Thread.sleep(10L)
        }

        return success
    }

}
