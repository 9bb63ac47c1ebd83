/*
 * Unpacks a carousel click broadcast into an action id and the parcelled CarouselState, then
 * forwards both to the shared CarouselNotification instance. Any failure, such as missing extras,
 * is only logged.
 */
package in.netcore.smartechfcm.carousel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import in.netcore.smartechfcm.util.Utils;
import in.netcore.smartechfcm.logger.NCLogger;

/**
 * Receives the clicks on a carousel notification (arrows, item, body) and hands them, with the
 * carousel's state, to CarouselNotification.
 */
public class CarouselEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            // The class loader must be set before getParcelable, or rebuilding the app's
            // CarouselState class from the bundle can fail.
            extras.setClassLoader(CarouselState.class.getClassLoader());
            int actionId = extras.getInt("carouselItemClicked");
            CarouselState state = extras.getParcelable("in.netcore.smartechfcm.CAROUSEL_SET_UP_KEY");
            CarouselNotification.getInstance(context).handleAction(actionId, state);
        } catch (Exception e) {
            NCLogger.e(CarouselEventReceiver.class.getSimpleName(), Utils.getStackTrace(e));
        }
    }
}
