/* Stand-in for the CircularSeekBar library, which is not served here: a ring that draws its progress. */
package me.tankery.lib.circularseekbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Unlike the library's seek bar, this ignores its XML attributes and touch, and only draws a grey
 * ring with a green arc.
 */
class CircularSeekBar(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var max = 100f

    var progress = 0f
        set(value) {
            field = value.coerceIn(0f, max)
            invalidate()
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 12 * resources.displayMetrics.density
    }
    private val oval = RectF()

    override fun onDraw(canvas: Canvas) {
        val inset = paint.strokeWidth / 2
        oval.set(inset, inset, width - inset, height - inset)
        paint.color = Color.LTGRAY
        canvas.drawArc(oval, 0f, 360f, false, paint)
        paint.color = Color.rgb(0x2E, 0x9E, 0x4F)
        canvas.drawArc(oval, -90f, 360f * progress / max, false, paint)
    }
}
