/*
 * Builds a cat command for the history file of the shell set through setShellName, then parses the
 * returned output into commands. zsh and fish have their own files, and any other or unset shell
 * reads the bash history. Parsing strips zsh extended-history prefixes and fish's "- cmd: "
 * markers, skips fish metadata lines and lines starting with '#', and trims and drops blank lines.
 */
package com.valmenex.termius.libtermius.wrappers.arch;

import java.util.ArrayList;
import java.util.List;

/** Reads the remote shell history, used for command completion. */
public class FetchHistoryExecCommand extends ExecCommand {
    private String mShellName = "";

    /** Set from the CLI detection that runs before this command. */
    public void setShellName(String shellName) {
        // Null is stored as empty, which falls through to the bash history file.
        mShellName = shellName == null ? "" : shellName;
    }

    @Override
    public String getCommand() {
        switch (mShellName) {
            case "zsh":
                return "cat ~/.zsh_history";
            case "fish":
                return "cat ~/.local/share/fish/fish_history";
            default:
                return "cat ~/.bash_history";
        }
    }

    public List<String> getHistoryCommands() {
        List<String> commands = new ArrayList<>();
        String result = getResult();
        if (result == null) {
            return commands;
        }
        for (String line : result.split("\n")) {
            String command = line;
            // For example, ": 123:0;ls -la" becomes "ls -la".
            if (command.startsWith(": ") && command.contains(";")) {
                // zsh extended history: ": <time>:<duration>;command"
                command = command.substring(command.indexOf(';') + 1);
            } else if (command.startsWith("- cmd: ")) {
                // For example, "- cmd: git status" becomes "git status".
                command = command.substring("- cmd: ".length());
            } else if (command.startsWith("  when: ") || command.startsWith("#")
                    || command.startsWith("  paths:") || command.startsWith("    - ")) {
                // This skips fish's timestamp and path lines and '#' lines, such as bash history
                // timestamps.
                continue;
            }
            command = command.trim();
            if (!command.isEmpty()) {
                commands.add(command);
            }
        }
        return commands;
    }
}
