/*
 * Drives SettingsActivity and checks how its controls map to saved GameState fields. Each test
 * saves state first, opens settings through the main screen, edits the controls, then reads the
 * saved state back or inspects the live main activity. Dialog checks go through the newest alert
 * dialog and the shown-dialog list.
 */
package nl.evmera.gridmaster;

import static nl.evmera.gridmaster.TestSupport.main;
import static nl.evmera.gridmaster.TestSupport.openSettings;
import static nl.evmera.gridmaster.TestSupport.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import app.core.model.GameState;
import app.core.model.StoredEngine;

import nl.evmera.gridmaster.legacy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith( RobolectricTestRunner.class )
public class SettingsActivityTest
{
  /**
   * Loads through the application context, so tests read and write the same store the activities
   * use.
   */
  static GameState saved()
  {
    return GameState.load( RuntimeEnvironment.getApplication() );
  }
  static String text( View view )
  {
    return ((TextView)view).getText().toString();
  }
  /**
   * Reads the message of the newest alert dialog through its shadow.
   */
  static String latestMessage()
  {
    return shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).getMessage().toString();
  }

  @Test
  public void showsTheSavedSettings()
  {
    // Worked mappings from the assertions below: font size 20 puts the seek bar at 19, replay
    // speed 60000>>3 shows "3", fontStyle 2 ticks italic but not bold, and orientation 2+4 selects
    // position 2 and ticks reverse.
    GameState state = saved();
    state.baseFontSize = 20;
    state.fontStyle = 2;
    state.orientation = 2 + 4;
    state.stoneLineRatio = 0.5f;
    state.boardAspectRatio = -(float)Math.exp( -0.03385 * 2 );
    state.replaySpeed = 60000 >> 3;
    state.localeName = "nl";
    state.adjustBrightnesAndContrast = true;
    state.sgfDirectory = "/sgf";
    state.save();
    SettingsActivity s = openSettings();
    assertEquals( "20", text( s.findViewById( R.id.textViewFontSizeVal ) ) );
    assertEquals( 19, ((SeekBar)s.findViewById( R.id.seekBarFontSize )).getProgress() );
    assertEquals( "3", text( s.findViewById( R.id.textViewReplaySpeedVal ) ) );
    assertTrue( s.italicCheckBox.isChecked() );
    assertFalse( s.boldCheckBox.isChecked() );
    assertEquals( 2, s.orientationSpinner.getSelectedItemPosition() );
    assertTrue( s.reverseCheckBox.isChecked() );
    // A stoneLineRatio of 0.5 selects position 5, and the aspect ratio saved above selects
    // position 6 with the fixed box ticked.
    assertEquals( 5, s.lineSizeSpinner.getSelectedItemPosition() );
    assertEquals( 6, s.aspectRatioSpinner.getSelectedItemPosition() );
    assertTrue( s.fixedAspectRatioCheckBox.isChecked() );
    assertEquals( "nl", s.localeSpinner.getSelectedItem() );
    assertEquals( View.VISIBLE, s.findViewById( R.id.BrightnessTableRow ).getVisibility() );
    assertEquals( "/sgf", s.sgfDirField.getText().toString() );
    // Opening the screen shows no dialog; restart notes and warnings come only from later user
    // edits.
    assertTrue( ShadowDialog.getShownDialogs().isEmpty() );
  }

  @Test
  public void doneAndBackSaveTheEditsForTheNextStart()
  {
    // Seek bar progress 29 is saved as font size 30, the same offset of one seen above. Line size
    // position 1 saves a ratio of 2.0, and locale position 3 saves "de".
    SettingsActivity s = openSettings();
    s.boldCheckBox.performClick();
    ((SeekBar)s.findViewById( R.id.seekBarFontSize )).setProgress( 29 );
    s.lineSizeSpinner.setSelection( 1 );
    s.aspectRatioSpinner.setSelection( 8 );
    s.fixedAspectRatioCheckBox.performClick();
    s.localeSpinner.setSelection( 3 );
    s.sgfDirField.setText( "/games" );
    s.settingsDone( null );
    assertEquals( Activity.RESULT_OK, shadowOf( s ).getResultCode() );
    assertTrue( s.isFinishing() );

    // The second round saves through the back key instead of Done, so both paths must keep the
    // first round's edits plus the two-click tick.
    s = openSettings();
    s.twoClickCheckBox.performClick();
    s.onBackPressed();
    GameState state = saved();
    assertEquals( 30, state.baseFontSize, 0 );
    assertEquals( 1, state.fontStyle );
    assertEquals( 2.0f, state.stoneLineRatio, 0 );
    assertEquals( -Math.exp( -0.03385 * 4 ), state.boardAspectRatio, 1e-6 );
    assertEquals( "de", state.localeName );
    assertEquals( "/games", state.sgfDirectory );
    assertEquals( 60000 >> 6, state.replaySpeed );
    assertTrue( state.twoClickMoves );
  }

  @Test
  public void defaultsResetAndSaveTheSettingsButKeepTheEngines()
  {
    // The engine and the unticked ads box check that the reset keeps engines but brings showAds
    // back to true.
    GameState state = saved();
    state.baseFontSize = 30;
    state.showAds = false;
    state.engines.add( new StoredEngine( "e", "1", "/e", "/", "", "", 0, 0, 0, 0 ) );
    state.save();
    SettingsActivity s = openSettings();
    s.setDefaults( null );
    state = saved();
    assertEquals( new GameState().baseFontSize, state.baseFontSize, 0 );
    assertTrue( state.showAds );
    assertEquals( 1, state.engines.size() );
    // The reset also reaches the running main screen's live state, which shows a font size of 16.
    assertEquals( 16, main.get().gameS.baseFontSize, 0 );
  }

  @Test
  public void cancelLeavesTheSettingsAsTheyWere()
  {
    GameState state = saved();
    String path = state.file.getParent() + "/e";
    state.engines.add( new StoredEngine( "e", "1", path, path, "", "", 0, 0, 0, 0 ) );
    state.save();
    SettingsActivity s = openSettings();
    s.boldCheckBox.performClick();
    // The engine delete is confirmed with Yes, but cancelling afterwards must leave both the main
    // screen's live state and the saved state untouched.
    s.delEngineButtonPressed( null );
    press( AlertDialog.BUTTON_POSITIVE );
    s.settingsCancelled( null );
    assertEquals( Activity.RESULT_CANCELED, shadowOf( s ).getResultCode() );
    assertEquals( 0, main.get().gameS.fontStyle );
    assertEquals( 1, main.get().gameS.engines.size() );
    assertEquals( 0, saved().fontStyle );
  }

  @Test
  public void linkedBoxesSetTheirControls()
  {
    GameState state = saved();
    // With three saved dame stones, ticking two-click moves sets the dame spinner to 0, and
    // unticking it restores 3.
    state.dumyStones = 3;
    state.save();
    SettingsActivity s = openSettings();
    int[] rows = { R.id.BrightnessTableRow, R.id.ContrastTableRow, R.id.LineSizeTableRow,
                   R.id.HoshiSizeTableRow, R.id.AspectRatioTableRow };
    // The brightness box starts unticked, so the first click shows all five rows and the second
    // hides them again.
    for( int visibility : new int[]{ View.VISIBLE, View.GONE } )
    {
      s.adjustBrightnessAndContrastCheckBox.performClick();
      for( int row : rows )
        assertEquals( visibility, s.findViewById( row ).getVisibility() );
    }
    s.twoClickCheckBox.performClick();
    assertEquals( 0, s.dameSpinner.getSelectedItemPosition() );
    s.twoClickCheckBox.performClick();
    assertEquals( 3, s.dameSpinner.getSelectedItemPosition() );
    s.debugTabCheckBox.performClick();
    assertTrue( s.gtpIoCheckBox.isChecked() && s.gtpErCheckBox.isChecked() );
    ((MySpinner)s.findViewById( R.id.cpSpinner )).setSelection( 3 );
    shadowOf( Looper.getMainLooper() ).idle();
    assertFalse( s.autoReplyCheckBox.isChecked() );
    assertEquals( 3, s.editedSettings.colorPlay );
  }

  @Test
  public void warningsUntickTheirBoxOnNo()
  {
    SettingsActivity s = openSettings();
    // Ticking the SGF axis box moves the origin spinner to 1 and warns. Answering No unticks the
    // box and puts the origin back to 0.
    s.sgfAxisCheckBox.performClick();
    assertEquals( 1, s.originSpinner.getSelectedItemPosition() );
    assertEquals( s.getString( R.string.sgfCoordinatesWarning ), latestMessage() );
    press( AlertDialog.BUTTON_NEGATIVE );
    assertFalse( s.sgfAxisCheckBox.isChecked() );
    assertEquals( 0, s.originSpinner.getSelectedItemPosition() );
    s.invColorCheckBox.performClick();
    assertEquals( s.getString( R.string.invColorWarning ), latestMessage() );
    press( AlertDialog.BUTTON_NEGATIVE );
    assertFalse( s.invColorCheckBox.isChecked() );
    s.oneColorCheckBox.performClick();
    assertEquals( s.getString( R.string.oneColorWarning ), latestMessage() );
    // Answering Yes keeps the one-colour box ticked.
    press( AlertDialog.BUTTON_POSITIVE );
    assertTrue( s.oneColorCheckBox.isChecked() );
  }

  @Test
  public void restartNotesShowOnceForLanguageAndOrientation()
  {
    SettingsActivity s = openSettings();
    for( MySpinner spinner : new MySpinner[]{ s.localeSpinner, s.orientationSpinner } )
    {
      int shown = ShadowDialog.getShownDialogs().size();
      // Selecting the already chosen position still shows the restart note. A later change to
      // position 1 adds no dialog, so the note appears once per spinner.
      spinner.setSelection( spinner.getSelectedItemPosition() );
      assertEquals( shown + 1, ShadowDialog.getShownDialogs().size() );
      assertEquals( s.getString( R.string.RestartMayBeNeeded ), latestMessage() );
      press( AlertDialog.BUTTON_POSITIVE );
      spinner.setSelection( 1 );
      assertEquals( shown + 1, ShadowDialog.getShownDialogs().size() );
    }
    // The buttons-above-bar box shows the same restart note.
    s.buttonsAboveBarCheckBox.performClick();
    assertEquals( s.getString( R.string.RestartMayBeNeeded ), latestMessage() );
  }

  @Test
  public void pickFillsTheSgfFolderAndCancelFillsAnEmptyOne()
  {
    SettingsActivity s = openSettings();
    s.pickPressed( null );
    IntentForResult picker = shadowOf( s ).getNextStartedActivityForResult();
    assertEquals( Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction() );
    // The folder picker is started for result with request code 102. The percent-encoded tree URI
    // fills the field with its decoded path.
    assertEquals( 102, picker.requestCode );
    shadowOf( s ).receiveResult( picker.intent, Activity.RESULT_OK,
      new Intent().setData( Uri.parse( "content://com.android.externalstorage.documents/tree/primary%3AGo" ) ) );
    assertEquals( "/tree/primary:Go", s.sgfDirField.getText().toString() );
    s.sgfDirField.setText( "" );
    s.pickPressed( null );
    // When the field is empty, a cancelled pick fills it with the external storage path.
    shadowOf( s ).receiveResult( shadowOf( s ).getNextStartedActivity(), Activity.RESULT_CANCELED, null );
    assertEquals( Environment.getExternalStorageDirectory().getPath(), s.sgfDirField.getText().toString() );
  }

  @Test
  public void theChosenLanguageIsAppliedWhenAScreenResumes()
  {
    SettingsActivity s = openSettings();
    s.localeSpinner.setSelection( 2 );
    s.settingsDone( null );
    // Pausing and resuming the main screen applies the language chosen at position 2, and the next
    // settings screen opens in it too.
    main.pause().resume();
    assertEquals( "nl", main.get().getResources().getConfiguration().getLocales().get( 0 ).getLanguage() );
    s = openSettings();
    assertEquals( "nl", s.getResources().getConfiguration().getLocales().get( 0 ).getLanguage() );
  }
}
