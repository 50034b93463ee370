/*
 * Checks MainActivity against settings stored through GameState. One test saves a komi value and
 * sees it loaded at start, then follows the Settings button to a launched SettingsActivity. The
 * other turns ads off and back on through the settings screen, and checks that the ad session's
 * subscription closes and that a new one loads.
 */
package nl.evmera.gridmaster;

import static nl.evmera.gridmaster.SettingsActivityTest.saved;
import static nl.evmera.gridmaster.TestSupport.main;
import static nl.evmera.gridmaster.TestSupport.openSettings;
import static nl.evmera.gridmaster.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import ads.request.cache.SharedLoader;
import ads.request.cache.TrackedSession;

import app.core.model.GameState;

import nl.evmera.gridmaster.legacy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith( RobolectricTestRunner.class )
public class MainActivityTest
{
  @Test
  public void opensWithTheSavedSettingsAndItsButtonStartsTheSettings()
  {
    GameState state = saved();
    state.komi = 5.5f;
    state.save();
    // setup() takes the activity through create, start and resume, so the state must be saved
    // before this line for the activity to read it.
    MainActivity m = Robolectric.buildActivity( MainActivity.class ).setup().get();
    assertEquals( 5.5f, m.gameS.komi, 0 );
    m.findViewById( R.id.settingsButton ).performClick();
    // The intent the button launched is read back from the shadow, and its component names the
    // class that will open.
    IntentForResult started = shadowOf( m ).getNextStartedActivityForResult();
    assertEquals( SettingsActivity.class.getName(), started.intent.getComponent().getClassName() );
  }

  @Test
  public void holdsAnAdSessionWhileAdsAreOn() throws Exception
  {
    SettingsActivity s = openSettings();
    // The subscription is kept here so it can still be checked after MainActivity drops its
    // adSession reference.
    SharedLoader.Subscription subscription = main.get().adSession.result;
    waitUntil( () -> subscription.status == 1 );
    assertTrue( subscription.value instanceof TrackedSession );

    // Ads start ticked, so this click turns them off. Main reacts only once the settings result is
    // handed to it by hand below.
    s.adsCheckBox.performClick();
    s.settingsDone( null );
    shadowOf( main.get() ).receiveResult( s.getIntent(), Activity.RESULT_OK, new Intent() );
    assertNull( main.get().adSession );
    // Turning ads off must both close the subscription and release its loader, leaving the
    // loader's refCount at zero.
    assertTrue( subscription.closed );
    assertEquals( 0, subscription.loader.refCount );

    // A new start with ads saved as off builds no session. The next click ticks ads again, and a
    // fresh session must load.
    s = openSettings();
    assertNull( main.get().adSession );
    s.adsCheckBox.performClick();
    s.settingsDone( null );
    shadowOf( main.get() ).receiveResult( s.getIntent(), Activity.RESULT_OK, new Intent() );
    waitUntil( () -> main.get().adSession.result.status == 1 );
  }
}
