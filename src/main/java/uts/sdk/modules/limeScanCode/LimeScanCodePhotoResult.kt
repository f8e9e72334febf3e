/*
 * Result of scanning a photo: a required url and four required arrays; position nests numbers
 * three arrays deep, and bounds holds LimeScanCodePhotoResultBound entries.
 */
package uts.sdk.modules.limeScancode

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class LimeScanCodePhotoResult (
	@JsonNotNull
	open var url: String,
	@JsonNotNull
	open var position: UTSArray<UTSArray<UTSArray<Number>>>,
	@JsonNotNull
	open var bounds: UTSArray<LimeScanCodePhotoResultBound>,
	@JsonNotNull
	open var text: UTSArray<String>,
	@JsonNotNull
	open var scanType: UTSArray<String>,
) : UTSObject() {
}
