/*
 * An empty, deprecated, package-private class with no members.
 */
package com.ts.lib.player;

@Deprecated
final class TsMediaPlayer {
}
