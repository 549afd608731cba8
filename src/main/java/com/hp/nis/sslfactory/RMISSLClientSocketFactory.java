package com.hp.nis.sslfactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 *	This class can be used as custom RMIClientSocketFactory to specify 
 *	a secured socket factory for RMI transaction. Sockets are created 
 *	from a TLS context initialised with the keys and trusted 
 *	certificates of KEYSTORE_FILE.
 */
public class RMISSLClientSocketFactory 
    implements RMIClientSocketFactory,
               Serializable {
    /**
     *	The KEYSTORE_FILE specify the KeyStore File that hold a 
     *	valid trusted certificate file. 
     */
    public final static String KEYSTORE_FILE = 
                                  "config/pcm_client_keystore";
    /**
     *	The ALGORITHM specify the algorithm used by the key and 
     *	trust manager factories.
     */
    public final static String ALGORITHM = "sunx509";
    /**
     *	The PASSWORD specify the password used to protect the 
     *	KeyStore File.
     */
    public final static String PASSWORD = "CHANGE_ME";

    /**
     *	This client side SSL RMI socket interface will first try to 
     *	authorize the server side socket thru the trusted 
     *	certificates from KEYSTORE_FILE which you specified.  
     */
    public Socket createSocket( String host, int port ) throws IOException {
        // A new context and keystore load happen on every call, so each socket reads KEYSTORE_FILE
        // again, relative to the working directory.
        KeyStore ks= null;
        KeyManagerFactory kmf= null;
        SSLContext sc= null;
        SSLSocketFactory ssf= null;
        SSLSocket s= null;

        try {
            // create the TLS context
            sc= SSLContext.getInstance( "TLS" );

            // Both factories must support ALGORITHM, or getInstance throws.
            kmf= KeyManagerFactory.getInstance( ALGORITHM );
            ks= KeyStore.getInstance( "JKS" );

            // Pass in our KeyStore file name and password
            try ( FileInputStream in= new FileInputStream( KEYSTORE_FILE )) {
                ks.load( in, PASSWORD.toCharArray( ));
            }
            // The key password must equal the store password, since both take PASSWORD.
            kmf.init( ks, PASSWORD.toCharArray( ));

	        TrustManagerFactory tmf = 
                TrustManagerFactory.getInstance( ALGORITHM );
            // The same keystore serves as trust store, so a server is accepted only if its
            // certificate chain leads to an entry in KEYSTORE_FILE.
            tmf.init( ks );

            // A null SecureRandom lets the provider choose its default source of randomness.
            sc.init( kmf.getKeyManagers(), tmf.getTrustManagers(), null );

            // get the socket factory from our context
            ssf= sc.getSocketFactory();

            // dig out our SSLSocket for return for this method
            s= (SSLSocket)ssf.createSocket( host, port );

            return s;

        } catch ( Exception e ) {
            System.out.println("Exception encountered");
            // Every failure, including a missing keystore file or an unknown algorithm, surfaces
            // as this one RemoteException, with the original exception as its cause.
            throw new RemoteException("wrong password", e);
        }
    }
}
