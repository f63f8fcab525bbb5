// Stand-in for Fabric's kit base type (io.fabric.sdk.android.Kit), which no registry serves.
package io.fabric.sdk.android;

/**
 * Common type of the kits handed to {@link Fabric#with}. Carries nothing; Crashlytics and
 * TweetComposer extend it.
 */
public abstract class Kit {
}
