/*
 * Static helper that hands a MediaDataSource to a MediaMetadataRetriever, an overload available
 * from API level 23.
 */
package com.norterio.drivosdk;

import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;

public abstract class MediaRetrieverHelper {
    public static void setDataSource(MediaMetadataRetriever mediaMetadataRetriever, MediaDataSource mediaDataSource) {
        mediaMetadataRetriever.setDataSource(mediaDataSource);
    }
}
