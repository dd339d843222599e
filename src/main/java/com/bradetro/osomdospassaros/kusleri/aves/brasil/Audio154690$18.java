package com.bradetro.osomdospassaros.kusleri.aves.brasil;

// Referenced classes of package com.bradetro.osomdospassaros.kusleri.aves.brasil:
//            Audio154690, AudioItem

final class Audio154690$18 implements Runnable {
	final Audio154690 outer;
	final AudioItem item;

	Audio154690$18(final Audio154690 audio, final AudioItem audioItem) {
		this.outer = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Audio154690.access$5300(this.outer);        	
		Audio154690.access$5500(this.outer);
		this.outer.infoTitle = this.item.title;        	
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoComment = "";
		this.outer.infoNotes = "";        	
		this.outer.infoDescription = this.item.description;
		Audio154690.access$5100(this.outer);        	
		this.outer.infoDialogShown = true;
		this.outer.showDialog(2);        	
	}
}
