/*
 * Stand-in for the WDS server, which cannot be had here. It listens where WDS_URL in
 * src/main/resources/wdsProps.properties (or the file named as the first argument) points, takes
 * the MSISDN from the POSTed form parameter named by MDN_PARAM ("mdn" without it) and answers the
 * record that stubs/wds-records.properties holds for it: 404 for an unknown MSISDN, 400 without
 * the parameter. Run from the project's root: java stubs/WdsServerStub.java
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public class WdsServerStub {

	public static void main(String[] args) throws IOException {
		Properties settings = load(args.length > 0 ? args[0] : "src/main/resources/wdsProps.properties");
		Properties records = load("stubs/wds-records.properties");
		String paramName = settings.getProperty("MDN_PARAM", "mdn");
		URI url = URI.create(settings.getProperty("WDS_URL"));

		HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
		server.createContext(url.getPath(), exchange -> {
			String msisdn = null;
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : body.split("&")) {
				String[] nameValue = pair.split("=", 2);
				if (nameValue.length == 2 && URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8).equals(paramName)) {
					msisdn = URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8);
				}
			}
			String record = msisdn == null ? null : records.getProperty(msisdn);
			if (msisdn == null) {
				answer(exchange, 400, "missing parameter " + paramName);
			} else if (record == null) {
				answer(exchange, 404, "no WDS data for MSISDN " + msisdn);
			} else {
				answer(exchange, 200, record);
			}
		});
		server.start();
		System.out.println("WDS stand-in listening at " + url);
	}

	private static Properties load(String file) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = Files.newInputStream(Paths.get(file))) {
			properties.load(in);
		}
		return properties;
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
