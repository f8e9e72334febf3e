import android.app.Activity
import android.app.Application
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/** The host's part (the app's script runtime) under Robolectric, for HostExample and the tests. */
object Host {
    lateinit var application: Application
    lateinit var activity: Activity

    /** Starts a plain activity as the host's, grants the permissions and hands both to UTSAndroid. */
    fun start(vararg permissions: String) {
        // The scanner screen animates without end: frames are drawn only as the clock moves.
        ShadowChoreographer.setPaused(true)
        // Robolectric's media player plays any sound it is told the length of.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(150, 0) }
        application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(*permissions)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.setHost(application, activity)
    }

    /** Moves the clock in frames until done, while the decoder and the camera work in real time. */
    fun runUntil(millis: Long = 15_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (!done() && System.currentTimeMillis() < end) {
            idle(16)
            Thread.sleep(5)
        }
        return done()
    }

    fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}
