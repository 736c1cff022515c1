/*
 * Uploads or downloads text in a cloud blob from a shared-access-signature URI and reports the
 * outcome to Unity as a small JSON string. Each public static call creates a fresh instance that
 * starts one AsyncTask. The task does the network work in doInBackground, turns any caught
 * exception into an error flag and message, and returns the JSON. onPostExecute then hands that
 * same string to two Unity game objects under a completion method name. No state is shared between
 * calls, so several transfers can run at once, each identified only by the OID the caller passed
 * in.
 */
package com.brivarex.android.azure;

import android.os.AsyncTask;
import android.util.Log;

import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

public class AzStorage {
	/**
	 * Log tag used by both tasks' onPostExecute, which reach it through the enclosing instance.
	 */
	final String TAG     = "com.brivarex.android.azure.AzStorage";
	/**
	 * Character set used both to encode uploaded text and to decode downloaded text, so round
	 * trips agree.
	 */
	final String CHARSET = "UTF-8";
	
	/*
	 * 將Blob中的內容資料做上傳，該呼叫為非同步呼叫，不會立即回傳結果，結果會在回應結束後經由預設的UUNI.EventReceiver物件的音訊事件傳出，其回傳的Debug訊息為JSON格式：
	{
		"OID":Object ID
		"Error":是否有錯誤而無法操作
		"ErrorMessage":..
	}
	 */
	void UploadBySas(String oidString, String sasString, String blobNameString, String contentString)
	{
		// execute() runs doInBackground off the calling thread; the result reaches Unity later,
		// from onPostExecute.
		BlobUploadAsyncTask asyncTask = new BlobUploadAsyncTask(oidString, sasString, blobNameString, contentString);
		asyncTask.execute();
	}
	
	/*
	 * 從Blob中做下載資料，該呼叫為非同步呼叫，不會立即回傳結果，結果會在回應結束後經由預設的UUNI.EventReceiver物件的音訊事件傳出，其回傳的Debug訊息為JSON格式：
	{
		"OID":Object ID
		"Error":是否有錯誤而無法操作
		"ErrorMessage":..
		"Content":..
	}
	 */
	void DownloadBySas(String oidString, String sasString, String blobNameString)
	{
		BlobDownloadAsyncTask asyncTask = new BlobDownloadAsyncTask(oidString, sasString, blobNameString);
		asyncTask.execute();
	}
	
	/**
	 * Returns a new object on every call, so nothing is cached or shared between transfers.
	 */
	static AzStorage GetInstance()
	{
		return new AzStorage();
	}
	
	/**
	 * Static entry point that lets a caller start an upload without holding an instance.
	 */
	public static void UploadBlobBySas(String oidString, String sasString, String blobNameString, String contentString)
	{
		GetInstance().UploadBySas(oidString, sasString, blobNameString, contentString);
	}
	
	public static void DownloadBlobBySas(String oidString, String sasString, String blobNameString)
	{
		GetInstance().DownloadBySas(oidString, sasString, blobNameString);
	}

	/**
	 * Non-static inner class, so each task keeps a reference to the AzStorage that created it and
	 * reads TAG and CHARSET from it.
	 */
	class BlobUploadAsyncTask extends AsyncTask<Void, Void, String>
	{
		String _oidString, _sasString, _blobNameString, _contentString;
		
		public BlobUploadAsyncTask(String oidString, String sasString, String blobNameString, String contentString)
		{
			_oidString     = oidString;
			_sasString     = sasString;
			_blobNameString= blobNameString;
			_contentString = contentString;
		}
		
		@Override
		protected String doInBackground(Void... params) {
			String messageString = "";
			
			try {
				CloudBlockBlob blob;
				// With no blob name the SAS URI must address the blob itself; otherwise it is
				// treated as a container URI and the name is resolved inside that container.
				if (_blobNameString == null || _blobNameString.isEmpty())
				{
					blob = new CloudBlockBlob(new URI(_sasString));
				}
				else
				{
					CloudBlobContainer container = new CloudBlobContainer(new URI(_sasString));
					blob = container.getBlockBlobReference(_blobNameString);
				}
				
				// The three nulls leave access condition, request options and operation context at
				// the library defaults.
				blob.uploadText(_contentString, CHARSET,null,null,null);
			} catch (StorageException e) {
				messageString = e.getMessage();
				e.printStackTrace();
			} catch (URISyntaxException e) {
				messageString = e.getMessage();
				e.printStackTrace();
			} catch (IOException e) {
				messageString = e.getMessage();
				e.printStackTrace();
			}
			
			String resultString = "";
			// messageString is reassigned only in a catch block, so it still holds the original
			// empty literal only when no exception was caught.
			if (messageString == "")
			{
				// Example: OID "a1" with no error gives
				// {"OID":"a1","Error":false,"ErrorMessage":""}. The OID is inserted without
				// escaping.
				resultString = "{\"OID\":\"" + _oidString + "\",\"Error\":false,\"ErrorMessage\":\"\"}";
			}
			else
			{
				// JSONObject.quote adds the surrounding quotes and escapes the exception message
				// so the JSON stays well formed.
				resultString = "{\"OID\":\"" + _oidString + "\",\"Error\":true,\"ErrorMessage\":" + JSONObject.quote(messageString) + "}";
			}
			
			return resultString;
		}

		@Override
		protected void onPostExecute(String result) {
			String methodName  = "AzureBlobUploadCompleted";
			
			Log.i(TAG, "UnitySendMessage " + result);
			// send messages
			UnityPlayer.UnitySendMessage("Main Camera",           methodName, result);
			UnityPlayer.UnitySendMessage("UUNI.EventReceiver",    methodName, result);
		}
	}
	
	class BlobDownloadAsyncTask extends AsyncTask<Void, Void, String>
	{
		String _oidString, _sasString, _blobNameString;
		
		public BlobDownloadAsyncTask(String oidString, String sasString, String blobNameString)
		{
			_oidString     = oidString;
			_sasString     = sasString;
			_blobNameString= blobNameString;
		}
		
		@Override
		protected String doInBackground(Void... params) {
			String messageString = "";
			// Stays empty when the download fails, so the error JSON carries an empty Content.
			String contentString = "";
			
			try {
				CloudBlockBlob blob;
				if (_blobNameString == null || _blobNameString.isEmpty())
				{
					blob = new CloudBlockBlob(new URI(_sasString));
				}
				else
				{
					CloudBlobContainer container = new CloudBlobContainer(new URI(_sasString));
					blob = container.getBlockBlobReference(_blobNameString);
				}
				
				contentString = blob.downloadText(CHARSET,null,null,null);
			} catch (StorageException e) {
				messageString = e.getMessage();
				e.printStackTrace();
			} catch (URISyntaxException e) {
				messageString = e.getMessage();
				e.printStackTrace();
			} catch (IOException e) {
				messageString = e.getMessage();
				e.printStackTrace();
			}
			
			String resultString = "";
			if (messageString == "")
			{
				// Content is quoted and escaped the same way as the error message, since blob text
				// may contain quotes or newlines.
				resultString = "{\"OID\":\"" + _oidString + "\",\"Error\":false,\"ErrorMessage\":\"\",\"Content\":" + JSONObject.quote(contentString) + "}";
			}
			else
			{
				resultString = "{\"OID\":\"" + _oidString + "\",\"Error\":true,\"ErrorMessage\":" + JSONObject.quote(messageString) + ",\"Content\":\"\"}";
			}
			
			return resultString;
		}

		@Override
		protected void onPostExecute(String result) {
			String methodName  = "AzureBlobDownloadCompleted";
			
			Log.i(TAG, "UnitySendMessage " + result);
			// send messages
			UnityPlayer.UnitySendMessage("Main Camera",           methodName, result);
			UnityPlayer.UnitySendMessage("UUNI.EventReceiver",    methodName, result);
		}
	}
}
