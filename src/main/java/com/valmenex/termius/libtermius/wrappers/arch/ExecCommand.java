package com.valmenex.termius.libtermius.wrappers.arch;

/**
 * A command run on its own exec channel next to the shell, whose output the client hands back to
 * it once the command has finished.
 */
public abstract class ExecCommand {
    private String mResult;

    public abstract String getCommand();

    public void onResult(String output) {
        mResult = output;
    }

    public String getResult() {
        return mResult;
    }
}
