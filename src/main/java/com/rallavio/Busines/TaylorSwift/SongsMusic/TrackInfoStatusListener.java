package com.rallavio.Busines.TaylorSwift.SongsMusic;

/**
 * Stream status listener: on success it shows track info for the captured item.
 */
final class TrackInfoStatusListener implements MetadataTask.StreamStatusListener
{

    TrackInfoStatusListener(Audio554547 audio, AudioItem audioItem)
    {
    	outer = audio;
        item = audioItem;
    }

    @Override
    public final void onLoaded(AudioResult audioresult)
    {
        outer.showTrackInfo(item, audioresult);
    }

    @Override
    public final void onFailure(String s, int i)
    {
    	// Only failure codes -3 and -1 store the message; all other codes are ignored.
    	if(i != -3 && i != -1) return;

    	outer.lastFailureMessage = s;
    }

    final Audio554547 outer;
	final AudioItem item;
}
