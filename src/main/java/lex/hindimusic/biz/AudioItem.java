package lex.hindimusic.biz;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist. A URI with an http or https scheme is a remote track; any other URI is a
 * file in the app's assets, relative to the playlist folder. Items are immutable and compared by
 * value.
 */
public final class AudioItem implements Parcelable {

	/**
	 * The kind of a track, read from the Audio47594_track_types array. The array holds the constant
	 * names, in any case: "AUDIO" for a track with an end (asset or remote file), "LIVE_STREAM" for
	 * a live radio stream.
	 */
	public enum Type {
		AUDIO,
		LIVE_STREAM;

		/**
		 * Reads a track-types array value. Case is ignored; any other value throws
		 * IllegalArgumentException, like valueOf.
		 */
		public static Type parse(String value) {
			return valueOf(value.toUpperCase(Locale.US));
		}

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", Type.AUDIO);

	public final String title;
	public final String artist;
	public final String album;
	public final String year;
	public final String uri;
	public final String description;
	public final Type type;

	public AudioItem(String title, String artist, String album, String year, String uri, String description, Type type) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.uri = uri;
		this.description = description;
		this.type = type;
	}

	/**
	 * The item that stands for "no track": every text empty, type AUDIO. Always the same object.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * Trims the URI and drops trailing slashes, so "http://host/a/" and "http://host/a" name one
	 * track. Case is kept; callers compare ignoring case.
	 */
	public static String normalizeUri(String uri) {
		String normalized = uri.trim();
		while (normalized.endsWith("/")) {
			normalized = normalized.substring(0, normalized.length() - 1);
		}
		return normalized;
	}

	/**
	 * True when both items are equal (or both null), else when both have the same URI ignoring
	 * case.
	 */
	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		if (Objects.equals(a, b)) {
			return true;
		}
		// A null URI matches only through the equals() check above.
		return a != null && b != null && a.uri != null && a.uri.equalsIgnoreCase(b.uri);
	}

	public boolean isRemote() {
		if (this.uri == null) {
			return false;
		}
		String lower = this.uri.toLowerCase(Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	public boolean isAsset() {
		// A null or empty URI is neither asset nor remote.
		return this.uri != null && this.uri.length() > 0 && !isRemote();
	}

	/**
	 * Only remote tracks with an end can be downloaded into the offline cache.
	 */
	public boolean isCacheable() {
		// Assumes a non-null type; a null type throws NullPointerException.
		return isRemote() && !this.type.isLiveStream();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		// URIs compare exactly here, case included, unlike isSameTrack(); hashCode uses the same
		// fields.
		return Objects.equals(this.title, other.title) && Objects.equals(this.artist, other.artist)
				&& Objects.equals(this.album, other.album) && Objects.equals(this.year, other.year)
				&& Objects.equals(this.uri, other.uri) && Objects.equals(this.description, other.description)
				&& this.type == other.type;
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.title, this.artist, this.album, this.year, this.uri, this.description, this.type);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.title);
		dest.writeString(this.artist);
		dest.writeString(this.album);
		dest.writeString(this.year);
		dest.writeString(this.uri);
		dest.writeString(this.description);
		dest.writeString(this.type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Arguments are evaluated left to right, matching the write order; the type comes back
			// through valueOf, so its name must match exactly.
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), Type.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
