/*
 * A value holder for a proxy host, port, user and password, given to CrlRepository through
 * setNetworkConfig. It has getters only, so the settings are fixed when the object is built.
 */
package norvonix.sign;

/**
 * Proxy settings used to download CRLs.
 */
public class NetworkConfig {

    private String proxyHost;
    private int proxyPort;
    private String proxyUser;
    private String proxyPassword;

    public NetworkConfig(String proxyHost, int proxyPort, String proxyUser, String proxyPassword) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUser = proxyUser;
        this.proxyPassword = proxyPassword;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }
}
