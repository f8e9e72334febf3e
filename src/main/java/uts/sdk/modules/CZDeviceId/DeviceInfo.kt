package uts.sdk.modules.CZDeviceId

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * The device's build facts that getDeviceInfo writes as JSON. All eight are required.
 */
open class DeviceInfo (
	@JsonNotNull
	open var brand: String,
	@JsonNotNull
	open var device: String,
	@JsonNotNull
	open var hardware: String,
	@JsonNotNull
	open var bootloader: String,
	@JsonNotNull
	open var cpuAbi: String,
	@JsonNotNull
	open var display: String,
	@JsonNotNull
	open var host: String,
	@JsonNotNull
	open var fingerprint: String,
) : UTSObject() {
}
