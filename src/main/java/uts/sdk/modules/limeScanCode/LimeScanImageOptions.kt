/*
 * Options for scanning an image file: path is required, while scanType and the success, fail and
 * complete callbacks default to null.
 */
package uts.sdk.modules.limeScancode

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class LimeScanImageOptions (
    @JsonNotNull
    open var path: String,
    open var scanType:UTSArray<String>? = null,
	open var success: ((res: LimeScanCodeSuccess) -> Unit)? = null,
	open var fail: ((err: LimeScanCodeFail) -> Unit)? = null,
	open var complete: ((opts: Any) -> Unit)? = null,
    ):UTSObject(){
    
}
