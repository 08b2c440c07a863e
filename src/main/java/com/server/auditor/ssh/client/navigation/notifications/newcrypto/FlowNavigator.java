/*
 * Keeps a back stack of AuthState objects and turns each push, pop or resume into a showScreen
 * call on the current NavigationView, using a fresh fragment from the state. Popping the last
 * state ends the flow through finishFlow. The view can be swapped with setNavigationView while the
 * stack stays intact.
 */
package com.server.auditor.ssh.client.navigation.notifications.newcrypto;

import java.util.Stack;

public final class FlowNavigator {
    private final Stack backStack;
    private AuthFlowContract.NavigationView navigationView;


    private final void showState(AuthFlowContract.NavigationView view, AuthState state) {
        view.showScreen(state.createFragment());
    }


    /**
     * Example: with [Landing, ForgotPassword] it pops ForgotPassword and shows a new Landing
     * screen. With one state, or with none, it calls finishFlow instead.
     */
    public final void goBack() {
        if (!this.backStack.isEmpty()) {
            this.backStack.pop();
        }

        if (this.backStack.isEmpty()) {
            this.navigationView.finishFlow();
        } else {
            AuthState state = (AuthState)this.backStack.peek();
            this.showState(this.navigationView, state);
        }

    }


    public final void pushState(AuthState state) {
        this.backStack.push(state);
        this.showState(this.navigationView, state);
    }


    public final void finish() {
        this.navigationView.finishFlow();
    }


    public final void close() {
        this.navigationView.closeFlow();
    }


    /**
     * Returns false without showing anything when the stack is empty, leaving the caller to decide
     * what to display.
     */
    public final boolean resumeCurrent() {
        boolean resumed;
        if (!this.backStack.isEmpty()) {
            this.showState(this.navigationView, (AuthState)this.backStack.peek());
            resumed = true;
        } else {
            resumed = false;
        }

        return resumed;
    }


    /**
     * Points navigation at a newly attached view, such as a recreated activity; the back stack is kept.
     */
    public final void setNavigationView(AuthFlowContract.NavigationView navigationView) {
        this.navigationView = navigationView;
    }


    public FlowNavigator(AuthFlowContract.NavigationView navigationView) {
        this.navigationView = navigationView;
        this.backStack = new Stack();
    }
}
