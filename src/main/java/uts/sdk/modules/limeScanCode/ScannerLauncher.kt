package uts.sdk.modules.limeScancode

import android.content.Intent
import io.dcloud.uts.UTSAndroid

// 启动扫描器的 Runnable 类
open class ScannerLauncher : Runnable {
	/**
	 * Throws NullPointerException if no uni activity exists. The result returns to that activity
	 * with request code 1.
	 */
	override fun run() {
		// 创建一个 Intent，用于启动 LimeScanCameraActivity
        val intent = Intent(UTSAndroid.getUniActivity(), LimeScanCameraActivity::class.java)
		// 启动活动并等待结果
        UTSAndroid.getUniActivity()!!.startActivityForResult(intent, 1) // 1 是请求码
    } 
}
