/*
 * Recognises links that carry the override prefix and turns them into an action plus string
 * parameters. checkUrl maps the word between the prefix and the first '?' to an Action, ignoring
 * case. parseUrl reads the query after the prefix into a Bundle holding only the known keys. Each
 * method searches for the prefix itself, so neither depends on a call to the other, and the prefix
 * may sit anywhere in the string.
 */
package com.quanorio.android.service;

import android.net.Uri;
import android.os.Bundle;

import java.util.Iterator;
import java.util.Set;

public class OverrideAction {

    private static final String TAG = "OverrideAction";

    private static final String OVERRIDE_PREFIX = "quanorio-android:";
    private static final int OVERRIDE_PREFIX_LEN = OVERRIDE_PREFIX.length();

    private static final String ACTION_RECOMMEND = "recommend";
    private static final String ACTION_SHARE = "shareOrder";
    private static final String ACTION_CALL = "call";
    private static final String ACTION_PLAY = "playVideo";
    private static final String ACTION_GO_TO_URL = "GoToUrl";

    public static final String KEY_TITLE = "title";
    public static final String KEY_DESC = "desc";
    public static final String KEY_IMGE = "imgUrl";
    public static final String KEY_LINK = "link";
    public static final String KEY_PHONE = "phone";
    public static final String KEY_VIDEO = "video";
    public static final String KEY_URL   = "Url";


    public enum Action {
        NONE,
        RECOMMEND,
        SHARE,
        CALL,
        PLAY,
        GO_TO_URL
    }

    /**
     * Returns NONE when the prefix is missing, when no '?' follows it, or when the action is empty
     * or unknown. Example: "quanorio-android:CALL?phone=1" is cut to "CALL?phone=1". The '?' sits
     * at index 4, so the action is "CALL", which matches "call" ignoring case and gives CALL.
     */
    public static Action checkUrl(String urlString) {
        int index = urlString.indexOf(OVERRIDE_PREFIX);
        if (index >= 0) {
            urlString = urlString.substring(index + OVERRIDE_PREFIX_LEN);
            index = urlString.indexOf('?');
            // Requiring index > 0 rather than >= 0 rejects an empty action such as "?phone=1".
            if (index > 0) {
                String action = urlString.substring(0, index);

                if (ACTION_SHARE.equalsIgnoreCase(action)) {
                    return Action.SHARE;
                } else
                if (ACTION_CALL.equalsIgnoreCase(action)) {
                    return Action.CALL;
                } else
                if (ACTION_PLAY.equalsIgnoreCase(action)) {
                    return Action.PLAY;
                } else
                if (ACTION_RECOMMEND.equalsIgnoreCase(action)) {
                    return Action.RECOMMEND;
                } else
                if (ACTION_GO_TO_URL.equalsIgnoreCase(action)) {
                    return Action.GO_TO_URL;
                }
            }
        }

        return Action.NONE;
    }

    /**
     * Returns null when the prefix is absent, and an empty Bundle when no known key is present.
     * For "quanorio-android:call?phone=123&x=1" the query names are phone and x; x is dropped,
     * leaving phone=123.
     */
    public static Bundle parseUrl(String urlString) {
        Bundle param = null;

        int index = urlString.indexOf(OVERRIDE_PREFIX);
        if (index >= 0) {
            urlString = urlString.substring(index + OVERRIDE_PREFIX_LEN);

            // The action as the authority of a hierarchical URI: parsed bare, the first ':' of a
            // value such as Url=file:///... would be taken for the end of a scheme.
            Uri uri = Uri.parse(OVERRIDE_PREFIX + "//" + urlString);

            param = new Bundle();

            // Only known keys are copied into the result.
            Set<String> names = uri.getQueryParameterNames();
            Iterator<String> iter = names.iterator();
            while (iter.hasNext()) {
                String name = iter.next();
                if (!KEY_TITLE.equalsIgnoreCase(name)
                        && !KEY_DESC.equalsIgnoreCase(name)
                        && !KEY_IMGE.equalsIgnoreCase(name)
                        && !KEY_LINK.equalsIgnoreCase(name)
                        && !KEY_PHONE.equalsIgnoreCase(name)
                        && !KEY_VIDEO.equalsIgnoreCase(name)
                        && !KEY_URL.equalsIgnoreCase(name)
                        ) {
                    continue;
                }
                // The key keeps the spelling found in the link, so "PHONE=1" is stored under
                // "PHONE", not under KEY_PHONE. getQueryParameter gives the decoded first value
                // when a name repeats.
                param.putString(name, uri.getQueryParameter(name));
            }
        }

        return param;
    }

}
