/*
 * Stand-in for androidx.core:core's ContextCompat, which is served only as an AAR that Maven cannot
 * compile against. It holds just the one method this library calls.
 */
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public final class ContextCompat {
  /** Answers from the Context's own permission check for this process. */
  public static int checkSelfPermission(Context context, String permission) {
    return context.checkPermission(permission, Process.myPid(), Process.myUid());
  }
}
