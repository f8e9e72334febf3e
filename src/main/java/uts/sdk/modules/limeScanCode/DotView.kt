/*
 * Wraps a plain Android View in a builder whose setters return the same DotView, so calls can be
 * chained. All styling setters edit one shared GradientDrawable. A TouchEventListener reports
 * gestures as action strings, and the view routes each one to a stored callback unless it is
 * disabled. The layout setters replace the view's LinearLayout.LayoutParams each time and copy
 * only the width and height. So margins set earlier are lost, and setMargin must be called after
 * setSize, setWidth or setHeight.
 */
package uts.sdk.modules.limeScancode

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import io.dcloud.uts.Date
import io.dcloud.uts.Math
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.plus
import io.dcloud.uts.substring
import io.dcloud.uts.times
import io.dcloud.uts.toString

open class DotView(
  context: Context
) {
  /**
   * Generated once per instance and set as the view's tag in initView.
   */
  private var tagId = "custom_view_" + generateId()
  private var view: View = View(context)
  private var disabled = false
  /**
   * The defaults do nothing, so a gesture with no registered callback is silently ignored.
   */
  private var onClick: (MotionEvent) -> Unit = { _ -> Unit }
  private var onTouchStart: (MotionEvent) -> Unit = { _ -> Unit }
  private var onTouchEnd: (MotionEvent) -> Unit = { _ -> Unit }
  private var onTouchMove: (MotionEvent) -> Unit = { _ -> Unit }
  private var onTouchCancel: (MotionEvent) -> Unit = { _ -> Unit }
  private var onLongPress: (MotionEvent) -> Unit = { _ -> Unit }
  private var onDoubleClick: (MotionEvent) -> Unit = { _ -> Unit }
  private var onSwipe: (MotionEvent, UTSJSONObject) -> Unit = { _, _ -> Unit }
  /**
   * One drawable holds the fill, stroke and corner radii together, so the color, border and radius
   * setters add up rather than replace each other.
   */
  private var backgroundDrawable = GradientDrawable()

  init {
    initView()
  }

  private fun initView() {
    view.setTag(tagId)

    // Starts at MATCH_PARENT in both directions; setMargin, setWidth and setHeight later read
    // these values back.
    val params = LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.MATCH_PARENT
    )
    view.setLayoutParams(params)
    backgroundDrawable.setShape(GradientDrawable.RECTANGLE)
    backgroundDrawable.setColor(Color.WHITE)
    // 将背景应用到视图
    backgroundDrawable.mutate()
    view.setBackground(backgroundDrawable)
    setupTouchListener()
  }

  private fun setupTouchListener() {
    // The disabled check runs before routing, so every gesture, swipe included, is dropped while
    // disabled, but the listener itself stays attached.
    view.setOnTouchListener(TouchEventListener { action: String, event: MotionEvent, json: UTSJSONObject ->
      if (disabled) return@TouchEventListener

      // An action string that matches no branch falls through without calling anything.
      when (action) {
        "doubleClick" -> onDoubleClick(event)
        "touchStart" -> onTouchStart(event)
        "touchEnd" -> onTouchEnd(event)
        "click" -> onClick(event)
        "swipe" -> onSwipe(event, json)
        "longPress" -> onLongPress(event)
        "touchMove" -> onTouchMove(event)
        "touchCancel" -> onTouchCancel(event)
      }
    })
  }

  private fun generateId(): String {
    // Floors random times now, prints it in base 10 and keeps at most the first 12 characters. For
    // example, 834512345678.9 becomes "834512345678"; a smaller product gives a shorter id.
    return Math.floor(Math.random() * Date.now()).toString(10).substring(0 as Number, 12 as Number)
  }

  fun getNativeView(): View {
    return view
  }

  fun setDisabled(disabled: Boolean): DotView {
    this.disabled = disabled
    return this
  }

  /**
   * Each setter overwrites the previous callback, so only one handler per gesture is kept.
   */
  fun setOnClick(callback: (MotionEvent) -> Unit): DotView {
    this.onClick = callback
    return this
  }

  fun setOnTouchStart(callback: (MotionEvent) -> Unit): DotView {
    this.onTouchStart = callback
    return this
  }

  fun setOnTouchEnd(callback: (MotionEvent) -> Unit): DotView {
    this.onTouchEnd = callback
    return this
  }

  fun setOnTouchMove(callback: (MotionEvent) -> Unit): DotView {
    this.onTouchMove = callback
    return this
  }

  fun setOnTouchCancel(callback: (MotionEvent) -> Unit): DotView {
    this.onTouchCancel = callback
    return this
  }

  fun setOnLongPress(callback: (MotionEvent) -> Unit): DotView {
    this.onLongPress = callback
    return this
  }

  fun setOnDoubleClick(callback: (MotionEvent) -> Unit): DotView {
    this.onDoubleClick = callback
    return this
  }

  fun setOnSwipe(callback: (MotionEvent, UTSJSONObject) -> Unit): DotView {
    this.onSwipe = callback
    return this
  }

  fun setBackgroundColor(color: String): DotView {
    backgroundDrawable.mutate()
    // The literal "transparent" is handled here; any other string goes to Color.parseColor, which
    // throws IllegalArgumentException on a format it cannot read.
    if (color == "transparent") {
      // 设置为透明
      backgroundDrawable.setColor(Color.TRANSPARENT)
    } else {
      backgroundDrawable.setColor(Color.parseColor(color))
    }
    return this
  }

  fun setBorder(
    width: Number = 1,
    color: String = "#000000",
    dashed: Boolean = false
  ): DotView {
    backgroundDrawable.mutate()
    // The width is truncated by toInt, so 1.8 gives a 1-pixel stroke; a dashed border uses 8-pixel
    // dashes with 5-pixel gaps.
    val parsedColor = Color.parseColor(color)
    if (dashed) {
      // 设置虚线边框
      backgroundDrawable.setStroke(
        width.toInt(),
        parsedColor,
        8f, // 虚线段长度
        5f  // 虚线间隔
      )
    } else {
      // 设置实线边框
      backgroundDrawable.setStroke(width.toInt(), parsedColor)
    }
    return this
  }

  fun setCornerRadius(radius: Any): DotView {
    backgroundDrawable.mutate()
    // Anything that is neither an array nor a Number fails on the cast.
    if (UTSArray.isArray(radius)) {
      // 处理数组格式，对应左上、右上、右下、左下
      // 注意：Android GradientDrawable 的 radii 数组是 [topLeftX, topLeftY,
      // topRightX, topRightY, bottomRightX, bottomRightY, bottomLeftX, bottomLeftY]
      val radii = processCornerRadii(radius as UTSArray<Number>)
      backgroundDrawable.setCornerRadii(radii)
    } else {
      // 处理单个数值
      backgroundDrawable.setCornerRadius((radius as Number).toFloat())
    }
    return this
  }

  private fun processCornerRadii(radius: UTSArray<Number>): FloatArray {
    // Each given radius fills both the X and Y slots of its corner, and missing corners stay 0.
    // For example, [10, 20] gives [10,10,20,20,0,0,0,0]: top-left 10, top-right 20 and square
    // bottom corners. Entries beyond four are ignored.
    val radii = _uA<Number>(0, 0, 0, 0, 0, 0, 0, 0)
    var i: Number = 0
    while (i < Math.min(radius.length, 4)) {
      radii[i * 2] = radius[i]
      radii[i * 2 + 1] = radius[i]
      i++
    }
    return radii.map { it.toFloat() }.toKotlinList().toFloatArray()
  }

  fun setMargin(margin: Any): DotView {
    val margins = parseSpacing(margin)
    // Only the width and height are carried into the new params.
    val params = LinearLayout.LayoutParams(
      view.layoutParams.width,
      view.layoutParams.height
    )
    params.setMargins(margins[0], margins[1], margins[2], margins[3])
    view.setLayoutParams(params)
    return this
  }

  fun setPadding(padding: Any): DotView {
    val paddings = parseSpacing(padding)
    view.setPadding(paddings[0], paddings[1], paddings[2], paddings[3])
    return this
  }

  /**
   * Returns values in the left, top, right, bottom order that setMargins and setPadding take. Two
   * values [4, 8] give left 4, top 8, right 4, bottom 8; three values set the bottom to 0; more
   * than four keep the first four.
   */
  private fun parseSpacing(spacing: Any): UTSArray<Int> {
    return if (UTSArray.isArray(spacing)) {
      val values = spacing as UTSArray<Number>
      when (values.length) {
        0 -> _uA(0, 0, 0, 0)
        1 -> _uA(
          values[0].toInt(),
          values[0].toInt(),
          values[0].toInt(),
          values[0].toInt()
        )

        2 -> _uA(
          values[0].toInt(),
          values[1].toInt(),
          values[0].toInt(),
          values[1].toInt()
        )

        3 -> _uA(
          values[0].toInt(),
          values[1].toInt(),
          values[2].toInt(),
          0
        )

        4 -> _uA(
          values[0].toInt(),
          values[1].toInt(),
          values[2].toInt(),
          values[3].toInt()
        )

        else -> values.slice(0, 4).map { it.toInt() }
      }
    } else {
      // A single Number applies to all four sides; a non-number fails on the cast.
      val value = (spacing as Number).toInt()
      _uA(value, value, value, value)
    }
  }

  fun setSize(width: Number, height: Number): DotView {
    // Any margins set before are not kept.
    val params = LinearLayout.LayoutParams(width.toInt(), height.toInt())
    view.setLayoutParams(params)
    return this
  }

  fun setWidth(width: Number): DotView {
    // Keeps the current height but drops margins, as setHeight does for width.
    val params = LinearLayout.LayoutParams(
      width.toInt(),
      view.layoutParams.height
    )
    view.setLayoutParams(params)
    return this
  }

  fun setHeight(height: Number): DotView {
    val params = LinearLayout.LayoutParams(
      view.layoutParams.width,
      height.toInt()
    )
    view.setLayoutParams(params)
    return this
  }
}
