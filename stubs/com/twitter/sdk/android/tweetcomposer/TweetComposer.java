// Stand-in for Twitter's TweetComposer kit (com.twitter.sdk.android.tweetcomposer.TweetComposer),
// which no registry serves.
package com.twitter.sdk.android.tweetcomposer;

import io.fabric.sdk.android.Kit;

/**
 * Tweet composer kit; only handed to Fabric.with.
 */
public class TweetComposer extends Kit {
}
