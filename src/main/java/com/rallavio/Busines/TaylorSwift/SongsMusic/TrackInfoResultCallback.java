/*
 * Callback that dismisses dialog 3, fills Audio554547's track-info fields from the captured item
 * plus a TrackInfo result, refreshes the views and shows dialog 2. Unlike ItemTrackInfoRunnable,
 * it calls resetTrackInfoState after filling the fields.
 */
package com.rallavio.Busines.TaylorSwift.SongsMusic;

final class TrackInfoResultCallback implements TrackInfoCallback
{

    TrackInfoResultCallback(Audio554547 audio, AudioItem audioItem)
    {
    	outer = audio;
    	item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
    	outer.removeDialog(3);
    	outer.clearTrackInfo();

    	outer.trackInfoTitle = item.title;

    	// A null result blanks artist, album and year instead of failing.
    	if(trackinfo != null) {
    		outer.trackInfoArtist = trackinfo.artist;
    		outer.trackInfoAlbum = trackinfo.album;
    		outer.trackInfoYear = trackinfo.year;
    	} else {
    		outer.trackInfoArtist = "";
    		outer.trackInfoAlbum = "";
    		outer.trackInfoYear = "";
    	}

       	outer.trackInfoShoutcast = "";
    	outer.trackInfoDescription = item.description;

    	outer.refreshTrackInfoViews();

    	outer.showingTrackInfo = true;
    	outer.resetTrackInfoState();
    	outer.showDialog(2);
    }

    final Audio554547 outer;
	final AudioItem item;

}
