/*
 * Runs the main screen: it loads the settings, applies the chosen locale, and holds one
 * subscription to the shared ad loader while ads are on. Any activity result re-checks that
 * setting, and destroying the activity gives the subscription back.
 */
package nl.evmera.gridmaster;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import ads.request.cache.SharedLoader;

import app.core.model.Game;
import app.core.model.GameState;

import com.google.android.gms.ads.internal.util.client.VersionInfoParcel;

import nl.evmera.gridmaster.legacy.R;

import java.util.Locale;

public class MainActivity extends Activity
{
  public static MainActivity instance;
  public GameState gameS;
  public Game game;
  public SharedLoader adLoader;
  public SharedLoader.ForwardingFuture adSession = null;

  @Override
  public void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );
    // instance and gameS must be set before applyLocale, which reads the settings through
    // instance. The locale is applied before setContentView so the layout inflates with that
    // locale's strings.
    instance = this;
    gameS = GameState.load( this );
    game = new Game();
    applyLocale( this );
    setContentView( R.layout.activity_main );
    adLoader = new SharedLoader( getApplicationContext(), new VersionInfoParcel(), "ads" );
    updateAdSession();
  }
  public void settingsButtonPressed( View view )
  {
    startActivityForResult( new Intent( this, SettingsActivity.class ), 1 );
  }
  @Override
  public void onActivityResult( int requestCode, int resultCode, Intent resultIntent )
  {
    updateAdSession();
  }
  @Override
  public void onResume()
  {
    applyLocale( this );
    super.onResume();
  }
  @Override
  public void onDestroy()
  {
    if( adSession != null )
      adSession.result.release();
    adSession = null;
    super.onDestroy();
  }
  // holds a session of the shared ad engine while ads are on
  public final void updateAdSession()
  {
    // Subscribes only when ads are on and none is held, and releases only when ads are off and one
    // is held, so repeated calls change nothing.
    if( gameS.showAds && adSession == null )
      adSession = new SharedLoader.ForwardingFuture( adLoader.get() );
    else if( !gameS.showAds && adSession != null )
    {
      adSession.result.release();
      adSession = null;
    }
  }
  public static void printDebug( String message )
  {
    Log.d( "GridMaster", message );
  }
  public static void printLine( String message )
  {
    Log.i( "GridMaster", message );
  }
  // sets the activity's resources to the chosen locale, or to the device's when none is chosen
  public static void applyLocale( Activity activity )
  {
    String name = instance.gameS.localeName;
    // A null name means no choice, so the device's first system locale is used; the configuration
    // is copied before it is changed.
    Locale locale = name != null ? Locale.forLanguageTag( name )
                                 : Resources.getSystem().getConfiguration().getLocales().get( 0 );
    Resources resources = activity.getResources();
    Configuration configuration = new Configuration( resources.getConfiguration() );
    configuration.setLocale( locale );
    resources.updateConfiguration( configuration, resources.getDisplayMetrics() );
  }
}
