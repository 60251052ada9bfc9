package ma.music.NCS.mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the current theme, or from a theme overlay such as the one the
 * toolbar_theme attribute names.
 */
public class ThemeUtils {

	/** The resource id the theme gives the attribute, or 0 when it gives none. */
	public static int getResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		return value.resourceId;
	}

	public static Context getThemedContext(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	/** The primary text colour of the themed context. */
	public static int getTextColor(Context themed) {
		return getColor(themed, android.R.attr.textColorPrimary);
	}

	/** The secondary text colour of the themed context, or the active colour at half strength. */
	public static int getInactiveColor(Context themed, int activeColor) {
		int faded = Color.argb(Color.alpha(activeColor) / 2, Color.red(activeColor),
				Color.green(activeColor), Color.blue(activeColor));
		TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
		try {
			return a.getColor(0, faded);
		} finally {
			a.recycle();
		}
	}

	public static int getColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		try {
			return a.getColor(0, 0);
		} finally {
			a.recycle();
		}
	}
}
