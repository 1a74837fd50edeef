package lex.hindimusic.biz;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast status page, /7.html on the stream's server, whose body holds
 * one line "current,status,peak,max,unique,bitrate,song title". The callback gets the parsed line,
 * or TrackMetadata.empty() when the page cannot be read or parsed.
 */
final class ShoutcastMetadataTask extends TrackInfoTask<String> {

	interface Callback {
		void onMetadataLoaded(TrackMetadata trackMetadata);
	}

	private final Callback callback;

	ShoutcastMetadataTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(String... uris) {
		TrackMetadata trackMetadata = TrackMetadata.empty();
		try {
			trackMetadata = parse(read(new URL(new URL(uris[0]), "/7.html")));
		} catch (IOException e) {
			// Only IOException is caught. A malformed URI is one, so it yields empty(); runtime
			// exceptions are not caught.
			e.printStackTrace();
		}
		// A cancelled task delivers nothing, not even empty().
		if (!isCancelled()) {
			this.callback.onMetadataLoaded(trackMetadata);
		}
		return null;
	}

	private static String read(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// Shoutcast servers answer with the audio stream instead of the page unless the client
		// names itself a browser.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			in.close();
			// The body is decoded as UTF-8 whatever charset the server names.
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The body's text, tags stripped, split into six numbers and the song title, which may itself
	 * hold commas.
	 */
	private static TrackMetadata parse(String html) {
		String lower = html.toLowerCase();
		int start = lower.indexOf("<body");
		// Without "<body" the whole text is used. Otherwise parsing starts just past the tag's
		// '>'; a "<body" with no '>' also gives 0.
		start = start < 0 ? 0 : lower.indexOf('>', start) + 1;
		int end = lower.indexOf("</body", start);
		String text = html.substring(start, end < 0 ? html.length() : end).replaceAll("<[^>]*>", "").trim();
		// The limit of 7 keeps commas inside the title. For example, "1,1,5,100,3,128,A, B" gives
		// the title "A, B".
		String[] values = text.split(",", 7);
		if (values.length < 7) {
			return TrackMetadata.empty();
		}
		try {
			return new TrackMetadata(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()), Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()), Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
		} catch (NumberFormatException e) {
			return TrackMetadata.empty();
		}
	}
}
