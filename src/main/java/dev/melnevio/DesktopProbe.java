/*
 * Takes a small snapshot of the window area under a page-reported CSS rectangle and reports how
 * dark or transparent it is, along with platform and WebView diagnostics. Geometry is validated,
 * scaled from CSS units to window pixels and clipped to the visible part of the view. It is then
 * copied with PixelCopy into a 160 by 100 bitmap and sampled on five columns. The JSON result
 * reaches the caller through done: directly on early failures, otherwise from the copy callback on
 * the main looper, with a reason string when something fails.
 */
package dev.melnevio;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

final class DesktopProbe {
    interface Done {
        void complete(JSONObject result);
    }

    /**
     * Marks failure and hands the result to done; each caller returns right after, so done is not
     * called again.
     */
    private static void failed(JSONObject result, String reason, Done done) throws Exception {
        result.put("available", false);
        result.put("reason", reason);
        done.complete(result);
    }

    private static JSONArray rectangle(Rect value) {
        return new JSONArray().put(value.left).put(value.top).put(value.right).put(value.bottom);
    }

    static void capture(Activity activity, WebView web, JSONObject geometry, Done done) throws Exception {
        // Starts unavailable, so a copy that does not succeed leaves available false.
        JSONObject result = new JSONObject().put("available", false);
        result.put("sdk", Build.VERSION.SDK_INT);
        result.put("layer", web.getLayerType());
        result.put("hardwareWindow", web.isHardwareAccelerated());
        // The WebView package lookup is optional diagnostics, so its failure is ignored.
        try {
            PackageInfo webView = WebView.getCurrentWebViewPackage();
            if (webView != null) result.put("webview", webView.packageName + " " + webView.versionName);
        } catch (Exception ignored) {}
        double sourceW, sourceH, x, y, width, height;
        try {
            sourceW = geometry.getDouble("cssWidth");
            sourceH = geometry.getDouble("cssHeight");
            x = geometry.getDouble("x");
            y = geometry.getDouble("y");
            width = geometry.getDouble("width");
            height = geometry.getDouble("height");
        } catch (Exception exception) {
            failed(result, "invalid-geometry", done);
            return;
        }
        for (double value : new double[]{sourceW, sourceH, x, y, width, height})
            if (Double.isNaN(value) || Double.isInfinite(value)) {
                failed(result, "invalid-geometry", done);
                return;
            }
        // Allows one CSS unit of overhang on each side, e.g. x -0.5 passes but x -2 fails.
        if (sourceW <= 0 || sourceH <= 0 || width <= 0 || height <= 0
                || x < -1 || y < -1 || x + width > sourceW + 1 || y + height > sourceH + 1) {
            failed(result, "invalid-geometry", done);
            return;
        }
        int[] origin = new int[2];
        web.getLocationInWindow(origin);
        // Pixels per CSS unit over the padded content area: a 1080-pixel-wide view with no padding
        // and cssWidth 360 gives 3, so x 10 and width 100 span window x origin+30 to origin+330.
        double scaleX = (web.getWidth() - web.getPaddingLeft() - web.getPaddingRight()) / sourceW;
        double scaleY = (web.getHeight() - web.getPaddingTop() - web.getPaddingBottom()) / sourceH;
        Rect target = new Rect(
                (int) Math.round(origin[0] + web.getPaddingLeft() + x * scaleX),
                (int) Math.round(origin[1] + web.getPaddingTop() + y * scaleY),
                (int) Math.round(origin[0] + web.getPaddingLeft() + (x + width) * scaleX),
                (int) Math.round(origin[1] + web.getPaddingTop() + (y + height) * scaleY));
        // Recorded before clipping; sampledPixels below holds the clipped rectangle.
        result.put("requestedPixels", rectangle(target));
        // The view's content box, limited to the decor view's bounds.
        Rect visible = new Rect(
                Math.max(0, origin[0] + web.getPaddingLeft()),
                Math.max(0, origin[1] + web.getPaddingTop()),
                Math.min(activity.getWindow().getDecorView().getWidth(), origin[0] + web.getWidth() - web.getPaddingRight()),
                Math.min(activity.getWindow().getDecorView().getHeight(), origin[1] + web.getHeight() - web.getPaddingBottom()));
        // intersect clips target in place to the visible area and returns false when the two do
        // not overlap.
        if (target.width() <= 0 || target.height() <= 0 || !target.intersect(visible)) {
            failed(result, "outside-window", done);
            return;
        }
        result.put("sampledPixels", rectangle(target));
        Bitmap bitmap;
        try {
            // PixelCopy scales the source rectangle into this fixed 160 by 100 bitmap, whatever
            // the target's size.
            bitmap = Bitmap.createBitmap(160, 100, Bitmap.Config.ARGB_8888);
        } catch (Exception exception) {
            failed(result, "bitmap-allocation", done);
            return;
        }
        try {
            PixelCopy.request(activity.getWindow(), target, bitmap, copyResult -> {
                try {
                    result.put("pixelCopy", copyResult);
                    // Returning here still runs the finally block, which recycles the bitmap and
                    // completes with available false.
                    if (copyResult != PixelCopy.SUCCESS) {
                        result.put("reason", "pixel-copy-failed");
                        return;
                    }
                    JSONArray columns = new JSONArray();
                    // Five columns at the given percent of the width; with a 100-row bitmap the
                    // row percentages equal row indices.
                    for (int percent : new int[]{5, 50, 70, 90, 99}) {
                        int black = 0, transparent = 0;
                        for (int pointPercent : new int[]{10, 20, 40, 60, 80, 90}) {
                            // The column is percent*160/100 capped at 159, e.g. 5 gives 8, 50
                            // gives 80 and 99 gives 158.
                            int color = bitmap.getPixel(Math.min(159, percent * 160 / 100), pointPercent);
                            if (Color.alpha(color) == 0) transparent++;
                            // Non-transparent pixels with every channel at most 16 count as black;
                            // fully transparent ones count only toward transparent.
                            if (Color.alpha(color) > 0 && Color.red(color) <= 16
                                    && Color.green(color) <= 16 && Color.blue(color) <= 16) black++;
                        }
                        // Counts out of six samples become rounded percentages, e.g. 1 gives 17
                        // and 3 gives 50.
                        columns.put(new JSONObject().put("x", percent)
                                .put("black", Math.round(black * 100f / 6f))
                                .put("transparent", Math.round(transparent * 100f / 6f)));
                    }
                    result.put("columns", columns);
                    result.put("available", true);
                } catch (Exception ignored) {
                    try {
                        result.put("available", false);
                        result.put("reason", "pixel-sampling");
                    } catch (Exception ignoredAgain) {}
                } finally {
                    // Runs on every callback outcome, so the bitmap is freed and done is called
                    // once.
                    bitmap.recycle();
                    done.complete(result);
                }
            }, new Handler(Looper.getMainLooper()));
        } catch (Exception exception) {
            // If the request itself throws, the callback does not run, so the bitmap is freed and
            // the failure reported here.
            bitmap.recycle();
            failed(result, "pixel-copy-request", done);
        }
    }
}
