package com.talsato.smsgateway

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat

/** A short intro over the main screen: the mark on the brand colours, fading out by itself. */
object IntroOverlay {
    fun play(activity: Activity) {
        val root = activity.window.decorView as ViewGroup
        val overlay = FrameLayout(activity).apply {
            setBackgroundColor(ContextCompat.getColor(activity, R.color.estava_navy_deep))
            isClickable = true
            val size = (96 * resources.displayMetrics.density).toInt()
            addView(ImageView(activity).apply { setImageResource(R.drawable.estava_mark) },
                FrameLayout.LayoutParams(size, size, Gravity.CENTER))
        }
        root.addView(overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        overlay.animate().alpha(0f).setStartDelay(900).setDuration(400)
            .withEndAction { root.removeView(overlay) }.start()
    }
}
