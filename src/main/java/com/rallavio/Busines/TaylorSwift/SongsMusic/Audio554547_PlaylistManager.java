package com.rallavio.Busines.TaylorSwift.SongsMusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared playlist one intent at a time on its
 * worker thread. Its status is persisted to SharedPreferences so other components can read it, and
 * results go out as local broadcasts.
 */
public class Audio554547_PlaylistManager extends IntentService {
	
	private static final String PACKAGE_NAME = "com.rallavio.Busines.TaylorSwift.SongsMusic";
	
	private static final String CLASS_NAME = "Audio554547.PlaylistManager";
	
	/**
	 * readStatus reads from the same file, so both must keep this name.
	 */
	private static final String SHARED_PREFERENCES_FILE = PACKAGE_NAME+"."+CLASS_NAME;
	
	private static final String STATUS_DATA_KEY = "STATUS";
	
	/**
	 * Ação para carregar uma playlist salva num arquivo.
	 */
	private static final String ACTION_LOAD = PACKAGE_NAME+"."+CLASS_NAME+".action.LOAD";

	/**
	 * Ação para expandir a playlist atual.
	 */
	private static final String ACTION_EXPAND = PACKAGE_NAME+"."+CLASS_NAME+".action.EXPAND";

	/**
	 * Ação para salvar a playlist carregada.
	 */
	private static final String ACTION_SAVE = PACKAGE_NAME+"."+CLASS_NAME+".action.SAVE";

	/**
	 * Ação para solicitar cancelamento de alguma tarefa em processamento em segundo plano.
	 */
	private static final String ACTION_CANCEL = PACKAGE_NAME+"."+CLASS_NAME+".action.CANCEL";

	
	//KEYS
	
	/**
	 * Chave usada para definir a idade máxima do arquivo da playlist a partir de quando deve expirar.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME+".PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Chave usada para definir o ID do recurso que se refere à lista de arquivos de áudio no projeto.
	 */
	private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME+".PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * Chave usada para definir o ID do recurso que se refere à lista de títulos de arquivos de áudio no projeto.
	 */
	private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME+".PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Chave usada para definir o ID do recurso que se refere à lista de descrições de arquivos de áudio no projeto.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME+".PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Chave usada para definir o ID do recurso que se refere à lista de tipos de arquivos de áudio no projeto.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME+".PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Chave usada para definir o nome do arquivo da playlist.
	 */
	private static final String EXTRA_FILENAME = PACKAGE_NAME+".PlaylistManager.extra.FILENAME";

	/**
	 * Chave usada para obter o status processado pelo serviço.
	 */
	private static final String EXTRA_STATUS = PACKAGE_NAME+".PlaylistManager.extra.STATUS";
	
	/**
	 * Chave usada para obter o ID da playlist processada pelo serviço.
	 */
	private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME+".PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Chave usada para definir se a playlist deve ser salva após ser expandida.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME+".PlaylistManager.extra.SAVE_AFTER_EXPANDING";


	//ACTIONS TO BROADCAST

	/**
	 * Ação usada para notificar que a playlist foi expandida com sucesso no serviço.
	 */
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = PACKAGE_NAME+"."+CLASS_NAME+".broadcast.PLAYLIST_EXPANDED";

	/**
	 * Ação usada para notificar que a playlist foi salva em um arquivo com sucesso.
	 */
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = PACKAGE_NAME+"."+CLASS_NAME+".broadcast.PLAYLIST_SAVED";

	/**
	 * Ação usada para notificar que a playlist foi carregada de um arquivo com sucesso.
	 */
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = PACKAGE_NAME+"."+CLASS_NAME+".broadcast.PLAYLIST_LOADED";

	/**
	 * Ação usada para notificar que a playlist não pôde ser carregada de um arquivo.
	 */
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = PACKAGE_NAME+"."+CLASS_NAME+".broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Ação usada para notificar que ocorreu algum erro que impediu o serviço de realizar sua tarefa anterior.
	 */
	private static final String BROADCAST_ACTION_ERROR = PACKAGE_NAME+"."+CLASS_NAME+".broadcast.ERROR";

	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status;
	
	private volatile Playlist.PlaylistWriter playlistWriter; 

	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * Armazena uma referência à última playlist carregada ou expandida.
	 */
	private static Playlist currentPlaylist = null; 

	/**
	 * Set on the main thread by ACTION_CANCEL and checked by the worker.
	 */
	private volatile boolean cancelRequested;


	public Audio554547_PlaylistManager() {
		super("Audio554547_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

    /**
     * Cria uma Intent para carregar a playlist.
     *
     * @param filename the name of the file to load the playlist from
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Max age 0 means any age is accepted, so a load built here never ends as STALE. The
        // one-day default applies only when the extra is absent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio554547_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or FAILED. On cancel or
     * FAILED no status is set here, so the caller's LOADING remains.
     */
    private Playlist loadPlaylist(String filename, long acceptedAge) {
       	Playlist playlist = null;
    	playlistWriter = new Playlist.PlaylistWriter();
	       	try {
	        	// Time is taken before reading, so the age is measured from the start of the read.
	        	long currentTime = System.currentTimeMillis();
        		playlistWriter.readFrom(this, filename);
	        	if(!playlistWriter.isCancelled() && playlistWriter.state != Playlist.PlaylistWriter.WriteState.FAILED) {
	        		long age = currentTime - playlistWriter.savedTimeMillis;
	        		// A positive limit requires a save time that is not in the future and is
	        		// within the limit. Example: a limit of 86400000 and a file saved 90000000 ms
	        		// ago gives STALE.
	        		if(acceptedAge <= 0 || (age >= 0 && age <= acceptedAge)) {
	        			playlist = new Playlist(playlistWriter, this);
	        			setStatus(PlaylistStatus.FRESH);
	        			
	        			// AudioService is told before onHandleIntent stores the playlist and
	        			// broadcasts it.
	        			AudioService.onPlaylistLoaded(playlist);
	        		} else setStatus(PlaylistStatus.STALE);
	        	}
	        } catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

       	return playlist;
    }

    /**
     * commit() writes synchronously, so readStatus elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
		if(preferences != null){
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null){
				editor.putString(STATUS_DATA_KEY, newStatus.name());
				editor.commit();
			}	
		}
    }

	/**
	 * Builds a new playlist from four parallel string-array resources. The result replaces
	 * currentPlaylist and is optionally saved.
	 */
	private void expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, String filename, boolean saveAfterExpanding) {
    	String playlistId = playlist.id;
    	Playlist expanded = null;
    	if(!cancelRequested){
        	Resources res = getResources();
        	if(res != null){
        		playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
    	        	  String[] files = res.getStringArray(filesResId);
    	        	  String[] titles = res.getStringArray(titlesResId);
    	        	  String[] descriptions = res.getStringArray(descriptionsResId);
    	        	  String[] trackTypes = res.getStringArray(trackTypesResId);
    	  			
    	  	    	  // Copies position and repeat mode so the expanded playlist keeps its place.
    	  	    	  playlistExpander.startIndex = playlist.startIndex;
    	  	    	  playlistExpander.currentIndex = playlist.currentIndex;
    	  	    	  playlistExpander.endIndex = playlist.endIndex;
    	  	    	  playlistExpander.repeatMode = playlist.repeatMode;
    	  	    	  
    		    	  expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
        	}
    	}
    	
    	// A cancel, before or while building, takes precedence over a built result.
    	if(cancelRequested || (playlistExpander != null && playlistExpander.isCancelled())) {
			
    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
	   } else if(expanded != null){
			
		    	setStatus(PlaylistStatus.EXPANDED);
		    	AudioService.onPlaylistExpanded(expanded);
		    	
		    		Intent intent = new Intent();
		    		intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
		    		intent.addCategory(Intent.CATEGORY_DEFAULT);
		    		
		    		//Grava os dados do novo objeto em memória antes de "despachar o intent"
		    		currentPlaylist = expanded;
		    		
		    		intent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
		    		broadcastManager.sendBroadcast(intent);
	    		// saveAfterExpanding is already false for an empty filename; a null filename
	    		// reaches savePlaylist and ends in ERROR_SAVING.
	    		if(saveAfterExpanding) savePlaylist(expanded, filename);
		    	}
		      else {
		    	  
		    	  setStatus(PlaylistStatus.ERROR_EXPANDING);
		    	  broadcastError(null, playlistId);
		    	  }
	}

    /**
     * Retorna o prefixo utilizado para todas as ações definidas nesta classe.
     * 
     * @return O prefixo utilizado para todas as ações definidas.
     */
    public static String getActionPrefix() {
        return PACKAGE_NAME + "." + CLASS_NAME + ".";
    }

    /**
     * Returns UNKNOWN when nothing is stored. valueOf throws if the stored name no longer matches
     * a constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	
    	PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
		if(preferences != null && preferences.contains(STATUS_DATA_KEY))
			storedStatus = PlaylistStatus.valueOf(preferences.getString(STATUS_DATA_KEY, PlaylistStatus.UNKNOWN.name()));
		
		return storedStatus;
    }

    /**
     * These helpers reflect the last persisted status, which stays as written if the process dies
     * mid-task.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus storedStatus = readStatus(context);
    	return (storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus storedStatus = readStatus(context);
    	return (storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist; 
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The writer is not flagged cancelled while the status is SAVING.
        if(status != PlaylistStatus.SAVING && playlistWriter != null){
        	if(playlistWriter.state == Playlist.PlaylistWriter.WriteState.PENDING || playlistWriter.state == Playlist.PlaylistWriter.WriteState.RUNNING)
        		playlistWriter.state = Playlist.PlaylistWriter.WriteState.CANCELLED;
        }
        if(playlistExpander != null){
        	if(playlistExpander.state == Playlist.PlaylistBuilder.ExpandState.PENDING || playlistExpander.state == Playlist.PlaylistBuilder.ExpandState.RUNNING)
        		playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        if(intent != null){
            final String action = intent.getAction();
            // Handled here because onStartCommand runs immediately on the main thread, while
            // onHandleIntent would wait behind the running task.
            if (ACTION_CANCEL.equals(action)) {
            	cancelRequested = true;

            	if(playlistWriter != null)
                	playlistWriter.state = Playlist.PlaylistWriter.WriteState.CANCELLED;
            	if(playlistExpander != null)
                	playlistExpander.cancel();
                
            	stopSelf();
            }
        }
        // The intent is still queued, so ACTION_CANCEL also reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * A null playlist or a null or empty filename reports ERROR_SAVING without touching any file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
    	  setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        	return;
        }

        setStatus(PlaylistStatus.SAVING);

    	playlistWriter = new Playlist.PlaylistWriter(playlist);
        DataOutputStream outStream = null;
       	try{
       		// The inner block marks the writer FAILED and rethrows so the outer catch reports it.
       		// An IOException from flush or close also reaches the outer catch, after the state may
       		// already be FINISHED.
       		try{
       			playlistWriter.state = Playlist.PlaylistWriter.WriteState.RUNNING;
       			// MODE_PRIVATE replaces any existing file of that name in app-private storage.
       			outStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
       			playlistWriter.writeTo(outStream);
       			playlistWriter.state = Playlist.PlaylistWriter.WriteState.FINISHED;
       		}
       		catch (IOException e) {
       			playlistWriter.state = Playlist.PlaylistWriter.WriteState.FAILED;
       			throw e;
       		} finally {
       			if(outStream != null){
       				try{
       					outStream.flush();
       				} finally {
       					outStream.close();
       				}
       			}
       		}
       	}
       	catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
    	setStatus(PlaylistStatus.SAVED);

    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the current status name so receivers can tell which step failed. Filename and id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ACTION_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    	if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	
    	broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
    	return Audio554547_PlaylistManager.currentPlaylist;
    }
    
    /**
     * Runs on the worker thread, one intent at a time, in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	setStatus(PlaylistStatus.LOADING);

        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
        	//Padrão: um dia
        	final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        	// The status goes LOADING then ERROR_LOADING, so the failure is persisted even with no
        	// load attempt.
        	if(filename == null || "".equals(filename)) {
            	setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
        		return;
        	}

        	Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
        	
        	// If a cancel arrived, the loaded playlist is not stored as current and an error is
        	// broadcast, although AudioService was already notified inside loadPlaylist.
        	if(cancelRequested || (playlistWriter != null && playlistWriter.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
    			broadcastError(filename, null);
        	} else if(playlist == null) {
        		
        		Intent intent_err = new Intent();
                intent_err.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                intent_err.addCategory(Intent.CATEGORY_DEFAULT);
                
                // Status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the writer
                // ended FAILED without an exception.
                intent_err.putExtra(EXTRA_STATUS, status.name());
                intent_err.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent_err);
        		
        	} else {

        		Intent broadcastIntent = new Intent();
        		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		
        		//Grava os dados do novo objeto em memória antes de "despachar o intent"
        		currentPlaylist = playlist;

        		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        		broadcastManager.sendBroadcast(broadcastIntent);
        	
        }
        }
        else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	
        	// Expansion works on whatever playlist was last loaded, expanded or set. With none,
        	// ERROR_EXPANDING is broadcast with no filename or id.
        	final Playlist playlist = currentPlaylist;
        	
        	if(playlist != null){
            	// Missing resource ids default to 0.
            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Only an empty filename disables saving; a null filename does not.
            	final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId, filename, saveAfterExpanding);
        	} else {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        	}
        } else if (ACTION_SAVE.equals(action)) {
        	// SAVING is set here and again inside savePlaylist once the inputs pass validation.
        	setStatus(PlaylistStatus.SAVING);

        	final Playlist playlist = currentPlaylist;
        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
        	savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
        	//O cancelamento é tratado em onStartCommand
        }

    }

}
