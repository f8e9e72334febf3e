/*
 * Turns raw touch events on a view into named gestures, each sent to one callback with a type, the
 * event and a detail object. onTouch dispatches by action to down, move, up and cancel handlers,
 * which share the start point, the swipe direction, the long-press timer and the last touch-down
 * time. A down checks for double click and starts a long-press timer. A move can set a swipe
 * direction once a 40-unit threshold is crossed, and it cancels the timer. An up sends touchEnd
 * and maybe click.
 */
package uts.sdk.modules.limeScancode

import android.view.MotionEvent
import android.view.View
import io.dcloud.uts.Date
import io.dcloud.uts.Math
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.compareTo
import io.dcloud.uts.minus
import io.dcloud.uts.setTimeout

open class TouchEventListener(callback: (type: String, event: MotionEvent, detail: UTSJSONObject) -> Unit) : View.OnTouchListener {
    private var callbackFun: (type: String, event: MotionEvent, detail: UTSJSONObject) -> Unit = callback
    private var startX: Number = 0 // 记录触摸开始时的X坐标
    private var startY: Number = 0 // 记录触摸开始时的Y坐标
    private var swipeMinDiff:Number = 40 // 触发滑动事件的最小坐标差值
    private var swipeDirection: String = ""
    /**
     * Handle returned by setTimeout; it is 0 until the first touch-down.
     */
    private var longPressTimer: Number = 0
    /**
     * Time of the latest touch-down, used both for double-click detection and as the press start
     * in handleTouchUp.
     */
    private var doubleClickTime: Number = 0

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        val nowTime = Date().getTime()
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                this.handleTouchDown(event, nowTime)
            }
            MotionEvent.ACTION_MOVE -> {
                this.handleTouchMove(event)
            }
            MotionEvent.ACTION_UP -> {
                this.handleTouchUp(event, nowTime)
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_OUTSIDE -> {
                this.handleTouchCancel(event)
            }
            
        }
        // Returning true on every action, unmatched ones included, keeps the rest of the gesture
        // coming to this listener.
        return true
    }

    private fun handleTouchDown(event: MotionEvent, currentTime : Number) {
        this.startX = event.x
        this.startY = event.y
        this.swipeDirection = ""
        this.callbackFun("touchStart", event, _uO())
                
        // 检测双击
        val dcDive = currentTime - this.doubleClickTime
        // Two downs 200 ms apart give dcDive 200 and fire doubleClick; at 350 ms nothing fires. On
        // the first down doubleClickTime is 0, so dcDive is the whole timestamp, far above 300.
        if (dcDive > 0 && dcDive <= 300) {
            this.callbackFun("doubleClick", event, _uO())
        }
        // Stored after the check so that the next down is compared with this one.
        this.doubleClickTime = currentTime

        // Drops any timer left over from an earlier gesture before a new one is set.
        clearTimeout(this.longPressTimer)
        // Fires after 800 ms unless an up, any move or a cancel clears it first. It gets a copy of
        // the touch-down, since the framework recycles the event once it is dispatched.
        val downEvent = MotionEvent.obtain(event)
        this.longPressTimer = setTimeout({
            this.callbackFun("longPress", downEvent, _uO())
        }, 800) // 长按时间可以根据需要调整
    }

    private fun handleTouchUp( event: MotionEvent, currentTime : Number) {
        clearTimeout(this .longPressTimer)
            val diff = currentTime - this.doubleClickTime

            // touchEnd is sent on every up, before any click.
            this.callbackFun("touchEnd", event, _uO())

            // diff counts from this gesture's touch-down. A press under 50 ms or a swipe gives
            // touchEnd without click, and a long press still ends in click.
            if (diff > 50 && this.swipeDirection == "") {
                this.callbackFun("click", event, _uO())
            }
    }

    private fun handleTouchMove(event: MotionEvent) {
        val moveX = event.x
        val moveY = event.y

        val diffX = Math.abs(moveX - this.startX)
        val diffY = Math.abs(moveY - this.startY)

                // A move of 60 right and 10 down gives diffX 60, over 40, so the direction becomes
                // right; equal diffX and diffY leave the direction unchanged.
                if (diffX > diffY && diffX > this.swipeMinDiff) {
                    this.swipeDirection = if (this.startX > moveX) "left" else "right"
                } else if (diffY > diffX && diffY > this.swipeMinDiff) {
                    this.swipeDirection = if (this.startY < moveY) "down" else "up"
                }

                // The direction is reset only on touch-down, so once it is set every later move in
                // the gesture sends swipe, even if the finger returns near the start.
                if (this.swipeDirection != "") {
                    this.callbackFun("swipe", event, _uO(
                        "x" to moveX,
                        "y" to moveY,
                        "deltaX" to diffX,
                        "deltaY" to diffY,
                        "direction" to this.swipeDirection
                    ))
                }
                this.callbackFun("touchMove", event, _uO())
                // Any move, however small, cancels the pending long press.
                clearTimeout(this.longPressTimer)
    }

    private fun handleTouchCancel(event: MotionEvent) {
        this.callbackFun("touchCancel", event, _uO())
        clearTimeout(this.longPressTimer)
    }

}
