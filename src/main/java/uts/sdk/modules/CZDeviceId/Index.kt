/*
 * Builds a device identifier by trying sources in a fixed order: OAID, Android ID, a Wi-Fi MAC
 * address, the hardware serial on releases before Q, and finally a random UUID. The MAC lookup
 * tries the wlan0 interface, then the interface that holds the first IPv4 address on an interface
 * that is up, then WifiManager connection info. Each of the three returns the same placeholder on
 * failure, which isAddress rejects. The IMEI/MEID and async OAID reads report through a callback.
 * The ...ByJs functions forward each call, and two of them turn a UTSCallback into a Kotlin
 * function cached in its fnJS field.
 */
package uts.sdk.modules.CZDeviceId

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils

import com.github.gzuliyujiang.oaid.DeviceIdentifier

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.console

import java.net.InetAddress
import java.net.NetworkInterface
import java.util.UUID

// Returns the lexicographically smaller of two non-empty values, or the only non-empty one.
fun getMinOne(s0: String, s1: String): String{
    // TextUtils.isEmpty treats null and "" alike, so a missing value never wins while the other
    // value is present.
    val isAEmpty = TextUtils.isEmpty(s0)
    val isBEmpty = TextUtils.isEmpty(s1)
    if(isAEmpty && isBEmpty){
        return  ""
    }
    if(!isAEmpty && !isBEmpty){
        // The comparison is by character code, and ties return s0. For example, ("357", "356")
        // gives "356", and ("", "b") falls through to return "b".
        if(s0.compareTo(s1) <= 0){
            return  s0
        }
        return  s1
    }
    return if(!isAEmpty){
        s0
    } else {
        s1
    }

}

// "02:00:00:00:00:00" is the fallback value of the MAC lookups and counts as no address.
fun isAddress(address: String): Boolean {
    if (TextUtils.isEmpty(address)) {
        return false
    }
    return "02:00:00:00:00:00" != address
}

/**
 * The three strategies run in order until one gives a real address. Returning "" rather than the
 * placeholder is what lets getMacAddress decide whether to retry.
 */
fun getMacAddressByNet(): String {
    val macAddress1: String = getMacAddressByNetworkInterface()
    if (isAddress(macAddress1)) {
        return macAddress1
    }
    val macAddress2: String = getMacAddressByInetAddress()
    if (isAddress(macAddress2)) {
        return macAddress2
    }

    val macAddress3 = getMacAddressByWifiInfo()
    return if (isAddress(macAddress3)) {
        macAddress3
    } else ""
}

fun getWifiEnabled(): Boolean {

    val ctx = UTSAndroid.getAppContext() as Context
    val manager =
        ctx.getSystemService(Context.WIFI_SERVICE) as WifiManager?
            ?: return false
    return manager.isWifiEnabled
}

fun setWifiEnabled(enabled: Boolean) {

    val ctx = UTSAndroid.getAppContext() as Context
    val manager =
        ctx.getSystemService(Context.WIFI_SERVICE) as WifiManager?
            ?: return
    // The manager is called only when the state would change.
    if (enabled === manager.isWifiEnabled) return
    // The Boolean result of this call is ignored.
    manager.setWifiEnabled(enabled)
}

fun getMacAddressByNetworkInterface(): String {
    try {
        val nis = NetworkInterface.getNetworkInterfaces()
        while (nis.hasMoreElements()) {
            val ni = nis.nextElement() ?: continue
            // Only an interface named wlan0 is read, and the name is matched case-insensitively.
            if (ni.name.equals("wlan0", ignoreCase = true)) {
                val macBytes = ni.hardwareAddress
                if (macBytes != null && macBytes.isNotEmpty()) {
                    val sb = StringBuilder()
                    for (b in macBytes) {
                        // Each byte becomes two lowercase hex digits and a colon. A negative Byte
                        // is formatted unsigned, so bytes 0x0a and 0xff give "0a:ff:".
                        sb.append(String.format("%02x:", b))
                    }
                    // The trailing colon is cut off, which is possible because the array was
                    // checked to be non-empty.
                    return sb.substring(0, sb.length - 1)
                }
            }
        }
    } catch (e: Throwable) {
        // Any error, including a security exception, falls through to the placeholder return.
        e.printStackTrace()
    }
    return "02:00:00:00:00:00"
}

fun getMacAddressByInetAddress(): String {
    try {
        val inetAddress = getInetAddress()
        if (inetAddress != null) {
            // The interface is looked up by the address it owns, not by name.
            val ni = NetworkInterface.getByInetAddress(inetAddress)
            if (ni != null) {
                val macBytes = ni.hardwareAddress
                if (macBytes != null && macBytes.isNotEmpty()) {
                    val sb = StringBuilder()
                    for (b in macBytes) {
                        sb.append(String.format("%02x:", b))
                    }
                    return sb.substring(0, sb.length - 1)
                }
            }
        }
    } catch (e: Throwable) {
        e.printStackTrace()
    }
    return "02:00:00:00:00:00"
}

// First non-loopback address of an interface that is up, skipping IPv6 addresses.
fun getInetAddress(): InetAddress? {
    try {
        val nis = NetworkInterface.getNetworkInterfaces()
        while (nis.hasMoreElements()) {
            val ni = nis.nextElement()

            // Interfaces that are down are skipped entirely.
            if (!ni.isUp) continue
            val addresses = ni.getInetAddresses()
            while (addresses.hasMoreElements()) {
                val inetAddress: InetAddress = addresses.nextElement()
                if (!inetAddress.isLoopbackAddress) {
                    val hostAddress = inetAddress.getHostAddress()
                    if ((hostAddress ?: "").indexOf(':') < 0) {
                        return inetAddress
                    }
                }
            }
        }
    } catch (e: Throwable) {
        e.printStackTrace()
    }
    return null
}

fun getMacAddressByWifiInfo(): String {
    try {
        val ctx = UTSAndroid.getAppContext() as Context
        val wifi = ctx.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        if (wifi != null) {
            val info = wifi.getConnectionInfo()
            if (info != null) {
                val macAddress = info.macAddress
                if (!TextUtils.isEmpty(macAddress)) {
                    return macAddress
                }
            }
        }
    } catch (e: Throwable) {
        e.printStackTrace()
    }
    return "02:00:00:00:00:00"
}

fun initSDK() {
    val ctx = UTSAndroid.getAppContext() as Application
    // The lambda only logs. RegisterCallback re-reads the OAID in onComplete and hands it to this
    // lambda.
    DeviceIdentifier.register(ctx, false, RegisterCallback { oaid ->
        console.log("device id return $oaid")
    })
}

fun getUniqueDeviceId(): String {
    // Each later source is tried only while the id is still empty. For example, with no OAID and
    // an Android ID of "abc", the result is "abc" and no MAC lookup happens.
    var deviceId: String = getOAIDSync()
    if (TextUtils.isEmpty(deviceId)) {
        deviceId = getDeviceId();
    }
    if (TextUtils.isEmpty(deviceId)) {
        deviceId = getMacAddress();
    }
    if (TextUtils.isEmpty(deviceId)) {
        // The serial is tried only below Q, so newer devices go straight from MAC to UUID.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            deviceId = getSerial();
        }
    }
    if (TextUtils.isEmpty(deviceId)) {
        // A UUID is generated fresh on each call, so this last fallback is not stable across
        // calls.
        deviceId = generateUUID();
    }
    return deviceId
}

fun getDeviceId(): String {
    val ctx = UTSAndroid.getAppContext() as Context
    var androidId = Settings.Secure.getString(ctx.contentResolver,
        Settings.Secure.ANDROID_ID
    )
    // One fixed Android ID value is treated as missing, so getUniqueDeviceId moves on to the next
    // source.
    if("9774d56d682e549c" == androidId)
        androidId = ""
    // The !! throws if Settings returned null.
    return androidId!!
}

/**
 * The value is computed synchronously, and valueDone runs before this function returns.
 */
fun getOAID(valueDone: (String) -> Unit) {
    val oaid = getOAIDSync()
    valueDone(oaid)
}

fun getOAIDSync(): String {
    val ctx = UTSAndroid.getAppContext() as Context
    // DeviceIdentifier is asked first, and UTSAndroid's OAID is used only when that result is
    // empty.
    var value = DeviceIdentifier.getOAID(ctx)
    if (TextUtils.isEmpty(value)) {
        value = UTSAndroid.getOAID()
    }
    // All-zero identifiers are treated as missing.
    if("00000000-0000-0000-0000-000000000000" == value){
        value = ""
    }
    if("0000000000000000000000000000000000000000000000000000000000000000" == value){
        value = ""
    }
    // The !! throws if both sources left value null.
    return value!!
}


fun getImeiOrMeid(imei: Boolean, valueDone: (String) -> Unit) {
    // On Q and above, "" is reported without requesting any permission.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        valueDone("")
        return;
    }
    // A denied request and a grant of false both report "", so valueDone is called once on every
    // path.
    UTSAndroid.requestSystemPermission(
        UTSAndroid.getUniActivity() as Activity,
        _uA("android.permission.READ_PHONE_STATE"),
        fun(grant: Boolean, array: UTSArray<String>) {
            if (grant) {
                val ctx = UTSAndroid.getAppContext() as Context
                val manager = ctx.getSystemService(
                    Context.TELEPHONY_SERVICE) as TelephonyManager
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if(imei){
                        // Slots 0 and 1 are read, and null becomes "" so that getMinOne can pick.
                        // If only slot 1 has a value, that value is returned.
                        val imei1 = manager.getImei(0) ?: ""
                        val imei2 = manager.getImei(1) ?: ""
                        valueDone(getMinOne(imei1,imei2))
                    }else {
                        val meid1 = manager.getMeid(0) ?: ""
                        val meid2 = manager.getMeid(1) ?: ""
                        valueDone(getMinOne(meid1,meid2))
                    }
                } else {
                    // Before O, one device id is read, and its length decides whether it counts as
                    // IMEI or MEID.
                    val deviceId =
                        manager.deviceId
                    val flag = !TextUtils.isEmpty(deviceId)
                    // An IMEI has at least 15 digits, a MEID 14.
                    if (imei) {
                        // A 15-digit id is returned when imei is true. The same id gives "" when
                        // imei is false, because the MEID check needs exactly 14.
                        if (flag && deviceId.length >= 15) {
                            valueDone(deviceId)
                            return
                        }
                    } else {
                        if (flag && deviceId.length == 14) {
                            valueDone(deviceId)
                            return
                        }
                    }
                    valueDone("")
                }
            } else {
                valueDone("")
            }
        },
        fun(denied: Boolean, array: UTSArray<String>) { valueDone("") },
        true
    );
}

fun getMacAddress(): String {
    var tempMacAddress = getMacAddressByNet()
    if (!TextUtils.isEmpty(tempMacAddress)) {
        return tempMacAddress
    }
    // Briefly toggling Wi-Fi on can make the address readable.
    if (!getWifiEnabled()) {
        setWifiEnabled(true)
        setWifiEnabled(false)
        tempMacAddress = getMacAddressByNet()
    }
    return tempMacAddress
}

fun getSerial(): String {
    var serial = ""
    // Errors such as a missing permission are caught, and the second attempt below then runs.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        try {
            serial = Build.getSerial();
        } catch (e: Throwable) {
            e.printStackTrace();
        }
    }
    if (TextUtils.isEmpty(serial)) {
        try {
            // This second attempt uses getSerial on O and above, otherwise the static Build.SERIAL
            // field.
            serial = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Build.getSerial();
            } else {
                Build.SERIAL;
            }
        } catch (e: Throwable) {
            e.printStackTrace();
        }
    }
    // Both an empty serial and the literal "unknown" are reported as "".
    if (TextUtils.isEmpty(serial) || "unknown" == serial) {
        serial = "";
    }
    return serial;
}

fun getDeviceInfo(): String {
    val brand = Build.BRAND
    val device = Build.DEVICE
    val hardware = Build.HARDWARE
    val bootloader = Build.BOOTLOADER
    val cpuAbi = Build.CPU_ABI
    val version = Build.DISPLAY
    val host = Build.HOST
    val fingerprint = Build.FINGERPRINT
    // Eight Build fields are copied into a DeviceInfo and serialized to a JSON string.
    val deviceInfo = DeviceInfo(
        brand = brand,
        device = device,
        hardware = hardware,
        bootloader = bootloader,
        cpuAbi = cpuAbi,
        display = version,
        host = host,
        fingerprint = fingerprint,
    )
    // The !! throws if JSON.stringify returns null.
    return JSON.stringify(deviceInfo)!!
}

fun generateUUID(): String {
    // Uses a random UUID, so every call gives a different value.
    return UUID.randomUUID().toString()
}

/**
 * This and the other ...ByJs functions pass their arguments and results through unchanged.
 */
fun initSDKByJs() {
    return initSDK()
}

fun getUniqueDeviceIdByJs(): String {
    return getUniqueDeviceId()
}

fun getDeviceIdByJs(): String {
    return getDeviceId()
}

// Reuses the callback's cached function, creating one that forwards to the JS callback if needed.
fun getOAIDByJs(valueDone: UTSCallback) {
    return getOAID(if (valueDone.fnJS != null) {
        valueDone.fnJS
    } else {
        valueDone.fnJS = fun(value: String) {
            valueDone(value)
        }
        valueDone.fnJS
    } as (value: String) -> Unit)
}

fun getOAIDSyncByJs(): String {
    return getOAIDSync()
}

fun getImeiOrMeidByJs(imei: Boolean, valueDone: UTSCallback) {
    // The wrapper is created once, stored in fnJS and reused on later calls with the same
    // callback. Each value is then forwarded to the UTSCallback.
    return getImeiOrMeid(imei, if (valueDone.fnJS != null) {
        valueDone.fnJS
    } else {
        valueDone.fnJS = fun(value: String) {
            valueDone(value)
        }
        valueDone.fnJS
    } as (value: String) -> Unit)
}

fun getMacAddressByJs(): String {
    return getMacAddress()
}

fun getSerialByJs(): String {
    return getSerial()
}

fun getDeviceInfoByJs(): String {
    return getDeviceInfo()
}

fun generateUUIDByJs(): String {
    return generateUUID()
}
