package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Fallback with empty metadata. Unlike the callback path, refreshView runs right after the reset,
 * before the fields below are filled.
 */
final class Audio154710$18 implements Runnable {
    final Audio154710 this$0;
    final AudioItem val$item;

    Audio154710$18(Audio154710 audio154710, AudioItem audioItem) {
        this.this$0 = audio154710;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio154710.resetTrackState(this.this$0);
        Audio154710.refreshView(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.artist = "";
        this.this$0.album = "";
        this.this$0.genre = "";
        this.this$0.comment = "";
        this.this$0.trackNumber = this.val$item.path;
        Audio154710.applyTrackInfo(this.this$0);
        this.this$0.trackLoaded = true;
        this.this$0.showDialog(2);
    }
}
