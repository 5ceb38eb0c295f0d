package jp.co.bravabex.kirium.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Content-Type マップ
 * MIME タイプファイルから読み込まれた MIME タイプのマップ.
 */
public final class MimeTypeMap {
  private Properties properties = new Properties();

  /**
   * Constructor
   * MIME タイプファイルを読み込み.
   *
   * @param mimeTypeFile MIME タイプファイル
   */
  public MimeTypeMap(File mimeTypeFile) throws IOException {
    // A missing file makes the constructor throw, so no map is built without the file.
    FileInputStream in = new FileInputStream(mimeTypeFile);
    properties.load(in);
    in.close();
  }

  /**
   * ファイルの Content-Type を取得します.
   *
   * @param file ファイル
   * @return ファイルの Content-Type
   */
  public final String getContentType(File file) {
    return getContentType(file.getName());
  }

  /**
   * ファイル名の Content-Type を取得します.
   *
   * @param filename ファイル名
   * @return ファイルの Content-Type
   */
  public final String getContentType(String filename) {
    String ext = null;

    // Only the text after the last dot counts, so "a.tar.gz" looks up "gz".
    int lastIndex = filename.lastIndexOf(".");

    if (lastIndex != -1) {
      try {
        // A trailing dot gives an empty extension and not an exception; that empty key goes to the
        // lookup like any other.
        ext = filename.substring(lastIndex + 1);
      } catch (ArrayIndexOutOfBoundsException e) {
        // nop
      }
    }

    // Names with no dot, or extensions not in the file, both fall back to
    // application/octet-stream.
    if (ext != null) {
      String contentType = properties.getProperty(ext);

      if (contentType == null) {
        contentType = "application/octet-stream";
      }

      return contentType;

    } else {
      return "application/octet-stream";
    }
  }
}
