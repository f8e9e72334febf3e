import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.dallarel.mingshangfu.wxapi.WXEntryActivity
import com.dallarel.mingshangfu.wxapi.WXPayEntryActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.PrintStream

@RunWith(RobolectricTestRunner::class)
class WeChatCallbackTest {
    /** Starts the screen as WeChat would and returns what it reported, once it has closed. */
    private fun callback(screen: Class<out Activity>, uri: String): String {
        val out = ByteArrayOutputStream()
        val console = System.out
        // Autoflush makes the captured text complete at once; finally puts the console back even
        // when the assertion fails.
        System.setOut(PrintStream(out, true))
        try {
            val activity = Robolectric.buildActivity(screen, Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get()
            assertTrue(activity.isFinishing)
        } finally {
            System.setOut(console)
        }
        return out.toString()
    }

    @Test
    fun signInCallbackIsHandledAndTheScreenCloses() {
        assertTrue(callback(WXEntryActivity::class.java, "wx://oauth?code=c1").contains("wx://oauth?code=c1"))
    }

    @Test
    fun payCallbackIsReportedUnpaidAndTheScreenCloses() {
        val report = callback(WXPayEntryActivity::class.java, "wx://pay?prepayid=p1")
        assertTrue(report, report.contains("wx://pay?prepayid=p1") && report.contains("not paid"))
    }
}
