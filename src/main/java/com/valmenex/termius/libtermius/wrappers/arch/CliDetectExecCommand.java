package com.valmenex.termius.libtermius.wrappers.arch;

/** Finds the user's login shell, whose history file the history fetch then reads. */
public class CliDetectExecCommand extends ExecCommand {
    @Override
    public String getCommand() {
        return "echo $SHELL";
    }

    /** The shell's name, e.g. "bash" for "/bin/bash"; empty when unknown. */
    public String getShellName() {
        String result = getResult();
        if (result == null) {
            return "";
        }
        String path = result.trim();
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
