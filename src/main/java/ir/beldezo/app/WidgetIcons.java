/*
 * Renders a square bitmap holding a gradient-filled circular badge whose design depends on the
 * asset code. TON gets a white four-point shape, codes starting with GOLD get a bar-shaped
 * trapezoid with a karat label, and all others get a centred symbol, with an inner ring for COIN
 * codes. colors supplies the gradient and text colours, sign picks the glyph, and textPaint with
 * drawCentered sets up the text and centres it vertically. The bold typeface is loaded once and
 * cached in a static field shared by all calls.
 */
package ir.beldezo.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

/** Draws generated circular badges for assets. */
final class WidgetIcons {
  /**
   * Guarded by the synchronized font method; once set, it is never reset.
   */
  private static Typeface bold;

  private WidgetIcons() {}

  private static synchronized Typeface font(Context context) {
    if (bold == null) {
      try {
        // A RuntimeException or a null result falls back to the platform default bold. Either way
        // the field is set, so later calls skip loading.
        bold = ResourcesCompat.getFont(context, R.font.shabnam_bold);
      } catch (RuntimeException ignored) {
        bold = null;
      }
      if (bold == null) {
        bold = Typeface.DEFAULT_BOLD;
      }
    }
    return bold;
  }

  /**
   * Index 0 is the gradient top, index 1 the gradient bottom and index 2 the text colour. Unlisted
   * codes get gold if they start with COIN and grey otherwise.
   */
  private static int[] colors(String asset) {
    switch (asset) {
      case "USD":
        return new int[] {0xff3db46d, 0xff1f7a45, 0xffffffff};
      case "EUR":
        return new int[] {0xff4a7dff, 0xff2347b8, 0xffffffff};
      case "GBP":
        return new int[] {0xff8e5bd8, 0xff5b2f9e, 0xffffffff};
      case "GOLD18":
      case "GOLD24":
        return new int[] {0xffffd86b, 0xffd69a12, 0xff6b4300};
      case "BTC":
        return new int[] {0xffffa43a, 0xffe27500, 0xffffffff};
      case "ETH":
        return new int[] {0xff8c8df5, 0xff4f4fb8, 0xffffffff};
      case "TON":
        return new int[] {0xff3aa9f5, 0xff0a73c2, 0xffffffff};
      case "USDT":
        return new int[] {0xff3cc8a4, 0xff1c8c6f, 0xffffffff};
      case "BNB":
        return new int[] {0xfff8d33a, 0xffd9a400, 0xff3a2c00};
      case "AED":
        return new int[] {0xff2db3a0, 0xff197a6c, 0xffffffff};
      case "TRY":
        return new int[] {0xffe5534b, 0xffa52a24, 0xffffffff};
      default:
        return asset.startsWith("COIN")
            ? new int[] {0xffffcf5a, 0xffc88a0c, 0xff6b4300}
            : new int[] {0xff9aa4b2, 0xff5e6878, 0xffffffff};
    }
  }

  /**
   * hasGlyph tests the paint's typeface, so the paint must already have the font set, which is why
   * badge builds it with textPaint first. Missing currency glyphs fall back to ASCII letters.
   * Other codes use their first character, or a bullet for an empty code.
   */
  private static String sign(String asset, Paint paint) {
    switch (asset) {
      case "USD":
        return "$";
      case "EUR":
        return "€";
      case "GBP":
        return "£";
      case "AED":
        return "د";
      case "TRY":
        return paint.hasGlyph("₺") ? "₺" : "TL";
      case "BTC":
        return paint.hasGlyph("₿") ? "₿" : "B";
      case "ETH":
        return "Ξ";
      case "USDT":
        return paint.hasGlyph("₮") ? "₮" : "T";
      case "GOLD18":
        return "۱۸";
      case "GOLD24":
        return "۲۴";
      case "COIN_EMAMI":
        return "ا";
      case "COIN_BAHAR":
        return "ب";
      case "COIN_HALF":
        return "½";
      case "COIN_QUARTER":
        return "¼";
      case "COIN_GRAMI":
        return "گ";
      default:
        return asset.length() > 0 ? asset.substring(0, 1) : "•";
    }
  }

  static Bitmap badge(Context context, String asset, int size) {
    // Sizes below 24 are raised to 24 before the bitmap is created.
    size = Math.max(24, size);
    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    int[] colors = colors(asset);

    Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    // The vertical gradient runs from colors[0] at the top to colors[1] at the bottom edge.
    fill.setShader(new LinearGradient(0, 0, 0, size, colors[0], colors[1], Shader.TileMode.CLAMP));
    float cx = size / 2f;
    float cy = size / 2f;
    float radius = size / 2f;
    // TON returns early with only the shape and no text.
    if ("TON".equals(asset)) {
      canvas.drawCircle(cx, cy, radius, fill);
      Path white = new Path();
      white.moveTo(cx, size * 0.24f);
      white.lineTo(size * 0.76f, size * 0.42f);
      white.lineTo(cx, size * 0.80f);
      white.lineTo(size * 0.24f, size * 0.42f);
      white.close();
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setColor(Color.WHITE);
      canvas.drawPath(white, paint);
      return bitmap;
    }
    if (asset.startsWith("GOLD")) {
      canvas.drawCircle(cx, cy, radius, fill);
      Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
      bar.setColor(0xfffff3c4);
      Path trapezoid = new Path();
      trapezoid.moveTo(size * 0.30f, size * 0.66f);
      trapezoid.lineTo(size * 0.38f, size * 0.40f);
      trapezoid.lineTo(size * 0.62f, size * 0.40f);
      trapezoid.lineTo(size * 0.70f, size * 0.66f);
      trapezoid.close();
      canvas.drawPath(trapezoid, bar);
      // The label is 26% of the size and centred at 60% height so that it sits on the bar, which
      // spans 40%–66%.
      Paint text = textPaint(context, colors[2], size * 0.26f);
      drawCentered(canvas, text, sign(asset, text), cx, size * 0.60f);
      return bitmap;
    }

    canvas.drawCircle(cx, cy, radius, fill);
    if (asset.startsWith("COIN")) {
      Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
      ring.setStyle(Paint.Style.STROKE);
      // The stroke is 6% of the size but never thinner than 1.5 px. The ring is inset 14% from
      // each edge.
      ring.setStrokeWidth(Math.max(1.5f, size * 0.06f));
      ring.setColor(0xccfff3c4);
      canvas.drawOval(new RectF(size * 0.14f, size * 0.14f, size * 0.86f, size * 0.86f), ring);
    }
    Paint text = textPaint(context, colors[2], 0);
    String label = sign(asset, text);
    // Multi-character labels such as "TL" or "۱۸" use a smaller size: at 48 px, one glyph is drawn
    // at 26.88 and two at 19.2.
    text.setTextSize(size * (label.length() > 1 ? 0.40f : 0.56f));
    drawCentered(canvas, text, label, cx, cy);
    return bitmap;
  }

  private static Paint textPaint(Context context, int color, float size) {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(color);
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setTypeface(font(context));
    // A size of 0 keeps the default, so the caller can set the size after choosing the label.
    if (size > 0) paint.setTextSize(size);
    return paint;
  }

  private static void drawCentered(Canvas canvas, Paint paint, String text, float cx, float cy) {
    Paint.FontMetrics metrics = paint.getFontMetrics();
    // drawText positions the baseline; ascent is negative and descent positive, so subtracting
    // half their sum puts the middle of the glyph box on cy.
    canvas.drawText(text, cx, cy - (metrics.ascent + metrics.descent) / 2f, paint);
  }
}
