/*
 * Callback that receives each data string passed on by Notification.sendData.
 */
package in.netcore.smartechfcm;

public interface Push {

    void onDataReceived(String data);

}
