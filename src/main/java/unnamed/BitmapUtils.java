package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public final class BitmapUtils {
    // Scales the bitmap down so its longer side is at most maxSide; a smaller one is kept as is.
    public static Bitmap downscaleToMax(Bitmap bitmap, int maxSide) {
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer <= maxSide) return bitmap;
        float scale = (float) maxSide / longer;
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        if (scaled != bitmap) bitmap.recycle();
        return scaled;
    }

    // Fills the w x h frame with the bitmap, centre-cropped so the aspect ratio is kept.
    public static void draw(Canvas canvas, Bitmap bitmap, int w, int h, Paint paint) {
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        float scale = Math.max((float) w / bw, (float) h / bh);
        int cropW = Math.round(w / scale);
        int cropH = Math.round(h / scale);
        int left = (bw - cropW) / 2;
        int top = (bh - cropH) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + cropW, top + cropH), new RectF(0, 0, w, h), paint);
    }
}
