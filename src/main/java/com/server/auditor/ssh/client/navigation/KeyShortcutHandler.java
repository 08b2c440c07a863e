/*
 * Turns key events into app shortcuts. handleKeyEvent checks the action and key code, then drives
 * the ShortcutHost: it opens or names sections, quick-connects, clicks a visible save or search
 * view, or shows the hotkeys hint. It also posts toast or hint events on the shared EventBus. The
 * result tells whether the key was consumed, and most matched codes return true even when nothing
 * visible happened.
 */
package com.server.auditor.ssh.client.navigation;

import android.view.KeyEvent;
import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.utils.EventBus;

public class KeyShortcutHandler {

    public static class HotkeysHintEvent {
    }

    public interface ShortcutHost {
        View findViewById(int i);

        String getSectionName();

        String getSectionNameAt(int i);

        void openSectionAt(int i);

        String getString(int i);

        boolean isSidePanelOpen();

        void quickConnect();

        void showHotkeysHintDialog();
    }

    /**
     * Only events whose action is 1 are handled; every other action returns false at once. Codes
     * not listed fall through to the switch default and return false.
     */
    boolean handleKeyEvent(ShortcutHost host, KeyEvent keyEvent) {
        if (keyEvent.getAction() != 1) {
            return false;
        }
        int keyCode = keyEvent.getKeyCode();
        // The single space separates the translated prefix from the section name in the toast
        // text.
        String str = " ";
        // Key code 7 only announces the current section name, and only while switch hotkeys are
        // enabled in AppPreferences2. When they are disabled the method returns false.
        if (keyCode != 7) {
            if (keyCode != 34) {
                if (keyCode != 47) {
                    // Key code 48 connects first, then posts its toast.
                    if (keyCode == 48) {
                        host.quickConnect();
                        EventBus.getDefault().post(new SshNavigationDrawerActivity.HotkeysToastEvent(host.getString(R.string.hotkey_toast_quickconnect)));
                        return true;
                    } else if (keyCode == 76) {
                        host.showHotkeysHintDialog();
                        return true;
                    } else if (keyCode == 41) {
                        // Key code 41 only posts a toast, and only while the side panel is closed.
                        // The key is consumed either way.
                        if (!host.isSidePanelOpen()) {
                            EventBus.getDefault().post(new SshNavigationDrawerActivity.HotkeysToastEvent(host.getString(R.string.hotkey_toast_open_side_panel)));
                        }
                        return true;
                    } else if (keyCode == 42) {
                        // Key code 42 posts a HotkeysHintEvent for a subscriber, while 76 asks the
                        // host directly to show the hint dialog.
                        EventBus.getDefault().post(new HotkeysHintEvent());
                        return true;
                    } else {
                        switch (keyCode) {
                            // Digit keys 1..9 switch to the section at index 0..8
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                            case 15:
                            case 16:
                                StringBuilder sb = new StringBuilder();
                                sb.append(host.getString(R.string.hotkey_switch_to_the));
                                sb.append(str);
                                // Example: KEYCODE_3 is 10, so the section index is 10 - 8 = 2.
                                sb.append(host.getSectionNameAt(keyEvent.getKeyCode() - 8));
                                // The name and the opened section use the same offset, so the
                                // toast names the section actually opened. The host must accept
                                // indices 0 to 8.
                                host.openSectionAt(keyEvent.getKeyCode() - 8);
                                EventBus.getDefault().post(new SshNavigationDrawerActivity.HotkeysToastEvent(sb.toString()));
                                return true;
                            default:
                                return false;
                        }
                    }
                } else {
                    View findViewById = host.findViewById(R.id.save);
                    // Only a view that exists and has visibility 0 (View.VISIBLE) is clicked and
                    // toasted, but the key is consumed in every case.
                    if (findViewById == null || findViewById.getVisibility() != 0) {
                        return true;
                    }
                    findViewById.performClick();
                    EventBus.getDefault().post(new SshNavigationDrawerActivity.HotkeysToastEvent(host.getString(R.string.hotkey_toast_save)));
                    return true;
                }
            } else {
                // Key code 34 follows the same rule for the search view: it is clicked only if
                // present and visible, and the key is always consumed.
                View findViewById2 = host.findViewById(R.id.search);
                if (findViewById2 != null && findViewById2.getVisibility() == 0) {
                    findViewById2.performClick();
                    EventBus.getDefault().post(new SshNavigationDrawerActivity.HotkeysToastEvent(host.getString(R.string.hotkey_toast_find)));
                }
                return true;
            }
        } else if (AppPreferences2.getInstance().isSwitchHotkeysEnabled()) {
            StringBuilder sb2 = new StringBuilder();
            sb2.append(host.getString(R.string.hotkey_switch_to_the));
            sb2.append(str);
            sb2.append(host.getSectionName());
            EventBus.getDefault().post(new SshNavigationDrawerActivity.HotkeysToastEvent(sb2.toString()));
            return true;
        }
        return false;
    }
}
