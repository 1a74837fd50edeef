package lex.hindimusic.biz;

import android.os.AsyncTask;

import java.io.File;

//
// Deletes files in the background and hands the result to the callback on the main thread: true when
// every file was deleted.
//
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
	public interface Callback
	{
		void onDeleted(boolean result);
	}

	private final Callback callback;


	public FileDeleter(Callback callback)
	{
		this.callback = callback;
	}


	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean result = true;
		// Every path is tried, even after a failure. One failed delete makes the whole result
		// false, and no paths gives true.
		for (String path : paths)
		{
			if (!new File(path).delete())
			{
				result = false;
			}
		}
		return result;
	}


	@Override
	protected void onPostExecute(Boolean result)
	{
		this.callback.onDeleted(result);
	}
}
