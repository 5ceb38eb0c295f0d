/*
 * Parses a multipart/form-data body completely inside the constructor. It saves each text field's
 * lines as a string and each file field's body as a file on disk, and stores both as MimePartData
 * in lists keyed by form name. Later calls read values or files from that map, delete the saved
 * files, or write the parts back out as a multipart body. The boundary line read first is kept for
 * both parsing and re-serialisation. The autoDelete flag decides whether files are registered for
 * deletion at JVM exit and removed by finalize.
 */
package jp.co.bravabex.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import jp.co.bravabex.io.SyntheticInputStream;
import jp.co.bravabex.kirium.Kirium;
import jp.co.bravabex.util.Toolkit;

/**
 * マルチパート形式（MIME形式）のフォームのポストされたデータを
 * 操作するクラス。<br>
 * 例)<br>
 * <pre class="example">
 * //ファイルアップロード またはテキストフィールドのデータのポストを処理
 * public void doPost(HttpServletRequest req, HttpServletResponse res)
 *   throws IOException, ServletException {
 *   MultiPartFormData mpfd = new MultiPartFormData(req.getInputStream(), new File("tmp"));
 *   
 *   //テキストフィールドのデータ取得
 *   ArrayList list = mpfd.getValue("textfield");
 *   
 *   //ファイルアップロードのファイル取得
 *   FileOutputStream fout = new FileOutputStream("filename");
 *   int ch;
 *   InputStream fin = new FileInputStream(mpfd.getFile("textfield"));
 *   while ((ch = fin.read()) != -1) {
 *    fout.write(ch);
 *   }
 *   fin.close();
 *   fout.close();
 * }
 * </pre>
 */
public final class MultiPartFormData
{
	//フォーム項目名ごとのパートデータのリスト
	private HashMap partMap = new HashMap();
	/**
	 * Line-oriented reader over the request body, shared by every read in the constructor.
	 */
	private SyntheticInputStream sin;
	/**
	 * Governs deleteOnExit registration during parsing and whether finalize deletes the stored
	 * files.
	 */
	boolean autoDelete = false;
	
	//boundary
	private byte[] boundary;
	/**
	 * Closing delimiter: the opening boundary line plus "--", two bytes longer than boundary.
	 */
	private byte[] endBoundary;
	
	/**
	 * ファイルアップロードを処理する。<br>
	 * カレントディレクトリにアップロードファイルを一時保存する。<br>
	 * このインスタンスが解放されるときに、一時ファイルを自動削除する
	 * @param in マルチパート形式のポストされたInputStream
	 * @throws FileNotFoundException ファイルをオープンできない場合発行される
	 * @throws IOException 読み込みエラーの場合発行される
	 * @throws ParseException boundaryが不正な場合
	 */
	public MultiPartFormData(InputStream in)throws FileNotFoundException, IOException, ParseException {
		this(in, null, true);
	}
	
	/**
	 * ファイルアップロードを処理する。<br>
	 * 指定したディレクトリにアップロードファイルを一時保存する。<br>
	 * このインスタンスが解放されるときに、一時ファイルを自動削除する
	 * @param in マルチパート形式のポストされたInputStream
	 * @param dir ファイルを保存するディレクトリ
	 * @throws FileNotFoundException ファイルをオープンできない場合発行される
	 * @throws IOException 読み込みエラーの場合発行される
	 * @throws ParseException boundaryが不正な場合
	 */
	public MultiPartFormData(InputStream in, File dir)throws FileNotFoundException, IOException, ParseException {
		this(in, dir, true);
	}
	
	/**
	 * ファイルアップロードを処理する。<br>
	 * 指定したディレクトリにアップロードファイルを一時保存する。<br>
	 * 一時ファイルを自動削除する指定の場合は、
	 * このインスタンスが解放されるときに一時ファイルを自動削除する
	 * @param in マルチパート形式のポストされたInputStream
	 * @param dir ファイルを保存するディレクトリ 無指定の場合カレントディレクトリ
	 * @param autoDelete 一時ファイルを自動削除する場合はtrue
	 * @throws FileNotFoundException ファイルをオープンできない場合発行される
	 * @throws IOException 読み込みエラーの場合発行される
	 * @throws ParseException boundaryが不正な場合
	 */
	public MultiPartFormData(InputStream in, File dir, boolean autoDelete) throws FileNotFoundException, IOException, ParseException {
		// An existing SyntheticInputStream is used as is; any other stream is wrapped.
		if (in instanceof SyntheticInputStream) {
			this.sin = (SyntheticInputStream)in;
		}
		else {
			this.sin = new SyntheticInputStream(in, true);
		}
		
		if (dir != null && !dir.exists()) {
			Toolkit.mkdirs(dir);
		}
		
		this.autoDelete = autoDelete;

		ByteArrayOutputStream buf = new ByteArrayOutputStream(80);
		final byte[] crlf = "\r\n".getBytes();
		
		// The first line of the body is taken as the boundary and must start with "--", or a
		// ParseException is thrown.
		this.boundary = sin.readLineBytes();
		String boundaryStr = new String(boundary);
		if (boundaryStr.length() == 0 || !boundaryStr.startsWith("--")) {
			throw new ParseException("Invalid boundary: " + boundaryStr, 0);
		}
		this.endBoundary = (boundaryStr + "--").getBytes();
		
		try {
			String disposition;
			
			while (true) {
				// The header is read as ISO-8859-1, which maps each byte to one char, so the
				// original bytes survive to be decoded again with Kirium.PAGECHARSET for non-ASCII
				// names.
				disposition = sin.readLine("iso-8859-1");
				String jdisp = new String(disposition.getBytes("iso-8859-1"), Kirium.PAGECHARSET);
				
				//キー、ファイル名の抽出
				if (jdisp.indexOf("form-data") == -1) {
					throw new ParseException("Invalid Content-Disposition: " + jdisp, 0);
				}
				// A header like form-data; name="f"; filename="C:\d\a.txt" yields formName f and
				// filename a.txt after the path strip below.
				String[] tokens = jdisp.split(";");
				String filename = null;
				String formName = null;
				int index = -1;
				for (int i = 0; i < tokens.length; i++) {
					tokens[i] = tokens[i].trim();

					//キーを取得
					if (tokens[i].startsWith("name=")) {
						formName = parseValue(tokens[i]);
					}
					//ファイル名取得
					else if (tokens[i].startsWith("filename=")) {
						filename = parseValue(tokens[i]);

						//パスを排除
						index = filename.lastIndexOf(File.separator);
						if (index == -1) {
							index = filename.lastIndexOf("\\");
						}
						if (index == -1) {
							index = filename.lastIndexOf("/");
						}
						if (index != -1) {
							filename = filename.substring(index + 1);
						}
					}
				}
				
				//Content-Typeはファイルの場合のみ、テキストの場合は無し
				String contentType = "Content-Type: text/plain";
				if (filename != null) {
					contentType = sin.readLine("iso-8859-1");
				}
				
				//空行
				sin.readLine();
				
				MimePartData mimePartData = new MimePartData();
				mimePartData.setContentDispositionLine(disposition);
				if (filename != null) {
					mimePartData.setContentTypeLine(contentType);
				}
				
				if (filename == null) {
					//テキストフィールドの場合
					byte[] bytes = null;
					// A null line means end of stream: the constructor returns with earlier parts
					// kept and this part dropped.
					while (true) {
						bytes = sin.readLineBytes();
						if (bytes == null) {
							return;
						}
						
						if (Arrays.equals(boundary, bytes)
						|| Arrays.equals(endBoundary, bytes)) {
							break;
						}
						
						//読み込んだバッファをバイトに追加（途中の改行を含む）
						if (buf.size() != 0) {
							buf.write(crlf, 0, crlf.length);
						}
						buf.write(bytes, 0, bytes.length);
					}
					
					mimePartData.setValue(buf.toString("iso-8859-1"));
					this.putMIMEPart(formName, mimePartData);
					buf.reset();
					
					// A line of boundary length means another part follows; the end boundary is
					// two bytes longer and stops parsing.
					if (bytes.length != boundary.length) {
						break;
					}
				}
				else {
					//ファイルフィールドの場合
					File file = null;
					BufferedOutputStream fout = null;
					// An empty filename (no file chosen) creates no file, but the body is still
					// read up to the next boundary.
					if (filename.length() != 0) {
						//ファイルに書き込み、Fileオブジェクト生成
						File target;
						if (dir != null) {
							target = new File(dir + File.separator + filename);
						}
						else {
							target = new File(filename);
						}
						// The file is written only if its canonical parent matches its stated
						// parent, so a name that resolves outside the target directory is skipped
						// but its body is still read. A file already there keeps its content: the
						// upload then goes under the same name into a new folder beside it.
						if (isDirectChild(target)) {
							file = target;
							if (!file.createNewFile()) {
								File folder = Files.createTempDirectory(file.getAbsoluteFile().getParentFile().toPath(), "upload").toFile();
								// deleteOnExit removes entries in reverse order of registration,
								// so the file registered below goes before this folder.
								if (autoDelete) {
									folder.deleteOnExit();
								}
								file = new File(folder, filename);
							}
							
							if (autoDelete) {
								//終了時に自動削除する場合
								file.deleteOnExit();
							}

							// The file is opened only when a target passed isDirectChild;
							// otherwise fout stays null and the lines are read and discarded.
							fout = new BufferedOutputStream(new FileOutputStream(file), 8192);
						}
					}
					
					byte[] bytes;
					boolean first = true;
					while (true) {
						bytes = sin.readLineBytes();
						if (bytes == null) {
							return;
						}
						
						if (Arrays.equals(boundary, bytes)
						|| Arrays.equals(endBoundary, bytes)) {
							break;
						}
		
						//ファイルとして保存（途中の改行を含む）
						if (fout != null) {
							if (!first) {
								fout.write(crlf, 0, crlf.length);
							}
							fout.write(bytes, 0, bytes.length);
							first = false;
						}
					}
					
					if (fout != null) {
						fout.flush();
						fout.close();
						fout = null;
					}
					
					if (file != null) {
						mimePartData.setFile(file);
						// The part's value is set to the file's absolute path, so getValue returns
						// paths for file fields.
						mimePartData.setValue(new String(file.getAbsolutePath().getBytes(), "iso-8859-1"));
						this.putMIMEPart(formName, mimePartData);
					}
					
					if (bytes.length != boundary.length) {
						break;
					}
				}
			}
		}
		catch (Throwable t) {
			//解析に失敗した場合は一時ファイルを片付ける
			finalize();
			throw t;
		}
	}

	/**
	 * このMIMEデータに含まれるフォーム項目名の配列を取得する。
	 * @return フォーム項目名の配列
	 */
	public final String[] getFormNames() {
		return Toolkit.toArray(partMap);
	}

	/**
	 * テキストフィールドの値を取得する
	 * @param name フィールドのname値
	 * @return テキストフィールドの値のArrayList（無い場合null）
	 * @see #MultiPartFormData(InputStream)
	 */
	public final ArrayList getValue(String name) {
		// Returns a new list of the non-null values stored under the name, in arrival order; an
		// unknown name gives null.
		ArrayList tmpArray = (ArrayList)partMap.get(name);
		if (tmpArray == null) {
			return null;
		}
		ArrayList array = new ArrayList();
		for (int i = 0; i < tmpArray.size(); i++) {
			MimePartData mimePartData = (MimePartData)tmpArray.get(i);
			String value = mimePartData.getValue();
			if (value != null) {
				array.add(value);
			}
		}
		return array;
	}
	
	/**
	 * ファイルフィールドのオブジェクトを取得する
	 * @param name ファイルフィールドのname値
	 * @return アップロードされたファイル（無い場合null）
	 * @see #MultiPartFormData(InputStream)
	 */
	public final File getFile(String name) {
		// Only the first part stored under the name is looked at; a text part has no file, so null
		// is returned.
		ArrayList array = (ArrayList)partMap.get(name);
		if (array == null || array.size() == 0) {
			return null;
		}
		MimePartData mimePartData = (MimePartData)array.get(0);
		if (mimePartData == null) {
			return null;
		}
		return mimePartData.getFile();
	}
	
	/**
	 * Deletes every stored file that still exists; the result is false if any delete failed.
	 * Folders made for name collisions are not touched here.
	 */
	public boolean deleteFiles() {
		boolean isDeleted = true;
		String[] names = this.getFormNames();
		for (int i = 0; i < names.length; i++) {
			ArrayList array = (ArrayList)partMap.get(names[i]);
			if (array == null) {
				continue;
			}
			for (int j = 0; j < array.size(); j++) {
				MimePartData partData = (MimePartData)array.get(j);
				if (partData == null) {
					continue;
				}
				File file = partData.getFile();
				if (file == null || !file.exists()) {
					continue;
				}
				if (!file.delete()) {
					isDeleted = false;
				}
			}
		}
		return isDeleted;
	}
	
	/*
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() {
		// Without autoDelete, finalize leaves uploaded files in place.
		if (autoDelete) {
			deleteFiles();
		}
	}
	
	/**
	 * Re-serialises all parts and returns the byte count written. Each part follows its boundary
	 * line and CRLF, parts are separated by CRLF, and CRLF, end boundary and CRLF close the
	 * output. A null stream or no parts writes nothing and returns 0.
	 */
	public final long write(OutputStream out) throws IOException {
		long length = 0;
		if (out != null) {
			String[] names = this.getFormNames();
			final byte[] crlf = "\r\n".getBytes();

			for (int i = 0; i < names.length; i++) {
				ArrayList array = (ArrayList)partMap.get(names[i]);
				for (int j = 0; j < array.size(); j++) {
					MimePartData partData = (MimePartData)array.get(j);
					
					if (i != 0 || j != 0) {
						out.write(crlf, 0, crlf.length);
						length += crlf.length;
					}
					out.write(boundary, 0, boundary.length);
					length += boundary.length;
					out.write(crlf, 0, crlf.length);
					length += crlf.length;
					
					length += partData.write(out);
				}
				
				if (i == names.length - 1) {
					out.write(crlf, 0, crlf.length);
					length += crlf.length;
					out.write(endBoundary, 0, endBoundary.length);
					length += endBoundary.length;
					out.write(crlf, 0, crlf.length);
					length += crlf.length;
				}
			}
		}
		return length;
	}
	
	/**
	 * Parts without a name are dropped; repeated names append to the list in arrival order.
	 */
	private void putMIMEPart(String formName, MimePartData mimePartData) {
		if (formName == null || mimePartData == null) {
			return;
		}
		ArrayList array = (ArrayList)partMap.get(formName);
		if (array == null) {
			array = new ArrayList();
		}
		array.add(mimePartData);
		partMap.put(formName, array);
	}

	/**
	 * True only when the canonical parent of the file equals the canonical form of its stated
	 * parent, so a name that resolves into another directory gives false, as does a missing
	 * parent.
	 */
	private static boolean isDirectChild(File file) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		File canonicalParent = file.getCanonicalFile().getParentFile();
		return parent != null && canonicalParent != null
			&& canonicalParent.equals(parent.getCanonicalFile());
	}

	/**
	 * Takes the text after the first "=" and strips one leading and one trailing quote, so
	 * name="abc" gives abc; any exception returns the input as it stood.
	 */
	private String parseValue(String keyValue) {
		try {
			keyValue = keyValue.substring(keyValue.indexOf("=") + 1);
			if (keyValue.startsWith("\"")) {
				keyValue = keyValue.substring(1);
			}
			if (keyValue.endsWith("\"")) {
				keyValue = keyValue.substring(0, keyValue.length() - 1);
			}
		} catch (Exception ignore) {}

		return keyValue;
	}
	
	/**
	 * Holds one part's raw header lines and either its text value or its saved file.
	 */
	private class MimePartData {
		private String contentDispositionLine = null;
		private String contentTypeLine = null;
		private String value = null;
		private File file = null;
		
		private void setValue(String value) {
			this.value = value;
		}
		
		public final String getValue() {
			return this.value;
		}
		
		private void setFile(File file) {
			this.file = file;
		}
		
		public final File getFile() {
			return this.file;
		}
		
		public final void setContentDispositionLine(String line) {
			this.contentDispositionLine = line;
		}
		
		public final void setContentTypeLine(String line) {
			this.contentTypeLine = line;
		}
		
		/**
		 * Writes the disposition and content-type lines each with CRLF, a blank CRLF, then the
		 * file bytes streamed in 512-byte chunks or the value in ISO-8859-1; no trailing CRLF,
		 * which the outer write adds.
		 */
		public final long write(OutputStream out) throws IOException {
			long length = 0;
			byte[] bytes;
			final byte[] CRLFBytes = "\r\n".getBytes();
			
			if (contentDispositionLine != null) {
				bytes = contentDispositionLine.getBytes("iso-8859-1");
				out.write(bytes, 0, bytes.length);
				length += bytes.length;
				out.write(CRLFBytes, 0, CRLFBytes.length);
				length += CRLFBytes.length;
			}
			
			if (contentTypeLine != null) {
				bytes = contentTypeLine.getBytes("iso-8859-1"); 
				out.write(bytes, 0, bytes.length);
				length += bytes.length;
				out.write(CRLFBytes, 0, CRLFBytes.length);
				length += CRLFBytes.length;
			}
			
			out.write(CRLFBytes, 0, CRLFBytes.length);
			length += CRLFBytes.length;
			
			if (file == null) {
				if (value != null) {
					bytes = value.getBytes("iso-8859-1");
					out.write(bytes, 0, bytes.length);
					length += bytes.length;
				}
			}
			else {
				BufferedInputStream fin = new BufferedInputStream(new FileInputStream(file));
				byte[] buff = new byte[512];
				int readLength = -1;
				while ((readLength = fin.read(buff, 0, buff.length)) != -1) {
					out.write(buff, 0, readLength);
					length += readLength;
				}
				fin.close();
			}
			
			return length;
		}
	}
}
