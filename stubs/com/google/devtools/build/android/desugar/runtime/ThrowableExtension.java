// Stand-in for the desugaring runtime that Android's build tools add to an app; no registry
// serves it. It only prints the trace, as the platform's own Throwable does.
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {
    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
