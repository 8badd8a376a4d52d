package com.ralsavo.sd3prj.security.api;

import nb.b0_2;
import nb.r_2;

import sb.f_2;

public final class ApiCall implements r_2 {
  public final int kind;
  public final String path;
  public final Object payload;

  /**
   * Argument order differs from field order: payload comes before path.
   */
  public ApiCall(int kind, Object payload, String path) {
    this.kind = kind;
    this.path = path;
    this.payload = payload;
  }

  @Override
  public b0_2 a(f_2 owner) {
    // kind 0 carries a String payload, any other kind an sdk APIService
    switch (kind) {
      case 0:
        return APIService.interceptRequest(path, (String) payload, owner);
      // Kind 1 and every unknown kind take the sdk overload, so their payload must be an sdk
      // APIService or the cast throws.
      case 1:
      default:
        return com.ralsavo.sd3prj.security.sdk.api.APIService
            .interceptRequest(path, (com.ralsavo.sd3prj.security.sdk.api.APIService)payload, owner);
    }
  }
}
