package com.duowan.mobile.media;

/**
 * One audio player's figures in a MediaStatsItem; printLog names none of them.
 */
public class AudioPlayerStatsItem {
}
