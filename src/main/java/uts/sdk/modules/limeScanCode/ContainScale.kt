/*
 * Holds a scale and x and y offsets, all three required and never null.
 */
package uts.sdk.modules.limeScancode

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ContainScale (
	@JsonNotNull
	open var scale: Number,
	@JsonNotNull
	open var offsetX: Number,
	@JsonNotNull
	open var offsetY: Number,
) : UTSObject() {
}
