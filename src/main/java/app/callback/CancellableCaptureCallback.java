package app.callback;

import androidx.concurrent.futures.CallbackToFutureAdapter;

/**
 * The completer must be non-null, since every callback calls it directly. Camera close is reported
 * with code 3, and failure with code 2 plus the reason.
 */
public final class CancellableCaptureCallback extends w.g_2 {
   public final CallbackToFutureAdapter.Completer completer;

   public CancellableCaptureCallback(CallbackToFutureAdapter.Completer completer) {
      this.completer = completer;
   }

   @Override
   public final void a() {
      this.completer.setException(new v.j0_2(3, "Capture request is cancelled because camera is closed", null));
   }

   @Override
   public final void b(w.j_2 result) {
      this.completer.set(null);
   }

   @Override
   public final void c(w.i_2 failure) {
      String message = androidx.activity.b_2.g("Capture request failed with reason ").append(a0.g_2.k(failure.a)).toString();
      this.completer.setException(new v.j0_2(2, message, null));
   }
}
