// Stand-in for the maker's native libtermius ProxyOptions (not obtainable): the proxy an SSH
// connection goes through. Type 1 = HTTP CONNECT, 2 = SOCKS4, 3 = SOCKS5.
package com.valmenex.termius.libtermius;

public class ProxyOptions {
    private String mHost;
    private int mPort;
    private String mUsername;
    private String mPassword;
    private int mType;

    public ProxyOptions() {
    }

    public String getHost() {
        return mHost;
    }

    public void setHost(String host) {
        mHost = host;
    }

    public int getPort() {
        return mPort;
    }

    public void setPort(int port) {
        mPort = port;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }
}
