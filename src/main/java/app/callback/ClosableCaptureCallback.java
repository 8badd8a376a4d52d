package app.callback;

import androidx.concurrent.futures.CallbackToFutureAdapter;

/**
 * Success completes the future with null, so callers learn only that the capture finished, not its
 * result. Close and failure complete it with exceptions, and a null completer is ignored.
 */
public final class ClosableCaptureCallback extends w.g_2 {
   public final CallbackToFutureAdapter.Completer completer;

   public ClosableCaptureCallback(CallbackToFutureAdapter.Completer completer) {
      this.completer = completer;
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
         current.set(null);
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
