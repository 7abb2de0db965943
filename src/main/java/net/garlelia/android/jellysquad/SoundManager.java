/*
 * Plays game sound effects through a shared SoundPool and looping background music through a
 * MediaPlayer, all held in static fields. getInstance builds the pool, the AudioManager and the
 * preloaded effect table once. cleanup releases them and clears the instance, so the next
 * getInstance builds everything again. soundState gates playback: effects play in states 0 and 1,
 * and music plays only in state 0.
 */
package net.garlelia.android.jellysquad;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import java.util.Collection;
import java.util.HashMap;

public class SoundManager {
    private static SoundPool soundPool;
    /**
     * Maps a raw resource id to the sound id that SoundPool.load returned for it.
     */
    private static HashMap<Integer, Integer> soundIds;
    /**
     * Keeps only the latest stream id per resource, because each play overwrites the entry;
     * stopAll stops those streams.
     */
    private static HashMap<Integer, Integer> streamIds = new HashMap<Integer, Integer>();
    private static AudioManager audioManager;
    private static Context context;
    private static SoundManager instance;
    private static int soundState=1; // 0=effects and music 1=effects only, other values=silent
    private static MediaPlayer mediaPlayer;

    private SoundManager() {
    }

    public static void cleanup() {
        Log.d("SoundManager", "cleanup");
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        if (soundIds != null) {
            soundIds.clear();
            streamIds.clear();
        }
        if (audioManager!=null) {
            audioManager.unloadSoundEffects();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        // Clearing instance makes the next getInstance run initSounds and loadSounds again.
        instance = null;
        mediaPlayer = null;
    }

    /**
     * Synchronized so that concurrent first calls create a single instance. ctx is used only on
     * that first call, and later calls ignore it.
     */
    public static synchronized SoundManager getInstance(Context ctx) {
        Log.d("SoundManager", "getInstance");
        if (instance==null) {
            instance = new SoundManager();
            initSounds(ctx);
            loadSounds();
        }
        return instance;
    }


    private static void initSounds(Context ctx) {
        Log.d("SoundManager", "initSounds");
        context = ctx;
        // The pool plays at most 16 streams at the same time.
        soundPool = new SoundPool(16, AudioManager.STREAM_MUSIC, 0);
        soundIds = new HashMap<Integer, Integer>();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    private static void loadSounds() {
        Log.d("SoundManager", "loadSounds");
        soundIds.put(R.raw.woop_low, soundPool.load(context, R.raw.woop_low, 1));
        soundIds.put(R.raw.close_area, soundPool.load(context, R.raw.close_area, 1));
        soundIds.put(R.raw.pop, soundPool.load(context, R.raw.pop, 1));
        soundIds.put(R.raw.oow, soundPool.load(context, R.raw.oow, 1));
        soundIds.put(R.raw.applause, soundPool.load(context, R.raw.applause, 1));
        soundIds.put(R.raw.explosion, soundPool.load(context, R.raw.explosion, 1));
        soundIds.put(R.raw.ghost, soundPool.load(context, R.raw.ghost, 1));
        soundIds.put(R.raw.clock_tick, soundPool.load(context, R.raw.clock_tick, 1));
        soundIds.put(R.raw.knight, soundPool.load(context, R.raw.knight, 1));
        soundIds.put(R.raw.zombie, soundPool.load(context, R.raw.zombie, 1));
        soundIds.put(R.raw.zombie_eat, soundPool.load(context, R.raw.zombie_eat, 1));
        soundIds.put(R.raw.sword, soundPool.load(context, R.raw.sword, 1));
        soundIds.put(R.raw.punch, soundPool.load(context, R.raw.punch, 1));
        soundIds.put(R.raw.thunder, soundPool.load(context, R.raw.thunder, 1));
        soundIds.put(R.raw.click, soundPool.load(context, R.raw.click, 1));
        soundIds.put(R.raw.eat, soundPool.load(context, R.raw.eat, 1));
        soundIds.put(R.raw.key, soundPool.load(context, R.raw.key, 1));
        soundIds.put(R.raw.wind, soundPool.load(context, R.raw.wind, 1));
        soundIds.put(R.raw.no_no, soundPool.load(context, R.raw.no_no, 1));
        soundIds.put(R.raw.coin, soundPool.load(context, R.raw.coin, 1));
        soundIds.put(R.raw.creaking, soundPool.load(context, R.raw.creaking, 1));
        soundIds.put(R.raw.happy, soundPool.load(context, R.raw.happy, 1));
        soundIds.put(R.raw.fanfare, soundPool.load(context, R.raw.fanfare, 1));
        soundIds.put(R.raw.magmanaix_laugh, soundPool.load(context, R.raw.magmanaix_laugh, 1));
        soundIds.put(R.raw.blunk, soundPool.load(context, R.raw.blunk, 1));
        soundIds.put(R.raw.squeak, soundPool.load(context, R.raw.squeak, 1));
    }

    public static void pauseMusic() {
        if ((mediaPlayer!=null) && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public static void playMusic() {
        if (mediaPlayer==null) {
            // The player is created even when music is disabled, so it exists for pauseMusic and
            // later calls.
            mediaPlayer = MediaPlayer.create(context, R.raw.phunkey);
        }

        // Music starts only in state 0 and only if it is not already playing, so repeated calls do
        // not restart it. It then loops at half volume.
        if (((soundState==0)) && (!mediaPlayer.isPlaying())) {
            mediaPlayer.setLooping(true);
            mediaPlayer.setVolume(0.5f, 0.5f);
            mediaPlayer.start();
        }
    }

    public static void playSound(int resId) {
        playSoundAtRate(resId,1.0f);
    }

    /**
     * Effects follow the device music volume: a stream volume of 6 out of a maximum of 15 plays at
     * 0.4 on both channels.
     */
    public static void playSoundAtRate(int resId, float speedRate){
        //1.0f rate for normal speed
        if((soundState==0) || (soundState==1)) {
            // play effect at the current music stream volume
            float volume = ((float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) /
                    ((float) audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            Integer soundId = soundIds.get(resId);
            // A resource that was not preloaded is loaded on first use and cached for later calls.
            if (soundId == null) {
                soundId = soundPool.load(context, resId, 1);
                soundIds.put(resId, soundId);
            }
            // volume left, right, priority, loopCount, rate=1.0f
            streamIds.put(resId, soundPool.play(soundId, volume, volume, 1, 0, speedRate));
        }
    }


    /**
     * 0=effects and music 1=effects only, other values=silent
     * @param newsoundState new sound state
     */
    public static void setSoundState(int newsoundState) {
        // The new state applies to later play calls; music that is already playing is not stopped
        // here.
        soundState = newsoundState;
    }

    public static void stopAll() {
        // stop all sound effects
        if (soundIds!=null) {
            // Guarded by soundIds, which is created together with the pool in getInstance. After
            // the effects stop, the music is paused but not released.
            Collection<Integer> streams = streamIds.values();
            for (int streamId : streams) {
                soundPool.stop(streamId);
            }
        }
        pauseMusic();
    }
}
