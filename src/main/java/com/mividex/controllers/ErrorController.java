package com.mividex.controllers;

import android.content.Context;
import android.support.v4.app.DialogFragment;

import com.mividex.R;
import com.mividex.helpers.BError;
import com.mividex.helpers.DialogHelper;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Builds BError values from server codes or string resources and turns them into alert dialogs.
 */
public class ErrorController
{
    private static final String TAG = "ErrorController";
	private static ErrorController sInstance;

	/**
	 * The ObjectMapper for uh, the object mapping
	 */
	protected ObjectMapper mMapper;
	
	/**
	 * The context for this controller
	 */
	public Context context;

	private ErrorController(Context c)
	{
		mMapper = new ObjectMapper();
		mMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);		

		// Set the context; the application's, so the singleton does not keep an Activity alive
		context = (c != null) ? c.getApplicationContext() : null;
	}
	
	/**
	 * Get the shared instance, updating its context
	 * @param c
	 * @return
	 */
	public static ErrorController getInstance(Context c)
	{
		if (sInstance == null)
		{
			sInstance = new ErrorController(c);
		}
		else
		{
			// Later calls replace the Context, again with its application's.
			sInstance.context = (c != null) ? c.getApplicationContext() : null;
		}
		return sInstance;
	}

	/**
	 * Returns a BError object from an error template
	 * @param errorString The "error" attribute
	 * @param messageString The "message" attribute
	 * @return
	 */
	public static BError error(String errorString, String messageString)
	{
		// Carries the server's own text. errorDialogFragmentFor uses it only when errorId and
		// messageId are -1.
		BError e = new BError();
		e.error = errorString;
		e.message = messageString;
		return e;
	}
	
	/**
	 * Returns the BError object
	 * @param errorID
	 * @param messageID
	 * @return
	 */
	public static BError error(int errorID, int messageID)
	{
		BError e = new BError();
		e.errorId = errorID;
		e.messageId = messageID;
		return e;
	}
	
	/**
	 * Stores and generates an error when the Internet is lost
	 * @return A BError object
	 */
	public static BError noInternetError()
	{
		BError e = new BError();
		e.errorId = R.string.error_title_connection;
		e.messageId = R.string.error_req_no_internet;
		return e;
	}

	/**
	 * Stores and generates an error when there is a server error
	 * @return A BError object
	 */
	public static BError serverError()
	{
		BError e = new BError();
		e.errorId = R.string.error_title_mividex;
		e.messageId = R.string.error_req_server_error;
		return e;
	}

	/**
	 * An error that is generic, but should probably never be hit
	 * @return A BError object
	 */
	public static BError genericError()
	{
		BError e = new BError();
		e.errorId = R.string.error_title_generic;
		e.messageId = R.string.error_req_generic;
		return e;
	}

	/**
	 * An error for an invalid login
	 * @return A BError object
	 */
	public static BError loginError()
	{
		BError e = new BError();
		e.errorId = R.string.error_title_generic;
		e.messageId = R.string.error_req_invalid_login;
		return e;
	}

	/**
	 * Generate an error display
	 * @param e The error object
	 * @return A DialogFragment with the correct error message and title
	 */
	public DialogFragment errorDialogFragmentFor(BError e)
	{
		// Define title and message
		String message = null;
		String title = null;

	     StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
	     for(int i = 1; i <= stackTraceElements.length; i++)
	     {
	      StackTraceElement ste = stackTraceElements[stackTraceElements.length-i];
	       ste.getClassName();
	       ste.getLineNumber();
	    }

		// Check for context first
		if (this.context != null)
		{
			// See if we have an error string
			if (e.errorId != -1)
			{
				title = context.getResources().getString(e.errorId);
			}
			else
			{
				// Translate the error code into a human readable title
				if (e.error != null)
				{
				    // Every branch, including the fallback, currently yields the same generic
				    // title.
				    if (e.error.equals("not_found")) 
				    {
						title = context.getResources().getString(R.string.error_title_generic);
				    } 
				    else if (e.error.equals("invalid_grant"))
				    {
						title = context.getResources().getString(R.string.error_title_generic);
				    } 
				    else if (e.error.equals("unsupported_grant_type")) 
				    {
						title = context.getResources().getString(R.string.error_title_generic);
				    } 
				    else if (e.error.equals("invalid_client"))
				    {
						title = context.getResources().getString(R.string.error_title_generic);
				    } 
				    else if (e.error.equals("unauthorized_client")) 
				    {
						title = context.getResources().getString(R.string.error_title_generic);
				    } 
				    else if (e.error.equals("invalid_request")) 
				    {
						title = context.getResources().getString(R.string.error_title_generic);
				    } 
				    else if (e.error.equals("invalid_user_input"))
				    {
						title = context.getResources().getString(R.string.error_title_generic);
				    }
				    else if (e.error.equals("failed_request"))
				    {
						title = context.getResources().getString(R.string.error_title_generic);
				    }
				    else // Anything else means generic error
				    {
						title = context.getResources().getString(R.string.error_title_generic);
				    }
				}	
			}

			// Check for messageId first
			if (e.messageId != -1)
			{
				message = context.getResources().getString(e.messageId);
			}
			else
			{
				if (e.message != null)
				{
					message = e.message;
				}
			}
		}
		else
		{
			// Without a Context no resources can be read, so fixed English text is used.
			title = "Error";
			message = "Oops, something went wrong!";
		}

		// Actually create the Dialog
		return DialogHelper.alertDialogFor(title, message);

	}
	
}
