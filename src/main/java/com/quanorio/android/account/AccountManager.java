/*
 * Keeps one shared account record (uid, cid, cok, ply), written by native code through the update
 * methods and by web pages through three bridge objects marked @JavascriptInterface. Each bridge
 * call changes the shared AccountInfo first and then, if one is registered, tells the single
 * UpdateListener which field changed. The Play bridge also drives MainActivity's player, so its
 * calls need MainActivity.get() to return a live activity.
 */
package com.quanorio.android.account;

import android.webkit.JavascriptInterface;

import com.quanorio.android.MainActivity;
import com.quanorio.android.utils.Log;

public class AccountManager {

    private static final String TAG = "AccountManager";

    /**
     * Holder idiom: INSTANCE is built on the first call to get(), and JVM class initialisation
     * runs that construction once.
     */
    private static class Holder {
        static final AccountManager INSTANCE = new AccountManager();
    }

    public static AccountManager get() {
        return AccountManager.Holder.INSTANCE;
    }

    /**
     * One slot only; registering another listener replaces this one, and every bridge method
     * null-checks it.
     */
    private UpdateListener mListener;

    private AccountManager() {
        mDefault = new AccountInfo();
    }

    /**
     * getDefaultAccount returns this same object, which is changed in place, so callers see later
     * updates rather than a snapshot.
     */
    private AccountInfo mDefault;

    public void updateDefaultUid(String uid) {
        mDefault.uid = uid;
    }

    public void updateDefaultCok(String cok) {
        mDefault.cok = cok;
    }
    public void updatePlyStauts(String ply)
    {
        mDefault.ply=ply;
    }
    public void updateDefaultCid(String cid) {
        mDefault.cid = cid;
    }

    public AccountInfo getDefaultAccount() {
        return mDefault;
    }

    /**
     * Every field starts as null until its update method or bridge call runs.
     */
    public static class AccountInfo {

        String uid;

        String cid;

        String cok;

        String ply;

        public String getUid() {
            return uid;
        }

        public String getCid() {
            return cid;
        }

        public String getCok() {
            return cok;
        }
        public String getPly(){return ply;}
    }

    /**
     * Inner class, so it writes the singleton's mDefault; the private constructor leaves
     * generateJavascriptStub as the only way to get one.
     */
    public class Stub {

        private Stub() {
        }

        @JavascriptInterface
        public void updateUid(String uid) {
            if (Log.DEBUG)
                Log.i(TAG, "[JavascriptStub] updateUid() : " + uid);

            mDefault.uid = uid;
            if (mListener != null) {
                mListener.onUpdate(UpdateListener.TYPE_UID, uid);
            }
        }

    }

    public class UpTo
    {
        private UpTo() {
        }

        @JavascriptInterface
        public void updateToken(String cok) {
            if (Log.DEBUG)
                Log.i(TAG, "[JavascriptStub] updateToken() : " + cok);

            mDefault.cok = cok;
            if (mListener != null) {
                mListener.onUpdate(UpdateListener.TYPE_COK, cok);
            }
        }
    }
    public class Play
    {
        private Play() {
        }

        @JavascriptInterface
        public void startPlay(String path) {
            if (Log.DEBUG)
                Log.i(TAG, "[JavascriptStub] startPlay() : " + path);

            Log.i(TAG,"play path = "+path);
            // The listener receives the path, not this status string.
            mDefault.ply="playing";
            MainActivity.get().playRTMP(path);
            if (mListener != null) {

                mListener.onUpdate(UpdateListener.TYPE_PLY, path );
            }
        }
        @JavascriptInterface
        public  void endPlay(){
            if (Log.DEBUG) {
                Log.i(TAG, "[JavascriptStub] endPlay()");
            }
            mDefault.ply="stop";
            MainActivity.get().endPlay();
            if (mListener != null) {

                // The listener gets "ending" while the stored status is "stop".
                mListener.onUpdate(UpdateListener.TYPE_PLY, "ending" );
            }

        }
    }
    public Stub generateJavascriptStub() {
        return new Stub();
    }
    public UpTo generateJavascriptUpTo() {
        return new UpTo();
    }

    public Play generateJavascriptPlay() {
        return new Play();
    }

    public void registerUpdateListener(UpdateListener l) {
        mListener = l;
    }

    public void unregisterUpdateListener() {
        mListener = null;
    }

    public interface UpdateListener {
        int TYPE_UID = 0;
        int TYPE_CID = 1;
        int TYPE_COK = 2;
        int TYPE_PLY = 3;

        void onUpdate(int type, String value);
    }

}
