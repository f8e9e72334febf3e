/*
 * Width, height and center coordinates of one bound, all four required numbers that are never
 * null.
 */
package uts.sdk.modules.limeScancode

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class LimeScanCodePhotoResultBound (
	@JsonNotNull
	open var width: Number,
	@JsonNotNull
	open var height: Number,
	@JsonNotNull
	open var centerX: Number,
	@JsonNotNull
	open var centerY: Number,
) : UTSObject() {
}
