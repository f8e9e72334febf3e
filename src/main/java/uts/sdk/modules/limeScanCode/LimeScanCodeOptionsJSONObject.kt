/*
 * Same option fields as LimeScanCodeOptions but on a UTSJSONObject, with callbacks held as untyped
 * UTSCallback values instead of typed functions; all default to null.
 */
package uts.sdk.modules.limeScancode

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class LimeScanCodeOptionsJSONObject : UTSJSONObject() {
	open var onlyFromCamera: Boolean? = null
	open var scanType: UTSArray<String>? = null
	open var continuous: Boolean? = null
	open var continuousInterval: Number? = null
	open var success: UTSCallback? = null
	open var fail: UTSCallback? = null
	open var complete: UTSCallback? = null
}
