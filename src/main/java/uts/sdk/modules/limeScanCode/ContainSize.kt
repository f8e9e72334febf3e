/*
 * A width and height, both required and not null, as a host-runtime object.
 */
package uts.sdk.modules.limeScancode

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ContainSize (
	@JsonNotNull
	open var width: Number,
	@JsonNotNull
	open var height: Number,
) : UTSObject() {
}
