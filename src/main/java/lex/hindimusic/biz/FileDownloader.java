package lex.hindimusic.biz;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

//
// Downloads FROM_URI over HTTP to the file TO_PATH, one request after the other. The request asks for
// ACCEPT_HEADER and refuses a response whose type is one of UNACCEPTABLE_MIME_TYPES. Action CANCEL
// cancels the downloads of FROM_URI requested at or before its TIMESTAMP, queued or running.
// Broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED, CANCELLED and ERROR
// (ERROR_MESSAGE), each with the extras of the request.
//
public class FileDownloader extends AudioCacheWorker
{
	private static final String ACTION_CANCEL = "lex.hindimusic.biz.FileDownloader.action.CANCEL";

	private static final String BROADCAST_DOWNLOADING = "lex.hindimusic.biz.FileDownloader.broadcast.DOWNLOADING";
	private static final String BROADCAST_PROGRESS = "lex.hindimusic.biz.FileDownloader.broadcast.PROGRESS";
	private static final String BROADCAST_DOWNLOADED = "lex.hindimusic.biz.FileDownloader.broadcast.DOWNLOADED";
	private static final String BROADCAST_CANCELLED = "lex.hindimusic.biz.FileDownloader.broadcast.CANCELLED";
	private static final String BROADCAST_ERROR = "lex.hindimusic.biz.FileDownloader.broadcast.ERROR";

	private static final String EXTRA_FROM_URI = "lex.hindimusic.biz.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "lex.hindimusic.biz.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "lex.hindimusic.biz.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "lex.hindimusic.biz.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_TIMESTAMP = "lex.hindimusic.biz.extra.TIMESTAMP";
	private static final String EXTRA_OVERWRITE = "lex.hindimusic.biz.extra.OVERWRITE";
	private static final String EXTRA_PROGRESS_BYTES = "lex.hindimusic.biz.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "lex.hindimusic.biz.extra.TOTAL_BYTES";
	private static final String EXTRA_ERROR_MESSAGE = "lex.hindimusic.biz.extra.ERROR_MESSAGE";

	// Least time between two PROGRESS broadcasts of a download.
	private static final long PROGRESS_INTERVAL_MILLIS = 1000;

	// Time of the latest cancel of each URI. Cancels are recorded on the main thread as they come, so
	// they reach a download that is running on the worker thread.
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();


	public FileDownloader()
	{
		super("FileDownloader");
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (ACTION_CANCEL.equals(intent.getAction()))
		{
			String key = intent.getStringExtra(EXTRA_FROM_URI);
			if (key != null)
			{
				// A cancel with no timestamp takes the current time, so it covers every request
				// for the URI made up to now.
				cancelTimes.put(key, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
			}
		}
		// The cancel goes on to the queue as well, so the service stops once the queue is done.
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * A cancel at time T stops requests stamped at or before T. For example, a cancel at 2000
	 * stops a request stamped 1500 but not one stamped 2500. The destroyed flag stops every
	 * request.
	 */
	private boolean isCancelled(String key, long timestamp)
	{
		Long cancelTime = key != null ? cancelTimes.get(key) : null;
		return destroyed || (cancelTime != null && cancelTime >= timestamp);
	}


	private void broadcastProgress(Intent request, long progress, long total)
	{
		Intent extras = new Intent();
		extras.putExtra(EXTRA_PROGRESS_BYTES, progress);
		extras.putExtra(EXTRA_TOTAL_BYTES, total);
		broadcast(BROADCAST_PROGRESS, request, extras);
	}


	private void broadcastError(Intent request, String message)
	{
		Intent extras = new Intent();
		extras.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(BROADCAST_ERROR, request, extras);
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Cancels are already recorded in onStartCommand; there is nothing left to do for them
		// here.
		if (ACTION_CANCEL.equals(intent.getAction()))
		{
			return;
		}
		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		// A request with no timestamp counts as 0, so any recorded cancel of its URI stops it.
		long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

		// Checked before connecting, so a request cancelled while it waited in the queue never
		// opens a connection.
		if (isCancelled(fromUri, timestamp))
		{
			broadcast(BROADCAST_CANCELLED, intent, null);
			return;
		}
		File file = new File(toPath);
		if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false))
		{
			// The file is there already and may not be replaced.
			broadcast(BROADCAST_DOWNLOADED, intent, null);
			return;
		}

		broadcast(BROADCAST_DOWNLOADING, intent, null);
		HttpURLConnection connection = null;
		boolean complete = false;
		try
		{
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}

			// Any code other than 200, such as 206 or 204, is an error, and the file on disk is
			// left untouched.
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK)
			{
				broadcastError(intent, getString(R.string.download_error_http, responseCode, fromUri));
				return;
			}
			// "text/html; charset=UTF-8" is of type "text/html".
			String contentType = connection.getContentType();
			// A missing Content-Type gives "", which matches only an empty entry in the list.
			String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			if (unacceptable != null)
			{
				for (String type : unacceptable)
				{
					// The entries must be lowercase and without parameters, such as "text/html",
					// to match.
					if (mimeType.equals(type))
					{
						broadcastError(intent, getString(R.string.download_error_mime_type, mimeType, fromUri));
						return;
					}
				}
			}

			// A length the server does not give counts as zero.
			long total = Math.max(connection.getContentLength(), 0);

			long progress = 0;
			long lastProgressTime = System.currentTimeMillis();
			// A first PROGRESS of 0 goes out before any byte arrives.
			broadcastProgress(intent, progress, total);
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
			{
				byte[] buffer = new byte[16384];
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					// Checked before writing, so the chunk read after a cancel is dropped. A
					// cancel takes effect within one read of up to 16384 bytes.
					if (isCancelled(fromUri, timestamp))
					{
						break;
					}
					out.write(buffer, 0, count);
					progress += count;
					long now = System.currentTimeMillis();
					// At most one broadcast a second: with a chunk every 100 ms, roughly every
					// tenth chunk is reported.
					if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS)
					{
						lastProgressTime = now;
						broadcastProgress(intent, progress, total);
					}
				}
				// True only when the stream reached its end, not when the loop left through the
				// cancel break.
				complete = count == -1;
			}
			if (complete)
			{
				// Sends the final count, which the throttle may have held back.
				broadcastProgress(intent, progress, total);
				broadcast(BROADCAST_DOWNLOADED, intent, null);
			} else
			{
				// A cancelled download leaves no partial file.
				file.delete();
				broadcast(BROADCAST_CANCELLED, intent, null);
			}
		} catch (IOException | IllegalArgumentException e)
		{
			// A part of the file that was written is not kept.
			file.delete();
			broadcastError(intent, getString(R.string.download_error, fromUri, e.toString()));
		} finally
		{
			if (connection != null)
			{
				// Runs on every return path, including the early HTTP and MIME type errors.
				connection.disconnect();
			}
		}
	}
}
