package app.callback;

import androidx.concurrent.futures.CallbackToFutureAdapter;

/**
 * Completes a capture future with the result on success, or with an exception when the camera
 * closes or the capture fails. Each callback does nothing while completer is null.
 */
public final class SessionCaptureCallback extends w.g_2 {
   public final CallbackToFutureAdapter.Completer completer;

   public SessionCaptureCallback() {
      this.completer = null;
   }

   @Override
   public final void a() {
      CallbackToFutureAdapter.Completer current = this.completer;
      if (current != null) {
         current.setException(new v.l_2("Camera is closed"));
      }
   }

   @Override
   public final void b(w.j_2 result) {
      CallbackToFutureAdapter.Completer current = this.completer;
      if (current != null) {
         current.set(result);
      }
   }

   @Override
   public final void c(w.i_2 failure) {
      CallbackToFutureAdapter.Completer current = this.completer;
      if (current != null) {
         current.setException(new w.o_2.b_2());
      }
   }
}
