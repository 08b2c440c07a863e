/*
 * Closed set of ten progress states, each a fieldless nested singleton exposed through INSTANCE.
 * Since each state has a single instance, references can be compared with == or matched by type.
 * Every nested constructor is private and passes null to the marker constructor.
 */
package com.server.auditor.ssh.client.navigation;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class ProgressState {
    /**
     * The private no-argument constructor is reached only through the marker overload, which the
     * nested states call.
     */
    private ProgressState() {
    }

    /**
     * The marker argument only distinguishes this signature; it is ignored, so null is the usual
     * value.
     */
    public ProgressState(DefaultConstructorMarker marker) {
        this();
    }

    public static final class Foxtrot extends ProgressState {
        /**
         * Created when the nested class loads. It carries no state, so one instance is shared by
         * every caller.
         */
        public static final ProgressState.Foxtrot INSTANCE = new ProgressState.Foxtrot();

        private Foxtrot() {
            super(null);
        }
    }

    public static final class India extends ProgressState {
        public static final ProgressState.India INSTANCE = new ProgressState.India();

        private India() {
            super(null);
        }
    }

    public static final class Bravo extends ProgressState {
        public static final ProgressState.Bravo INSTANCE = new ProgressState.Bravo();

        private Bravo() {
            super(null);
        }
    }

    public static final class Juliett extends ProgressState {
        public static final ProgressState.Juliett INSTANCE = new ProgressState.Juliett();

        private Juliett() {
            super(null);
        }
    }

    public static final class Delta extends ProgressState {
        public static final ProgressState.Delta INSTANCE = new ProgressState.Delta();

        private Delta() {
            super(null);
        }
    }

    public static final class Echo extends ProgressState {
        public static final ProgressState.Echo INSTANCE = new ProgressState.Echo();

        private Echo() {
            super(null);
        }
    }

    public static final class Golf extends ProgressState {
        public static final ProgressState.Golf INSTANCE = new ProgressState.Golf();

        private Golf() {
            super(null);
        }
    }

    public static final class Hotel extends ProgressState {
        public static final ProgressState.Hotel INSTANCE = new ProgressState.Hotel();

        private Hotel() {
            super(null);
        }
    }

    public static final class Charlie extends ProgressState {
        public static final ProgressState.Charlie INSTANCE = new ProgressState.Charlie();

        private Charlie() {
            super(null);
        }
    }

    public static final class Alpha extends ProgressState {
        public static final ProgressState.Alpha INSTANCE = new ProgressState.Alpha();

        private Alpha() {
            super(null);
        }
    }
}
