/*
 * Wraps the shared PREFS_FILE preferences with typed getters and setters for the amplifier flag,
 * frequency, last fetch time, timings, job index and user opt-out. Setters use apply, so the disk
 * write is asynchronous but later getters on the same preferences see the new value at once.
 */
package in.netcore.smartechfcm;

import android.content.Context;
import android.content.SharedPreferences;

import in.netcore.smartechfcm.util.Utils;

public class SmtPreference {

    private SharedPreferences sharedPreferences;

    SmtPreference(Context context){
        sharedPreferences = context.getSharedPreferences(Prefs.PREFS_FILE, 0);
    }

    /**
     * 0 when unset; the flag and the frequency are both stored as ints.
     */
    public int getAmplifierFlag(){
        return sharedPreferences.getInt(Prefs.PREFS_PUSH_AMP_ENABLED, 0);
    }

    public void setAmplifierFlag(int paEnabled){
        sharedPreferences.edit().putInt(Prefs.PREFS_PUSH_AMP_ENABLED, paEnabled).apply();
    }

    public int getAmplifierFrequency(){
        return sharedPreferences.getInt(Prefs.PREFS_PUSH_AMP_FREQUENCY, 0);
    }

    public void setAmplifierFrequency(int paFrequency){
        sharedPreferences.edit().putInt(Prefs.PREFS_PUSH_AMP_FREQUENCY, paFrequency).apply();
    }

    /**
     * With nothing stored, this returns the current time in seconds, so a fresh install reads as
     * if it had fetched just now.
     */
    public long getLastFetchTS(){
        return sharedPreferences.getLong(Prefs.PREFS_PUSH_AMP_LTS, Utils.currentTimeMillis()/1000);
    }

    public void setLastFetchTS(long paLts){
        sharedPreferences.edit().putLong(Prefs.PREFS_PUSH_AMP_LTS, paLts).apply();
    }

    /**
     * An empty string when nothing has been saved.
     */
    public String getTimings(){
        return sharedPreferences.getString(Prefs.PREFS_PUSH_AMP_TIMINGS, "");
    }

    public void setTimings(String paTimings){
        sharedPreferences.edit().putString(Prefs.PREFS_PUSH_AMP_TIMINGS, paTimings).apply();
    }

    public int getIndex(){
        return sharedPreferences.getInt(Prefs.PREFS_PUSH_AMP_JOB_INDEX, 0);
    }

    public void setIndex(int paIndex){
        sharedPreferences.edit().putInt(Prefs.PREFS_PUSH_AMP_JOB_INDEX, paIndex).apply();
    }

    public boolean getUserOptOut(){
        return sharedPreferences.getBoolean(Prefs.PREFS_USER_OPTOUT, false);
    }

    public void setUserOptOut(boolean userOptOut){
        sharedPreferences.edit().putBoolean(Prefs.PREFS_USER_OPTOUT, userOptOut).apply();
    }
}
