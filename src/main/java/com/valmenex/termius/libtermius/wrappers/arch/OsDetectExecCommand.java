/*
 * Runs uname -s on the remote host and keeps the matching OsType, which stays Unknown until
 * onResult has run.
 */
package com.valmenex.termius.libtermius.wrappers.arch;

import core.terminal.engine.transport.api.types.OsType;

/** Finds the remote operating system. */
public class OsDetectExecCommand extends ExecCommand {
    private OsType mOsType = OsType.Unknown;

    @Override
    public String getCommand() {
        return "uname -s";
    }

    @Override
    public void onResult(String output) {
        super.onResult(output);
        // fromUname trims and lower-cases the text, so "Darwin\n" gives MacOS and unmatched text
        // gives Unknown.
        mOsType = OsType.fromUname(output);
    }

    public OsType getOsType() {
        return mOsType;
    }
}
