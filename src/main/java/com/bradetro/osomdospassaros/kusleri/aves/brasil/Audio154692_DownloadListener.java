/*
 * Download listener created per AudioItem by Audio154692.newDownloadListener; onResult reaches
 * onTrackDownloaded through the screen's onAudioDownloaded wrapper, passing the bound item.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Forwards a finished download to the activity. On failure it only records the message.
 */
final class Audio154692_DownloadListener implements AudioFetcher.DownloadListener
{
   final Audio154692 audio;
   final AudioItem item;

   Audio154692_DownloadListener(Audio154692 audio, AudioItem item)
   {
      super();

      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResult(DownloadResult aResult)
   {
      audio.onAudioDownloaded(item, aResult);
   }

   @Override
   public final void onError(String message, int errorCode)
   {
      // Only codes -3 and -1 keep the message in lastErrorMessage. All other codes are ignored.
      switch (errorCode)
      {
         // Having no statements, case -3 runs the -1 branch; each matching error overwrites the
         // previous message.
         case -3:     // fall-through

         case -1:
            audio.lastErrorMessage = message;
            break;
      }
   }
}
