/*
 * Runs an RMI echo over TLS inside one process. The server key store comes from system properties.
 * The lambda is exported with RMISSLClientSocketFactory for clients and SslRMIServerSocketFactory
 * for the server, and bound in a new registry on the default port. It is then looked up through
 * that registry and called once per argument.
 */
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import javax.rmi.ssl.SslRMIServerSocketFactory;

import com.hp.nis.sslfactory.RMISSLClientSocketFactory;

/**
 *	Exports an echo over TLS with RMISSLClientSocketFactory, binds it in 
 *	a registry, looks it up and calls it once per argument.
 */
public class SecureEcho {
    public interface Echo extends Remote {
        String echo( String s ) throws RemoteException;
    }

    public static void main( String[] args ) throws Exception {
        // Both properties must be set before the first server socket is made, because the
        // no-argument SslRMIServerSocketFactory uses the default SSL context, which reads them.
        System.setProperty( "javax.net.ssl.keyStore", RMISSLClientSocketFactory.KEYSTORE_FILE );
        System.setProperty( "javax.net.ssl.keyStorePassword", RMISSLClientSocketFactory.PASSWORD );
        Echo impl= s -> "echo " + s;
        Registry registry= LocateRegistry.createRegistry( Registry.REGISTRY_PORT );
        try {
            registry.bind( "echo", UnicastRemoteObject.exportObject( impl, 0,
                    new RMISSLClientSocketFactory( ), new SslRMIServerSocketFactory( )));
            Echo echo= (Echo)LocateRegistry.getRegistry( ).lookup( "echo" );
            for ( String arg : args )
                System.out.println( echo.echo( arg ));
        } finally {
            // Forced unexports end the remote object and the registry even while calls are open,
            // so the JVM can exit.
            UnicastRemoteObject.unexportObject( impl, true );
            UnicastRemoteObject.unexportObject( registry, true );
        }
    }
}
