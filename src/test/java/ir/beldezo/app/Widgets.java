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
    return ((BitmapDrawable) ((ImageView) Launcher.view(widget).findViewById(image)).getDrawable()).getBitmap();
  }

  /** Whether any pixel of the drawn text has ink. */
  static boolean inked(Bitmap bitmap) {
    for (int x = 0; x < bitmap.getWidth(); x++) {
      for (int y = 0; y < bitmap.getHeight(); y++) if ((bitmap.getPixel(x, y) >>> 24) != 0) return true;
    }
    return false;
  }
}
