/*
 * Wraps the platform's storage permission request and document pickers, whose results come back to
 * the activity's callbacks under the given request code. It also checks whether a JAR is wholly
 * and validly signed.
 */
package ads.request.cache;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class FileAccess
{
  /** Asks for read access to storage where the platform version needs it. */
  public static void prepareFileAccess( Activity activity )
  {
    // From API level 33 on nothing is requested; below it the request uses request code 0.
    if( Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
        activity.checkSelfPermission( Manifest.permission.READ_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
      activity.requestPermissions( new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, 0 );
  }
  /** Starts the system's folder picker; the picked folder comes back to onActivityResult. */
  public static void pickDirectory( Activity activity, int requestCode, String startPath )
  {
    activity.startActivityForResult( new Intent( Intent.ACTION_OPEN_DOCUMENT_TREE ), requestCode );
  }
  /** Starts the system's file picker for the given types, or for all when there are none. */
  public static void pickFile( Activity activity, int requestCode, String startPath, String[] mimeTypes )
  {
    // The wildcard type stays and EXTRA_MIME_TYPES narrows it; mimeTypes must not be null, and an
    // empty array leaves all types open.
    Intent intent = new Intent( Intent.ACTION_OPEN_DOCUMENT ).addCategory( Intent.CATEGORY_OPENABLE ).setType( "*/*" );
    if( mimeTypes.length > 0 )
      intent.putExtra( Intent.EXTRA_MIME_TYPES, mimeTypes );
    activity.startActivityForResult( intent, requestCode );
  }
  /** True when file is a JAR whose every entry outside META-INF carries a signature that verifies. */
  public static boolean verifySignature( File file ) throws IOException
  {
    boolean signed = false;
    byte[] buffer = new byte[ 16 * 1024 ];
    try( JarFile jar = new JarFile( file, true ) )
    {
      for( JarEntry entry : Collections.list( jar.entries() ) )
      {
        // META-INF holds the signature files themselves, and directories carry no content, so
        // neither needs a signer.
        if( entry.isDirectory() || entry.getName().startsWith( "META-INF/" ) )
          continue;
        // reading an entry to its end checks it against its signature
        try( InputStream in = jar.getInputStream( entry ) )
        {
          while( in.read( buffer ) != -1 ) { }
        }
        // Code signers are known only after the entry has been read to its end, which is why the
        // read comes first.
        CodeSigner[] signers = entry.getCodeSigners();
        if( signers == null || signers.length == 0 )
          return false;
        signed = true;
      }
    }
    catch( SecurityException e )
    {
      // A digest that does not match its signature throws SecurityException during the read, and
      // that counts as unsigned.
      return false;
    }
    // A JAR with no checked entries, such as one holding only META-INF, gives false; a file that
    // is not a zip throws IOException instead.
    return signed;
  }
}
