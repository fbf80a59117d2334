package com.rallavio.Busines.TaylorSwift.SongsMusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Reads theme attributes and picks the text and icon colours that suit a light or dark theme.
 */
public final class ThemeUtils {
    public static final int STYLE_LIGHT = 0;                                            // dark text on a light background
    public static final int STYLE_DARK = 1;                                             // light text on a dark background

    private ThemeUtils() {
    }

    /**
     * @return the resource id that the theme attribute points at, or 0 when it is absent
     */
    public static int getThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * @return STYLE_LIGHT or STYLE_DARK for the given theme
     */
    public static int getThemeStyle(Context context, int themeRes) {
        TypedArray array = context.obtainStyledAttributes(themeRes, new int[]{ R.attr.isLightTheme });
        boolean light = array.getBoolean(0, true);
        array.recycle();
        return light ? STYLE_LIGHT : STYLE_DARK;
    }

    /**
     * @return the primary text colour of the style
     */
    public static int getPrimaryColor(int style) {
        return (style == STYLE_DARK) ? 0xffffffff : 0xde000000;
    }

    /**
     * @return the accent colour dimmed as an inactive icon of the style
     */
    public static int getIconTint(int style, int accentColor) {
        return (accentColor & 0x00ffffff) | ((style == STYLE_DARK) ? 0x80000000 : 0x8a000000);
    }

    /**
     * @return the colour that the theme attribute gives, or 0 when it is absent
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if ((value.type >= TypedValue.TYPE_FIRST_COLOR_INT) && (value.type <= TypedValue.TYPE_LAST_COLOR_INT)) {
            return value.data;
        }
        return (value.resourceId != 0) ? ContextCompat.getColor(context, value.resourceId) : 0;
    }
}
