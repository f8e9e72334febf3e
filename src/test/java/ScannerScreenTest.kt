/*
 * Drives the scanner screen end to end as a person would. scanCodeByJs asks the host activity to
 * start LimeScanCameraActivity, and open builds that activity from the recorded intent. The
 * camera.picture property supplies what the camera sees. Buttons and markers are found by walking
 * rootContainerView by child index and receive synthetic touches. Every screen opened is kept in
 * screens and torn down after the test, before TestHost.stop clears the properties.
 */
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.ImageView
import androidx.camera.core.Camera
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import uts.sdk.modules.limeScanCode.R
import uts.sdk.modules.limeScancode.LimeScanCameraActivity
import uts.sdk.modules.limeScancode.LimeScanCodeOptionsJSONObject
import uts.sdk.modules.limeScancode.LimeScanCodeSuccess
import uts.sdk.modules.limeScancode.rootContainerView
import uts.sdk.modules.limeScancode.scanCodeByJs
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ScannerScreenTest {
    /**
     * Every success callback adds its single argument here, and texts reads the list back.
     */
    private val results = mutableListOf<Any?>()
    /**
     * Kept so stop can pause, stop and destroy each opened screen, even when a test fails partway.
     */
    private val screens = mutableListOf<ActivityController<LimeScanCameraActivity>>()

    @Before
    fun start() = Host.start(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)

    @After
    fun stop() {
        screens.forEach { it.pause().stop().destroy() }
        TestHost.stop()
    }

    /** Calls scanCodeByJs and starts the screen that the host activity launched, as Android would. */
    private fun open(picture: File?, options: LimeScanCodeOptionsJSONObject.() -> Unit = {}): LimeScanCameraActivity {
        // With null, the property keeps whatever an earlier step of the same test set.
        picture?.let { System.setProperty("camera.picture", it.path) }
        scanCodeByJs(LimeScanCodeOptionsJSONObject().apply {
            success = TestHost.callback(results)
            options()
        })
        // Robolectric records the start request instead of launching it, and reading it here
        // consumes it.
        val intent = shadowOf(Host.activity).nextStartedActivityForResult.intent
        val screen = Robolectric.buildActivity(LimeScanCameraActivity::class.java, intent).setup()
        screens.add(screen)
        // One 16 ms frame lets the freshly resumed screen draw before the test looks at its views.
        Host.idle(16)
        return screen.get()
    }

    /** The round part of the gallery (0), flashlight (1) or scan (2) button, and its icon. */
    private fun button(index: Int) =
        ((rootContainerView!!.getChildAt(2) as ViewGroup).getChildAt(index) as ViewGroup).getChildAt(0) as ViewGroup

    /**
     * Only ACTION_UP is sent, to the round part of the button, and the buttons act on that alone.
     */
    private fun press(index: Int) = TestHost.touch(button(index).getChildAt(0), MotionEvent.ACTION_UP)

    /**
     * The path goes root child 0, then its child 0, then child 0 again, then child 2. That view
     * holds one child per marker drawn over a found code.
     */
    private fun markers(): ViewGroup {
        val content = (rootContainerView!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        return (content.getChildAt(0) as ViewGroup).getChildAt(2) as ViewGroup
    }

    /**
     * Casts every result to a success, so a failure result fails the test here.
     */
    private fun texts() = results.map { (it as LimeScanCodeSuccess).result to it.scanType }

    /**
     * Each frame moves the clock 16 ms and then sleeps 10 ms of real time, so the decoder's own
     * threads can deliver between frames.
     */
    private fun idleFrames(count: Int) = repeat(count) {
        Host.idle(16)
        Thread.sleep(10)
    }

    @Test
    fun scanCodeAsksForTheCameraThenDeliversOneCodeAndCloses() {
        // While the camera is denied, scanCodeByJs starts no screen.
        shadowOf(Host.application).denyPermissions(Manifest.permission.CAMERA)
        scanCodeByJs(LimeScanCodeOptionsJSONObject())
        assertNull(shadowOf(Host.activity).nextStartedActivityForResult)

        shadowOf(Host.application).grantPermissions(Manifest.permission.CAMERA)
        val screen = open(TestHost.picture("hello"))
        assertTrue(Host.runUntil { results.isNotEmpty() })
        assertEquals(listOf("hello" to "qrCode"), texts())
        assertTrue(screen.isFinishing)
        // The player is the one Host set up through ShadowMediaPlayer. It is still playing after
        // the screen has already finished.
        val player = LimeScanCameraActivity::class.java.getDeclaredField("audioFeedbackPlayer")
            .apply { isAccessible = true }.get(screen) as MediaPlayer
        assertTrue(player.isPlaying)
    }

    @Test
    fun severalCodesWaitForATapOnAMarker() {
        val screen = open(TestHost.picture("one", "two"))
        // Two codes give two markers. Twenty more frames pass without a delivery, so the screen
        // waits for a choice.
        assertTrue(Host.runUntil { markers().childCount == 2 })
        idleFrames(20)
        assertTrue(results.isEmpty())
        assertFalse(screen.isFinishing)
        // A tap on a marker's first child delivers just one of the two texts and closes the
        // screen.
        TestHost.tap((markers().getChildAt(1) as ViewGroup).getChildAt(0))
        assertTrue(Host.runUntil { results.isNotEmpty() })
        assertTrue(texts().single().first in setOf("one", "two"))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun continuousModeKeepsScanningAndHoldsRepeatsForTheInterval() {
        // The interval is 1000 ms, while the 30 frames below move the clock only 30 × 16 = 480 ms.
        // So the same code is not delivered a second time within them.
        val screen = open(TestHost.picture("hello")) {
            continuous = true
            continuousInterval = 1000
        }
        assertTrue(Host.runUntil { results.isNotEmpty() })
        idleFrames(30)
        assertEquals(1, results.size)
        assertEquals(1, markers().childCount)
        // A tap on the remaining marker delivers that code again and clears the markers at once.
        // The screen stays open, and a third delivery follows once scanning resumes.
        TestHost.tap((markers().getChildAt(0) as ViewGroup).getChildAt(0))
        Host.idle(16)
        assertEquals(0, markers().childCount)
        assertEquals(listOf("hello" to "qrCode", "hello" to "qrCode"), texts())
        assertFalse(screen.isFinishing)
        assertTrue(Host.runUntil { results.size == 3 })
        assertFalse(screen.isFinishing)
    }

    @Test
    fun continuousModeScansOnAfterATapOnOneOfSeveralMarkers() {
        open(TestHost.picture("one", "two")) { continuous = true }
        assertTrue(Host.runUntil { markers().childCount == 2 })
        // Markers are cleared by the tap itself, before any frame runs. New markers appear later
        // with no further delivery.
        TestHost.tap((markers().getChildAt(0) as ViewGroup).getChildAt(0))
        assertEquals(0, markers().childCount)
        assertTrue(Host.runUntil { markers().childCount == 2 })
        assertEquals(1, results.size)
    }

    @Test
    fun onlyFromCameraHidesTheGalleryAndScanButtons() {
        open(null) { onlyFromCamera = true }
        // The flashlight button keeps its round part and icon. The gallery and scan buttons are
        // left with one child each, and pressing the gallery starts no picker.
        assertEquals(listOf(1, 2, 1), (0..2).map { button(it).childCount })
        press(0)
        assertNull(shadowOf(screens.single().get()).nextStartedActivityForResult)
    }

    @Test
    fun galleryPictureIsDecodedMarkedAndDelivered() {
        val screen = open(null)
        val pick = pick(screen, "hello")
        // The picker is an ACTION_PICK on the external images collection. The picked picture's
        // code is delivered and the screen closes.
        assertEquals(Intent.ACTION_PICK to MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.action to pick.data)
        assertTrue(Host.runUntil { results.isNotEmpty() })
        assertEquals(listOf("hello" to "qrCode"), texts())
        assertTrue(screen.isFinishing)
    }

    /** Picks a picture of the given codes in the gallery, as a person would; gives the picker's intent. */
    private fun pick(screen: LimeScanCameraActivity, vararg texts: String): Intent {
        // The content resolver shadow serves the temp picture for the made-up URI. receiveResult
        // then hands the screen a RESULT_OK with that URI, as if the picker had returned.
        press(0)
        val pick = shadowOf(screen).nextStartedActivityForResult.intent
        val picked = Uri.parse("content://gallery/picked/1")
        val picture = TestHost.picture(*texts)
        shadowOf(Host.application.contentResolver).registerInputStreamSupplier(picked) { picture.inputStream() }
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, Intent().setData(picked))
        return pick
    }

    @Test
    fun flashlightTurnsTheTorchOnAndOffAndSwapsItsIcon() {
        val screen = open(null)
        // cameraInstance is private, so it is read by reflection. Torch state 1 is on and 0 is
        // off, and the icon's resource swaps with it.
        val camera = LimeScanCameraActivity::class.java.getDeclaredField("cameraInstance")
            .apply { isAccessible = true }.get(screen) as Camera
        val icon = button(1).getChildAt(1) as ImageView
        press(1)
        assertEquals(1 to R.drawable.light_open, camera.cameraInfo.torchState to shadowOf(icon.drawable).createdFromResId)
        press(1)
        assertEquals(0 to R.drawable.light_close, camera.cameraInfo.torchState to shadowOf(icon.drawable).createdFromResId)
    }

    @Test
    fun scanButtonRestartsTheCameraAndCloseIconCloses() {
        val screen = open(null)
        press(0)
        // Cancelling the picker leaves the camera stopped. Even with a picture in front of it,
        // twenty frames deliver nothing until the scan button is pressed.
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        System.setProperty("camera.picture", TestHost.picture("hello").path)
        idleFrames(20)
        assertTrue(results.isEmpty())
        press(2)
        assertTrue(Host.runUntil { results.isNotEmpty() })
        assertEquals(listOf("hello" to "qrCode"), texts())

        System.clearProperty("camera.picture")
        val next = open(null)
        // The close icon is child 0 of the root's child 1. It closes the screen on ACTION_DOWN
        // alone.
        val close = (rootContainerView!!.getChildAt(1) as ViewGroup).getChildAt(0)
        TestHost.touch(close, MotionEvent.ACTION_DOWN)
        assertTrue(next.isFinishing)
    }

    @Test
    fun cameraRestartedAfterAPickedPictureRestartsAgainOnReturn() {
        val screen = open(null)
        // After a picked picture with two codes and a press of the scan button, the screen goes to
        // the background and back. Returning must start the camera again, which then delivers the
        // new picture's code.
        pick(screen, "one", "two")
        assertTrue(Host.runUntil { markers().childCount == 2 })
        press(2)
        Host.idle(16)
        System.setProperty("camera.picture", TestHost.picture("hello").path)
        screens.single().pause().stop().restart().start().resume()
        assertTrue(Host.runUntil { results.isNotEmpty() })
        assertEquals(listOf("hello" to "qrCode"), texts())
    }
}
