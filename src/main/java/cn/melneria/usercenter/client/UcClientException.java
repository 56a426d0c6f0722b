/*
 * Checked exception that UcHttpClient raises for bad arguments, failed requests and error replies;
 * each constructor only passes its arguments to Exception.
 */
package cn.melneria.usercenter.client;

/**
 * 用户中心通讯时可能出现的异常
 * 
 */
public class UcClientException extends Exception {

	public 	UcClientException(Throwable ex){
		super(ex);
	}
	public 	UcClientException(String message, Throwable cause){
		super(message,cause);
	}
	public 	UcClientException(String message){
		super(message);
	}
	
	public 	UcClientException(){
		super();
	}
}
