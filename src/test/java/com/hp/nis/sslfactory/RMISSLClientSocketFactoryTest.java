/*
 * Tests RMISSLClientSocketFactory against a TLS RMI server in the same JVM. call loads a JKS store
 * with PASSWORD and builds a server SSL context from it. It exports an echo with the factory on
 * the client side and passes the stub through MarshalledObject before calling it. The tests cover
 * a store the factory accepts, one it refuses, and the error raised for a port where nothing is
 * listening.
 */
package com.hp.nis.sslfactory;

import static com.hp.nis.sslfactory.RMISSLClientSocketFactory.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.rmi.MarshalledObject;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.rmi.ssl.SslRMIServerSocketFactory;

import org.junit.Test;

public class RMISSLClientSocketFactoryTest {
    public interface Echo extends Remote {
        String echo( String s ) throws RemoteException;
    }

    /**
     *	Exports an echo whose server key comes from keystore, passes its 
     *	stub through serialization and calls it once per argument.
     */
    private static String[] call( String keystore, String... args ) throws Exception {
        KeyStore ks= KeyStore.getInstance( "JKS" );
        try ( FileInputStream in= new FileInputStream( keystore )) {
            ks.load( in, PASSWORD.toCharArray( ));
        }
        KeyManagerFactory kmf= KeyManagerFactory.getInstance( ALGORITHM );
        kmf.init( ks, PASSWORD.toCharArray( ));
        SSLContext sc= SSLContext.getInstance( "TLS" );
        // Null trust managers and a null random source take the JSSE defaults, because the server
        // only presents its own key. The false given below means it demands no client certificate.
        sc.init( kmf.getKeyManagers( ), null, null );

        Echo impl= s -> "echo " + s;
        Remote stub= UnicastRemoteObject.exportObject( impl, 0, new RMISSLClientSocketFactory( ),
                new SslRMIServerSocketFactory( sc, null, null, false ));
        try {
            // Serializing the stub and reading it back makes every call go through a deserialized
            // copy of the client socket factory, as a remote caller would.
            Echo echo= (Echo)new MarshalledObject<>( stub ).get( );
            String[] answers= new String[ args.length ];
            for ( int i= 0; i < args.length; i++ )
                answers[ i ]= echo.echo( args[ i ] );
            return answers;
        } finally {
            UnicastRemoteObject.unexportObject( impl, true );
        }
    }

    @Test
    public void callsTrustedServerOverTls( ) throws Exception {
        assertArrayEquals( new String[] { "echo a", "echo b" }, call( KEYSTORE_FILE, "a", "b" ));
    }

    @Test( expected= RemoteException.class )
    public void refusesUntrustedServer( ) throws Exception {
        // A server key from this store is expected to fail the handshake, and RMI reports that as
        // RemoteException.
        call( "src/test/resources/untrusted_keystore", "a" );
    }

    @Test
    public void reportsFailureAsWrongPassword( ) throws Exception {
        // Binding to port 0 and then closing leaves a port number with nothing listening, so the
        // connection attempt fails.
        ServerSocket closed= new ServerSocket( 0 );
        closed.close( );
        RemoteException e= assertThrows( RemoteException.class, ( ) ->
                new RMISSLClientSocketFactory( ).createSocket( "localhost", closed.getLocalPort( )));
        // On Linux, /proc/self/fd holds one link per open descriptor, and each link is resolved
        // and compared with the key store path.
        assertTrue( e.getMessage( ).startsWith( "wrong password" ));
        // the keystore file is closed again
        for ( File fd : new File( "/proc/self/fd" ).listFiles( ))
            assertNotEquals( new File( KEYSTORE_FILE ).getCanonicalPath( ), fd.getCanonicalPath( ));
    }
}
