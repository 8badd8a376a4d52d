/*
 * An OkHttp interceptor that passes each request to one of two static interceptRequest handlers,
 * chosen by kind, together with the fixed path and payload. All three fields are set once in the
 * constructor and are final, so one instance always routes the same way. The handler returns the
 * Response, or throws the IOException, that the chain yields.
 */
package com.ralsavo.sd3prj.security.api;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public final class ApiCall implements Interceptor {
  public final int kind;
  public final String path;
  public final Object payload;

  /**
   * The arguments come in the order kind, payload, path, which differs from the order of the
   * fields.
   */
  public ApiCall(int kind, Object payload, String path) {
    this.kind = kind;
    this.path = path;
    this.payload = payload;
  }

  @Override
  public Response intercept(Interceptor.Chain chain) throws IOException {
    // kind 0 carries a String payload, any other kind an sdk APIService
    switch (kind) {
      case 0:
        // The cast throws ClassCastException if a kind 0 instance was built with a payload that is
        // not a String.
        return APIService.interceptRequest(path, (String) payload, chain);
      case 1:
      default:
        return com.ralsavo.sd3prj.security.sdk.api.APIService
            .interceptRequest(path, (com.ralsavo.sd3prj.security.sdk.api.APIService)payload, chain);
    }
  }
}
