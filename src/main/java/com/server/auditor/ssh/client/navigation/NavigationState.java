/*
 * Closed set of navigation states, each a fieldless nested singleton reached through its INSTANCE
 * field. Because every state has exactly one instance, states can be compared with == or by type.
 * All nine nested states build their instance through the marker constructor with a null argument.
 */
package com.server.auditor.ssh.client.navigation;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class NavigationState {
    /**
     * The no-argument constructor is private, so outside this class it is reached only through the
     * marker overload.
     */
    private NavigationState() {
    }

    /**
     * The marker parameter only gives a distinct signature; its value is never read.
     */
    public NavigationState(DefaultConstructorMarker marker) {
        this();
    }

    public static final class Delta extends NavigationState {
        /**
         * Built once when the nested class loads. The class has no fields, so one shared instance
         * serves every use.
         */
        public static final NavigationState.Delta INSTANCE = new NavigationState.Delta();

        private Delta() {
            super(null);
        }
    }

    public static final class Charlie extends NavigationState {
        public static final NavigationState.Charlie INSTANCE = new NavigationState.Charlie();

        private Charlie() {
            super(null);
        }
    }

    public static final class India extends NavigationState {
        public static final NavigationState.India INSTANCE = new NavigationState.India();

        private India() {
            super(null);
        }
    }

    public static final class Foxtrot extends NavigationState {
        public static final NavigationState.Foxtrot INSTANCE = new NavigationState.Foxtrot();

        private Foxtrot() {
            super(null);
        }
    }

    public static final class Echo extends NavigationState {
        public static final NavigationState.Echo INSTANCE = new NavigationState.Echo();

        private Echo() {
            super(null);
        }
    }

    public static final class Golf extends NavigationState {
        public static final NavigationState.Golf INSTANCE = new NavigationState.Golf();

        private Golf() {
            super(null);
        }
    }

    public static final class Hotel extends NavigationState {
        public static final NavigationState.Hotel INSTANCE = new NavigationState.Hotel();

        private Hotel() {
            super(null);
        }
    }

    public static final class Bravo extends NavigationState {
        public static final NavigationState.Bravo INSTANCE = new NavigationState.Bravo();

        private Bravo() {
            super(null);
        }
    }

    public static final class Alpha extends NavigationState {
        public static final NavigationState.Alpha INSTANCE = new NavigationState.Alpha();

        private Alpha() {
            super(null);
        }
    }
}
