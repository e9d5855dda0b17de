/*
 * Result record of a FileManager call, holding the bytes, a status code (1 for success, negative
 * for the failure kinds listed below) and an origin tag that FileManager sets to 1 for reads and 0
 * for writes.
 */
package com.allelia.lib.file;

/**
 * ファイルから読み込んだ後の状況
 *
 */
public class FileResource {
	/**
	 * 取得したバイトデータ
	 */
	public byte[] data = null;

	/**
	 * 読み込み後のステータス<br>
	 * -1.IOエラー（ファイルの読み込みに失敗した）<br>
	 * -2.VLCore未初期化<br>
	 * -3.ファイルが見つからない<br>
	 * 1.エラーなし
	 */
	public int status = 1;
	public int origin = 1;

	/**
	 * コンストラクタ
	 */
	public FileResource(int origin)
	{
		this.origin = origin;
	}
	/**
	 * コンストラクタ
	 */
	public FileResource(int origin, byte[] data)
	{
		this.origin = origin;
		this.data = data;
	}
	/**
	 * コンストラクタ
	 */
	public FileResource(int origin, byte[] data, int status)
	{
		this.status = status;
		this.origin = origin;
		this.data = data;
	}
}
