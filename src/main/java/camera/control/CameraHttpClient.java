/*
 * Builds a DefaultHttpClient whose connections use BoundSocketFactory, so requests can go over
 * Wi-Fi when one is present.
 */
package camera.control;

import android.content.Context;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;

public class CameraHttpClient extends DefaultHttpClient {
	private Context context;
	public CameraHttpClient(Context ctx) {
		context = ctx;
		
	}
    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry registry = new SchemeRegistry();
        BoundSocketFactory socketFactory = new BoundSocketFactory(context);
        // Only the http scheme is registered, with default port 80.
        registry.register(new Scheme("http", socketFactory, 80));
        // SingleClientConnManager keeps at most one open connection for this client.
        return new SingleClientConnManager(getParams(), registry);
    }
}
