package app.ui;

import android.view.MotionEvent;
import android.view.View;

import com.ralsavo.sd3prj.security.view.WebViewActivity;

/**
 * Views using this listener get no click or scroll handling of their own.
 */
public final class TouchBlockListener implements View.OnTouchListener {
    @Override
    public final boolean onTouch(final View view, final MotionEvent motionEvent) {
        int state = WebViewActivity.Content.state;
        // Consumes every touch event
        return true;
    }
}
