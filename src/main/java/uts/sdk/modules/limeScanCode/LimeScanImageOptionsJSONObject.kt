/*
 * JSON-object form of the image options; path is lateinit, so reading it before it is set throws.
 */
package uts.sdk.modules.limeScancode

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class LimeScanImageOptionsJSONObject : UTSJSONObject()  {
    open lateinit var path:String
    open var scanType:UTSArray<String>? = null
	open var success: UTSCallback? = null
	open var fail: UTSCallback? = null
	open var complete: UTSCallback? = null
}
