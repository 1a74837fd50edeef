/*
 * Keeps an ImageView sized to its drawable's proportions. It can also hold the view inside a
 * fraction of a chosen ancestor's size. The constructor reads the match flags, the two ratios and
 * the ancestor id from styled attributes once. onMeasure starts from the incoming spec sizes minus
 * padding and may narrow them to the ancestor's size times each ratio. It then picks exact or
 * capped specs according to the match flags. With no drawable, no flag set, or a non-positive
 * intrinsic size on a side it needs, it measures as a plain ImageView.
 */
package lex.hindimusic.biz;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Bit 0x1 of the flags attribute turns on width matching and bit 0x2 turns on height matching;
     * both bits set means uniform fit to both limits.
     */
    private final boolean matchWidth;
    private final boolean matchHeight;
    /**
     * Both ratios default to 1.0 and scale the ancestor's size. When both stay at 1.0, onMeasure
     * never looks for the ancestor.
     */
    private final double widthRatio;
    private final double heightRatio;
    /**
     * -1 means no ancestor was named, which also turns off the ancestor lookup.
     */
    private final int parentId;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) { this(context, attrs, 0); }
    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.styleable.AspectRatioImageView, defStyle, 0);
        // Attribute indices: 0 = match flags, 1 = height ratio, 2 = parent id, 3 = width ratio
        matchWidth = (a.getInt(0, 0) & 0x00000001) == 0x00000001;
        matchHeight = (a.getInt(0, 0) & 0x00000002) == 0x00000002;
        parentId = a.getResourceId(2, -1);
        widthRatio = a.getFloat(3, 1.0f);
        heightRatio = a.getFloat(1, 1.0f);
        // recycle must come after every read from the TypedArray, since the array is handed back
        // to the framework.
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();
        // The limits come from the spec sizes alone; the spec modes are only reused later when a
        // capped spec is built.
        double maxWidth = widthSpecSize - horizontalPadding;
        double maxHeight = heightSpecSize - verticalPadding;
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Walk up the view hierarchy; stop at the first ancestor that is not a View.
            ViewParent parent = getParent();
            View p = (parent instanceof View) ? (View) parent : null;
            while (p != null) {
                if (p.getId() == parentId) {
                    ViewGroup.LayoutParams params = p.getLayoutParams();
                    if (params != null) {
                        // A positive fixed layout size wins over the measured size. Example:
                        // ancestor width 1000, widthRatio 0.5 and padding 20 give pwr 480; a
                        // maxWidth of 600 drops to 480, while 400 stays.
                        double pw = (params.width > 0) ? params.width : p.getMeasuredWidth();
                        double pwr = (pw * widthRatio) - horizontalPadding;
                        double ph = (params.height > 0) ? params.height : p.getMeasuredHeight();
                        double phr = (ph * heightRatio) - verticalPadding;
                        if ((pwr > 0) && maxWidth > pwr) {
                            maxWidth = pwr;
                        }
                        if ((phr> 0) && maxHeight > phr) {
                            maxHeight = phr;
                        }
                    }
                    // The search stops at the first ancestor with a matching id, even when that
                    // ancestor has no layout params.
                    break;
                }
                parent = p.getParent();
                p = (parent instanceof View) ? (View) parent : null;
            }
        }
        final Drawable drawable = getDrawable();
        if (drawable != null) {
            if (matchWidth && matchHeight) {
                double width = drawable.getIntrinsicWidth();
                double height = drawable.getIntrinsicHeight();
                if (width > 0 && height > 0) {
                    // Math.abs keeps the ratio non-negative when padding exceeds the spec size.
                    // Example: a 200x100 drawable with limits 400x300 gives ratios 2 and 3; the
                    // smaller, 2, yields 400x200 plus padding.
                    double ratio = Math.min(Math.abs(maxWidth / width), Math.abs(maxHeight / height));
                    width = width * ratio;
                    height = height * ratio;
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (width + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec((int) (height + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                    return;
                }
            }
            else if (matchWidth) {
                double width = drawable.getIntrinsicWidth();
                if (width > 0) {
                    // Height follows the width limit at the drawable's proportions, and the width
                    // keeps to that limit. Example: 200x100 at maxWidth 400 gives 200.
                    double height = maxWidth * drawable.getIntrinsicHeight() / width;
                    final int cappedWidth = (int) (maxWidth + 0.5) + horizontalPadding;
                    // The width spec is replaced only when the capped width is smaller than the
                    // incoming size, and the incoming mode is kept; otherwise the original spec
                    // passes through.
                    super.onMeasure(cappedWidth < widthSpecSize ? MeasureSpec.makeMeasureSpec(cappedWidth, widthSpecMode) : widthMeasureSpec,
                                    MeasureSpec.makeMeasureSpec((int) (height + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                    return;
                }
            }
            else if (matchHeight) {
                double height = drawable.getIntrinsicHeight();
                if (height > 0) {
                    // Example: a 200x100 drawable with maxHeight 50 gets width 50 * 200 / 100 =
                    // 100.
                    double width = maxHeight * drawable.getIntrinsicWidth() / height;
                    // The height keeps to the (possibly capped) height limit as well.
                    final int cappedHeight = (int) (maxHeight + 0.5) + verticalPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (width + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
                                    cappedHeight < heightSpecSize ? MeasureSpec.makeMeasureSpec(cappedHeight, heightSpecMode) : heightMeasureSpec);
                    return;
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
