/*
 * Acts as the process-wide handler for uncaught exceptions. It sends each crash as a JSON report
 * over HTTP, then passes the crash on to the handler that was the default before it. init must run
 * before get returns anything. The constructor captures the current default, so the instance must
 * be created before it is installed. On a crash, a worker thread renders the stack trace, adds the
 * standard device fields and posts the JSON while the crashing thread waits briefly.
 */
package com.torbeto.crashreportplugin;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class ErrorDispatcher implements Thread.UncaughtExceptionHandler {

	/**
	 * Created once by init; later init calls keep the first instance and the handler it captured.
	 */
	private static ErrorDispatcher instance;
	private Thread.UncaughtExceptionHandler originalHandler;
	
	
	static void init() {
		if (instance == null) {
			instance = new ErrorDispatcher();
		}
	}
	
	static ErrorDispatcher get() {
		return instance;
	}
	
	private ErrorDispatcher() {
		originalHandler = Thread.getDefaultUncaughtExceptionHandler();
	}
	
	
	@Override
	public void uncaughtException(final Thread thread, final Throwable exceptionToRecord) {
		
		AppC.log("ErrorDispatcher invoked.");
		
		Thread worker = new Thread() {
			public void run() {
				try {
					handleError(thread, exceptionToRecord);
					
					AppC.log("Error operation completed.");
				} catch (Exception e1) {
					AppC.log("Exception in writing the error.", e1);
				}
			}
		};
		
		worker.start();
		
		// Give the report a moment to go out before the original handler runs
		try {
			// The original handler runs after this pause whether or not the worker's post has
			// finished.
			Thread.sleep(500);
		} catch (InterruptedException e) {
		}

		this.originalHandler.uncaughtException(thread, exceptionToRecord);

	}

	private void handleError(Thread thread, Throwable e) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(200);
		PrintStream printStream = new PrintStream(baos, true, "utf-8");
		e.printStackTrace(printStream);
		
		String fullStackTrace = new String(baos.toByteArray(), "utf-8");
		
		baos.close();
		printStream.close();

		
		
		// Now, message back to the server
		JSONObject errorMsgToServer = new JSONObject();
		errorMsgToServer.put(AppC.STACKTRACE, fullStackTrace);
		
		CrashReporter.populateWithStandardData(errorMsgToServer);

		postToServer(errorMsgToServer);

	}

	private void postToServer(JSONObject errorMsgToServer) throws Exception {
		// The target address comes from the crashreport.url system property, with a built-in
		// address when that property is unset.
		String errorLogUrl = System.getProperty("crashreport.url", "https://reports.example/error");


		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(errorLogUrl);
	    httpPost.setHeader("Content-Type", "text/json");
	    httpPost.setEntity(new StringEntity(errorMsgToServer.toString(), "UTF-8"));
	    httpClient.execute(httpPost);
	}


}
