/*
 * Static helpers: input validation with Android patterns, one-shot sound playback, elapsed-time
 * text, and linear searches that return the first matching index or -1.
 */
package Tools;

import Models.MessageList;
import Models.UserAdapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Patterns;

import java.util.Date;
import java.util.List;

public class Utility {

    public static boolean isValidMail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidMobile(String phone) {

        return Patterns.PHONE.matcher(phone).matches();

    }

    /** Plays a raw sound and releases its player when the sound ends. */
    public static void PlaySound(Context context, int resId) {
        MediaPlayer mp = MediaPlayer.create(context, resId);
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.release();
            }
        });
        mp.start();
    }
  
	// Returns the elapsed time as "days:hours:minutes:seconds"
	public static String DifferenceDate(Date requestedDate,Date EndDAte){
		 Date date1 = requestedDate;
		 Date date2 = EndDAte;
		  // Splits the millisecond gap into whole units and drops leftover milliseconds, so
		  // 90,061,000 ms gives 1:1:1:1. An end before the start gives negative parts, so -90,000
		  // ms gives 0:0:-1:-30.
		  long different = date2.getTime() - date1.getTime();
		  long secondsInMilli = 1000;
		    long minutesInMilli = secondsInMilli * 60;
		    long hoursInMilli = minutesInMilli * 60;
		    long daysInMilli = hoursInMilli * 24;

		    long elapsedDays = different / daysInMilli;
		    different = different % daysInMilli;

		    long elapsedHours = different / hoursInMilli;
		    different = different % hoursInMilli;

		    long elapsedMinutes = different / minutesInMilli;
		    different = different % minutesInMilli;

		    long elapsedSeconds = different / secondsInMilli;
		  return elapsedDays+":"+elapsedHours+":"+elapsedMinutes+":"+elapsedSeconds;
		 }


/**
 * Matches on SId; a null SId in an earlier entry throws, and that is caught and reported as -1
 * even if a later entry matches.
 */
public static int SearchInUserList(List<UserAdapter> Array,String UP){
	int index=-1;
	try{
		for(int i=0;i<Array.size();i++)
		{if(Array.get(i).SId.equals(UP))
			return i;}
	}catch(Exception ex){return index;}
	
	return index;
}
/**
 * Same search, keyed on the numeric Id.
 */
public static int SearchInUserList(List<UserAdapter> Array,int UP){
	int index=-1;
	try{
		for(int i=0;i<Array.size();i++)
		{if(Array.get(i).Id==UP)
			return i;}
	}catch(Exception ex){return index;}
	
	return index;
}
/**
 * Matches MsgID, which UpdateID sets to the text of the server id.
 */
public static int SearchInMSGList(List<MessageList> Array,String UP){
	int index=-1;
	try{
		for(int i=0;i<Array.size();i++)
		{if(Array.get(i).MsgID.equals(UP))
			return i;}
	}catch(Exception ex){return index;}
	
	return index;
}
}
