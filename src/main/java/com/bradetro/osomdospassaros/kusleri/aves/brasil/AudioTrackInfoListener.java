/*
 * A TrackInfoCallback that, on receiving track info, closes dialogs on the given Audio154706,
 * fills its download fields from the AudioItem and the info, and then calls updateAudioUri,
 * refreshView and showDialog(2).
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class AudioTrackInfoListener implements TrackInfoCallback {

  final Audio154706 audio;
  final AudioItem item;

  AudioTrackInfoListener(Audio154706 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
      // Close the track information dialog.
      audio.removeDialog(3);

      audio.dismissDownloadDialog();

      // Get the track's title.
      audio.trackTitle = item.title;

      if (trackInfo != null) {
        // artist, album and year go into trackUrl, trackName and trackType; a null trackInfo
        // leaves all three empty.
        audio.trackUrl = trackInfo.artist;
        audio.trackName = trackInfo.album;
        audio.trackType = trackInfo.year;
      } else {
        // Initialize the track's download info to empty.
        audio.trackUrl = "";
        audio.trackName = "";
        audio.trackType = "";
      }

      audio.audioUri = "";

      audio.pageUrl = item.path;

      // Runs after audioUri is cleared and pageUrl is set.
      audio.updateAudioUri();

      audio.downloadRequested = true;

      audio.refreshView();

      audio.showDialog(2);
  }
}
