package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Same steps as AudioTrackInfoListener with no track info: the download fields are always cleared
 * to empty strings.
 */
final class AudioTrackInfoReadyTask implements Runnable {

  final Audio154706 audio;
  final AudioItem item;

  AudioTrackInfoReadyTask(Audio154706 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
      // Close the track information dialog.
      audio.removeDialog(3);

      audio.dismissDownloadDialog();

      // Unlike AudioTrackInfoListener, the view refreshes here before the fields below change.
      audio.refreshView();

      // Get the track's title.
      audio.trackTitle = item.title;

      // Initialize the track's download info to empty.
      audio.trackUrl = "";
      audio.trackName = "";
      audio.trackType = "";

      audio.audioUri = "";

      audio.pageUrl = item.path;
      audio.updateAudioUri();

      audio.downloadRequested = true;

      audio.showDialog(2);
  }
}
