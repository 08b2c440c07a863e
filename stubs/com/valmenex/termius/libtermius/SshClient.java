// Stand-in for the maker's native libtermius SshClient (not obtainable). The wrappers use only its
// nested agent-options type; the SSH work itself is done by wrappers.LibTermiusSshClient (JSch).
package com.valmenex.termius.libtermius;

public class SshClient {

    /** Agent forwarding settings handed to a shell: whether the agent is forwarded to the server. */
    public interface IAgentOptions {
        boolean isAgentForwardingEnabled();
    }
}
