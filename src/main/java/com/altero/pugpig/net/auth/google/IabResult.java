/*
 * Wraps one billing outcome so that callers test isSuccess instead of comparing codes; the stored
 * message always includes the text for the response code.
 */
package com.altero.pugpig.net.auth.google;

/**
 * Outcome of a billing operation: the request code it belongs to, the billing response code
 * (0 = ok) and a message.
 */
public class IabResult
{
	int		mRequestCode;
	int		mResponse;
	String	mMessage;

	public IabResult(int requestCode, int response, String message)
	{
		mRequestCode = requestCode;
		mResponse = response;
		// A blank message is replaced by the code text. Otherwise the code text is appended: code
		// 3 with 'Billing service unavailable on device.' becomes that sentence plus ' (response:
		// 3:Billing Unavailable)'.
		if (message == null || message.trim().length() == 0)
			mMessage = IabHelper.getResponseDesc(response);
		else
			mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
	}

	public int getRequestCode() { return mRequestCode; }
	public int getResponse() { return mResponse; }
	public String getMessage() { return mMessage; }
	public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
	public boolean isFailure() { return !isSuccess(); }

	@Override
	public String toString() { return "IabResult: " + getMessage(); }
}
