/*
 * Encodes a share payload as pretty-printed JSON, gzips it and wraps it in a prefixed URL-safe
 * Base64 share code, and decodes such codes back again. Size limits apply on both paths: 2 MiB of
 * JSON and 512 KiB of compressed bytes. On decode, the decompressed size is checked during
 * reading, so oversized content is rejected without being fully expanded. Decoded text is handed
 * to the validator and not returned raw.
 */
package com.quanetix.tradecompass.online;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class SharePayloadCodec {
	/**
	 * HTML escaping is off, so characters such as < and & stay literal in the JSON.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
	/**
	 * A version-tagged prefix lets fromShareCode reject unrelated clipboard text before trying to
	 * decode it.
	 */
	private static final String PREFIX = "FMV1.";

	private SharePayloadCodec() {
	}

	public static String toJson(SharePayload payload) {
		return GSON.toJson(payload);
	}

	/**
	 * The JSON limit is checked before compressing, and the compressed limit after it. 2097152
	 * bytes is 2 MiB and 524288 bytes is 512 KiB.
	 */
	public static byte[] toGzipJson(SharePayload payload) throws IOException, ShareValidationException {
		byte[] json = toJson(payload).getBytes(StandardCharsets.UTF_8);
		if (json.length > 2097152) throw new ShareValidationException("This share is too large for online sharing. Use Save JSON instead.");
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(output)) {
			gzip.write(json);
		}
		byte[] compressed = output.toByteArray();
		if (compressed.length > 524288) throw new ShareValidationException("This share is too large for online sharing. Use Save JSON instead.");
		return compressed;
	}

	public static String toShareCode(SharePayload payload) throws IOException, ShareValidationException {
		// Uses the URL-safe alphabet without padding, so the code holds no +, / or = characters.
		return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(toGzipJson(payload));
	}

	public static SharePayload fromShareCode(String code) throws IOException, ShareValidationException {
		if (code == null || !code.startsWith(PREFIX)) throw new ShareValidationException("Share code is not a Find My Villager code.");
		byte[] compressed;
		try {
			// Trimming removes surrounding whitespace from pasted text. A Base64 syntax error
			// becomes a user-facing validation message.
			compressed = Base64.getUrlDecoder().decode(code.substring(PREFIX.length()).trim());
		} catch (IllegalArgumentException exception) {
			throw new ShareValidationException("That clipboard text is not a valid Find My Villager share code.");
		}
		// A large Base64 input is rejected here before any decompression starts.
		if (compressed.length > 524288) throw new ShareValidationException("This share is too large for online sharing. Use Save JSON instead.");
		return fromGzipJson(compressed);
	}

	public static SharePayload fromGzipJson(byte[] compressed) throws IOException, ShareValidationException {
		if (compressed == null || compressed.length > 524288) throw new ShareValidationException("This share is too large for online sharing. Use Save JSON instead.");
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Reads in 8 KiB chunks and checks the running total after each one, so a small archive
		// that expands past 2 MiB stops within one chunk of the limit.
		try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = gzip.read(buffer)) >= 0) {
				output.write(buffer, 0, read);
				// Stop early on oversized decompressed content
				if (output.size() > 2097152) throw new ShareValidationException("This share is too large for online sharing. Use Save JSON instead.");
			}
		}
		// Parsing and validation happen together, so the caller only ever receives a payload that
		// has passed validation.
		return SharePayloadValidator.parseAndValidate(output.toString(StandardCharsets.UTF_8));
	}
}
