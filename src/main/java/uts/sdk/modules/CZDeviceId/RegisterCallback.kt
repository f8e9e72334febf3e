/*
 * Adapts DeviceIdentifier's registration callback. When onComplete fires, it logs the client id
 * and error, then reads the OAID again from DeviceIdentifier and passes it to the stored function.
 */
package uts.sdk.modules.CZDeviceId

import android.content.Context

import com.github.gzuliyujiang.oaid.DeviceIdentifier
import com.github.gzuliyujiang.oaid.IRegisterCallback

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console

open class RegisterCallback(valueDone: (String) -> Unit): IRegisterCallback  {
    open lateinit var valueDone: (String) -> Unit

    init {
        this.valueDone = valueDone
    }

    override fun onComplete(clientId: String, error: Exception?) {
        console.log("device id result : $clientId $error")
        valueDone(DeviceIdentifier.getOAID(UTSAndroid.getAppContext() as Context))
    }
}
