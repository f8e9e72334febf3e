/*
 * Passed to success callbacks: result and scanType are required, and rawData defaults to null.
 */
package uts.sdk.modules.limeScancode

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class LimeScanCodeSuccess (
	@JsonNotNull
	open var result: String,
	@JsonNotNull
	open var scanType: String,
	open var rawData: String? = null,
) : UTSObject() {
}
