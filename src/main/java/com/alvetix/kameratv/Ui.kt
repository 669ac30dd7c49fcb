/*
 * Builds rounded GradientDrawable backgrounds and focus or hover feedback for Android views. It
 * uses two approaches. makeInteractive and makeTileInteractive swap backgrounds directly from
 * focus and hover listeners and animate a scale change. tileBg, buttonBg, actionBg and focusRing
 * instead return StateListDrawables, so the framework picks the look from the view's state. All
 * sizes pass through dp, and active fills come from lighten; no mutable state is shared, since
 * each call creates fresh drawables.
 */
package com.alvetix.kameratv

import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

/** Rounded backgrounds and focus/hover feedback shared by the screens. */
object Ui {
    private const val BORDER = 0xFF2A2E38.toInt()
    private const val TILE_INNER = 0xFF1C1F27.toInt()

    /**
     * Scales by the system Resources density, not a view's context, and truncates toward zero: 14
     * at density 2.75 gives 38.5, which becomes 38 px.
     */
    fun dp(v: Int): Int = (v * Resources.getSystem().displayMetrics.density).toInt()

    /**
     * Corner radius is 14dp; only makeInteractive uses this helper.
     */
    private fun solid(fill: Int, strokeW: Int, strokeColor: Int): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(14).toFloat()
            setColor(fill)
            setStroke(strokeW, strokeColor)
        }

    /**
     * Gives a button a solid rounded fill and a visible focus effect
     * (bright ring + grow). Works for mouse hover and keyboard/D-pad focus.
     */
    fun makeInteractive(b: TextView, base: Int) {
        b.isAllCaps = false
        b.setTextColor(0xFFFFFFFF.toInt())

        // The stroke colour 0x33000000 is black at low alpha, so the resting edge is only faintly
        // darkened.
        val normal = solid(base, dp(1), 0x33000000)
        // The active fill is the base colour moved 35% toward white, with a 4dp white ring.
        val active = solid(lighten(base, 0.35f), dp(4), 0xFFFFFFFF.toInt())

        // A local function that captures b and the two drawables, so every toggle reuses the same
        // instances rather than allocating new ones.
        fun setState(on: Boolean) {
            b.background = if (on) active else normal
            b.animate().scaleX(if (on) 1.12f else 1f).scaleY(if (on) 1.12f else 1f)
                .setDuration(120).start()
            // Raising elevation by 6dp while active lifts the grown button above its neighbours;
            // resting elevation is reset to 0.
            b.elevation = if (on) dp(6).toFloat() else 0f
        }
        // The resting background is set up front, so the button looks normal until it first gains
        // focus or hover.
        b.background = normal
        // This replaces any focus listener already set on b.
        b.setOnFocusChangeListener { _, hasFocus -> setState(hasFocus) }
        b.setOnHoverListener { _, ev ->
            when (ev.action) {
                MotionEvent.ACTION_HOVER_ENTER -> setState(true)
                // On hover exit the button falls back to its focus state, so a focused button
                // stays highlighted when the pointer leaves.
                MotionEvent.ACTION_HOVER_EXIT -> setState(b.isFocused)
            }
            // Returning false leaves the hover event unconsumed, so the view's own hover handling
            // still runs.
            false
        }
    }

    /** Same interactive feedback but keeps the tile's dark inner fill. */
    fun makeTileInteractive(v: View, accent: Int) {
        // The tile keeps the TILE_INNER fill in both states; only the stroke changes, 1dp BORDER
        // at rest and 5dp accent when active.
        val normal = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(10).toFloat()
            setColor(TILE_INNER)
            setStroke(dp(1), BORDER)
        }
        val active = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(10).toFloat()
            setColor(TILE_INNER)
            setStroke(dp(5), accent)
        }
        // Grows less than buttons (1.06 against 1.12) and never changes elevation.
        fun setState(on: Boolean) {
            v.background = if (on) active else normal
            v.animate().scaleX(if (on) 1.06f else 1f).scaleY(if (on) 1.06f else 1f)
                .setDuration(120).start()
        }
        v.background = normal
        v.setOnFocusChangeListener { _, hasFocus -> setState(hasFocus) }
        v.setOnHoverListener { _, ev ->
            when (ev.action) {
                MotionEvent.ACTION_HOVER_ENTER -> setState(true)
                MotionEvent.ACTION_HOVER_EXIT -> setState(v.isFocused)
            }
            false
        }
    }

    /** Dark rounded tile with a colored ring when focused, pressed or hovered. */
    fun tileBg(accent: Int): StateListDrawable {
        val focused = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(10).toFloat()
            setColor(TILE_INNER)
            setStroke(dp(4), accent)
        }
        val normal = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(10).toFloat()
            setColor(TILE_INNER)
            setStroke(dp(1), BORDER)
        }
        // StateListDrawable uses the first entry whose states match, so the empty set added last
        // is the fallback; focused, pressed and hovered all share one drawable.
        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), focused)
            addState(intArrayOf(android.R.attr.state_pressed), focused)
            addState(intArrayOf(android.R.attr.state_hovered), focused)
            addState(intArrayOf(), normal)
        }
    }

    /** Small button. State: active (pressed/focused) > hover > normal. */
    fun buttonBg(accent: Int): StateListDrawable {
        val active = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(10).toFloat()
            setColor(accent)
            setStroke(dp(3), 0xFFFFFFFF.toInt())
        }
        val hover = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(10).toFloat()
            setColor(lighten(accent, 0.25f))
            setStroke(dp(2), 0xFFFFFFFF.toInt())
        }
        // The resting look ignores accent and always uses a fixed dark fill with a BORDER stroke.
        val normal = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(10).toFloat()
            setColor(0xFF23262F.toInt())
            setStroke(dp(1), BORDER)
        }
        // Order matters here: pressed and focused come before hovered, so a focused button under
        // the pointer shows active rather than hover.
        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), active)
            addState(intArrayOf(android.R.attr.state_focused), active)
            addState(intArrayOf(android.R.attr.state_hovered), hover)
            addState(intArrayOf(), normal)
        }
    }

    /** A row action button: solid background, lighter with a white ring when active. */
    fun actionBg(color: Int): StateListDrawable {
        val active = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(14).toFloat()
            setColor(lighten(color, 0.30f))
            setStroke(dp(4), 0xFFFFFFFF.toInt())
        }
        val normal = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(14).toFloat()
            setColor(color)
            setStroke(dp(1), 0x33000000)
        }
        // Unlike buttonBg, all three interactive states map to the same active drawable.
        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), active)
            addState(intArrayOf(android.R.attr.state_focused), active)
            addState(intArrayOf(android.R.attr.state_hovered), active)
            addState(intArrayOf(), normal)
        }
    }

    /** Visible "selected" ring (white border) for tabs/selectors. */
    fun focusRing(base: Int): StateListDrawable {
        // Fill stays base in both states; only the stroke differs, 4dp white versus 1dp
        // translucent black.
        val active = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(12).toFloat()
            setColor(base)
            setStroke(dp(4), 0xFFFFFFFF.toInt())
        }
        val normal = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(12).toFloat()
            setColor(base)
            setStroke(dp(1), 0x33000000)
        }
        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), active)
            addState(intArrayOf(android.R.attr.state_focused), active)
            addState(intArrayOf(android.R.attr.state_hovered), active)
            addState(intArrayOf(), normal)
        }
    }

    /**
     * Moves each channel the given fraction of the way to 255. For example, a red of 64 with
     * amount 0.35 becomes 64 + 191 × 0.35 = 130.85, truncated to 130. The input alpha is dropped
     * because Color.rgb returns an opaque colour, and coerceIn clamps results if amount falls
     * outside 0 to 1.
     */
    private fun lighten(color: Int, amount: Float): Int {
        val r = (Color.red(color) + ((255 - Color.red(color)) * amount)).toInt()
        val g = (Color.green(color) + ((255 - Color.green(color)) * amount)).toInt()
        val b = (Color.blue(color) + ((255 - Color.blue(color)) * amount)).toInt()
        return Color.rgb(r.coerceIn(0, 255), g.coerceIn(0, 255), b.coerceIn(0, 255))
    }
}
