package lex.hindimusic.biz;

/**
 * Attribute arrays for obtainStyledAttributes, in the order the views read them by index. aapt's
 * R.styleable arrays are sorted by attribute id instead, so these are built from R.attr.
 */
public final class StyleableAttrs {

	private StyleableAttrs() {
	}

	/**
	 * Each array's entry order is the index order its view reads. Reordering entries changes which
	 * attribute each index returns.
	 */
	public static final class styleable {

		private styleable() {
		}

		/** 0 match flags (width 1, height 2), 1 height ratio, 2 parent id, 3 width ratio. */
		public static final int[] AspectRatioImageView = {
				R.attr.match, R.attr.heightRatio, R.attr.parentId, R.attr.widthRatio
		};
	}
}
