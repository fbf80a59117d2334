/*
 * Runnable that dismisses dialog 3 and fills Audio554547's track-info fields from the captured
 * item alone. It blanks artist, album, year and shoutcast, uses the item's title and description,
 * refreshes the views and shows dialog 2.
 */
package com.rallavio.Busines.TaylorSwift.SongsMusic;

final class ItemTrackInfoRunnable implements Runnable
{

    ItemTrackInfoRunnable(Audio554547 audio, AudioItem audioItem)
    {
    	outer = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
    	outer.removeDialog(3);
    	outer.clearTrackInfo();
        outer.resetTrackInfoState();

    	outer.trackInfoTitle = item.title;

    	outer.trackInfoArtist = "";
    	outer.trackInfoAlbum = "";
    	outer.trackInfoYear = "";
       	outer.trackInfoShoutcast = "";
    	outer.trackInfoDescription = item.description;

    	outer.refreshTrackInfoViews();
    	
    	outer.showingTrackInfo = true;
    	outer.showDialog(2);
    }

    final Audio554547 outer;
	final AudioItem item;
}
