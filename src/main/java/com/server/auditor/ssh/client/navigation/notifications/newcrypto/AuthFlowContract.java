/*
 * Defines what the screens of a flow, in which the user enters a verification code and a new
 * password, may call on one shared presenter, and what that presenter may tell each screen to do.
 * The outer methods carry lifecycle, click and text events, plus one attachView overload per
 * screen type so the presenter can hold a typed handle to each screen. The nested interfaces list
 * each screen's show, hide, enable and disable commands. Every screen type extends the empty
 * BaseView. That is the type NavigationView.showScreen accepts, so the navigator can display any
 * of them.
 */
package com.server.auditor.ssh.client.navigation.notifications.newcrypto;

import com.nulabinc.zxcvbn.Strength;

public interface AuthFlowContract {

    void onViewPaused();

    void onSomethingChanged();


    void onHibpEventsClicked();


    void onResendCodeRequested();


    /**
     * Both this and onCodeTextChanged are fed by the same code field in ForgotPasswordFragment.
     * This one fires after an edit completes and the other while the edit is applied, so for one
     * keystroke onCodeTextChanged arrives first.
     */
    void onVerificationCodeChanged(String code);


    void onEnableClicked();


    void onResendClicked();


    void onDoItLaterClicked();


    void onStartRequested();


    void onRetryRequested();


    void onContinueClicked();


    void onCodeTextChanged(String code);


    void onNewPasswordChanged(String newPassword);


    void onCancelRequested();


    void onBackClicked();


    void onLandingLinkClicked();


    /**
     * The attachView overloads are chosen at compile time by the argument's static type. A screen
     * must therefore cast itself to its view interface, as the fragments do, to reach the matching
     * overload.
     */
    void attachView(ResetView view);


    void attachView(ChangePasswordView view);


    void attachView(ConfirmationView view);


    void attachView(ForgotPasswordView view);


    void attachView(LandingView view);


    void attachView(NavigationView navigator);


    public interface ForgotPasswordView extends BaseView {
        void showConfirmationStatus();


        void hideConfirmationStatus();


        void showCodeWarningIcon();


        void showCodeOkIcon();


        void showInvalidCodeMessage();


        void showExpiredCodeMessage();


        void showInvalidCodeCountdown(int seconds);


        void showResendCodeMessage();


        void enableContinueButton();


        void disableContinueButton();


        void enableBackButton();


        void disableBackButton();


        void showProgress(String status);


        void hideProgress();


        void setPasswordStrength(Strength strength);


        void showPasswordWarning(String warning);


        void updatePasswordWarning(String warning);


        void hidePasswordWarning();


        void setPasswordSuggestion1(String suggestion);


        void hidePasswordSuggestion1();


        void setPasswordSuggestion2(String suggestion);


        void hidePasswordSuggestion2();


        void disableInputs();


        void enableInputs();


        void setVerificationCode(String code);


        void showHibpInfo();


        void hideHibpInfo();


        void hideStrengthWarning();


        void showHibpChecking();


        void hideHibpChecking();


        void showHibpEvents();


        void hideHibpEvents();


        void showSendingCode();


        void hideSendingCode();


        void showCodeSentTimer(int num);


        void setupListeners();
    }

    public interface ChangePasswordView extends BaseView {
        void hidePasswordForm();


        void showPasswordForm();


        void showWeakPassword();


        void enableSubmit();


        void disableSubmit();

        void showMessage(String message);


        void clearFields();


        void showLoginScreen();


        void setupView();


        void showPasswordChanged();


        void showSaving();


        void hideSaving();

    }

    public interface LandingView extends BaseView {
        void showLanding();

    }

    public interface NavigationView extends BaseView {
        void onNavigationStarted();


        void closeFlow();


        void finishFlow();


        /**
         * Receives whatever AuthState.createFragment returned, passed in by FlowNavigator, which
         * is a new screen object on every call.
         */
        void showScreen(BaseView screen);
    }

    public interface ResetView extends BaseView {
        void showSuccess();


        void showForm();


        void showError();
    }

    public interface ConfirmationView extends BaseView {
        public void setupView();


    }

    /**
     * Has no methods. Its only role is to be the common type of every screen and the parameter
     * type of showScreen.
     */
    public interface BaseView {
    }

}
