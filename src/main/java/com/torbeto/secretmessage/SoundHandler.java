/*
 * Static sound player: one SoundPool of up to four streams is created when the class loads.
 * initSoundPool loads four clips and keeps their IDs and the volume, and it must run before the
 * play methods; the application's onCreate calls it.
 */
package com.torbeto.secretmessage;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class SoundHandler {
	
	public static final String VOLUME_KEY = "smVolume";

	/**
	 * Read on every play call, so changing it affects later sounds.
	 */
	public static float volume = 0.5f; // gets set when pool is set up
	
	private static SoundPool soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
	
	private static int buttonClickId;
	private static int tadaId;
	private static int gameOverId;
	private static int scribbleId;
	
	public static void initSoundPool(Context context, float originalVolume) {
		// SoundPool loads clips asynchronously, so a play before loading finishes may be silent.
		buttonClickId = soundPool.load(context, R.raw.button_click, 1);
		tadaId = soundPool.load(context, R.raw.tada, 1);
		gameOverId = soundPool.load(context, R.raw.game_over, 1);
		scribbleId = soundPool.load(context, R.raw.pencil_scribble, 1);
		volume = originalVolume;
	}
	
	public static void playButtonClickSound() {
		// Same volume on both channels, priority 1, no loop, normal rate.
		soundPool.play(buttonClickId, volume, volume, 1, 0, 1.0f);
	}
	
	public static void playTadaSound() {
		soundPool.play(tadaId, volume, volume, 1, 0, 1.0f);
	}
	
	public static void playGameOverSound() {
		soundPool.play(gameOverId, volume, volume, 1, 0, 1.0f);
	}
	
	public static void playScribbleSound() {
		soundPool.play(scribbleId, volume, volume, 1, 0, 1.0f);
	}
	
}
