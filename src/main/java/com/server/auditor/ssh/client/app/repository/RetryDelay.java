package com.server.auditor.ssh.client.app.repository;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlinx.coroutines.DelayKt;

/**
 * Fixed five-second wait with no backoff.
 */
public final class RetryDelay {

    static {
        new Companion(null);
    }

    // Suspends for five seconds; both string arguments are ignored
    public final Object waitForRetry(String payload, String keyId, Continuation<? super Unit> cont) {
        Object result = DelayKt.delay(5000L, cont);
        // Returns COROUTINE_SUSPENDED while the delay is pending and Unit otherwise, as a suspend
        // function must.
        return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
    }

    public static final class Companion {
        private Companion() {}
        public Companion(DefaultConstructorMarker constructor_marker) {
            this();
        }
    }
}
