/*
 * Typed options for a scan: camera-only and continuous flags, scan types, an interval, and
 * success, fail and complete callbacks, each defaulting to null.
 */
package uts.sdk.modules.limeScancode

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class LimeScanCodeOptions (
	open var onlyFromCamera: Boolean? = null,
	open var scanType: UTSArray<String>? = null,
	open var continuous: Boolean? = null,
	open var continuousInterval: Number? = null,
	open var success: ((res: LimeScanCodeSuccess) -> Unit)? = null,
	open var fail: ((err: LimeScanCodeFail) -> Unit)? = null,
	open var complete: ((opts: Any) -> Unit)? = null,
) : UTSObject() {
}
