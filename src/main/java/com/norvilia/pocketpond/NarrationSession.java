/*
 * Records whether the welcome clip has started; after that, automaticAllowed refuses it but still
 * allows every other clip.
 */
package com.norvilia.pocketpond;

/** Lets the welcome clip play automatically only once. */
final class NarrationSession {
  private boolean welcomed;

  boolean automaticAllowed(String clipId) {
    return !"welcome".equals(clipId) || !welcomed;
  }

  void started(String clipId) {
    if ("welcome".equals(clipId)) welcomed = true;
  }
}
