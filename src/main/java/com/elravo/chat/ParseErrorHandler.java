package com.elravo.chat;

import android.content.Context;
import android.content.Intent;

import com.parse.ParseException;

/**
 * Handles common parse error by opening up the login screen again.
 *
 */
public class ParseErrorHandler {

	private Context context;
		
	/**
	 * Handles common parse errors.
	 * @param e The exception that returned from Parse
	 */
	public static void handleParseError(ParseException e)
	{
		// Only an invalid session token gets handled here; every other error code falls through
		// with no effect, so callers must still deal with those themselves.
		switch (e.getCode())
		{
			case ParseException.INVALID_SESSION_TOKEN:
				handleInvalidSessionToken();
				break;
		}
	}
	
	/**
	 * Handles ParseExceptions that indicate that the session token is invalid. Sends the user
	 * to the login screen again.
	 */
	private static void handleInvalidSessionToken()
	{
		//--------------------------------------
		// Launch the Authentication intent
		//--------------------------------------
		Intent intent = new Intent();
		// The same App.getContext() value supplies both the target class and the context that starts
		// the login activity.
		intent.setClass(App.getContext(), Auth.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		App.getContext().startActivity(intent);
	}
}
