package com.bradetro.osomdospassaros.kusleri.aves.brasil;

/**
 * Shows the item's title and path with empty metadata, setting the same owner fields as the
 * track-info callback.
 */
final class Audio154714$18 implements Runnable {
	final Audio154714 owner;
	final AudioItem val$item;

	Audio154714$18(Audio154714 activity, AudioItem item)
	{
		this.owner = activity;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Audio154714.access$5300(this.owner);
		Audio154714.access$5500(this.owner);
		this.owner.infoTitle = this.val$item.title;
		this.owner.infoArtist = "";
		this.owner.infoAlbum = "";
		this.owner.infoYear = "";
		this.owner.infoComment = "";
		this.owner.infoPath = this.val$item.path;
		Audio154714.access$5100(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
