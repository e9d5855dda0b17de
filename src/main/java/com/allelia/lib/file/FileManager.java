/*
 * Reads whole files into memory and writes them, either from the app's packaged assets or from its
 * private internal storage, using the context that ScreenInfo supplies. Each call returns a
 * FileResource whose status is 1 on success, or -1, -2 or -3 for an I/O error, a missing context
 * or a missing file. Both read methods replace the data with an empty array on any failure. The
 * static byte counter is shared by all callers and only readAsset advances it.
 */
package com.allelia.lib.file;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicLong;

import com.allelia.lib.core.ContextException;
import com.allelia.lib.core.ScreenInfo;
import com.allelia.lib.util.Log2;

/**
 * ファイルリソースを読み込みを行う為のクラス
 *
 */
public class FileManager {
	/**
	 * バイト読み込み数
	 */
	private static AtomicLong bytesRead = new AtomicLong(0);
	/**
	 * バイト読み込み数取得
	 */
	public static long getBytesRead(){ return bytesRead.get(); }

	/**
	 * Copies the named asset into a byte array in 64 KiB chunks. The result has origin 1 and
	 * starts with status 1, which only the catch that fires changes.
	 */
	public static FileResource readAsset(String fileName)
	{
		Log2.logVerbose
			(
				"[FileManager::getAssetResource] "
					+ "読み込みを開始します。("
					+ fileName
					+ ")"
			);
		// Resets the shared counter at the start of every asset read, so getBytesRead reports
		// progress for the latest asset only; a 150 KiB asset ends at 153600.
		bytesRead.getAndSet(0);

		InputStream fis = null;
		ByteArrayOutputStream bos = null;
		FileResource response = new FileResource(1);
		try
		{
			fis = ScreenInfo.getContext().getResources().getAssets().open(fileName);
			if(fis != null){
				// バッファを準備
				byte[] buffer = new byte[1024 * 64];

				bos = new ByteArrayOutputStream();
				int nRead;
				// アセットファイルを読み込み
				while ((nRead = fis.read(buffer, 0, buffer.length)) >= 0)
				{
					// read returns -1 at the end of the stream, which ends the loop; a 150 KiB
					// asset arrives as 65536, 65536 and 22528 bytes before that.
					bos.write(buffer, 0, nRead);
					bytesRead.addAndGet(nRead);
				}

				Log2.logVerbose
					(
						"[FileManager::getAssetResource] "
							+ "ファイルを読み込みました。("
							+ fileName
							+ ")"
					);
				// バイト配列に変換
				response.data = bos.toByteArray();
			} else {
				// No stream was returned, so success is reported with empty data rather than null.
				response.data = new byte[0];
			}
		}
		catch (FileNotFoundException e)
		{
			Log2.logError
				(
					"[FileManager::getAssetResource] "
						+ "ファイルが見つかりません。("
						+ fileName
						+ ")"
				);
			Log2.logError
				(
					"[FileManager::getAssetResource] "
						+ e.toString()
				);
			// This is caught ahead of IOException, its superclass, so a missing asset reports -3
			// rather than -1.
			response.status = -3;
		}
		catch (IOException e)
		{
			Log2.logError
				(
					"[FileManager::getAssetResource] "
						+ "読み込みに失敗しました。"
						+ "(fileName = " + fileName + ")"
				);
			Log2.logError
				(
					"[FileManager::getAssetResource] "
						+ e.toString()
				);
			response.status = -1;
		}
		catch (ContextException e)
		{
			Log2.logError
				(
					"[FileManager::getAssetResource] "
						+ "VLCoreが初期化されていません。"
				);
			Log2.logError
				(
					"[FileManager::getAssetResource] "
						+ e.toString()
				);
			// -2 means ScreenInfo could not supply a context.
			response.status = -2;
		}
		finally
		{
			// Both streams are closed whatever happened, and close errors are swallowed so they
			// cannot change the status already set.
			if (bos != null)
			{
				try
				{
					bos.close();
				}
				catch (Exception e){}
			}
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (Exception e){}
			}
		}
		// Any failed read hands back an empty array, so callers can test the status and never meet
		// null or partial data.
		if(response.status != 1){
			response.data = new byte[0];
		}
		return response;
	}

	/**
	 * Writes the bytes to a private internal-storage file, replacing any file of that name. The
	 * response keeps origin 0 and the given data whatever the outcome, and its status stays 1 only
	 * if both the open and the write succeed.
	 */
	public static FileResource writeLocalFile(String fileName, byte[] data){
		FileResource response = new FileResource(0, data);
		FileOutputStream fos = null;
		try{
			fos = ScreenInfo.getContext().openFileOutput(fileName, Context.MODE_PRIVATE);
			fos.write(data);
		}
		catch (FileNotFoundException e){
			response.status = -3;
		}
		catch (IOException e){
			response.status = -1;
		}
		catch (ContextException e){
			Log2.logError
				(
					"[FileManager::saveLocalFile] "
						+ "VLCoreが初期化されていません。"
				);
			Log2.logError
				(
					"[FileManager::saveLocalFile] "
						+ e.toString()
				);
			response.status = -2;
		}
		finally{
			// The stream is closed even after a failed write, and close errors are ignored.
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (Exception e){}
			}
		}
		return response;
	}

	/**
	 * Reads a private internal-storage file in the same chunked way as readAsset, with the same
	 * status codes, but without touching the byte counter.
	 */
	public static FileResource readLocalFile(String fileName){
		FileInputStream fis = null;
		ByteArrayOutputStream bos = null;
		FileResource response = new FileResource(1);
		try{
			fis = ScreenInfo.getContext().openFileInput(fileName);
			// バッファを準備
			byte[] buffer = new byte[1024 * 64];

			bos = new ByteArrayOutputStream();
			int len;
			// ファイルを読み込み
			while ((len = fis.read(buffer, 0, buffer.length)) >= 0)
			{
				bos.write(buffer, 0, len);
			}
			Log2.logError("[FileManager::loadLocalFile] "
							+ "ファイルを読み込みました。("
							+ fileName
							+ ")"
					);
			// バイト配列に変換
			response.data = bos.toByteArray();
		}
		catch (FileNotFoundException e){
			Log2.logError("[FileManager::loadLocalFile] "
							+ "ファイルが見つかりません。(fileName = "
							+ fileName + ")"
					);
			response.status = -3;
		}
		catch (IOException e){
			Log2.logError("[FileManager::loadLocalFile] "
							+ "読み込みに失敗しました。(fileName = "
							+ fileName + ")"
					);
			response.status = -1;
		}
		catch (ContextException e){
			Log2.logError("[FileManager::loadLocalFile] "
							+ "VLCoreが初期化されていません。"
					);
			Log2.logError("[FileManager::loadLocalFile] "
							+ e.toString()
					);
			response.status = -2;
		}
		finally{
			if (bos != null)
			{
				try
				{
					bos.close();
				}
				catch (Exception e){}
			}
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (Exception e){}
			}
		}
		// As in readAsset, a failure leaves an empty array rather than null.
		if(response.status != 1){
			response.data = new byte[0];
		}
		return response;
	}
	/**
	 * Tests existence by opening the file and closing it at once; a missing file or a missing
	 * context gives false.
	 */
	public static boolean localFileExists(String fileName){
		boolean exists = false;
		try{
			FileInputStream fis = ScreenInfo.getContext().openFileInput(fileName);
			exists = true;
			try
			{
				fis.close();
			}
			catch (Exception e){}
		}
		catch (FileNotFoundException e){
			exists = false;
		}
		catch (ContextException e){
			Log2.logError("[FileManager::localFileExists] "
							+ "VLCoreが初期化されていません。"
					);
			Log2.logError("[FileManager::localFileExists] "
							+ e.toString()
					);
			exists = false;
		}
		return exists;
	}
}
