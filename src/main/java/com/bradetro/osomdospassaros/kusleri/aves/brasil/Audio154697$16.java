package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Download callback bound to one activity and one item.
 */
final class Audio154697$16 implements AudioFetcher.DownloadListener {
    final com.bradetro.osomdospassaros.kusleri.aves.brasil.Audio154697 audio;
    final com.bradetro.osomdospassaros.kusleri.aves.brasil.AudioItem item;

    Audio154697$16(com.bradetro.osomdospassaros.kusleri.aves.brasil.Audio154697 a, 
    		com.bradetro.osomdospassaros.kusleri.aves.brasil.AudioItem i)
    {
    	audio = a;
    	item = i;
    }

    @Override
    public final void onResult(com.bradetro.osomdospassaros.kusleri.aves.brasil.DownloadResult result) {
        com.bradetro.osomdospassaros.kusleri.aves.brasil.Audio154697.handleDownloadResult(audio, item, result);
    }

    @Override
    public final void onError(String msg, int httpResponseCode) {
        // Only codes -3 and -1 store the message on the activity. Every other code is ignored.
        switch (httpResponseCode) {
            case -3:
            case -1:
                audio.downloadErrorMessage = msg;
                return;
        }
        
    }
}
