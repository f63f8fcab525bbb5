/*
 * Wraps CurioClient for analytics. sendEvent records an action and label, then sends the user's
 * MSISDN and subscription status as user tags, read from the AppRbt application. The rbt-info
 * methods turn a tone's fields into a map of tag names to values. sendUserTag forwards a map the
 * caller builds. Each tag send passes a listener whose callbacks are empty, so results and status
 * codes are ignored.
 */
package com.talleria.rbtpicker.util;

import android.app.Activity;
import android.content.Context;

import com.talleria.rbtpicker.AppRbt;
import com.talleria.rbtpicker.model.Rbt;
import com.sysabex.curio.CurioClient;
import com.sysabex.curio.IUserTagsResponseListener;

import java.util.HashMap;
import java.util.Map;

public class CurioUtils {

    /*
     * CURIO USER TAGS STARTS
     */
    public static final String USER_TAG_SEARCH = "search";

    private static final String USER_TAG_MSISDN = "msisdn";
    private static final String USER_TAG_SUBS_STATUS = "subs_status";


    private static final String USER_TAG_RBT_INFO_LIST_NAME = "listName";
    private static final String USER_TAG_RBT_INFO_TONE_NAME = "toneName";
    private static final String USER_TAG_RBT_INFO_SINGER_NAME = "singerName";
    private static final String USER_TAG_RBT_INFO_ALBUM_ID = "albumId";
    private static final String USER_TAG_RBT_INFO_TONE_ID = "toneId";
    private static final String USER_TAG_RBT_INFO_PERSON_ID = "personID";
    private static final String USER_TAG_RBT_INFO_UPLOAD_TYPE = "uploadType";

    /**
     * The activity's Application must be an AppRbt, or the casts below fail.
     */
    public static void sendEvent(Activity activity, String action, String label) {
        CurioClient.getInstance(activity).sendEvent(action, label);

        // Set the user msisdn and subscription status tags
        Map<String, String> map_user_tag = new HashMap<String, String>();
        map_user_tag.put(CurioUtils.USER_TAG_MSISDN, ((AppRbt) activity.getApplication()).knownMsisdn);
        // String concatenation turns the status into text whatever its type.
        map_user_tag.put(CurioUtils.USER_TAG_SUBS_STATUS, "" + ((AppRbt) activity.getApplication()).getSubStatus());

        // Every event also resends these two tags.
        CurioClient.getInstance(activity).sendUserTags(map_user_tag, new IUserTagsResponseListener() {

            @Override
            public void onSendUserTagsResponse(boolean isSuccessful, int statusCode) {
            }

            @Override
            public void onGetUserTagsResponse(Map<String, String> tagMap, int statusCode) {

            }
        });
    }

    public static void sendRbtInfoUserTag(Context context, Rbt tone, String listName) {

        // With a null context or tone, only an error is logged and nothing is sent. A null albumId
        // or uploadType is sent as an empty string, while the other fields pass through as they
        // are.
        if (context != null && tone != null) {
            // log it to curio
            sendRbtInfoUserTag(context, tone.toneName, tone.singerName, tone.albumId != null ? tone.albumId.toString() : "", tone.toneId,
                    tone.personID, tone.uploadType != null ? tone.uploadType.toString() : "", listName);
        } else {
            RDALogger.error("context: " + context + ", tone: " + tone);
        }
    }


    /**
     * Each argument is stored under its own tag key. Null values go into the map unchanged.
     */
    public static void sendRbtInfoUserTag(Context context, String toneName, String singerName, String albumId, String toneID, String personID, String
            uploadType, String listName) {

        Map<String, String> map_user_tag = new HashMap<String, String>();

        map_user_tag.put(CurioUtils.USER_TAG_RBT_INFO_LIST_NAME, listName);

        map_user_tag.put(CurioUtils.USER_TAG_RBT_INFO_TONE_NAME, toneName);

        map_user_tag.put(CurioUtils.USER_TAG_RBT_INFO_SINGER_NAME, singerName);

        map_user_tag.put(CurioUtils.USER_TAG_RBT_INFO_ALBUM_ID, albumId);

        map_user_tag.put(CurioUtils.USER_TAG_RBT_INFO_TONE_ID, toneID);

        map_user_tag.put(CurioUtils.USER_TAG_RBT_INFO_PERSON_ID, personID);

        map_user_tag.put(CurioUtils.USER_TAG_RBT_INFO_UPLOAD_TYPE, uploadType);

        CurioClient.getInstance(context).sendUserTags(map_user_tag, new IUserTagsResponseListener() {
            @Override
            public void onSendUserTagsResponse(boolean isSuccessful, int statusCode) {
            }

            @Override
            public void onGetUserTagsResponse(Map<String, String> tagMap, int statusCode) {

            }
        });

    }

    public static void sendUserTag(Context context, Map<String, String> userTag) {

        // Sends the caller's map as given, with no added tags.
        CurioClient.getInstance(context).sendUserTags(userTag, new IUserTagsResponseListener() {
            @Override
            public void onSendUserTagsResponse(boolean isSuccessful, int statusCode) {
            }

            @Override
            public void onGetUserTagsResponse(Map<String, String> tagMap, int statusCode) {

            }
        });

    }
}
