/*
 * Drives a TouchEventListener with synthetic MotionEvents and checks which gestures it reports and
 * in what order: touch start, move, end and cancel, click, double click, long press, and a swipe
 * with its direction. It then checks how DotView spreads one to four numbers over padding, margins
 * and corner radii. Each test runs under Robolectric after Host.start().
 */
import android.graphics.drawable.GradientDrawable
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import io.dcloud.uts._uA
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.limeScancode.DotView
import uts.sdk.modules.limeScancode.TouchEventListener

@RunWith(RobolectricTestRunner::class)
class TouchAndDotViewTest {
    @Before
    fun start() = Host.start()

    /** A fresh listener; send() hands it a touch and returns the gestures it reported, with their detail. */
    private class Gestures {
        val reported = mutableListOf<Pair<String, Any?>>()
        // Records each report's type with only the detail's "direction" entry, so reports without
        // a direction pair with null.
        private val listener = TouchEventListener { type, _, detail -> reported.add(type to detail["direction"]) }
        private val view = View(Host.application)

        // Clears the list first, so the result holds only what this one touch produced.
        fun send(action: Int, x: Float = 0f, y: Float = 0f): List<Pair<String, Any?>> {
            reported.clear()
            listener.onTouch(view, MotionEvent.obtain(0, 0, action, x, y, 0))
            return reported.toList()
        }

        fun types(action: Int) = send(action).map { it.first }
    }

    @Test
    fun touchesBecomeClicksDoubleClicksLongPressesAndSwipes() {
        val click = Gestures()
        assertEquals(listOf("touchStart"), click.types(MotionEvent.ACTION_DOWN))
        // The first press lasts about 60 ms and is expected to be a click. The next down, right
        // after the up, is expected to be a double click, and its up adds no further click.
        Thread.sleep(60)
        assertEquals(listOf("touchEnd", "click"), click.types(MotionEvent.ACTION_UP))
        assertEquals(listOf("touchStart", "doubleClick"), click.types(MotionEvent.ACTION_DOWN))
        assertEquals(listOf("touchEnd"), click.types(MotionEvent.ACTION_UP))

        val press = Gestures()
        press.send(MotionEvent.ACTION_DOWN)
        Host.idle(800)
        // reported still holds the down's touchStart, because send clears only before a touch; the
        // longPress joins it later, while the idle time passes.
        assertEquals(listOf("touchStart" to null, "longPress" to null), press.reported)
        press.send(MotionEvent.ACTION_DOWN)
        press.send(MotionEvent.ACTION_MOVE)
        Host.idle(800)
        // The move leaves touchMove as the only report, so a long press pending since the down
        // must not fire after the finger moves.
        assertEquals(listOf("touchMove" to null), press.reported)

        // The framework recycles a touch once it is dispatched, and the next touch reuses it.
        val pressedAt = mutableListOf<Float>()
        val held = TouchEventListener { type, event, _ -> if (type == "longPress") pressedAt.add(event.x) }
        val down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 20f, 0)
        held.onTouch(View(Host.application), down)
        down.recycle()
        // The new event may reuse the recycled one and overwrite its position with 300,400; the
        // long press is still expected to report the down's x of 10.
        MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300f, 400f, 0)
        Host.idle(800)
        assertEquals(listOf(10f), pressedAt)

        val swipe = Gestures()
        swipe.send(MotionEvent.ACTION_DOWN, 100f, 100f)
        // Measured from the down at 100,100, a move of 30 across and 10 down gives no swipe. A
        // move 60 to the left gives one, reported before the touchMove.
        assertEquals(listOf("touchMove" to null), swipe.send(MotionEvent.ACTION_MOVE, 130f, 110f))
        assertEquals(listOf("swipe" to "left", "touchMove" to null), swipe.send(MotionEvent.ACTION_MOVE, 40f, 110f))
        assertEquals("right", swipe.send(MotionEvent.ACTION_MOVE, 200f, 100f)[0].second)
        assertEquals("down", swipe.send(MotionEvent.ACTION_MOVE, 100f, 200f)[0].second)
        assertEquals("up", swipe.send(MotionEvent.ACTION_MOVE, 100f, 20f)[0].second)
        Thread.sleep(60)
        assertEquals(listOf("touchEnd" to null), swipe.send(MotionEvent.ACTION_UP))
        assertEquals(listOf("touchCancel" to null), swipe.send(MotionEvent.ACTION_CANCEL))
    }

    @Test
    fun spacingTakesOneToFourValuesOrANumber() {
        val dot = DotView(Host.application)
        val view = dot.getNativeView()
        fun padding() = listOf(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom)
        // Two values give left and right the first value, and top and bottom the second. Three
        // values leave the bottom at 0, a fifth value is dropped, none gives 0 everywhere, and a
        // bare number fills all four sides.
        dot.setPadding(_uA<Number>(4, 8))
        assertEquals(listOf(4, 8, 4, 8), padding())
        dot.setPadding(_uA<Number>(1, 2, 3))
        assertEquals(listOf(1, 2, 3, 0), padding())
        dot.setPadding(_uA<Number>(1, 2, 3, 4, 5))
        assertEquals(listOf(1, 2, 3, 4), padding())
        dot.setPadding(_uA<Number>())
        assertEquals(listOf(0, 0, 0, 0), padding())
        dot.setPadding(7)
        assertEquals(listOf(7, 7, 7, 7), padding())
        dot.setSize(20, 30).setMargin(_uA<Number>(5))
        val params = view.layoutParams as LinearLayout.LayoutParams
        assertEquals(listOf(20, 30, 5, 5, 5, 5), listOf(params.width, params.height, params.leftMargin,
            params.topMargin, params.rightMargin, params.bottomMargin))
    }

    @Test
    fun cornerRadiiGoClockwiseFromTopLeft() {
        val dot = DotView(Host.application).setCornerRadius(_uA<Number>(4, 8))
        val background = dot.getNativeView().background as GradientDrawable
        // cornerRadii holds an x,y pair per corner, clockwise from top-left. So 4 and 8 fill the
        // top-left and top-right corners and leave the bottom corners 0, unlike padding, which
        // repeats two values.
        assertArrayEquals(floatArrayOf(4f, 4f, 8f, 8f, 0f, 0f, 0f, 0f), background.cornerRadii, 0f)
        dot.setCornerRadius(_uA<Number>(1, 2, 3, 4, 5))
        assertArrayEquals(floatArrayOf(1f, 1f, 2f, 2f, 3f, 3f, 4f, 4f), background.cornerRadii, 0f)
    }
}
