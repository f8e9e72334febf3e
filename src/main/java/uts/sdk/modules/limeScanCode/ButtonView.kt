/*
 * Holds the configuration for a round icon button with a caption and builds its Android view tree
 * on demand. Fluent setters only record values in fields, so they must be called before build,
 * which reads them to create a vertical LinearLayout. The layout holds a RelativeLayout with a
 * DotView background, an optional centered icon and a TextView label. build also stores the icon
 * and label views so getIconView and getTextView can return them afterwards. When hidden, the
 * button keeps its size but draws transparent, takes no touches and omits the label.
 */
package uts.sdk.modules.limeScancode

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

open class  ButtonView(
    private val context: Context
) {
    private var iconRes: Int = 0
    private var text: String = ""
    private var circleColor: String = "#66FFFFFF"
    private var textColor: Int = Color.WHITE
    private var textSize: Float = 14f
    /**
     * The defaults pass through px2dp, but setCircleSize stores its argument unconverted.
     */
    private var circleSize: Int = px2dp(56).toInt()
    private var iconSize: Int = px2dp(28).toInt()
    private var onClick: (() -> Unit)? = null
    private var weight: Float? = null
    private var iconView: ImageView? = null
    private var textLabel: TextView? = null
    private var marginLeft: Int = px2dp(16).toInt()
    private var marginRight: Int = px2dp(16).toInt()
    /**
     * False makes build draw a transparent circle, skip the icon, the touch listener and the
     * label, while keeping the slot's size.
     */
    private var isVisible: Boolean = true

    /**
     * 设置可见性
     * @param visible 是否可见
     */
    open fun setVisible(visible: Boolean): ButtonView {
        isVisible = visible
        return this
    }

    /**
     * 隐藏控件
     */
    open fun hide(): ButtonView {
        return setVisible(false)
    }

    /**
     * 显示控件
     */
    open fun show(): ButtonView {
        return setVisible(true)
    }

    /**
     * 设置图标
     * @param resId 资源ID
     */
    open fun setIcon(resId: Int): ButtonView {
        iconRes = resId
        return this
    }

    /**
     * 设置文本
     * @param text 文本内容
     */
    open fun setText(text: String): ButtonView {
        this.text = text
        return this
    }

    open fun setOnClickListener(listener: () -> Unit): ButtonView {
        onClick = listener
        return this
    }

    /**
     * 设置圆的颜色，支持半透明
     * @param color 颜色，如"#66FFFFFF"
     */
    open fun setCircleColor(color: String): ButtonView {
        circleColor = color
        return this
    }

    open fun setTextColor(color: Int): ButtonView {
        textColor = color
        return this
    }

    open fun setTextSize(size: Float): ButtonView {
        textSize = size
        return this
    }

    open fun setCircleSize(size: Int): ButtonView {
        circleSize = size
        return this
    }

    open fun setWeight(size: Number?): ButtonView {
        // A null weight leaves any previously set weight in place.
        if (size == null) {
            return this
        }
        weight = size.toFloat()
        return this
    }

    open fun setIconSize(size: Number): ButtonView {
        // Only the icon size is converted through px2dp. setCircleSize and setMargins take their
        // values as given.
        this.iconSize = px2dp(size).toInt()
        return this
    }

    /**
     * 设置按钮左右间距
     * @param left 左侧间距
     * @param right 右侧间距
     */
    open fun setMargins(left: Int, right: Int): ButtonView {
        // These margins are applied unconverted to the outer layout's left and right margins.
        this.marginLeft = left
        this.marginRight = right
        return this
    }

    /**
     * 获取图标View
     * @return 图标View
     */
    open fun getIconView(): ImageView? {
        // Returns null until a build adds an icon. A later build without an icon leaves the
        // earlier view here.
        return iconView
    }

    /**
     * 获取文本View
     * @return 文本View
     */
    open fun getTextView(): TextView? {
        // Null before the first build. Each build replaces it with a new TextView, even when that
        // label is not shown.
        return textLabel
    }
    /**
     * 构建按钮布局
     * @return 构建的LinearLayout布局
     */
    open fun build(): LinearLayout {
        // 创建外部总的 LinearLayout，垂直方向
        val mainLayout = LinearLayout(context)
        mainLayout.orientation = LinearLayout.VERTICAL
        mainLayout.gravity = Gravity.CENTER

        val mainLayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // Weight is only applied when set, so an unset button sizes to its content.
        weight?.let {
            mainLayoutParams.weight = it
        }
        mainLayoutParams.leftMargin = marginLeft
        mainLayoutParams.rightMargin = marginRight
        mainLayout.layoutParams = mainLayoutParams

        // 创建 RelativeLayout 放置按钮内容
        val buttonContainer = RelativeLayout(context)
        val buttonLayoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        buttonContainer.layoutParams = buttonLayoutParams

        // 创建背景圆形
        val circleMarkButton = DotView(context)
            .setSize(circleSize, circleSize)
            .setCornerRadius(100)
            .setBackgroundColor(if(isVisible) circleColor else "#00ffffff")
            .getNativeView()
        // The circle view gets exactly circleSize by circleSize, and the RelativeLayout wraps
        // around it.
        val circleParams = RelativeLayout.LayoutParams(
            circleSize, circleSize
        )
        buttonContainer.addView(circleMarkButton, circleParams)

        // 添加图标
        if (this.iconRes != 0 && isVisible) {
            // An icon is added only when a non-zero resource is set and the button is visible.
            iconView = ImageView(context).apply {
                this.setImageResource(iconRes)
        }
            val iconParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                width = iconSize
                height = iconSize
                // The icon is centered over the circle at iconSize in both dimensions.
                addRule(RelativeLayout.CENTER_IN_PARENT)
            }

            buttonContainer.addView(iconView, iconParams)
        }

        // 抬起手指时触发点击回调
        class ButtonClickListener(
            private val callback: (() -> Unit)
        ) : View.OnTouchListener {
            override fun onTouch(_view: View, event: MotionEvent): Boolean {
                // Fires on any ACTION_UP, even if the finger has moved outside the circle, and
                // returns true to consume every touch event.
                if (event.action == MotionEvent.ACTION_UP) {
                    this.callback()
                }
                return true
            }
        }

        // 添加触摸监听器
        this.onClick?.let {
            // A hidden button gets no listener, so taps on its transparent circle do nothing.
            if(isVisible) {
                circleMarkButton.setOnTouchListener(
                    ButtonClickListener(it)
                )
            }
        }

        // 添加文本标签，放在按钮下方
        textLabel = TextView(context).apply {
            this.setTextColor(textColor)
            // TextView.setTextSize(float) reads the value in sp, so the default 14f is 14sp.
            this.setTextSize(this@ButtonView.textSize)
            this.gravity = Gravity.CENTER
            this.text =  this@ButtonView.text
        }
        mainLayout.addView(buttonContainer)

        // Returning before the label is added keeps the hidden button's caption off screen.
        if (!isVisible) {
            return mainLayout
        }
        mainLayout.addView(textLabel)

        return mainLayout
    }
}
