/*
 * Forwards one item's download outcome from AudioFetcher's thread to audio. AudioFetcher calls
 * onError before onResult, so any recorded failedDownloadFile is in place before handleDownload
 * sees the failed result.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Passes download results for one item to audio. On an error, only the filename is kept, and only
 * for some codes.
 */
final class AudioTrackDownloadListener implements AudioFetcher.DownloadListener {

  final Audio154706 audio;
  final AudioItem item;

  AudioTrackDownloadListener(Audio154706 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(DownloadResult result) {
      // After a failure, result's path is null.
      audio.handleDownload(item, result);
  }

  @Override
  public final void onError(String filename, int errorCode) {
      // Only these two error codes keep the file name.
      if (errorCode == -3 || errorCode == -1) {
        // For any other code, the previously recorded failedDownloadFile is left unchanged.
        audio.failedDownloadFile = filename;
      }
  }
}
