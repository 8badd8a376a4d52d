/*
 * Turns the outcome of one camera capture request into the result of a future, through a
 * CallbackToFutureAdapter completer. A completed capture resolves the future with null. A
 * cancelled or failed capture rejects it with an ImageCaptureException, and the two cases carry
 * different numeric codes.
 */
package app.callback;

import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.impl.CameraCaptureCallback;
import androidx.camera.core.impl.CameraCaptureFailure;
import androidx.camera.core.impl.CameraCaptureResult;
import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class CancellableCaptureCallback extends CameraCaptureCallback {
   public final CallbackToFutureAdapter.Completer completer;

   public CancellableCaptureCallback(CallbackToFutureAdapter.Completer completer) {
      this.completer = completer;
   }

   @Override
   public final void onCaptureCancelled(int captureConfigId) {
      this.completer.setException(new ImageCaptureException(3, "Capture request is cancelled because camera is closed", null));
   }

   @Override
   public final void onCaptureCompleted(int captureConfigId, CameraCaptureResult result) {
      this.completer.set(null);
   }

   @Override
   public final void onCaptureFailed(int captureConfigId, CameraCaptureFailure failure) {
      // The failure reason goes into the message text only, because the exception's cause argument
      // is null.
      String message = "Capture request failed with reason " + failure.getReason();
      this.completer.setException(new ImageCaptureException(2, message, null));
   }
}
