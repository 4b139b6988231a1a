import com.wm.net.HttpURLConnection;

import java.io.InputStream;
import java.net.URL;

/**
 * Fetches a URL through the library and prints the status line, the header fields and the body.
 */
public class Fetch {

	public static void main(String[] args) throws Exception {
		HttpURLConnection connection = HttpURLConnection.getHttpURLConnection(new URL(args[0]));
		try (InputStream body = connection.getInputStream()) {
			System.out.println(connection.getResponseHeader().getVersion() + " " + connection.getResponseCode()
					+ " " + connection.getResponseMessage());
			for (int i = 0; connection.getHeaderFieldKey(i) != null; i++) {
				System.out.println(connection.getHeaderFieldKey(i) + ": " + connection.getHeaderField(i));
			}
			System.out.println();
			System.out.write(body.readAllBytes());
			System.out.flush();
		} finally {
			connection.disconnect();
		}
	}
}
