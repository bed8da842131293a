/*
 * Static helpers that fetch a URL's body as UTF-8 text, open the address dialog with its title and
 * search address as fragment arguments, and gzip text to bytes and back. download and decompress
 * share readAll.
 */
package data;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import app.location.LocationAddressDialog;

/**
 * Downloads, the address dialog and the compression of the results.
 */
public final class DataUtils {
	private DataUtils() {
	}

	/* the body of an HTTP GET of the url, as UTF-8 text */
	public static String download(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Connecting and each read give up with an IOException after ten seconds.
		connection.setConnectTimeout(10_000);
		connection.setReadTimeout(10_000);
		// A status of 400 or above makes getInputStream throw an IOException rather than return
		// the error body.
		try (InputStream in = connection.getInputStream()) {
			return new String(readAll(in), StandardCharsets.UTF_8);
		} finally {
			connection.disconnect();
		}
	}

	/* opens the address dialog with the title and the address to search */
	public static void showAddressDialog(FragmentActivity activity, int titleId, String address) {
		Bundle args = new Bundle();
		args.putInt("TITLE_ID", titleId);
		args.putString("SEARCH_ADDRESS", address);
		LocationAddressDialog dialog = new LocationAddressDialog();
		// Arguments set on the fragment are kept when the system re-creates it.
		dialog.setArguments(args);
		dialog.show(activity.getSupportFragmentManager(), "address_dialog");
	}

	public static byte[] compress(String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the gzip stream writes its trailer, so toByteArray must come after the try
		// block.
		try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	public static String decompress(byte[] compressed) throws IOException {
		try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
			return new String(readAll(in), StandardCharsets.UTF_8);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// read returns -1 at the end of the stream, which ends the loop.
		for (int n; (n = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}
}
