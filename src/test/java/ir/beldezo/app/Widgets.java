/*
 * Reads back what a placed widget shows through the Launcher's view of it. Text drawn into bitmaps
 * is checked in two ways: the content description gives the intended string, and the pixels show
 * how it was drawn. glyphs counts runs of inked columns, inked asks whether there is any ink at
 * all, and cut checks the top and bottom rows for ink.
 */
package ir.beldezo.app;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import ir.beldezo.stubs.Launcher;

/** What a placed widget shows, read off the home screen's view of it. */
final class Widgets {
  private Widgets() {}

  /** The text that WidgetText drew into the image, as its content description says. */
  static String shown(int widget, int image) {
    CharSequence text = Launcher.view(widget).findViewById(image).getContentDescription();
    return text == null ? null : text.toString();
  }

  static int visibility(int widget, int id) {
    return Launcher.view(widget).findViewById(id).getVisibility();
  }

  static Bitmap drawn(int widget, int image) {
    // Assumes the view is an ImageView holding a BitmapDrawable and fails with a
    // ClassCastException otherwise.
    return ((BitmapDrawable) ((ImageView) Launcher.view(widget).findViewById(image)).getDrawable()).getBitmap();
  }

  /** Whether any pixel of the drawn text has ink. */
  static boolean inked(Bitmap bitmap) {
    return glyphs(bitmap) > 0;
  }

  /** How many glyphs the drawn text shows: runs of inked columns, each apart from the next. */
  static int glyphs(Bitmap bitmap) {
    int runs = 0;
    boolean inked = false;
    for (int x = 0; x < bitmap.getWidth(); x++) {
      boolean column = false;
      // A column counts as inked when any pixel in it has a non-zero alpha byte; the scan of a
      // column stops at the first such pixel.
      for (int y = 0; y < bitmap.getHeight() && !column; y++) column = (bitmap.getPixel(x, y) >>> 24) != 0;
      // A run starts only where an inked column follows a blank one: columns inked, inked, blank,
      // inked give 2.
      if (column && !inked) runs++;
      inked = column;
    }
    return runs;
  }

  /** Whether the drawn text runs off the bitmap's top or bottom edge, as a squashed view cuts it. */
  static boolean cut(Bitmap bitmap) {
    for (int x = 0; x < bitmap.getWidth(); x++) {
      // Any pixel with alpha in the first or last row means the text reaches the edge.
      if ((bitmap.getPixel(x, 0) >>> 24) != 0 || (bitmap.getPixel(x, bitmap.getHeight() - 1) >>> 24) != 0) return true;
    }
    return false;
  }
}
