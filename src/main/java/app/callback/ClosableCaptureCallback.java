/*
 * Settles a future from the outcome of one camera capture. A completed capture resolves it with
 * null, a cancelled one rejects it with OperationCanceledException, and a failed one rejects it
 * with a CameraControlException built from the failure.
 */
package app.callback;

import androidx.camera.core.CameraControl;
import androidx.camera.core.impl.CameraControlInternal;
import androidx.camera.core.impl.CameraCaptureCallback;
import androidx.camera.core.impl.CameraCaptureFailure;
import androidx.camera.core.impl.CameraCaptureResult;
import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class ClosableCaptureCallback extends CameraCaptureCallback {
   public final CallbackToFutureAdapter.Completer completer;

   public ClosableCaptureCallback(CallbackToFutureAdapter.Completer completer) {
      this.completer = completer;
   }

   @Override
   public final void onCaptureCancelled(int captureConfigId) {
      // Each of the three callbacks checks the completer for null first, so an instance built with
      // a null completer ignores every outcome.
      CallbackToFutureAdapter.Completer current = this.completer;
      if (current != null) {
         current.setException(new CameraControl.OperationCanceledException("Camera is closed"));
      }
   }

   @Override
   public final void onCaptureCompleted(int captureConfigId, CameraCaptureResult result) {
      CallbackToFutureAdapter.Completer current = this.completer;
      if (current != null) {
         current.set(null);
      }
   }

   @Override
   public final void onCaptureFailed(int captureConfigId, CameraCaptureFailure failure) {
      CallbackToFutureAdapter.Completer current = this.completer;
      if (current != null) {
         current.setException(new CameraControlInternal.CameraControlException(failure));
      }
   }
}
