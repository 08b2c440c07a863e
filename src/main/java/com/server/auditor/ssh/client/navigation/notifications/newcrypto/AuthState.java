/*
 * Models the flow's screens as a closed set of singleton states, each able to build a new screen
 * object for itself. The private constructor keeps the subclasses to the nested ones, and each
 * subclass holds its only instance in INSTANCE. FlowNavigator pushes these instances on its back
 * stack and calls createFragment whenever a state has to be shown. Each show therefore yields a
 * new fragment, never a reused one.
 */
package com.server.auditor.ssh.client.navigation.notifications.newcrypto;

public abstract class AuthState {
    private AuthState() {
    }


    /**
     * Subclasses narrow the return type to a concrete fragment class, which the language allows
     * only because that class is a BaseView.
     */
    public abstract AuthFlowContract.BaseView createFragment();


    public static final class ForgotPasswordState extends AuthState {
        public static final AuthState.ForgotPasswordState INSTANCE;
        public ForgotPasswordFragment createFragment() {
            return new ForgotPasswordFragment();
        }

        static {
            ForgotPasswordState state = new ForgotPasswordState();
            INSTANCE = state;
        }

        private ForgotPasswordState() {
            super();
        }
    }

    public static final class ResetPasswordState extends AuthState {
        public static final AuthState.ResetPasswordState INSTANCE;
        public NewCryptoBeforeProceedFragment createFragment() {
            return new NewCryptoBeforeProceedFragment();
        }

        static {
            ResetPasswordState state = new ResetPasswordState();
            INSTANCE = state;
        }

        private ResetPasswordState() {
            super();
        }
    }

    public static final class ChangePasswordState extends AuthState {
        public static final AuthState.ChangePasswordState INSTANCE;
        public ForgotPasswordFragment createFragment() {
            // No screen implements ChangePasswordView; the code and new-password screen stands for it.
            return new ForgotPasswordFragment();
        }

        static {
            ChangePasswordState state = new ChangePasswordState();
            INSTANCE = state;
        }

        private ChangePasswordState() {
            super();
        }
    }

    public static final class ConfirmationState extends AuthState {
        public static final AuthState.ConfirmationState INSTANCE;
        public NewCryptoDoneFragment createFragment() {
            return new NewCryptoDoneFragment();
        }

        static {
            ConfirmationState state = new ConfirmationState();
            INSTANCE = state;
        }

        private ConfirmationState() {
            super();
        }
    }

    public static final class LandingState extends AuthState {
        public static final AuthState.LandingState INSTANCE;
        public LandingFragment createFragment() {
            return new LandingFragment();
        }

        static {
            LandingState state = new LandingState();
            INSTANCE = state;
        }

        private LandingState() {
            super();
        }
    }

}
