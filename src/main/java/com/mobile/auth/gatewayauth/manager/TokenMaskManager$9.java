/*
 * Callback for a login token update made during a mask update. onSuccess and onError cast their
 * argument and pass it to handleUpdateSuccess or handleUpdateFailure, which log the outcome
 * through TokenMaskManager.access$32000 on the enclosing manager. Each method but the constructor
 * reports any Throwable to ExceptionProcessor.processException.
 */
package com.mobile.auth.gatewayauth.manager;

import com.mobile.auth.gatewayauth.ExceptionProcessor;
import com.mobile.auth.gatewayauth.manager.base.ErrorInfo;

class TokenMaskManager$9 implements RequestCallback
{

	final TokenMaskManager tokenMaskManager;

	TokenMaskManager$9(TokenMaskManager tokenmaskmanager) {
		super();
		tokenMaskManager = tokenmaskmanager;
	}

	public void handleUpdateFailure(ErrorInfo errorinfo) {
		try
		{
			// A null errorinfo is logged with an empty string as the detail.
			com.mobile.auth.gatewayauth.manager.TokenMaskManager.access$32000(tokenMaskManager)
			.e("Update LoginToken failed when update mask!", errorinfo == null ? "" : errorinfo.toString());
		}
		catch (Throwable throwable)
		{
			try
			{
				// A Throwable thrown while processing is itself processed once more.
				ExceptionProcessor.processException(throwable);
			}
			catch (Throwable throwable1)
			{
				ExceptionProcessor.processException(throwable1);
			}
		}
	}

	public void handleUpdateSuccess(String s) {
		try
		{

			com.mobile.auth.gatewayauth.manager.TokenMaskManager.access$32000(tokenMaskManager)
			.info("Update LoginToken success when update mask!");
		}
		catch (Throwable throwable)
		{
			try
			{
				ExceptionProcessor.processException(throwable);
			}
			catch (Throwable throwable1)
			{
				ExceptionProcessor.processException(throwable1);
			}
		}
	}

	@Override
	public void onError(Object obj) {
		try
		{
			// A non-ErrorInfo argument throws ClassCastException, which the catch reports; null
			// casts fine.
			handleUpdateFailure((ErrorInfo)obj);
		}
		catch (Throwable throwable)
		{
			try
			{
				ExceptionProcessor.processException(throwable);
			}
			catch (Throwable throwable1)
			{
				ExceptionProcessor.processException(throwable1);
			}
		}
	}

	@Override
	public void onSuccess(Object obj) {
		try
		{
			// The token string is not logged.
			handleUpdateSuccess((String)obj);
		}
		catch (Throwable throwable)
		{
			try
			{
				ExceptionProcessor.processException(throwable);
			}
			catch (Throwable throwable1)
			{
				ExceptionProcessor.processException(throwable1);
			}
		}
	}
}
