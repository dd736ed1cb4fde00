/*
 * Accepts a relay base URL only if it is https with a host, or plain http to a loopback host;
 * anything else, including null or unparsable text, becomes the default relay URL.
 */
package com.quanetix.tradecompass.online;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Set;

public final class RelayUrlUtil {
	private static final String DEFAULT_RELAY_URL = "https://trade-relay.example";
	private static final Set<String> LOCAL_HOSTS = Set.of("localhost", "127.0.0.1", "[::1]");

	private RelayUrlUtil() {
	}

	public static String normalizeAndValidate(String url) {
		String value = url == null ? "" : url.trim();
		if (value.endsWith("/")) value = value.substring(0, value.length() - 1);
		try {
			URI uri = new URI(value);
			String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
			boolean secure = "https".equalsIgnoreCase(uri.getScheme()) && !host.isBlank();
			boolean local = "http".equalsIgnoreCase(uri.getScheme()) && LOCAL_HOSTS.contains(host);
			return secure || local ? value : DEFAULT_RELAY_URL;
		} catch (URISyntaxException exception) {
			return DEFAULT_RELAY_URL;
		}
	}
}
