/*
 * Draws the quick-add widget as one bitmap: a rounded background card, a square add tile with a
 * plus sign, a clipped two-line title and two tinted pills. All coordinates are in dp, because
 * render scales the canvas once and every later draw call relies on that. The fa flag mirrors the
 * whole layout. Pill positions come only from pillRect.
 */
package app.calvorio.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;

import org.json.JSONObject;

/**
 * Renders the Quick-add widget surface (add tile, title and the two action
 * pills) into a bitmap sized to the widget.
 */
final class QuickAddRenderer {

    /**
     * Pill and padding sizes in dp. The text width below reserves 156 = 2 * 68 + 8 + 12 for both
     * pills, the gap between them and the far padding.
     */
    static final float PILL_W = 68, PILL_H = 40, PILL_GAP = 8, PAD = 12;
    private static final float TILE = 40;

    private QuickAddRenderer() {}

    static Bitmap render(Context ctx, JSONObject snap, float w, float h) {
        WidgetRenderer.fonts(ctx);
        final float d = ctx.getResources().getDisplayMetrics().density;
        // The bitmap is sized in physical pixels (w * d) and is at least 1 px each way, since
        // Android cannot create a zero-sized bitmap. For example, 320 x 72 dp at density 2.5 gives
        // 800 x 180 px.
        final Bitmap bmp = Bitmap.createBitmap(
            Math.max(1, Math.round(w * d)), Math.max(1, Math.round(h * d)), Bitmap.Config.ARGB_8888);
        final Canvas cv = new Canvas(bmp);
        // After this scale, every coordinate below is in dp.
        cv.scale(d, d);
        // This is shared static state, set before any WidgetRenderer.stroke call. It stays 1
        // unless the density is below 1.
        WidgetRenderer.hairline = Math.max(1f, 1f / d);

        // A missing snapshot defaults to the right-to-left Persian layout and the dark theme.
        final boolean fa = snap == null || snap.optBoolean("fa", true);
        final boolean dark = snap == null || snap.optBoolean("dark", true);
        final WidgetRenderer.Theme theme = new WidgetRenderer.Theme(dark);
        final float cy = h / 2f;
        // The tile hugs the right edge in RTL (primaryX = w - 12) and the left edge otherwise, and
        // dir points from the tile toward the middle of the widget.
        final float primaryX = fa ? w - PAD : PAD;
        final float dir = fa ? -1 : 1;
        final float tileLeft = fa ? primaryX - TILE : primaryX;
        // The tile is a 40 dp square centered vertically, so its half-height of 20 equals TILE /
        // 2.
        final RectF tile = new RectF(tileLeft, cy - 20, tileLeft + TILE, cy + 20);

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(theme.background);
        final RectF border = new RectF(2, 2, w - 2, h - 2);
        cv.drawRoundRect(border, 22, 22, p);
        WidgetRenderer.stroke(cv, border, 22, theme.border);

        // Calvorio primary action.
        p.setColor(Color.parseColor("#0046FF"));
        cv.drawRoundRect(tile, 14, 14, p);
        final Paint pl = new Paint(Paint.ANTI_ALIAS_FLAG);
        pl.setColor(0xFFFFFFFF);
        pl.setStrokeWidth(2.6f);
        pl.setStrokeCap(Paint.Cap.ROUND);
        // Two 14 dp round-capped strokes through the tile center form the plus sign.
        cv.drawLine(tile.centerX() - 7, cy, tile.centerX() + 7, cy, pl);
        cv.drawLine(tile.centerX(), cy - 7, tile.centerX(), cy + 7, pl);

        // Title and subtitle, clipped to the space left beside the tile and the pills.
        final float textX = primaryX + dir * (TILE + 10);
        // This is the width left after padding, tile, gap, both pills (156) and another gap, but
        // never under 30 dp. With w = 320 it is 320 - 12 - 40 - 10 - 156 - 10 = 92.
        final float textW = Math.max(30f, w - PAD - TILE - 10 - 156 - 10);
        final TextPaint title = WidgetRenderer.paint(WidgetRenderer.bold, 14, theme.foreground);
        final TextPaint sub = WidgetRenderer.paint(WidgetRenderer.regular, 11, theme.muted);
        WidgetRenderer.drawClipped(cv, fa ? "ثبت سریع" : "Quick add", title, textX, cy - 2, textW, fa);
        WidgetRenderer.drawClipped(cv, fa ? "تراکنش جدید" : "New transaction", sub, textX, cy + 14, textW, fa);

        // Visual order is fixed by slot: payment/outcome, then receipt/income.
        drawPill(cv, pillRect(0, w, cy, fa), fa ? "پرداخت" : "Payment", theme.destructive);
        drawPill(cv, pillRect(1, w, cy, fa), fa ? "دریافت" : "Receipt", theme.success);
        return bmp;
    }

    /** Slots count inward from the left edge in RTL and from the right edge otherwise. */
    static RectF pillRect(int slot, float w, float cy, boolean fa) {
        // Slot 0 sits 12 dp from the edge and slot 1 is 76 dp further in. Mirroring for LTR with w
        // = 320 puts slot 0 at 240..308 and slot 1 at 164..232.
        float x = PAD + slot * (PILL_W + PILL_GAP);
        if (!fa) x = w - x - PILL_W;
        return new RectF(x, cy - PILL_H / 2, x + PILL_W, cy + PILL_H / 2);
    }

    private static void drawPill(Canvas cv, RectF r, String label, int color) {
        final int red = Color.red(color), green = Color.green(color), blue = Color.blue(color);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The label color is reused at alpha 38 for the fill and 110 for the outline, so one theme
        // color tints the whole pill.
        p.setColor(Color.argb(38, red, green, blue));
        cv.drawRoundRect(r, PILL_H / 2, PILL_H / 2, p);
        WidgetRenderer.stroke(cv, r, PILL_H / 2, Color.argb(110, red, green, blue));
        final TextPaint tp = WidgetRenderer.paint(WidgetRenderer.bold, 12, color);
        final float tw = tp.measureText(label);
        // A first character above 0x0590 marks the label as right-to-left, which means the label
        // must not be empty.
        final boolean rtl = label.charAt(0) > 0x0590;
        // The label is centered by its measured width, and the baseline sits 4.5 dp below the pill
        // center.
        final float x = r.centerX() - tw / 2;
        final float y = r.centerY() + 4.5f;
        if (rtl) {
            cv.drawText(label, x, y, tp);
        } else {
            // Latin labels are drawn as a single left-to-right run.
            cv.drawTextRun(label, 0, label.length(), 0, label.length(), x, y, false, tp);
        }
    }
}
