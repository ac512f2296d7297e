package com.ts.lib.common.model;

/**
 * Information about the video being played.
 */
public class VideoInfo {
}
