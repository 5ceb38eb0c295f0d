/*
 * Loads servlet classes from class files under one directory by turning a dotted class name into a
 * relative file path, and reports whether a class implements the Kirium Servlet interface directly
 * or through a superclass. The directory, a permission level and an optional protection domain are
 * fixed at construction. findClass reads the whole file into memory and defines the class with
 * that domain when one was given.
 */
package jp.co.bravabex.kirium.servlet;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.ProtectionDomain;

/**
 * サーブレットクラスをロードするためのクラスローダークラス
 */
public class ServletClassLoader extends ClassLoader {
  private String dir  ;
  private int permLevel = -1 ;
  private ProtectionDomain protectionDomain  ;

  /**
   * 生成
   * @param dir サーブレットクラスがある場所のフルパス
   */
  public ServletClassLoader(String dir) {
    // Uses permission level -1 and no protection domain, so findClass takes the plain defineClass
    // branch.
    this(dir,-1,null) ;
  }
  public ServletClassLoader(String dir,int permLevel,ProtectionDomain protectionDomain) {
    this.dir = dir ;
    // Ending the directory with a separator lets findClass build the path by plain concatenation,
    // e.g. "/srv/ws" becomes "/srv/ws/".
    if(!this.dir.endsWith(File.separator)) {
      this.dir = this.dir + File.separator ;
    }
    this.permLevel = permLevel ;
    this.protectionDomain = protectionDomain ;
  }

  public int getPermissionLevel() {
    return permLevel ;
  }

  /**
   *  サーブレットを検索します
   * @param name クラス名
   * @throws ClassNotFoundException クラスファイルが読み込めない場合
   * @throws ClassFormatError
   */
  @Override
  public final Class findClass(String name) throws ClassNotFoundException,ClassFormatError {

    // e.g. name "a.b.Foo" with dir "/srv/ws/" gives "/srv/ws/a/b/Foo.class".
    String filename = dir + name.replace('.',File.separatorChar) + ".class" ;
    byte[] b = null ;
    try {
      b = loadClassData(filename);
    } catch (Throwable e) {
      // Any read failure, including a missing file, becomes ClassNotFoundException carrying only
      // the class name; the cause is dropped.
      throw new ClassNotFoundException(name) ;
    }

    Class c = null ;
    if(protectionDomain == null) {
      c = defineClass(name,b,0,b.length);
    } else {
      c = defineClass(name,b,0,b.length,protectionDomain);
    }

    return c  ;
  }

  /**
   * クラスがServletであれば、trueを返します
   * @param c 検査対象のクラス
   * （クラス自身またはスーパークラスのインターフェースに
   * jp.co.bravabex.kirium.servlet.Servletが存在する場合はtrueを返します。）
   * @return trueクラスがServletの場合
   */
  public boolean isServlet(Class c) {
    // Only interfaces declared directly by each class in the superclass chain are compared, by
    // name, and their superinterfaces are not searched; the walk ends when getSuperclass returns
    // null.
    Class[] ifaces = c.getInterfaces()  ;
    for(int i=0;i<ifaces.length;i++) {
      if(ifaces[i].getName().equals("jp.co.bravabex.kirium.servlet.Servlet")) {
        return true ;
      }
    }

    Class sc = c.getSuperclass() ;
    if(sc != null) {
      return isServlet(sc) ;
    } else {
      return false ;
    }
  }


  /**
   * クラス(ファイル)からByte配列に読み込みます
   */
  private byte[] loadClassData(String filename) throws IOException {
    File file = new File(filename) ;
    if(!file.exists()) {
      throw new FileNotFoundException() ;
    }

    // The buffer is sized from the file length cast to int.
    byte [] b = new byte[(int)file.length()];
    BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));

    in.read(b, 0, b.length);
    in.close();
    return b;
  }
}
