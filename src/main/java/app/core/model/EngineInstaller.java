/*
 * Installs an engine from a content URI. The last part of the URI's path names both the folder and
 * the file; the bytes are copied in and made executable, and a StoredEngine entry is appended and
 * selected.
 */
package app.core.model;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class EngineInstaller
{
  /**
   * Copies the engine that engineUri holds into a folder of its own under the app's files folder,
   * makes it executable and adds it to the settings' engines as the last used one. The name is the
   * file's when none is given. False on any failure.
   */
  public static boolean install( Context context, GameState settings, Uri engineUri, String name, View dialogView )
  {
    try
    {
      String fileName = new File( engineUri.getPath() ).getName();
      if( name == null )
        name = fileName;
      File dir = new File( context.getFilesDir(), "engines/" + name );
      dir.mkdirs();
      File engine = new File( dir, fileName );
      try( InputStream in = context.getContentResolver().openInputStream( engineUri ) )
      {
        // REPLACE_EXISTING lets a reinstall under the same name overwrite the earlier copy.
        Files.copy( in, engine.toPath(), StandardCopyOption.REPLACE_EXISTING );
      }
      FileUtil.setPermissions( engine, true, true, true );
      settings.engines.add( new StoredEngine( name, "unknown", engine.getPath(), dir.getPath(), "", "", 0, 0, 0, 0 ) );
      // Points at the new entry: with two engines already stored, the list grows to three and the
      // index becomes 2.
      settings.lastUsedEngineNumber = settings.engines.size() - 1;
      return true;
    }
    catch( IOException | RuntimeException e )
    {
      // Any failure returns false, including a URI with no path; files already copied stay on
      // disk.
      return false;
    }
  }
}
