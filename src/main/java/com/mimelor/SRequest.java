/*
 * Runs a RequestRunable on a background thread through android.os.AsyncTask and hands the Response
 * it returns to an AsyncTaskListner. The listener's onStartRequest runs first and
 * onCompleteRequest runs last, both on the UI thread. A Response holds a success flag, a string
 * result map and an Error. It is built from a server GResponse, from explicit fields, or from a
 * caught exception through errorResponseFor, which maps known exception types to the local codes
 * declared here.
 */
package com.mimelor;

import com.mimelor.exception.NoInternetConnectionException;
import com.mimelor.exception.NotSignedInException;
import com.mimelor.internal.ServiceResponse.GResponse;
import com.mimelor.internal.ServiceResponse.Result;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;

/**
 * Runs one request off the UI thread and hands its Response to a listener on the UI thread.
 */
public class SRequest
{
	// Local codes. The server sends the coupon ones too; its other codes are looked up as "ERROR_<code>".
	public static final int ERROR_CODE_NO_INTERNET_CONNECTION = 1001;
	public static final int ERROR_CODE_REQUEST_TIME_OUT = 1002;
	public static final int ERROR_CODE_COUPON_ALREADY_REDEEMED = 1003;
	public static final int ERROR_CODE_UN_KNOWN_ERROR = 1004;
	public static final int ERROR_CODE_UNKNOWN_HOST = 1005;
	public static final int ERROR_CODE_NOT_SIGNED_ID = 1006;
	public static final int ERROR_CODE_COUPON_EXPIRED = 1007;
	public static final int ERROR_CODE_INVALID_REDEEMPTION_CODE = 1008;

	public interface AsyncTaskListner
	{
		void onStartRequest();

		void onCompleteRequest(Response response);
	}

	public interface RequestRunable
	{
		Response run();
	}

	public static class AsyncTask extends android.os.AsyncTask<Void, Void, Response>
	{
		private final RequestRunable runable;
		private final AsyncTaskListner listner;

		public AsyncTask(RequestRunable runable, AsyncTaskListner listner)
		{
			this.runable = runable;
			this.listner = listner;
		}

		@Override
		protected void onPreExecute()
		{
			if (listner != null)
				listner.onStartRequest();
		}

		@Override
		protected Response doInBackground(Void... params)
		{
			// Runs off the UI thread; whatever the runable returns, null included, reaches
			// onPostExecute unchanged.
			return runable.run();
		}

		@Override
		protected void onPostExecute(Response response)
		{
			// A task cancelled before it finishes delivers nothing, so the listener may see
			// onStartRequest without a matching onCompleteRequest.
			if (listner != null && !isCancelled())
				listner.onCompleteRequest(response);
		}
	}

	public static class Error
	{
		public Integer errorCode;
		public String errorMsg;

		public Error(Integer errorCode, String errorMsg)
		{
			this.errorCode = errorCode;
			this.errorMsg = errorMsg;
		}
	}

	public static class Response
	{
		public boolean success;
		public HashMap<String, String> result;
		public Error error;

		public Response(GResponse<?> gresponse)
		{
			// A null GResponse yields code 1004 with a message, and OK sets only success, leaving
			// result and error null. Any other result copies the server's code and message, or
			// gives code 1004 with a null message when the server sent no error.
			if (gresponse == null)
			{
				error = new Error(ERROR_CODE_UN_KNOWN_ERROR, "Unknown error");
			}
			else if (gresponse.result == Result.OK)
			{
				success = true;
			}
			else
			{
				error = gresponse.error == null ? new Error(ERROR_CODE_UN_KNOWN_ERROR, null) : new Error(gresponse.error.code, gresponse.error.message);
			}
		}

		public Response(boolean success, HashMap<String, String> result, Error error)
		{
			this.success = success;
			this.result = result;
			this.error = error;
		}

		public Response(int errorCode, String errorMsg)
		{
			this(false, null, new Error(errorCode, errorMsg));
		}

		/**
		 * Tested in this order against the runtime type: a SocketTimeoutException gives 1002
		 * "Request timed out", an UnknownHostException gives 1005, and any other type, null
		 * included, falls through to 1004.
		 */
		public static Response errorResponseFor(Exception e)
		{
			if (e instanceof NoInternetConnectionException)
				return noInternetConnectionErrorResponse();
			if (e instanceof NotSignedInException)
				return notSignedInErrorResponse();
			if (e instanceof SocketTimeoutException)
				return new Response(ERROR_CODE_REQUEST_TIME_OUT, "Request timed out");
			if (e instanceof UnknownHostException)
				return new Response(ERROR_CODE_UNKNOWN_HOST, "Host not reachable");
			return unKnownErrorRespnse();
		}

		public static Response unKnownErrorRespnse()
		{
			return new Response(ERROR_CODE_UN_KNOWN_ERROR, "Unknown error");
		}

		public static Response noInternetConnectionErrorResponse()
		{
			return new Response(ERROR_CODE_NO_INTERNET_CONNECTION, "No internet connection");
		}

		public static Response notSignedInErrorResponse()
		{
			return new Response(ERROR_CODE_NOT_SIGNED_ID, "Not signed in");
		}
	}
}
