// Stand-in for the Curio analytics client's user-tag listener (com.sysabex.curio), which no
// registry serves.
package com.sysabex.curio;

import java.util.Map;

/**
 * Answer of {@link CurioClient#sendUserTags}.
 */
public interface IUserTagsResponseListener {

    void onSendUserTagsResponse(boolean isSuccessful, int statusCode);

    void onGetUserTagsResponse(Map<String, String> tagMap, int statusCode);
}
