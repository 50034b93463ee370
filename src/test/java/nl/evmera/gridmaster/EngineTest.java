/*
 * Drives the settings screen's engine dialogs under Robolectric: adding an engine from a picked
 * file, downloading one from the engine site, trusting signed JARs, editing levels and deleting.
 * Helpers open the add dialog and feed the file picker a result, read the download status, and
 * spot the caution dialog shown for engines that cannot be verified. run calls the Java
 * installation's own keytool and jarsigner to make a really signed JAR.
 */
package nl.evmera.gridmaster;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static nl.evmera.gridmaster.SettingsActivityTest.latestMessage;
import static nl.evmera.gridmaster.SettingsActivityTest.saved;
import static nl.evmera.gridmaster.SettingsActivityTest.text;
import static nl.evmera.gridmaster.TestSupport.openSettings;
import static nl.evmera.gridmaster.TestSupport.press;
import static nl.evmera.gridmaster.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import app.core.model.GameState;
import app.core.model.Language;
import app.core.model.StoredEngine;

import com.sun.net.httpserver.HttpServer;

import nl.evmera.gridmaster.legacy.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@RunWith( RobolectricTestRunner.class )
public class EngineTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** Opens the add-engine dialog, presses File and picks file in the picker. */
  static void pick( SettingsActivity s, File file )
  {
    s.addEngineButtonPressed( null );
    s.dialogView.findViewById( R.id.fileButton ).performClick();
    IntentForResult picker = shadowOf( s ).getNextStartedActivityForResult();
    // 101 is the request code that the dialog's File button uses for the file picker.
    assertEquals( 101, picker.requestCode );
    // The picker is answered at once with the file's file-scheme URI, the way a choice would come
    // back from the system picker.
    shadowOf( s ).receiveResult( picker.intent, Activity.RESULT_OK, new Intent().setData( Uri.fromFile( file ) ) );
  }
  static String status( SettingsActivity s )
  {
    return text( s.dialogView.findViewById( R.id.textDownloadStatus ) );
  }
  static boolean asksCaution( SettingsActivity s )
  {
    // True when the newest alert is the caution about an unknown engine.
    return s.getString( R.string.CautionEngineUnknown ).equals(
      shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).getTitle().toString() );
  }
  /** A JAR holding one entry, engine, with the given content. */
  File jar( String name, String content ) throws Exception
  {
    File file = new File( folder.getRoot(), name );
    try( ZipOutputStream out = new ZipOutputStream( new FileOutputStream( file ) ) )
    {
      // A plain zip entry with no manifest or signature files, so verifySignature finds no
      // signers.
      out.putNextEntry( new ZipEntry( "engine" ) );
      out.write( content.getBytes() );
    }
    return file;
  }
  void run( String tool, String... arguments ) throws Exception
  {
    String[] command = new String[ arguments.length + 1 ];
    // Runs the tool from the same Java installation as the test, in the temporary folder, and
    // fails unless it exits with 0.
    command[ 0 ] = System.getProperty( "java.home" ) + "/bin/" + tool;
    System.arraycopy( arguments, 0, command, 1, arguments.length );
    assertEquals( 0, new ProcessBuilder( command ).directory( folder.getRoot() ).inheritIO().start().waitFor() );
  }

  @Test
  public void addsAnEngineFromAFileAfterAsking() throws Exception
  {
    File engine = folder.newFile( "gnugo" );
    // A small shell script with no signature, so installing it must ask for caution first.
    Files.write( engine.toPath(), "#!/bin/sh\n".getBytes() );
    SettingsActivity s = openSettings();
    pick( s, engine );
    assertTrue( asksCaution( s ) );
    press( BUTTON_POSITIVE );
    // Waits because the spinner fills only once the install completes.
    waitUntil( () -> s.engineSpinner.getCount() == 1 );
    assertEquals( s.getString( R.string.EngineInstalledSuccessfully ), ShadowToast.getTextOfLatestToast() );
    assertTrue( status( s ).contains( s.getString( R.string.InstallingEngine ) ) );
    // The spinner shows the name with the version in parentheses, and the installer records the
    // version as unknown.
    assertEquals( "gnugo (unknown)", s.engineSpinner.getSelectedItem() );
    File installed = new File( s.editedSettings.engines.get( 0 ).pathToName );
    assertTrue( installed.canExecute() );
    assertEquals( "#!/bin/sh\n", new String( Files.readAllBytes( installed.toPath() ) ) );
    // Installing also turns on the debug tab and both GTP logs, and sets the timeout spinner to
    // its second entry, Chinese rules and komi 7.5.
    assertTrue( s.debugTabCheckBox.isChecked() && s.gtpIoCheckBox.isChecked() && s.gtpErCheckBox.isChecked() );
    assertEquals( 1, s.timeoutSpinner.getSelectedItemPosition() );
    assertEquals( Language.CHINESE, s.editedSettings.ruleSet );
    assertEquals( 7.5f, s.editedSettings.komi, 0 );
    // The dialog survives 2.9 seconds of main-looper time and is gone after 3, when the countdown
    // closes it.
    shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 2900 ) );
    assertNotNull( s.dialog );
    shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 100 ) );
    assertNull( s.dialog );
  }

  @Test
  public void downloadsAnEngineFromTheEngineSiteWithProgress() throws Exception
  {
    byte[] body = new byte[ 100000 ];
    // A loopback server on a port the system picks serves the engine files: 100000 zero bytes for
    // any path ending in the engine's file name, and 404 for anything else.
    HttpServer server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
    server.createContext( "/engines/", exchange ->
    {
      boolean found = exchange.getRequestURI().getPath().endsWith( "/gnugo" );
      // A length of -1 sends the 404 with no body.
      exchange.sendResponseHeaders( found ? 200 : 404, found ? body.length : -1 );
      if( found )
        exchange.getResponseBody().write( body );
      exchange.close();
    } );
    server.start();
    try
    {
      SettingsActivity s = openSettings();
      s.addEngineButtonPressed( null );
      s.dialogView.findViewById( R.id.downloadButton ).performClick();
      WebView web = s.dialogView.findViewById( R.id.webView );
      // The Download button opens the engine site's listing in the dialog's WebView.
      assertTrue( shadowOf( web ).getLastLoadedUrl().startsWith( "https://engine-host.example/engines/" ) );
      // a link to an engine file that is already downloaded shows the progress bar, then the file
      assertTrue( new File( s.getFilesDir(), "gnugo" ).createNewFile() );
      // A true return means the app handles the engine link itself instead of letting the WebView
      // navigate.
      assertTrue( shadowOf( web ).getWebViewClient()
                    .shouldOverrideUrlLoading( web, "https://engine-host.example/engines/i686/gnugo" ) );
      assertEquals( View.VISIBLE, s.progressBar.getVisibility() );
      assertTrue( status( s ).startsWith( "File already exists" ) );

      String site = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/engines/i686/";
      // A missing file must report the failure with its HTTP code and leave no partial file
      // behind.
      s.downloadEngine( Uri.parse( site + "missing" ) );
      waitUntil( () -> status( s ).startsWith( s.getString( R.string.downloadFailed ) ) );
      assertTrue( status( s ).contains( "404" ) );
      assertFalse( new File( s.getFilesDir(), "missing" ).exists() );

      s.downloadEngine( Uri.parse( site + "gnugo" ) );
      // An unsigned download also asks for caution, and by then the progress bar is full.
      waitUntil( () -> asksCaution( s ) );
      assertEquals( 100, s.progressBar.getProgress() );
      press( BUTTON_POSITIVE );
      waitUntil( () -> s.engineSpinner.getCount() == 1 );
      // The installed file has all 100000 bytes.
      assertEquals( body.length, new File( s.editedSettings.engines.get( 0 ).pathToName ).length() );
    }
    finally
    {
      server.stop( 0 );
    }
  }

  @Test
  public void aJarWhoseSignaturesVerifyInstallsWithoutAQuestion() throws Exception
  {
    // Built unsigned; keytool then makes a one-day EC key and jarsigner signs the JAR in place.
    File signed = jar( "good.signed", "engine" );
    run( "keytool", "-genkeypair", "-keystore", "keys", "-storepass", "secret", "-alias", "test",
         "-dname", "CN=test", "-keyalg", "EC", "-validity", "1" );
    run( "jarsigner", "-keystore", "keys", "-storepass", "secret", "good.signed", "test" );
    File tampered = new File( folder.getRoot(), "tampered.signed" );
    // The tampered copy keeps every entry, signature files included, but swaps the engine's bytes,
    // so its digest no longer matches.
    try( ZipInputStream in = new ZipInputStream( new FileInputStream( signed ) );
         ZipOutputStream out = new ZipOutputStream( new FileOutputStream( tampered ) ) )
    {
      for( ZipEntry entry; ( entry = in.getNextEntry() ) != null; )
      {
        out.putNextEntry( new ZipEntry( entry.getName() ) );
        out.write( entry.getName().equals( "engine" ) ? "evil".getBytes() : in.readAllBytes() );
      }
    }
    SettingsActivity s = openSettings();
    pick( s, signed );
    // A verified JAR installs with no caution dialog: the newest dialog is still the add-engine
    // dialog.
    assertSame( s.dialog, ShadowAlertDialog.getLatestAlertDialog() );
    waitUntil( () -> s.engineSpinner.getCount() == 1 );

    // Both a tampered JAR and an unsigned one must ask.
    for( File untrusted : new File[]{ tampered, jar( "plain.signed", "engine" ) } )
    {
      pick( s, untrusted );
      assertTrue( asksCaution( s ) );
    }
    // Declining closes the dialog and installs nothing more.
    press( BUTTON_NEGATIVE );
    assertNull( s.dialog );
    assertEquals( 1, s.engineSpinner.getCount() );
  }

  @Test
  public void editKeepsTheLevelBetweenMinAndMax()
  {
    GameState state = saved();
    // Bounds 1 to 10, level 5 and maxRecursion 3.
    state.engines.add( new StoredEngine( "e", "1", "/e", "/", "", "", 1, 10, 5, 3 ) );
    state.save();
    SettingsActivity s = openSettings();
    // level, min and max typed, then the level and bounds expected
    String[][] cases = { { "20", "", "", "10", "1", "10" }, { "0", "", "", "1", "1", "10" },
                         { "", "", "", "1", "1", "10" }, { "7", "2", "8", "7", "2", "8" } };
    // Empty min and max keep 1 and 10, so a level of 20 is clamped to 10 and both 0 and an empty
    // level become 1; 7 within new bounds 2 to 8 stays 7.
    for( String[] c : cases )
    {
      s.editEngineButtonPressed( null );
      AlertDialog d = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
      assertEquals( "e", text( d.findViewById( R.id.engineEditNameField ) ) );
      ((EditText)d.findViewById( R.id.engineEditVersionField )).setText( "2" );
      ((EditText)d.findViewById( R.id.editLvlField )).setText( c[ 0 ] );
      ((EditText)d.findViewById( R.id.editMinLvlField )).setText( c[ 1 ] );
      ((EditText)d.findViewById( R.id.editMaxLvlField )).setText( c[ 2 ] );
      press( BUTTON_POSITIVE );
      StoredEngine e = s.editedSettings.engines.get( 0 );
      // Each case also checks that the version edit applies and that maxRecursion, which these
      // edits leave alone, survives.
      assertEquals( c[ 3 ] + " " + c[ 4 ] + " " + c[ 5 ], e.level + " " + e.minLevel + " " + e.maxLevel );
      assertEquals( "2", e.version );
      assertEquals( 3, e.maxRecursion );
    }
  }

  @Test
  public void deleteAsksThenRemovesTheEngineAndItsFiles() throws Exception
  {
    GameState state = saved();
    // The engine folder sits under the settings file's folder, just as the installer's engines
    // folder does.
    File dir = new File( state.file.getParentFile(), "engines/e" );
    File engine = new File( dir, "e" );
    assertTrue( dir.mkdirs() && engine.createNewFile() );
    state.engines.add( new StoredEngine( "e", "1", engine.getPath(), dir.getPath(), "", "", 0, 0, 0, 0 ) );
    state.save();
    SettingsActivity s = openSettings();
    s.delEngineButtonPressed( null );
    // The question names the engine, and nothing is removed until it is confirmed.
    assertEquals( s.getString( R.string.AreYouSureDelete ) + "e ?", latestMessage() );
    assertTrue( engine.exists() );
    press( BUTTON_POSITIVE );
    // Confirming deletes the whole folder, not only the program, then drops the entry and the
    // spinner item.
    assertFalse( dir.exists() );
    assertTrue( s.editedSettings.engines.isEmpty() );
    assertEquals( 0, s.engineSpinner.getCount() );
  }
}
