package com.server.auditor.ssh.client.navigation;

/**
 * Presenter contract. The view gets close, dismiss and three option callbacks, and each option has
 * its own single-method listener.
 */
public interface DowngradeContract {

    public interface DowngradeView {
        void onClose();

        void onDismiss();

        void onOptionOne();

        void onOptionThree();

        void onOptionTwo();
    }

    public interface OptionOneListener {
        void onClick();
    }

    public interface OptionThreeListener {
        void onClick();
    }

    public interface OptionTwoListener {
        void onClick();
    }

    void attach(DowngradeView downgradeView);

    void dismiss();

    void hide();

    void showOptions();
}
