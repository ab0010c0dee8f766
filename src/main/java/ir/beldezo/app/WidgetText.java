/*
 * Builds app-widget RemoteViews while mirroring every text and visibility change onto two local
 * inflations of the same layout, one under a day configuration and one under night. Callers set
 * text, colors and visibility first and call apply last, with a pixel size from size. apply lays
 * out the day copy at that size, sets the bundled font and text scale on each text view whose next
 * sibling is an image view, and draws the text white into that image, tinted by a color filter.
 * When inflation, fonts or drawing fail, only resolved text colors are pushed to the RemoteViews.
 */
package ir.beldezo.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

final class WidgetText {
    /**
     * Fonts are cached statically and shared by all instances; font loads them lazily under the
     * class lock.
     */
    private static Typeface regular;
    private static Typeface bold;

    private final Context context;
    private final RemoteViews views;
    private final WidgetStyle style;
    private final View root;
    private final View darkRoot;
    private final Context light;
    private final Context dark;
    /**
     * Maps a view id to the color resource passed to color, so it can be resolved again against
     * the day or night context.
     */
    private final SparseIntArray colorRes = new SparseIntArray();
    /**
     * Each id'd text view's day color, captured at construction before prepare repaints the text
     * white; colorsOf uses it as the day tint.
     */
    private final SparseIntArray originalLight = new SparseIntArray();

    WidgetText(Context context, RemoteViews views, int layout) {
        this(context, views, layout, WidgetStyle.DEFAULT);
    }

    WidgetText(Context context, RemoteViews views, int layout, WidgetStyle style) {
        this.context = context;
        this.views = views;
        this.style = style;
        light = themed(context, false);
        dark = themed(context, true);
        // Local copies of the layout, inflated once for day and once for night.
        root = inflate(light, layout);
        darkRoot = inflate(dark, layout);
        if (root != null) walk(root, view -> originalLight.put(view.getId(), view.getCurrentTextColor()));
    }

    /**
     * Only the night bits of uiMode are replaced. If building the context throws, the base context
     * is returned unchanged.
     */
    private static Context themed(Context base, boolean dark) {
        Context context = base;
        try {
            Configuration configuration = new Configuration(base.getResources().getConfiguration());
            configuration.uiMode = (configuration.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                    | (dark ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
            context = base.createConfigurationContext(configuration);
        } catch (RuntimeException ignored) {
        }
        return context;
    }

    /**
     * A null result disables apply and the local mirroring; RemoteViews calls still go through.
     */
    private static View inflate(Context context, int layout) {
        try {
            return LayoutInflater.from(context).inflate(layout, null, false);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private TextView find(View root, int id) {
        View view = root == null ? null : root.findViewById(id);
        return view instanceof TextView ? (TextView) view : null;
    }

    void text(int id, CharSequence value) {
        views.setTextViewText(id, value);
        TextView light = find(root, id);
        if (light != null) light.setText(value);
        TextView dark = find(darkRoot, id);
        if (dark != null) dark.setText(value);
    }

    void color(int id, int light) {
        colorRes.put(id, light);
        // Resolved now for the style's current mode; colorRes keeps the resource for the fallback
        // path and the image tint.
        views.setTextColor(id, (style.dark(context) ? this.dark : this.light).getColor(light));
    }

    /**
     * Only text views in the local copies are changed, while gone and shown act on any view type.
     */
    void visible(int id, boolean visible) {
        views.setViewVisibility(id, visible ? View.VISIBLE : View.GONE);
        View[] roots = {root, darkRoot};
        for (View targetRoot : roots) {
            TextView view = find(targetRoot, id);
            if (view != null) view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    void gone(int id) {
        views.setViewVisibility(id, View.GONE);
        View[] roots = {root, darkRoot};
        for (View targetRoot : roots) {
            View view = targetRoot == null ? null : targetRoot.findViewById(id);
            if (view != null) view.setVisibility(View.GONE);
        }
    }

    void shown(int id) {
        views.setViewVisibility(id, View.VISIBLE);
        View[] roots = {root, darkRoot};
        for (View targetRoot : roots) {
            View view = targetRoot == null ? null : targetRoot.findViewById(id);
            if (view != null) view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both weights are loaded on the first call whichever is asked for; a null result is retried
     * on the next call.
     */
    private static synchronized Typeface font(Context context, boolean bold) {
        if (regular == null)
            regular = ResourcesCompat.getFont(context, R.font.shabnam);
        if (WidgetText.bold == null)
            WidgetText.bold = ResourcesCompat.getFont(context, R.font.shabnam_bold);
        return bold ? WidgetText.bold : regular;
    }

    /**
     * Width comes from the minimum-width option and height from the maximum-height option, both in
     * dp and converted to pixels. For example, 180 dp at density 2 gives 360 px. Missing or zero
     * values fall back to the provider's minimum size, then to 250 by 110 dp; at density 2.75 that
     * is 688 by 303 px after rounding.
     */
    static int[] size(Context context, AppWidgetManager manager, int appWidgetId) {
        int width = 0;
        int height = 0;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        try {
            Bundle options = manager.getAppWidgetOptions(appWidgetId);
            width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
            if (width > 0) width = Math.round(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, width, metrics));
            if (height > 0) height = Math.round(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, height, metrics));
        } catch (RuntimeException ignored) {
        }
        if (width <= 0 || height <= 0) {
            try {
                AppWidgetProviderInfo info = manager.getAppWidgetInfo(appWidgetId);
                if (info != null) {
                    if (width <= 0) width = info.minWidth;
                    if (height <= 0) height = info.minHeight;
                }
            } catch (RuntimeException ignored) {
            }
        }
        if (width <= 0) width = Math.round(metrics.density * 250);
        if (height <= 0) height = Math.round(metrics.density * 110);
        return new int[] {width, height};
    }

    void apply(int width, int height) {
        // Without a day copy nothing is drawn, and the RemoteViews keep what text, color and
        // visibility set.
        if (root == null) return;
        try {
            Typeface bold = font(context, true);
            Typeface regular = font(context, false);
            // Without both fonts no bitmaps are made and the texts stay as plain text views.
            if (bold == null || regular == null) {
                fallbackColors();
                return;
            }
            prepare(root, bold, regular);
            // Exact measure specs give every child a real width and height, which drawText needs
            // before it can allocate a bitmap.
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, width, height);
            draw(root);
        } catch (RuntimeException | OutOfMemoryError ignored) {
            fallbackColors();
        }
    }

    /**
     * Colors each id'd text view of the copy that matches the current mode. Registered resources
     * are resolved in that mode's context; other views keep their current color.
     */
    private void fallbackColors() {
        if (root == null) return;
        boolean dark = style.dark(context);
        walk(dark ? darkRoot : root, view -> {
            int color = colorRes.indexOfKey(view.getId()) >= 0
                    ? (dark ? this.dark : light).getColor(colorRes.get(view.getId()))
                    : view.getCurrentTextColor();
            views.setTextColor(view.getId(), color);
        });
    }

    private interface Visit { void on(TextView view); }

    /**
     * Depth-first; only text views that have an id are visited.
     */
    private static void walk(View view, Visit visit) {
        if (view instanceof TextView && view.getId() != View.NO_ID) visit.on((TextView) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) walk(group.getChildAt(i), visit);
        }
    }

    private void prepare(View view, Typeface bold, Typeface regular) {
        if (!(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        // textScale is a percentage, so 125 gives 1.25 and 100 leaves sizes alone.
        float scale = style.textScale / 100f;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Only paired text views are restyled, but the recursion below still enters every
            // child.
            if (partner(group, i) != null) {
                TextView text = (TextView) child;
                // A view tagged "bold" gets the bold face; any other tag gets the regular one.
                text.setTypeface("bold".equals(text.getTag()) ? bold : regular);
                if (scale != 1f) scaleText(text, scale);
                int start = text.getPaddingStart();
                int top = text.getPaddingTop();
                int end = text.getPaddingEnd();
                int bottom = text.getPaddingBottom();
                // Drop the background but keep the padding it may reset.
                text.setBackground(null);
                text.setPaddingRelative(start, top, end, bottom);
                // Drawn in white; the image's color filter gives the final color.
                text.setTextColor(0xFFFFFFFF);
            }
            prepare(child, bold, regular);
        }
    }

    private static void scaleText(TextView view, float scale) {
        // Auto-sized text with a valid range keeps auto-sizing. Only the upper bound is scaled, in
        // 1 px steps: min 12, max 40 and scale 1.5 give a range of 12 to 60.
        if (Build.VERSION.SDK_INT >= 26 && view.getAutoSizeTextType() != TextView.AUTO_SIZE_TEXT_TYPE_NONE) {
            int min = view.getAutoSizeMinTextSize();
            int max = view.getAutoSizeMaxTextSize();
            if (min > 0 && max > min) {
                // Keep auto-sizing and scale its upper bound instead of the fixed size.
                view.setAutoSizeTextTypeUniformWithConfiguration(min, Math.round(max * scale),
                        1, TypedValue.COMPLEX_UNIT_PX);
                return;
            }
        }
        // A fixed size is scaled directly, so 30 px at scale 0.8 becomes 24 px.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getTextSize() * scale);
    }

    /**
     * A pair is a text view with an id whose very next sibling is an image view with an id. The
     * last child never has a partner.
     */
    private static ImageView partner(ViewGroup group, int index) {
        View text = group.getChildAt(index);
        if (!(text instanceof TextView) || text.getId() == View.NO_ID || index + 1 >= group.getChildCount())
            return null;
        View image = group.getChildAt(index + 1);
        return image instanceof ImageView && image.getId() != View.NO_ID
                ? (ImageView) image : null;
    }

    // Renders every TextView that is directly followed by an ImageView into that
    // ImageView as a bitmap of the TextView's laid-out size.
    private void draw(View view) {
        // Each child is also entered after its own pair is drawn, so nested groups are covered.
        if (!(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        for (int index = 0; index < group.getChildCount(); index++) {
            ImageView image = partner(group, index);
            if (image != null) {
                drawText((TextView) group.getChildAt(index), image.getId());
            }
            draw(group.getChildAt(index));
        }
    }

    /**
     * Returns day and night tints. Registered resources are resolved in both contexts. Otherwise
     * the day tint is the captured color, or opaque black if none was captured, and the night tint
     * is the night copy's color, or the day tint if that view is missing.
     */
    private int[] colorsOf(int id) {
        if (colorRes.indexOfKey(id) >= 0)
            return new int[] {light.getColor(colorRes.get(id)), dark.getColor(colorRes.get(id))};
        int day = originalLight.indexOfKey(id) >= 0 ? originalLight.get(id) : 0xFF000000;
        TextView night = find(darkRoot, id);
        int ink = night != null ? night.getCurrentTextColor() : day;
        return new int[] {day, ink};
    }

    private void drawText(TextView text, int image) {
        int sourceId = text.getId();
        int width = text.getWidth();
        int height = text.getHeight();
        // Hidden, unlaid or empty text hides the image and leaves the text view as it is in the
        // RemoteViews.
        if (text.getVisibility() != View.VISIBLE || width <= 0 || height <= 0
                || text.getText().length() == 0) {
            views.setViewVisibility(image, View.GONE);
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Tagging the bitmap with the screen density keeps it at its laid-out size when the host
        // displays it.
        bitmap.setDensity(context.getResources().getDisplayMetrics().densityDpi);
        text.draw(new Canvas(bitmap));
        views.setImageViewBitmap(image, bitmap);
        views.setContentDescription(image, text.getText());
        int[] colors = colorsOf(sourceId);
        // With the system theme on API 31 and later, both tints are handed over, so the host can
        // switch color with night mode without a rebuild. Otherwise one tint is picked now from
        // the style's current mode.
        if ("system".equals(style.theme) && Build.VERSION.SDK_INT >= 31)
            views.setColorInt(image, "setColorFilter", colors[0], colors[1]);
        else
            views.setInt(image, "setColorFilter",
                    style.dark(context) ? colors[1] : colors[0]);
        views.setViewVisibility(image, View.VISIBLE);
        // Hiding the source text leaves only the drawn bitmap visible.
        views.setViewVisibility(sourceId, View.GONE);
    }
}
