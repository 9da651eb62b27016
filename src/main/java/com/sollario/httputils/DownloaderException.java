/*
 * Carries the outcome of a failed download: an ERROR kind, the exception that caused it when there
 * is one, and an HTTP status code, which the one-argument constructor leaves at 0. The error and
 * the code can still be changed after construction. toString prints all three, and writes isNull
 * for the message when there is no inner exception.
 */
package com.sollario.httputils;

public class DownloaderException
{
	private ERROR _myerror;
	private Exception _innerException;
	private int _httpCode;
	
	public DownloaderException(ERROR e,Exception ie,int httpCode)
	{
		_myerror = e;
		_innerException = ie;
		_httpCode = httpCode;
	}
	
	public DownloaderException(ERROR e)
	{
		_myerror = e;
		_innerException = null;
		_httpCode = 0;
	}
	
	public Exception innerException(){
		return _innerException;
	}
	public ERROR error(){
		return _myerror;
	}
	
	public void setHttpCode(int httpCode)
	{
		_httpCode = httpCode;
	}
	
	public int getHttpCode()
	{
		return _httpCode;
	}
	
	public void setError(ERROR err)
	{
		_myerror = err;
	}
	
	@Override
	public String toString()
	{
		String ret = "DownloaderException Data - error: " + _myerror + ". httpCode: " + _httpCode + "\n";
		ret += "Exception: " + _innerException + " - ";
		ret += "Exception Message: " + (_innerException!=null?_innerException.getMessage():"isNull");
		return ret;
	}
	
	public enum ERROR {
		NO_NETWORK_WITHCACHE,
		NO_NETWORK_NOCACHE,
		EXCEPTION,
		FILE_NOTFOUND,
		IOEXCEPTION,
		MALFORMED_URL,
		REQUEST_BAD_REQUEST,
		REQUEST_404,
		REQUEST_TIMEOUT,
		REQUEST_UNAUTHORIZED,
		REQUEST_FORBIDDEN,
		REQUEST_SERVICE_UNAVAILABLE,
		REQUEST_OTHERHTTPCODE,
		BADDOWNLOAD_NOCACHE,
		FAILEDDOWNLOAD_GIVINGCACHE
  }
	
}
