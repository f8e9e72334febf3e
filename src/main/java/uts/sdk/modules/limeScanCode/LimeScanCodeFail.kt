/*
 * Carries the error message, required and never null, given to fail callbacks.
 */
package uts.sdk.modules.limeScancode

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class LimeScanCodeFail (
	@JsonNotNull
	open var errMsg: String,
) : UTSObject() {
}
