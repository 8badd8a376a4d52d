/*
 * Passes the outcome of one camera capture to a future through a completer. Completion resolves it
 * with the CameraCaptureResult itself. Cancellation rejects it with OperationCanceledException,
 * and failure rejects it with a CameraControlException wrapping the failure.
 */
package app.callback;

import androidx.camera.core.CameraControl;
import androidx.camera.core.impl.CameraControlInternal;
import androidx.camera.core.impl.CameraCaptureCallback;
import androidx.camera.core.impl.CameraCaptureFailure;
import androidx.camera.core.impl.CameraCaptureResult;
import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class SessionCaptureCallback extends CameraCaptureCallback {
   public final CallbackToFutureAdapter.Completer completer;

   /**
    * The completer is set to null. Each callback below reads it and skips its call when it is
    * null.
    */
   public SessionCaptureCallback() {
      this.completer = null;
   }

   @Override
   public final void onCaptureCancelled(int captureConfigId) {
      CallbackToFutureAdapter.Completer current = this.completer;
      if (current != null) {
         current.setException(new CameraControl.OperationCanceledException("Camera is closed"));
      }
   }

   @Override
   public final void onCaptureCompleted(int captureConfigId, CameraCaptureResult result) {
      CallbackToFutureAdapter.Completer current = this.completer;
      if (current != null) {
         // Unlike the other capture callbacks, this one passes the capture result on instead of
         // null.
         current.set(result);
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
