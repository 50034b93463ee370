/*
 * Gathers static file helpers that each stand alone. Read failures come back as null, and the
 * results of setting permissions and deleting are ignored, so callers see no exceptions.
 */
package app.core.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class FileUtil
{
  public static void setPermissions( File file, boolean readable, boolean writable, boolean executable )
  {
    // Each setter's result is ignored, so a refused change passes silently.
    file.setReadable( readable );
    file.setWritable( writable );
    file.setExecutable( executable );
  }
  /** Deletes a file, or a folder with all that it holds. */
  public static void delete( String path )
  {
    delete( new File( path ) );
  }
  private static void delete( File file )
  {
    // Children are deleted first because a folder is removed only once it is empty. listFiles
    // gives null for a plain or missing file, which is then simply deleted.
    File[] children = file.listFiles();
    if( children != null )
      for( File child : children )
        delete( child );
    file.delete();
  }
  /** The local path of what uri names, or null where it has none. */
  public static String getPath( Context context, Uri uri )
  {
    if( ContentResolver.SCHEME_FILE.equals( uri.getScheme() ) )
      return uri.getPath();
    // Other schemes ask the content provider for the MediaStore data column; the query may yield
    // no row, or throw, and both give null.
    try( Cursor cursor = context.getContentResolver().query( uri, new String[]{ MediaStore.MediaColumns.DATA },
                                                             null, null, null ) )
    {
      if( cursor != null && cursor.moveToFirst() )
        return cursor.getString( 0 );
    }
    catch( RuntimeException e )
    {
      // the provider keeps no path
    }
    return null;
  }
  /** The file's md5 in lower-case hex, or null when it can't be read. */
  public static String md5( File file )
  {
    try( InputStream in = new FileInputStream( file ) )
    {
      MessageDigest digest = MessageDigest.getInstance( "MD5" );
      byte[] buffer = new byte[ 16 * 1024 ];
      for( int n; ( n = in.read( buffer ) ) != -1; )
        digest.update( buffer, 0, n );
      // Signum 1 keeps the digest positive, and %032x pads leading zeros back in: a digest
      // starting 0x0f prints as 0f…, not f….
      return String.format( "%032x", new BigInteger( 1, digest.digest() ) );
    }
    catch( IOException | NoSuchAlgorithmException e )
    {
      return null;
    }
  }
}
