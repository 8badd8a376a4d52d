package ui.gesture

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

abstract class SwipeListener(ctx: Context) : View.OnTouchListener {
    val detector: GestureDetector = GestureDetector(ctx, FlingListener())

    inner class FlingListener : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(
            e1: MotionEvent,
            e2: MotionEvent,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            try {
                val deltaY = e2.y - e1.y
                val deltaX = e2.x - e1.x
                // Only the larger axis of movement is tested. A diagonal fling whose larger axis
                // misses the thresholds is not reported, even if the other axis would pass.
                if (abs(deltaX) > abs(deltaY)) {
                    // Distance and velocity must both be strictly above 100.
                    if (abs(deltaX) > SWIPE_MIN_DISTANCE && abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        // Screen x grows to the right and y grows downward, so a positive delta
                        // means a swipe right or down.
                        if (deltaX > 0) {
                            onSwipeRight()
                            return true
                        }
                        onSwipeLeft()
                        return true
                    }
                } else {
                    if (abs(deltaY) > SWIPE_MIN_DISTANCE && abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                        if (deltaY > 0) {
                            onSwipeDown()
                            return true
                        }
                        onSwipeUp()
                        return true
                    }
                }
            } catch (e: Exception) {
                // Any exception is printed and the fling falls through to unhandled.
                e.printStackTrace()
            }
            return false
        }

        // onTouch passes this false back for ACTION_DOWN, so the view's own touch handling still
        // gets the down event.
        override fun onDown(e: MotionEvent): Boolean {
            return false
        }
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return detector.onTouchEvent(event)
    }

    abstract fun onSwipeRight()

    abstract fun onSwipeLeft()

    abstract fun onSwipeUp()

    abstract fun onSwipeDown()

    companion object {
        private const val SWIPE_MIN_DISTANCE = 100
        private const val SWIPE_THRESHOLD_VELOCITY = 100
    }
}
