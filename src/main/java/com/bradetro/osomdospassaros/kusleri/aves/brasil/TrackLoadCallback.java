/*
 * Download listener for one audio item: a result is passed to the activity together with the item,
 * while an error only records its message.
 */
package com.bradetro.osomdospassaros.kusleri.aves.brasil;

final class TrackLoadCallback implements AudioFetcher.DownloadListener
   {
      final Audio154704 outer;
      final AudioItem item;

      TrackLoadCallback(Audio154704 activity, AudioItem item)
      {
         this.outer = activity;
         this.item = item;
      }

      @Override
      public final void onResult(DownloadResult result)
      {
         Audio154704.onDownloadResult(this.outer, this.item, result);
      }

      @Override
      public final void onError(String message, int reason)
      {
         switch (reason)
         {
          // Only reasons -1 and -3 store the message in errorMessage; any other reason is ignored.
          case -1:
          case -3:
            this.outer.errorMessage = message;
            break;
          default:
            break;
         }
      }
   }
