package uts.sdk.modules.limeScancode

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * x and y are both required and never null.
 */
open class ContainPoint (
	@JsonNotNull
	open var x: Number,
	@JsonNotNull
	open var y: Number,
) : UTSObject() {
}
