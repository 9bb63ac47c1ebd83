/*
 * Static image helpers for the carousel code. saveBitmap writes a PNG by name into one private app
 * folder and returns that folder's path, which loadBitmap later takes together with the same name.
 * The remaining helpers turn drawables into bitmaps and fetch the app's default small and large
 * icons through Utils.
 */
package in.netcore.smartechfcm.carousel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import in.netcore.smartechfcm.util.Utils;
import in.netcore.smartechfcm.logger.NCLogger;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Bitmap helpers of the carousel: scaling, saving and loading its images, and its default icons.
 */
class BitmapUtils {

    private static final String TAG = BitmapUtils.class.getSimpleName();

    /**
     * The largest power of two that keeps both sides at or above the requested size; at least 1.
     */
    static int calculateSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        // Example: a 1000x800 image for a 300x200 target gives 2, since 500x400 still fits; it
        // stops before 4 because 250 is below 300.
        while (width / (sampleSize * 2) >= reqWidth && height / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * Saves the bitmap as a PNG named name in the app's carousel folder, and returns that folder's
     * path, or null when saving failed.
     */
    static String saveBitmap(Context context, Bitmap bitmap, String name) {
        File directory = context.getDir("carousel", Context.MODE_PRIVATE);
        // A file of the same name is overwritten. try-with-resources closes the stream even when
        // compress throws.
        try (FileOutputStream out = new FileOutputStream(new File(directory, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            // The folder is returned, not the file, so loadBitmap needs the name again.
            return directory.getAbsolutePath();
        } catch (Exception e) {
            NCLogger.e(TAG, Utils.getStackTrace(e));
            return null;
        }
    }

    /**
     * Loads the image saveBitmap stored under name in the folder at location, or null.
     */
    static Bitmap loadBitmap(String location, String name) {
        return BitmapFactory.decodeFile(new File(location, name).getAbsolutePath());
    }

    static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            // The drawable's own bitmap is returned without copying, so the caller shares it with
            // the drawable.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A drawable with no intrinsic size reports -1, so each side is raised to at least 1
        // pixel; createBitmap rejects sizes of zero or less.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1),
                Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The small notification icon the app names in its meta-data, else its app icon; -1 when it has
     * neither.
     */
    static int getDefaultSmallIconResId(Context context) {
        int resId = Utils.getSmallIconId(context);
        // Any result of 0 or below is folded into the single value -1.
        return resId > 0 ? resId : -1;
    }

    static Bitmap getDefaultLargeIcon(Context context) {
        return Utils.getLargeIconBitmap(context);
    }
}
