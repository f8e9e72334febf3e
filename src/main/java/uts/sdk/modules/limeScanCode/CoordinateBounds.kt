/*
 * Holds a point (x, y) with the minimum and maximum x and y extents as a UTS object, with every
 * field marked non-null for JSON.
 */
package uts.sdk.modules.limeScancode

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class CoordinateBounds (
    @JsonNotNull
    open var x: Number,
    /**
     * y坐标
     */
    @JsonNotNull
    open var y: Number,
    /**
     * 最小x坐标
     */
    @JsonNotNull
    open var minx: Number,
    /**
     * 最大x坐标
     */
    @JsonNotNull
    open var maxx: Number,
    /**
     * 最小y坐标
     */
    @JsonNotNull
    open var miny: Number,
    /**
     * 最大y坐标
     */
    @JsonNotNull
    open var maxy: Number,
): UTSObject()
