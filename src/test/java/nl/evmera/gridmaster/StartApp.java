/*
 * Renders the main screen, and the settings screen its button opens, to PNG files for viewing
 * rather than asserting. save draws a window's decor view into a bitmap of the same size and
 * prints the path of the written file.
 */
package nl.evmera.gridmaster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import nl.evmera.gridmaster.legacy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Starts the app under Robolectric and saves its two screens; run with mvn -q test -Dtest=StartApp. */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class StartApp
{
  @Test
  public void start() throws Exception
  {
    MainActivity main = Robolectric.buildActivity( MainActivity.class ).setup().get();
    save( main, "main" );
    main.findViewById( R.id.settingsButton ).performClick();
    // The intent the button queued becomes the launch intent of the SettingsActivity built next.
    Intent intent = shadowOf( main ).getNextStartedActivity();
    save( Robolectric.buildActivity( SettingsActivity.class, intent ).setup().get(), "settings" );
  }
  private static void save( Activity activity, String name ) throws Exception
  {
    View root = activity.getWindow().getDecorView();
    // The bitmap takes the decor view's laid-out size, so the activity must be set up first;
    // createBitmap throws on a zero width or height.
    Bitmap bitmap = Bitmap.createBitmap( root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888 );
    root.draw( new Canvas( bitmap ) );
    File file = new File( "target/screens/" + name + ".png" ).getAbsoluteFile();
    // The result of mkdirs is ignored, so a folder that cannot be made shows up as the
    // FileOutputStream throwing.
    file.getParentFile().mkdirs();
    try( FileOutputStream out = new FileOutputStream( file ) )
    {
      // The quality of 100 has no effect, since PNG compression is lossless.
      bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
    }
    System.out.println( file );
  }
}
