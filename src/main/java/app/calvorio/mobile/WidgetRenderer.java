package app.calvorio.mobile;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Paints the full widget card on a Bitmap.
 */
final class WidgetRenderer {

    // ── geometry (dp) ──
    private static final float PAD = 12f, GAP = 10f, HEADER_H = 32f, CARD_H = 102f;
    static final float DESIGN_H = 282f; // 2 rows

    // cached fonts, loaded once by fonts()
    static Typeface regular, medium, bold;

    // Stroke width in canvas units; at least one physical pixel.  Set on every render().
    static volatile float hairline = 1f;

    private WidgetRenderer() {}

    /**
     * w and h are the target size in dp.
     */
    static Bitmap render(Context ctx, JSONObject s, long refreshedAt, String timeText,
                         float w, float h) {
        fonts(ctx);

        // Render at the display density, but scale large canvases down so the
        // bitmap stays around 1.8 million pixels at most.
        float density = ctx.getResources().getDisplayMetrics().density;
        float area = w * density * h * density;
        float cap = 1_800_000f;
        // Example: a 400×300 dp widget at density 4 is 1600×1200 = 1,920,000 px, over the cap, so
        // scale = 4 × √(1.8M / 1.92M) ≈ 3.87. At density 3 it is 1,080,000 px and scale stays 3.
        float scale = density * (area > cap ? (float) Math.sqrt(cap / area) : 1f);
        Bitmap bmp = Bitmap.createBitmap(
                Math.max(1, Math.round(w * scale)),
                Math.max(1, Math.round(h * scale)),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.scale(scale, scale);          // everything below stays in dp units

        // A null payload defaults to RTL, but to the light theme on the next line. A payload
        // missing the keys defaults to RTL and dark.
        boolean fa = s == null || s.optBoolean("fa", true);
        Theme t = new Theme(s != null && s.optBoolean("dark", true));

        // Uniformly scale the fixed-size design card to the placed size, so the
        // whole card (background + every element) fits — never clipped.
        float fit = Math.min(1f, h / DESIGN_H);
        // fit is at most 1, so the card is never drawn larger than its design size.
        // Example: h = 141 gives fit = 0.5, so w and h double into design units. Any h ≥ 282 gives
        // fit = 1.
        w /= fit;
        h /= fit;
        c.scale(fit, fit);

        // The canvas is now scaled by scale * fit, so the hairline width is
        // divided by both to stay at least one physical pixel.
        hairline = Math.max(1f, 1f / (scale * fit));
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(t.background);
        // Inset by 2 so the border stroke is not cut off at the bitmap edge.
        RectF card = new RectF(2, 2, w - 2, h - 2);
        c.drawRoundRect(card, 22, 22, p);
        stroke(c, card, 22, t.border);

        // ── header: star, title, "updated" text, refresh button ──
        float sx = fa ? w - PAD : PAD;          // leading edge
        float sdir = fa ? -1 : 1;               // LTR advances by +, RTL by -
        drawStar(c, sx + 8 * sdir, 28, 8, Color.parseColor("#FBBF24"));
        float tx = sx + 24 * sdir;
        float rbx = fa ? PAD : w - PAD - 32;     // refresh button, trailing edge
        // the header text stops 8 short of the refresh button; (stop - x) * sdir is the room from x
        float stop = fa ? rbx + 32 + 8 : rbx - 8;
        // the "updated" text follows the title
        tx = drawText(c, s == null ? "" : s.optString("title", ""),
                paint(bold, 14, t.foreground), tx, 33, fa, (stop - tx) * sdir);
        // The "updated" text is shown only when a positive timestamp was passed.
        if (refreshedAt > 0 && s != null) {
            String updated = (s.optString("updatedWord", "") + " " + timeText)
                    .trim();
            drawText(c, updated, paint(regular, 11, t.muted), tx + 8 * sdir,
                    32, fa, (stop - tx) * sdir - 8);
        }

        RectF btn = new RectF(rbx, 12, rbx + 32, 44);
        p.setColor(t.card);
        c.drawRoundRect(btn, 16, 16, p);
        stroke(c, btn, 16, t.border);
        Drawable refresh = ContextCompat.getDrawable(ctx, R.drawable.ic_widget_refresh);
        if (refresh != null) {
            refresh.setTint(t.muted);
            refresh.setBounds(Math.round(btn.centerX() - 8), Math.round(btn.centerY() - 8),
                    Math.round(btn.centerX() + 8), Math.round(btn.centerY() + 8));
            refresh.draw(c);
        }

        JSONArray items = s == null ? null : s.optJSONArray("items");
        // A missing or empty list shows only the centred "empty" message under the header and
        // skips the grid.
        if (items == null || items.length() == 0) {
            String empty = s == null ? "" : s.optString("empty", "");
            TextPaint pm = paint(regular, 12, t.muted);
            drawRun(c, empty, pm, (w - pm.measureText(empty)) / 2, h / 2 + 20,
                    isRtl(empty));
            return bmp;
        }

        // 2-column × up-to-2-row grid.  Card height flexes to fill available height.
        float cardW = (w - PAD * 2 - GAP) / 2;
        // avail is what remains after the header band (12 + 32 + 12) and the bottom padding. At h
        // = 282 it is 214, so cardH = max(102, 102) = 102. DESIGN_H is exactly two design cards
        // plus padding and gap; taller canvases stretch the cards.
        float avail = h - (PAD + HEADER_H + PAD) - PAD;
        float cardH = Math.max(CARD_H, (avail - GAP) / 2);
        // Only the first four items are drawn. A non-object entry is skipped but still uses up its
        // grid slot.
        for (int i = 0; i < Math.min(4, items.length()); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it == null) continue;
            int col = i % 2, row = i / 2;
            // In RTL the columns mirror, so item 0 sits in the right-hand column.
            float cx = fa ? w - PAD - cardW - col * (cardW + GAP) : PAD + col * (cardW + GAP);
            float cy = PAD + HEADER_H + PAD + row * (cardH + GAP);
            drawCard(ctx, c, new RectF(cx, cy, cx + cardW, cy + cardH), it, t, fa);
        }
        return bmp;
    }

    private static void drawCard(Context ctx, Canvas c, RectF r, JSONObject it, Theme t,
                                 boolean fa) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(t.card);
        c.drawRoundRect(r, 16, 16, p);
        stroke(c, r, 16, t.border);

        // vertically centre the fixed-height content in the (possibly taller) card
        float inY = Math.max(0, (r.height() - CARD_H) / 2);
        RectF in = new RectF(r.left, r.top + inY, r.right, r.top + inY + CARD_H);

        float dir = fa ? -1 : 1;              // flow direction for this card
        float lead = fa ? in.right - 10 : in.left + 10;   // leading edge
        float top = in.top + 10;

        // logo at the leading edge
        drawIcon(c, new RectF(fa ? lead - 28 : lead, top + 2.5f,
                        fa ? lead : lead + 28, top + 30.5f), it, t);

        float textX = lead + 36 * dir;        // text starts after the logo
        // Inner width minus 10 padding on each side, the 28 logo and an 8 gap.
        float textW = in.width() - 20 - 28 - 8;
        TextPaint name = paint(medium, 12, t.foreground);
        TextPaint sub = paint(regular, 11, t.muted);
        drawClipped(c, it.optString("name", ""), name, textX, top + 14, textW, fa);
        drawClipped(c, it.optString("sub", ""), sub, textX, top + 30, textW, fa);

        // amount (price number + unit) at the trailing edge
        float trail = fa ? in.left + 10 : in.right - 10;
        // "amount" wins; "price" is used only when "amount" is absent.
        String val = it.optString("amount", it.optString("price", ""));
        String unit = it.optString("unit", "");
        // The amount baseline is 56 below the content top, clear of the two text lines at +14 and
        // +30.
        float base = top + 33 + 8 + 15;
        TextPaint pval = paint(bold, 14, t.foreground);
        TextPaint punit = paint(regular, 9.099999f, t.foreground);
        float vw = pval.measureText(val);
        float uw = unit.isEmpty() ? 0 : punit.measureText(unit);
        float total = vw + (unit.isEmpty() ? 0 : 4) + uw;
        if (fa) {   // RTL: number first, unit after, right-aligned
            // In RTL the unit sits on the left at trail and the number is pushed right by the unit
            // width + 4, so the pair ends flush with trail + total.
            drawRun(c, val, pval, trail + total - vw, base, isRtl(val));
            if (uw > 0) drawRun(c, unit, punit, trail, base, true);
        } else {    // LTR: number then unit, left-to-right
            float left = trail - total;
            drawRun(c, val, pval, left, base, false);
            if (uw > 0) drawRun(c, unit, punit, left + vw + 4, base, false);
        }

        // change pill below the amount at the trailing edge — semantic colour,
        // tint = 15% fill.
        String chg = it.optString("change", "");
        if (!chg.isEmpty()) {
            // Only a negative "dir" uses the destructive colour; 0, a missing value and positive
            // values all use success.
            int tint = it.optInt("dir", 0) < 0 ? t.destructive : t.success;
            TextPaint cp = paint(medium, 11, tint);
            float cw = cp.measureText(chg) + 16, ch = 20, cy = base + 5;
            float cx = fa ? trail : trail - cw;
            RectF pill = new RectF(cx, cy, cx + cw, cy + ch);
            // 38/255 ≈ 15% alpha over the semantic colour.
            p.setColor(Color.argb(38, Color.red(tint), Color.green(tint), Color.blue(tint)));
            c.drawRoundRect(pill, 10, 10, p);
            // always drawn as a left-to-right run
            drawRun(c, chg, cp, pill.left + 8, cy + 14.5f, false);
        }
    }

    private static void drawIcon(Canvas c, RectF r, JSONObject it, Theme t) {
        String b64 = it.optString("icon", "");
        Bitmap logo = null;
        if (!b64.isEmpty()) {
            try {
                byte[] data = Base64.decode(b64, Base64.DEFAULT);
                // Bad Base64 throws and is swallowed; undecodable image bytes give null. Either
                // way the letter circle is drawn instead.
                logo = BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (Exception ignored) { }
        }
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        if (logo != null) {
            c.drawBitmap(logo, null, r, p);
        } else {
            // no logo → coloured circle with the name's first letter
            p.setColor(t.border);
            c.drawCircle(r.centerX(), r.centerY(), r.width() / 2, p);
            String name = it.optString("name", "?");
            // Takes one UTF-16 unit, so a surrogate-pair first character yields half a pair.
            String letter = name.isEmpty() ? "?" : name.substring(0, 1);
            TextPaint pl = paint(bold, 12, t.foreground);
            float lw = pl.measureText(letter);
            drawRun(c, letter, pl, r.centerX() - lw / 2, r.centerY() + 4.5f, isRtl(letter));
        }
    }

    // ── helpers ──
    static TextPaint paint(Typeface tf, float sp, int color) {
        TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        tp.setTypeface(tf);
        tp.setTextSize(sp);         // sp == dp here (no font scaling on this path)
        tp.setColor(color);
        return tp;
    }

    /** First strong-direction character: Arabic/RTL letters → true. */
    private static boolean isRtl(String s) {
        for (int i = 0; i < s.length(); i++) {
            // The first strong character decides. A string with only digits or punctuation counts
            // as LTR.
            byte d = Character.getDirectionality(s.charAt(i));
            if (d == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                    || d == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) return true;
            if (d == Character.DIRECTIONALITY_LEFT_TO_RIGHT) return false;
        }
        return false;
    }

    /**
     * Draws one run of text.  RTL runs use drawText; all others are drawn with
     * drawTextRun in a left-to-right context.
     */
    private static void drawRun(Canvas c, String s, TextPaint p, float x, float y, boolean rtl) {
        if (s == null || s.isEmpty()) return;
        // drawText applies its own bidi reordering. drawTextRun with isRtl false forces a
        // left-to-right context, keeping numbers and signs in stored order.
        if (rtl) { c.drawText(s, x, y, p); return; }
        c.drawTextRun(s, 0, s.length(), 0, s.length(), x, y, false, p);
    }

    static float drawText(Canvas c, String s, TextPaint p, float x, float y, boolean rtl,
                          float maxW) {
        if (s == null || s.isEmpty()) return x;
        s = TextUtils.ellipsize(s, p, maxW, TextUtils.TruncateAt.END).toString();
        float w = p.measureText(s);
        float left = rtl ? x - w : x;
        drawRun(c, s, p, left, y, isRtl(s) || rtl);
        // Returns the far edge in the flow direction, so a caller can place the next run after it.
        return rtl ? left : left + w;
    }

    /** Single-line ellipsized draw inside maxW at x (leading edge). */
    static void drawClipped(Canvas c, String s, TextPaint p, float leadX, float y,
                            float maxW, boolean rtl) {
        if (s == null || s.isEmpty()) return;
        String t = TextUtils.ellipsize(s, p, maxW, TextUtils.TruncateAt.END).toString();
        float w = p.measureText(t);
        drawRun(c, t, p, rtl ? leadX - w : leadX, y, isRtl(t));
    }

    static void stroke(Canvas c, RectF r, float rad, int color) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(hairline);     // at least one physical pixel
        p.setColor(color);
        c.drawRoundRect(r, rad, rad, p);
    }

    private static void drawStar(Canvas c, float cx, float cy, float outer, int color) {
        float inner = outer * 0.42f;
        Path path = new Path();
        for (int i = 0; i < 10; i++) {
            // Starts at the top (−90°) and steps 36°, alternating outer and inner radius across 10
            // vertices to make a five-point star.
            double a = -Math.PI / 2 + i * Math.PI / 5;
            float rr = (i % 2 == 0) ? outer : inner;
            float x = cx + (float) Math.cos(a) * rr, y = cy + (float) Math.sin(a) * rr;
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        path.close();
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setStrokeJoin(Paint.Join.ROUND);
        c.drawPath(path, p);
    }

    /** Loads the Vazirmatn typefaces from assets once. */
    static synchronized void fonts(Context ctx) {
        // synchronized, so concurrent renders load the fonts only once; regular stands in for all
        // three.
        if (regular != null) return;
        try {
            AssetManager am = ctx.getAssets();
            regular = Typeface.createFromAsset(am, "fonts/Vazirmatn-Regular.ttf");
            medium = Typeface.createFromAsset(am, "fonts/Vazirmatn-Medium.ttf");
            bold = Typeface.createFromAsset(am, "fonts/Vazirmatn-Bold.ttf");
        } catch (Exception e) {
            // fall back rather than crash the widget
            regular = Typeface.DEFAULT; medium = Typeface.DEFAULT; bold = Typeface.DEFAULT_BOLD;
        }
    }

    /** Resolved palette. */
    static final class Theme {
        final int background, card, border, foreground, muted, success, destructive;
        Theme(boolean dark) {
            if (dark) {
                background = Color.parseColor("#0B1020"); card = Color.parseColor("#0F172A");
                border = Color.parseColor("#1F2937"); foreground = Color.WHITE;
                muted = Color.parseColor("#94A3B8"); success = Color.parseColor("#68C587");
                destructive = Color.parseColor("#F04447");
            } else {
                background = Color.parseColor("#EFF4FE"); card = Color.WHITE;
                border = Color.parseColor("#E1E6E9"); foreground = Color.parseColor("#1E1F4B");
                muted = Color.parseColor("#787A8D"); success = Color.parseColor("#3AA860");
                destructive = Color.parseColor("#EE0004");
            }
        }
    }
}
