/*
 * Downloads the images of a list of carousel items one at a time, in list order, skipping items
 * whose image URL is empty. Each image is saved as a downscaled bitmap file, and its path and name
 * are written back onto the item. start begins with the first item that has a URL, and each
 * download runs as an AsyncTask on the shared thread pool. Both outcomes go to resultListener,
 * which calls loadNext to start the next item and count down remaining; the OnFinishedListener
 * fires once that count drops below one. Only one download is in flight while the chain runs, so
 * currentItem and currentIndex describe that download.
 */
package in.netcore.smartechfcm.carousel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import in.netcore.smartechfcm.util.Utils;
import in.netcore.smartechfcm.logger.NCLogger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

class CarouselLoader {

    private final String logTag = getClass().getSimpleName();

    private ArrayList<CarouselItem> items;
    /**
     * The item whose image is downloading; deliverResult writes the saved path and name onto it
     * when its task ends.
     */
    private CarouselItem currentItem;
    private Context context;
    private OnFinishedListener listener;
    /**
     * Lowered by one in loadNext for each finished download; onFinished fires once it falls below
     * one.
     */
    private int remaining;
    /**
     * Position of the item being loaded, kept per loader.
     */
    private int currentIndex = 0;

    CarouselLoader(Context context, ArrayList<CarouselItem> items, int remaining, @NonNull OnFinishedListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
        this.remaining = remaining;
    }

    /**
     * Success and failure both advance to the next item, so a bad image does not stop the
     * remaining items from loading.
     */
    private ResultListener resultListener = new ResultListener() {
        @Override
        public void onSuccess(String filepath) {
            loadNext();
        }

        @Override
        public void onError(CarouselException e) {
            loadNext();
        }
    };

    // Starts the download of the next item with an image URL and reports completion once no downloads remain.
    private void loadNext() {
        // Scans only past currentIndex, so no item is downloaded twice; if no later item has a
        // URL, no new download starts and only the count below changes.
        for (int i = currentIndex + 1; i < items.size(); i++) {
            if (!TextUtils.isEmpty(items.get(i).getImageUrl())) {
                currentIndex = i;
                currentItem = items.get(i);
                downloadImage(currentItem.getImageUrl());
                break;
            }
        }
        // Example with remaining 3 and three items with URLs: item 0 finishes, item 1 starts and
        // remaining becomes 2; item 1 finishes, item 2 starts, 1; item 2 finishes, nothing is left
        // to start, 0, and onFinished fires.
        remaining--;

        if (remaining < 1 || currentIndex > items.size() - 1) {
            listener.onFinished();
        }
    }

    void start() {
        // With a null or empty list no download starts, and since loadNext is reached only through
        // download results, onFinished is not called either.
        if (items == null || items.size() < 1) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!TextUtils.isEmpty(items.get(i).getImageUrl())) {
                currentIndex = i;
                currentItem = items.get(i);
                downloadImage(currentItem.getImageUrl());
                break;
            }
        }
    }

    private void downloadImage(@NonNull final String imageUrl) {
        // executeOnExecutor runs the task on the shared thread pool rather than the default serial
        // executor; doInBackground runs there, while onPostExecute or onCancelled runs on the main
        // thread.
        new AsyncTask<Void, Integer, String>() {
            private CarouselException exception;
            private long now;

            // Reached instead of onPostExecute when the catch below cancels the task, so a failure
            // thrown during the download is reported here with code -1.
            @Override
            protected void onCancelled() {
                resultListener.onError(exception);
            }

            @Override
            protected String doInBackground(Void... voids) {
                // This one timestamp names both the saved file and the item's image name, so the
                // two match.
                now = System.currentTimeMillis();
                HttpURLConnection connection = null;
                InputStream inputStream = null;
                ByteArrayOutputStream baos = null;
                String path = null;
                try {
                    URL url = new URL(imageUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    inputStream = connection.getInputStream();
                    Bitmap image = BitmapFactory.decodeStream(inputStream);
                    // decodeStream returns null for data it cannot decode; path then stays null
                    // and deliverResult reports error code 1.
                    if (image != null) {
                        // Downscale the image so that it fits roughly into 250x250 before saving it
                        int inSampleSize = BitmapUtils.calculateSampleSize(image.getWidth(), image.getHeight(), 250, 250);
                        // Example: a 1000x800 image with a sample size of 4 becomes 250x200;
                        // integer division drops any remainder.
                        image = Bitmap.createScaledBitmap(image, image.getWidth() / inSampleSize, image.getHeight() / inSampleSize, false);
                        path = BitmapUtils.saveBitmap(context, image, "carouselImage" + now);
                    }
                } catch (Throwable e) {
                    // Only a task not yet cancelled records the error; cancel(true) then routes
                    // the result to onCancelled instead of onPostExecute.
                    if (!isCancelled()) {
                        exception = new CarouselException(e).setCode(-1);
                        cancel(true);
                    }
                } finally {
                    // Cleanup runs on success and failure alike; a failure while closing is only
                    // logged and leaves the returned path unchanged.
                    try {
                        if (connection != null) {
                            connection.disconnect();
                        }
                        if (baos != null) {
                            baos.flush();
                            baos.close();
                        }
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (Exception e) {
                        NCLogger.e(logTag, Utils.getStackTrace(e));
                    }
                }

                return path;
            }

            @Override
            protected void onPostExecute(String string) {
                deliverResult(string);
            }

            // Runs on the main thread; because the next download starts only after this result is
            // delivered, currentItem still refers to the item this task fetched.
            private void deliverResult(String path) {
                if (path == null) {
                    NCLogger.w(logTag, " factory returned a null result");
                    resultListener.onError(new CarouselException("downloaded file could not be decoded as bitmap").setCode(1));
                } else {
                    if (currentItem != null) {
                        currentItem.setImagePath(path);
                    }
                    currentItem.setImageName("carouselImage" + now);
                    resultListener.onSuccess(path);
                }
                System.gc();
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public interface ResultListener {
        void onSuccess(String filepath);

        void onError(CarouselException e);
    }

    public interface OnFinishedListener {
        void onFinished();
    }

    /**
     * Error handed to onError; its code is -1 for a thrown failure and 1 for an image that could
     * not be decoded, and it stays 0 when only a constructor has run.
     */
    public static final class CarouselException extends Throwable {
        private int code;

        CarouselException(@NonNull String message) {
            super(message);
        }

        CarouselException(@NonNull Throwable e) {
            // Copies the message, cause and stack trace of e instead of keeping e itself as the
            // cause.
            super(e.getMessage(), e.getCause());
            setStackTrace(e.getStackTrace());
        }

        /**
         * Returns this so the code can be set in the same expression that builds the exception.
         */
        CarouselException setCode(int code) {
            this.code = code;
            return this;
        }
    }
}
