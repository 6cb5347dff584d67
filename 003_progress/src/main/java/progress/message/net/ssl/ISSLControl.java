package progress.message.net.ssl;

import java.util.Vector;

import progress.message.net.ESocketConfigException;

/**
 * The SSL settings of one socket: own key and certificate chain, cipher suites and
 * the trusted CAs used to check the peer.
 */
public interface ISSLControl
{
    /**
     * The provider's own context object.
     */
    Object getContext();

    /**
     * Sets the own certificate chain and private key.
     *
     * @return false if they could not be set
     */
    boolean configureKeyAndCertificate(String certificates, String certForm,
                                       String key, String keyForm, String password);

    /**
     * Sets the cipher suites to enable (a Vector of names); null keeps the defaults.
     *
     * @return false if they could not be set
     */
    boolean configureCipherSuites(Vector ciphers);

    /**
     * Sets the trusted CA certificates (a directory or file) and the trust decider.
     *
     * @return false if they could not be set
     */
    boolean configureTrustDecider(String caCerts, String trustDecider) throws ESocketConfigException;

    void setDebug(boolean on);
}
