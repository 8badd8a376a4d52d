package ui.gesture

import android.view.animation.Interpolator
import kotlin.math.cos

/** Damped oscillation that settles at 1. */
class SpringInterpolator : Interpolator {
    override fun getInterpolation(f: Float): Float {
        // At f = 0 this gives 0; at f = 1 the envelope e^-10 is about 4.5e-5, so the result is
        // within that of 1.
        return (-1.0 * Math.pow(Math.E, -f / 0.1) * cos(10.0 * f) + 1).toFloat()
    }
}
