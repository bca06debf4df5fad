package com.quadevel.blocked;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class UnblockSettings {
	/**
	 * Settings live in shared preferences; per-game results go to a separate private file.
	 */
	String PREFS_NAME = "Unblock_snap_settings";
	String PREFS_FILE_NAME = "Unblock_snap_won.txt";
	SharedPreferences mPrefs;
	public int GameNumber;
	public int Theme;
	public boolean Sounds;
	private Context context;
	public byte[] GameWon;
			
	public UnblockSettings(Context ctx)
	{
		context = ctx;
		GameNumber = 1;
		Theme = 1;
		Sounds = false; 
		// One byte per game, sized maxGames+1 so game numbers can index it directly from 1.
		GameWon = new byte[UnblockScreen.maxGames+1];
		for (int i = 0; i < GameWon.length; i++)
		{
			GameWon[i] = 0;
		}		
		mPrefs = context.getSharedPreferences(PREFS_NAME, 0);
	}
	
	public void Save()
	{
		SharedPreferences.Editor ed = mPrefs.edit();
		ed.putInt("gameNumber", GameNumber);
		ed.putInt("theme", Theme);
		ed.putBoolean("sounds", Sounds);
		// commit writes synchronously and its result is ignored.
		ed.commit();
	}
	
	public void SaveResults()
	{
		// Results are kept in a private file in the app's data directory. A failed write is
		// logged and leaves the earlier file whole.
		AtomicFile file = new AtomicFile(context.getFileStreamPath(PREFS_FILE_NAME));
		FileOutputStream out = null;
		try {
			 out = file.startWrite();
			 out.write(GameWon);
			 file.finishWrite(out);
		} catch (Exception ex) {
			 file.failWrite(out);
			 Log.e("UnblockSettings", "Results not saved", ex);
		}
	}
	
	public void Load()
	{
		GameNumber = mPrefs.getInt("gameNumber", 1);
		Theme = mPrefs.getInt("theme", 1);
		Sounds = mPrefs.getBoolean("sounds", false);
		try {
			 // Read through AtomicFile too, which recovers the last whole file after a failed write.
			 FileInputStream in = new AtomicFile(context.getFileStreamPath(PREFS_FILE_NAME)).openRead();
			 // A single read may fill fewer bytes than the array holds; the remainder keeps its
			 // earlier values.
			 in.read(GameWon);
			 in.close();
		} catch (Exception e) {
		}
	}
}
