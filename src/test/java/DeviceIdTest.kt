/*
 * Tests the device-identifier functions one fallback rule at a time under Robolectric. Each test
 * starts the host with no permissions granted. Inputs are set through Robolectric's
 * Settings.Secure, ShadowBuild, the WiFi and telephony shadows, reflection on
 * Build.VERSION.SDK_INT, and the oaid system property. After each test, TestHost.stop clears the
 * oaid and camera.picture properties, so a value set in one test never reaches the next.
 */
import android.Manifest
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.util.ReflectionHelpers
import uts.sdk.modules.CZDeviceId.generateUUIDByJs
import uts.sdk.modules.CZDeviceId.getDeviceIdByJs
import uts.sdk.modules.CZDeviceId.getDeviceInfoByJs
import uts.sdk.modules.CZDeviceId.getImeiOrMeidByJs
import uts.sdk.modules.CZDeviceId.getMacAddressByJs
import uts.sdk.modules.CZDeviceId.getMacAddressByWifiInfo
import uts.sdk.modules.CZDeviceId.getMinOne
import uts.sdk.modules.CZDeviceId.getOAIDByJs
import uts.sdk.modules.CZDeviceId.getOAIDSyncByJs
import uts.sdk.modules.CZDeviceId.getSerialByJs
import uts.sdk.modules.CZDeviceId.getUniqueDeviceIdByJs
import uts.sdk.modules.CZDeviceId.initSDKByJs
import uts.sdk.modules.CZDeviceId.isAddress
import java.io.ByteArrayOutputStream
import java.io.PrintStream

@RunWith(RobolectricTestRunner::class)
class DeviceIdTest {
    /**
     * Lower-case hex in 8-4-4-4-12 groups, the form generateUUIDByJs returns and the last fallback
     * of getUniqueDeviceIdByJs.
     */
    private val uuid = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

    @Before
    fun start() = Host.start()

    @After
    fun stop() = TestHost.stop()

    /**
     * Writes ANDROID_ID into Robolectric's settings store, which the identifier functions read on
     * each call.
     */
    private fun androidId(value: String) =
        Settings.Secure.putString(Host.application.contentResolver, Settings.Secure.ANDROID_ID, value)

    @Test
    fun initSdkRegistersAndTheCallbackLogsTheOaid() {
        // Captures System.out with auto-flush. The finally block restores the console even if
        // initSDKByJs throws.
        System.setProperty("oaid", "A1B2")
        val out = ByteArrayOutputStream()
        val console = System.out
        System.setOut(PrintStream(out, true))
        try {
            initSDKByJs()
        } finally {
            System.setOut(console)
        }
        // The captured text is also the failure message, so a mismatch shows what was printed.
        assertTrue(out.toString(), out.toString().contains("device id return A1B2"))
    }

    @Test
    fun uniqueDeviceIdFallsBackFromOaidToAndroidIdToMacOrUuid() {
        androidId("1234abcd5678ef90")
        System.setProperty("oaid", "A1B2")
        assertEquals("A1B2", getUniqueDeviceIdByJs())
        System.clearProperty("oaid")
        assertEquals("1234abcd5678ef90", getUniqueDeviceIdByJs())
        // Replaces ANDROID_ID with the value the next test shows counts as no ID, so the lookup
        // falls past it.
        androidId("9774d56d682e549c")
        val mac = getMacAddressByJs()
        // Robolectric may report no MAC at all, so both outcomes of the last fallback are
        // accepted.
        if (mac.isEmpty()) assertTrue(uuid.matches(getUniqueDeviceIdByJs())) else assertEquals(mac, getUniqueDeviceIdByJs())
    }

    @Test
    fun deviceIdIsAndroidIdAndTheFixedValueCountsAsNone() {
        androidId("1234abcd5678ef90")
        assertEquals("1234abcd5678ef90", getDeviceIdByJs())
        androidId("9774d56d682e549c")
        assertEquals("", getDeviceIdByJs())
    }

    @Test
    fun oaidComesFromTheLibraryAndAllZeroIdsCountAsNone() {
        // The same callback object is passed twice. fnJS, set by the first call, must stay the
        // very same object after the second, and both calls deliver the OAID.
        val results = mutableListOf<Any?>()
        val callback = TestHost.callback(results)
        System.setProperty("oaid", "A1B2")
        getOAIDByJs(callback)
        val cached = callback.fnJS
        assertNotNull(cached)
        getOAIDByJs(callback)
        assertSame(cached, callback.fnJS)
        assertEquals(listOf<Any?>("A1B2", "A1B2"), results)
        // An all-zero UUID and a string of 64 zeros both come back as the empty string.
        System.setProperty("oaid", "00000000-0000-0000-0000-000000000000")
        assertEquals("", getOAIDSyncByJs())
        System.setProperty("oaid", "0".repeat(64))
        assertEquals("", getOAIDSyncByJs())
    }

    /**
     * No SDK override and no READ_PHONE_STATE grant here, and both calls answer with an empty
     * string.
     */
    @Test
    fun imeiAndMeidAreEmptyFromQOn() {
        val results = mutableListOf<Any?>()
        getImeiOrMeidByJs(true, TestHost.callback(results))
        getImeiOrMeidByJs(false, TestHost.callback(results))
        assertEquals(listOf<Any?>("", ""), results)
    }

    @Test
    fun imeiAndMeidBelowQComeFromTheSlotsOrTheDeviceIdByItsLength() {
        // The phone-state permission is needed for any identifier to be read below Q.
        shadowOf(Host.application).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val telephony = shadowOf(Host.application.getSystemService(TelephonyManager::class.java))
        val results = mutableListOf<Any?>()
        // At P, the value comes from slot 0, and only the IMEI request (true) gets it. At N_MR1,
        // the 14-character device ID goes only to the MEID request (false). The four results come
        // in call order: IMEI and MEID at P, then IMEI and MEID at N_MR1.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        telephony.setImei(0, "490154203237518")
        getImeiOrMeidByJs(true, TestHost.callback(results))
        getImeiOrMeidByJs(false, TestHost.callback(results))
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.N_MR1)
        telephony.setDeviceId("A1000012345678")
        getImeiOrMeidByJs(true, TestHost.callback(results))
        getImeiOrMeidByJs(false, TestHost.callback(results))
        assertEquals(listOf<Any?>("490154203237518", "", "", "A1000012345678"), results)
    }

    @Test
    fun macAddressIsFoundAndTheFallbackValueCountsAsNone() {
        val mac = getMacAddressByJs()
        // The MAC is either missing or six lower-case hex pairs separated by colons, and never the
        // fallback value that isAddress rejects below.
        assertTrue(mac, mac.isEmpty() || Regex("([0-9a-f]{2}:){5}[0-9a-f]{2}").matches(mac))
        assertNotEquals("02:00:00:00:00:00", mac)
        assertFalse(isAddress("02:00:00:00:00:00"))
        assertFalse(isAddress(""))
        assertTrue(isAddress("0a:1b:2c:3d:4e:5f"))
        // getMacAddressByWifiInfo reads the address from the WifiManager's connection info, which
        // the shadow supplies here.
        val wifi = Host.application.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setMacAddress("0a:1b:2c:3d:4e:5f")
        shadowOf(wifi).setConnectionInfo(info)
        assertEquals("0a:1b:2c:3d:4e:5f", getMacAddressByWifiInfo())
    }

    @Test
    fun serialIsTheBuildSerialAndUnknownCountsAsNone() {
        ShadowBuild.setSerial("SER123")
        assertEquals("SER123", getSerialByJs())
        // The literal "unknown" counts as no serial.
        ShadowBuild.setSerial("unknown")
        assertEquals("", getSerialByJs())
    }

    /** A device that keeps its serial from the app, as from Android 10 on. */
    @Implements(Build::class)
    class SerialRefused {
        companion object {
            @JvmStatic
            @Implementation
            fun getSerial(): String = throw SecurityException("no access to the serial")
        }
    }

    @Test
    @Config(shadows = [SerialRefused::class])
    fun serialIsNoneWhenTheDeviceRefusesIt() {
        // The SecurityException must not escape, and the answer is an empty string.
        assertEquals("", getSerialByJs())
    }

    @Test
    fun deviceInfoIsJsonOfTheBuildFacts() {
        // Setting the brand shows the value is read from Build at call time. The other seven
        // fields are compared with Robolectric's Build values, and the keys are the eight field
        // names of DeviceInfo.
        ShadowBuild.setBrand("acme")
        val info = Gson().fromJson(getDeviceInfoByJs(), Map::class.java)
        val expected = mapOf(
            "brand" to "acme", "device" to Build.DEVICE, "hardware" to Build.HARDWARE, "bootloader" to Build.BOOTLOADER,
            "cpuAbi" to Build.CPU_ABI, "display" to Build.DISPLAY, "host" to Build.HOST, "fingerprint" to Build.FINGERPRINT
        )
        assertEquals(expected, info)
    }

    @Test
    fun uuidIsNewOnEachCall() {
        val first = generateUUIDByJs()
        assertTrue(uuid.matches(first))
        assertNotEquals(first, generateUUIDByJs())
    }

    @Test
    fun minOneTakesTheSmallerNonEmptyValue() {
        assertEquals("a", getMinOne("a", "b"))
        assertEquals("a", getMinOne("b", "a"))
        assertEquals("b", getMinOne("", "b"))
        assertEquals("a", getMinOne("a", ""))
        assertEquals("", getMinOne("", ""))
    }
}
