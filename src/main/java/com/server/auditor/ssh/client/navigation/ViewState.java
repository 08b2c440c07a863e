/*
 * Closed set of twelve view states, each a nested singleton with no fields, reached through its
 * INSTANCE constant. With one instance per state, == and type checks both identify a state. Each
 * nested private constructor calls the marker constructor with null, which delegates to the
 * private no-argument one.
 */
package com.server.auditor.ssh.client.navigation;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class ViewState {
    /**
     * Private, so code outside this file reaches it only through the marker constructor.
     */
    private ViewState() {
    }

    /**
     * The marker value is ignored; the parameter only makes this signature distinct from the
     * private one.
     */
    public ViewState(DefaultConstructorMarker marker) {
        this();
    }

    public static final class Golf extends ViewState {
        /**
         * Created once when the nested class is loaded. Having no fields, this single instance can
         * be shared freely.
         */
        public static final ViewState.Golf INSTANCE = new ViewState.Golf();

        private Golf() {
            super(null);
        }
    }

    public static final class Delta extends ViewState {
        public static final ViewState.Delta INSTANCE = new ViewState.Delta();

        private Delta() {
            super(null);
        }
    }

    public static final class Charlie extends ViewState {
        public static final ViewState.Charlie INSTANCE = new ViewState.Charlie();

        private Charlie() {
            super(null);
        }
    }

    public static final class India extends ViewState {
        public static final ViewState.India INSTANCE = new ViewState.India();

        private India() {
            super(null);
        }
    }

    public static final class Hotel extends ViewState {
        public static final ViewState.Hotel INSTANCE = new ViewState.Hotel();

        private Hotel() {
            super(null);
        }
    }

    public static final class Juliett extends ViewState {
        public static final ViewState.Juliett INSTANCE = new ViewState.Juliett();

        private Juliett() {
            super(null);
        }
    }

    public static final class Kilo extends ViewState {
        public static final ViewState.Kilo INSTANCE = new ViewState.Kilo();

        private Kilo() {
            super(null);
        }
    }

    public static final class Echo extends ViewState {
        public static final ViewState.Echo INSTANCE = new ViewState.Echo();

        private Echo() {
            super(null);
        }
    }

    public static final class Lima extends ViewState {
        public static final ViewState.Lima INSTANCE = new ViewState.Lima();

        private Lima() {
            super(null);
        }
    }

    public static final class Foxtrot extends ViewState {
        public static final ViewState.Foxtrot INSTANCE = new ViewState.Foxtrot();

        private Foxtrot() {
            super(null);
        }
    }

    public static final class Bravo extends ViewState {
        public static final ViewState.Bravo INSTANCE = new ViewState.Bravo();

        private Bravo() {
            super(null);
        }
    }

    public static final class Alpha extends ViewState {
        public static final ViewState.Alpha INSTANCE = new ViewState.Alpha();

        private Alpha() {
            super(null);
        }
    }
}
