package in.netcore.smartechfcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseInstanceIDService extends FirebaseInstanceIdService {

    /**
     * Called if InstanceID token is updated. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */

    @Override
    public void onTokenRefresh() {
        // The token is read from FirebaseInstanceId rather than passed in, and is then handed to
        // TokenManager with the application context.
        super.onTokenRefresh();

        Log.d("Netcore FCM Service","Token : " +  FirebaseInstanceId.getInstance().getToken());
        //Then pass the refreshed token on
        TokenManager.sendToken(getApplicationContext(), FirebaseInstanceId.getInstance().getToken());
    }
}
