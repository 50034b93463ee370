/*
 * Lets the user edit the app's settings and add, edit, download or delete external engines.
 * onCreate copies the shared GameState into a working copy, editedSettings, and loads every widget
 * from it. settingsDone writes the widgets back into that copy, copies it over the shared object
 * and saves. Engine installs follow one of two paths. In the first, an in-dialog WebView leads to
 * DownloadTask. In the second, a file picker returns through onActivityResult. Both paths meet in
 * verifyAndInstall, which starts InstallTask. The two background tasks share state through the
 * dialog fields, and clearing dialogView cancels a running download.
 */
package nl.evmera.gridmaster;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import ads.request.cache.FileAccess;

import app.core.model.StoredEngine;
import app.core.model.EngineInstaller;
import app.core.model.ColorScheme;
import app.core.model.FileUtil;
import app.core.model.Game;
import app.core.model.Language;
import app.core.model.GameState;
import app.core.model.SeekBarBinding;
import app.core.model.CountdownTimer;

import nl.evmera.gridmaster.legacy.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends Activity implements OnItemSelectedListener
{
  /**
   * The shared GameState object held by MainActivity. It is changed only when settings are saved,
   * reset to defaults, or when the timeout is written directly before a local engine is picked.
   */
  public GameState settings;
  /**
   * Working copy that all widgets and engine-list edits change. Cancelling the activity discards
   * it, which includes any added, edited or deleted engines.
   */
  public GameState editedSettings;
  /**
   * Non-null only while the add-engine dialog is open. DownloadTask checks it after every buffer
   * and aborts when it becomes null, so closing or cancelling the dialog also stops a download.
   */
  public View dialogView                   = null;
  public AlertDialog dialog                = null;
  /**
   * Target file inside the app's files directory, named after the last path segment of the
   * download link. DownloadTask reads it when it starts.
   */
  public File downloadFile;
  public String fileName                   = null;
  /**
   * Set when the download target already exists. The local-file button then installs this file
   * directly instead of opening the picker.
   */
  public Uri downloadedFileUri             = null;
  /**
   * Stays null until a first download attempt finds an existing file. Once set, the download
   * button downloads again and overwrites that file instead of reopening the web listing.
   */
  public Uri downloadUri                   = null;
  /**
   * Both the line-size spinner and the star-point-size spinner map positions to these ratios.
   * Their entries must therefore follow this order and count.
   */
  public final float[] lineSizes           = { 4.0f, 2.0f, 1.5f, 1.0f, 0.75f, 0.5f, 0.25f };
  public ProgressBar progressBar           = null;
  public SeekBarBinding fontSizeBar;
  public SeekBarBinding butHeightBar;
  public SeekBarBinding replaySpeedBar;
  public SeekBarBinding brightnessBar;
  public SeekBarBinding contrastBar;
  public MySpinner timeoutSpinner;
  public MySpinner engineSpinner;
  public MySpinner originSpinner;
  public MySpinner fontSpinner;
  public MySpinner orientationSpinner;
  public MySpinner graphicsSpinner;
  public MySpinner dameSpinner;
  public MySpinner treeSpinner;
  public MySpinner soundSpinner;
  public MySpinner volumeSpinner;
  public MySpinner pitchSpinner;
  public MySpinner localeSpinner;
  public MySpinner lineSizeSpinner;
  public MySpinner hoshiSizeSpinner;
  public MySpinner aspectRatioSpinner;
  public CheckBox boldCheckBox;
  public CheckBox italicCheckBox;
  public CheckBox reverseCheckBox;
  public CheckBox autoReplyCheckBox;
  public CheckBox autoContinueCheckBox;
  public CheckBox capSpeedCheckBox;
  public CheckBox enableSearchCheckBox;
  public CheckBox twoClickCheckBox;
  public CheckBox clockBeepsCheckBox;
  public CheckBox replaySoundCheckBox;
  public CheckBox showLastMoveCheckBox;
  public CheckBox showNextMoveCheckBox;
  public CheckBox purgeIllegalCheckBox;
  public CheckBox snapToGridCheckBox;
  public CheckBox adsCheckBox;
  public CheckBox tipsCheckBox;
  public CheckBox keepOnCheckBox;
  public CheckBox fullScreenCheckBox;
  public CheckBox hideResignButtonCheckBox;
  public CheckBox buttonsAboveBarCheckBox;
  public CheckBox invColorCheckBox;
  public CheckBox oneColorCheckBox;
  public CheckBox debugTabCheckBox;
  public CheckBox gtpIoCheckBox;
  public CheckBox gtpErCheckBox;
  public CheckBox adjustBrightnessAndContrastCheckBox;
  public CheckBox sgfAxisCheckBox;
  public CheckBox hideCoordinatesCheckBox;
  public CheckBox highlightLinesCheckBox;
  public CheckBox highlightCoordinatesCheckBox;
  public CheckBox openFilesLockedCheckBox;
  public CheckBox fixedAspectRatioCheckBox;
  public EditText sgfDirField;
  public EditText sgfDefsField;
  /**
   * An engine file that is not named ".signed" counts as verified only if its MD5 matches one of
   * these entries, compared ignoring case.
   */
  public final static String knownEngineHashes[] =
  {// md5 hashes of known engine builds
    "4d8a9a4deb5992731c933185078e25f5",
    "4cf29e59b0f64f9e36eeb5fe2ccf0eca",
    "852b72a0f3b6720dcd5f223311cbb9cc",
    "b4cefb8879d7670c3f3e1fa75f2c85c4",
    "f41074ea09e73a18ee7e0c560eb1ddfd",
    "9c753edbc39941ba4d2abf1f8c3fd364",
    "be5062a88463e77e5286c8a8c5538f34",
    "5ebebe6cccaf99c884eaec2ee4bb7951",
    "a2cd1c2ff937523972f932b1e104f4dc",
    "e479bd72f54994ce03875735480a237d",
    "5b3125563fa6c915924f97bd1559da47",
    "5d58e9f3e790d2ba6bb69bf0ac89e459",
    "a06742f352fcd8f6c2b541a5d19bbb1e",
    "fcc2092688c855a23735d9f2970692c9",
    "614cb19249f829c4ef99f37d99b9e6d0"
  };
  /**
   * Holds the URI while the unverified-engine question is open. The "yes" handler installs
   * whatever URI this field holds at that moment.
   */
  public Uri pendingUri = null;  // for confirmation of unverified install
  /**
   * Runs EngineInstaller.install off the UI thread and reports the result in the add-engine
   * dialog. The caller must set context and engineUri before calling execute().
   */
  public class InstallTask extends AsyncTask<Void, String, Boolean>
  {
    public Activity context;
    public Uri engineUri;
    @Override
    public void onPreExecute()      // prepare for installation
    {
      // Runs on the UI thread before the install. It turns on the debug tab and both GTP logs,
      // raises a timeout of 0 to 1, and sets Chinese rules with komi 7.5. It does this in
      // editedSettings and, where a widget exists, in that widget too.
      appendDialogText( getResources().getString( R.string.InstallingEngine ) +
                        ", " + getResources().getString( R.string.thisMayTakeAwhile ) );
      debugTabCheckBox.setChecked( editedSettings.showDebugTab = true );
      gtpIoCheckBox.setChecked( editedSettings.logGtp = true );
      gtpErCheckBox.setChecked( editedSettings.logGtpEr = true );
      if( editedSettings.timeout < 1 ) timeoutSpinner.setSelection( editedSettings.timeout = 1 );
      editedSettings.ruleSet = Language.CHINESE;
      editedSettings.komi = 7.5f;
      ColorScheme colorScheme = editedSettings.colorScheme;
      // Changes colour set 2 only when the scheme has at least 8 background sets and both
      // blue-channel entries at index 2 are zero or less. In that case it sets the background
      // value to 4 and the colour mode to 1.
      if( colorScheme.backgroundColorSets >= 8
       && colorScheme.backgroundRGB[2] <= 0.0f
       && colorScheme.boardRGB[2]      <= 0.0f )
      {
        colorScheme.backgroundRGB[2] = 4.0f;
        colorScheme.colorModes[2] = 1;
      }
    }
    @Override
    public void onProgressUpdate(String... progress)
    {
    }
    @Override
    public Boolean doInBackground(Void... unused)
    {
      // Receives the working copy, so whatever the installer records lands in editedSettings. That
      // data is persisted only if the user later saves.
      return EngineInstaller.install( context, editedSettings, engineUri, null, dialogView );
    }
    @Override
    public void onPostExecute( Boolean success )
    {
      if( success )
      {
        Toast.makeText( context, R.string.EngineInstalledSuccessfully, Toast.LENGTH_SHORT ).show();
        appendDialogText( getResources().getString( R.string.EngineInstalledSuccessfully ) );
        // With the dialog still open, a CountdownTimer is started for this activity with both
        // arguments at 3000. Without an open dialog, closeDialog is called, and it does nothing
        // when dialog is already null.
        if( dialog != null )
        {
          new CountdownTimer( SettingsActivity.this, 3000, 3000 ).start();
        }
        else
          closeDialog();
      }
      else
      {
        Toast.makeText( context, R.string.installFailed, Toast.LENGTH_SHORT ).show();
        appendDialogText( getResources().getString( R.string.installFailed ) );
      }
      // The whole status text, which includes the installer's output in the dialog, is copied to
      // the debug log between dashed lines.
      if( dialog != null && dialogView != null )
      {
        TextView tv = (TextView)(dialogView.findViewById( R.id.textDownloadStatus ) );
        MainActivity.printDebug( "-----\n" + tv.getText().toString() + "\n-----\n" );
      }
      // Rebuilds the spinner from editedSettings.engines so that a newly installed engine shows
      // up.
      refreshEngineList();
    }
  }
  /**
   * Downloads one engine file into downloadFile while showing progress. On success it passes the
   * file on to verifyAndInstall. The result is a string resource id stored in a Long, or null.
   */
  @SuppressLint("StaticFieldLeak")
  public class DownloadTask extends AsyncTask<Uri, Integer, Long>
  {
    public File targetFile;
    public String errorMessage = null;
    @Override
    public void onPostExecute( Long result )
    {
      String message = null;
      if( result != null && targetFile != null &&
          result.intValue() == R.string.downloadSuccesTryingToInstall )
      {
        setDialogText( getResources().getString( R.string.downloadSuccesTryingToInstall ) );
        verifyAndInstall( Uri.fromFile( targetFile ) );
      }
      else
      {
        if( result != null )
          message = getResources().getString( result.intValue() );
        else
          message = getResources().getString( R.string.downloadFailedInexplicable );
        if( errorMessage != null )
          message = message + "\n" + errorMessage;
        setDialogText( message );
        if( targetFile != null && targetFile.exists() )
          targetFile.delete();
      }
    }
    @Override
    public void onProgressUpdate( Integer... progress )
    {
      if( progressBar != null )
        progressBar.setProgress( progress[ 0 ] );
    }
    @Override
    public Long doInBackground(Uri... downloadUri)
    {
      // Writes the stream to the file in 16 KiB chunks. Every failure path ends in the
      // downloadFailed id, and errorMessage carries the detail.
      final int BUFFER_SIZE = 16*1024;
      URL url;
      File f;
      FileOutputStream os = null;
      InputStream is = null;
      byte[] buffer = new byte[ BUFFER_SIZE ];
      long nBytesTot, progress;
      int bytesReceived;
      HttpURLConnection connection = null;
      // Records the target in targetFile so that onPostExecute can install it or delete it.
      f = targetFile = downloadFile;
      errorMessage = null;
      try
      {
        os = new FileOutputStream( f );
        url = new URL( downloadUri[0].toString() );
        connection = (HttpURLConnection)url.openConnection();
        connection.connect();
        int response = connection.getResponseCode();
        if( response != HttpURLConnection.HTTP_OK )
        {
          throw new IOException("Connection failed. HTTP response code " + response);
        }
        // HttpURLConnection follows redirects by itself. Comparing the requested host with the
        // host of the final URL rejects a download that ended up on another host.
        if( !url.getHost().equals( connection.getURL().getHost() ) )
        {
          throw new IOException("Host mismatch, url may have been redirected");
        }
        // Returns -1 when the server sends no length. The loop then uses the estimated progress
        // curve, and the completeness check below always passes.
        nBytesTot = connection.getContentLength();
        is = connection.getInputStream();
        bytesReceived = 0;
        for(progress = 0;;)
        {
          bytesReceived = is.read( buffer );
          if( bytesReceived <= 0 ) break;
          os.write(buffer, 0, bytesReceived);
          progress += bytesReceived;
          // Cancellation is noticed only between reads, so a read that blocks delays the abort
          // until it returns.
          if( dialogView == null )// download was cancelled
             throw new IOException("download cancelled");
          // When the size is unknown, a logistic curve gives progress that rises but never reaches
          // 100. For 0 bytes it gives 200/(1+1)-100 = 0. For 1,000,000 bytes it gives
          // 200/(1+e^-3)-100 ≈ 200/1.0498-100 ≈ 90.
          if( nBytesTot <= 0 )
            publishProgress( (int)(200/(1+Math.exp( -progress * 3.0e-6 )) - 100) );
          else
            publishProgress( (int)((100L * progress)/nBytesTot) );
        }
        // When the received total is smaller than the announced length, the download counts as
        // incomplete. Returning null then makes onPostExecute show downloadFailedInexplicable.
        if( progress >= nBytesTot )
          return (long) R.string.downloadSuccesTryingToInstall;
        return null;
      }
      catch (MalformedURLException e)
      {
        errorMessage = "MalformedURLException: " + e.getMessage();
      }
      catch (SocketTimeoutException e)
      {
        errorMessage = "SocketTimeoutException";
      }
      catch (IOException e)
      {
        errorMessage = "IOException: " + e.getMessage();
      }
      finally
      {
        // Runs on every path, including the success returns, so the connection is released and the
        // output file is closed before onPostExecute reads it.
        if( connection != null )
          connection.disconnect();
        if( os != null )
          try { os.close(); } catch (IOException e){ /* okay then */ }
      }
      return (long) R.string.downloadFailed;
    }
  }
  /**
   * Replaces the dialog's status text and switches the dialog into status mode by hiding the
   * progress bar, the WebView and both buttons. It does nothing once the dialog has been closed or
   * cancelled.
   */
  public final void setDialogText( String msg )
  {
    if( dialog != null && dialogView != null )
    {
      if( progressBar != null )
        progressBar.setVisibility(View.GONE );
      ((TextView)(dialogView.findViewById( R.id.textDownloadStatus ))).setText( msg );
      dialogView.findViewById( R.id.textDownloadStatus ).setVisibility(View.VISIBLE );
      dialogView.findViewById( R.id.webView ).setVisibility(View.GONE );
      dialogView.findViewById( R.id.fileButton ).setVisibility(View.GONE );
      dialogView.findViewById( R.id.downloadButton ).setVisibility(View.GONE );
    }
  }
  /**
   * Same as setDialogText, except that the message is added on a new line, which keeps the install
   * log growing in the dialog.
   */
  public final void appendDialogText( String msg )
  {
    if( dialog != null && dialogView != null )
    {
      if( progressBar != null )
        progressBar.setVisibility(View.GONE );
      ((TextView)(dialogView.findViewById( R.id.textDownloadStatus ))).append( "\n" + msg );
      dialogView.findViewById( R.id.textDownloadStatus ).setVisibility(View.VISIBLE );
      dialogView.findViewById( R.id.webView ).setVisibility(View.GONE );
      dialogView.findViewById( R.id.fileButton ).setVisibility(View.GONE );
      dialogView.findViewById( R.id.downloadButton ).setVisibility(View.GONE );
    }
  }
  /**
   * Clearing dialogView here is also what stops a running DownloadTask. Clearing progressBar stops
   * further progress updates from reaching the dismissed view.
   */
  public final void closeDialog()
  {
    if( dialog != null )
    {
      dialog.dismiss();
      dialog = null;
      dialogView = null;
      progressBar = null;
    }
  }
  /**
   * The invert-colours checkbox is already checked when this is shown. Answering "no" unchecks it,
   * and "yes" leaves it as it is.
   */
  public final void showInvColorWarning()
  {
    new AlertDialog.Builder( this )
      .setMessage( R.string.invColorWarning )
      .setPositiveButton( android.R.string.yes, null )
      .setNegativeButton( android.R.string.no,
                          new DialogInterface.OnClickListener()
      {
        public void onClick( DialogInterface dialog, int whichButton )
        {
          invColorCheckBox.setChecked( false );
        }
      } )
      .show();
  }
  /**
   * Same pattern for one-colour mode: only "no" takes back the check mark.
   */
  public final void showOneColorWarning()
  {
    new AlertDialog.Builder( this )
      .setMessage( R.string.oneColorWarning )
      .setPositiveButton( android.R.string.yes, null )
      .setNegativeButton( android.R.string.no,
                          new DialogInterface.OnClickListener()
      {
        public void onClick( DialogInterface dialog, int whichButton )
        {
          oneColorCheckBox.setChecked( false );
        }
      } )
      .show();
  }
  /**
   * Requires an open add-engine dialog, because the existing-file branch uses dialogView directly.
   */
  public final void downloadEngine( Uri downLoadLink )
  {
    fileName = downLoadLink.getLastPathSegment();
    downloadFile = new File(  getApplicationContext().getFilesDir().toString(), fileName );
    // On the first attempt for a file that already exists, the download does not start. Instead
    // the user gets both buttons: the file button installs the stored file through
    // downloadedFileUri, and the download button calls this method again. On that second call
    // downloadUri is set, so this branch is skipped and the file is overwritten.
    if( downloadFile.exists() && downloadUri == null )
    {
      ((TextView)( dialogView.findViewById( R.id.textDownloadStatus ) ))
      .setText( "File already exists at:\n" + downloadFile.toString() );
      dialogView.findViewById( R.id.fileButton ).setVisibility(View.VISIBLE );
      dialogView.findViewById( R.id.downloadButton ).setVisibility(View.VISIBLE );
      downloadedFileUri = Uri.fromFile( downloadFile );
      downloadUri = downLoadLink;
      return;
    }
    try
    {
      // Creates the file up front, so that a path that cannot be written fails here with an
      // IOException. Otherwise the failure would only happen inside the background task.
      downloadFile.createNewFile();
      if( !downloadFile.canWrite() )
        FileUtil.setPermissions( downloadFile, true, true, true );
    }
    catch( IOException e )
    {
      setDialogText( getResources().getString( R.string.downloadFailed )
                     + "\nIOException:" + e.getMessage() );
      return;
    }
    new DownloadTask().execute( downLoadLink );
  }
  /**
   * Selects the position of the lineSizes entry nearest to size, and the first entry wins a tie.
   * For example, 1.2 is 0.3 from 1.5 and 0.2 from 1.0, so position 3 is chosen. A value of 0.6 is
   * closest to 0.5, which selects position 5.
   */
  public final void selectClosestSpinnerValue( MySpinner sizeSpinner, float size )
  {
    float dMin = Float.POSITIVE_INFINITY;
    float d;
    int dMinIdx = 0;
    for( int i = 0; i < lineSizes.length; i++ )
    {
      d = Math.abs( size - lineSizes[ i ] );
      if( d < dMin )
      {
        dMin = d;
        dMinIdx = i;
      }
    }
    sizeSpinner.setSelection( dMinIdx );
  }
  @Override
  @SuppressLint("NewApi")
  public void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );
    setContentView( R.layout.activity_settings );
    // The activity depends on MainActivity's state. Without a loaded GameState it closes at once.
    settings = MainActivity.instance.gameS;
    if( settings == null )
    {
      finish();
      return;
    }
    // All later edits go to this copy. Only settingsDone and setDefaults touch the shared settings
    // object when the user saves.
    editedSettings = new GameState( settings );
    Game game = MainActivity.instance.game;
    if( game != null )
    {
      ColorScheme colorScheme = game.colorScheme;
      // A game whose colour scheme or rule set is known overrides both the stored setting and the
      // working copy. UNKNOWN, NONE and null values are ignored.
      if( colorScheme != null && colorScheme != ColorScheme.UNKNOWN && colorScheme != ColorScheme.NONE )
        settings.colorScheme = editedSettings.colorScheme = colorScheme;
      Language ruleSet = game.ruleSet;
      if( ruleSet != null && ruleSet != Language.UNKNOWN )
        settings.ruleSet = editedSettings.ruleSet = ruleSet;
    }
    fontSizeBar = new SeekBarBinding( (TextView)findViewById( R.id.textViewFontSizeVal ),
                                      (SeekBar)findViewById( R.id.seekBarFontSize ),
                                      editedSettings.baseFontSize, 1, 48,
                                      47 );
    // The bar works in percent and settingsDone divides by 100. For example, a button height of
    // 1.25 shows as 125 and is saved back as 1.25.
    butHeightBar = new SeekBarBinding( (TextView)findViewById( R.id.textViewButHeightVal ),
                                       (SeekBar)findViewById( R.id.seekBarButHeight ),
                                       Math.round(100 * editedSettings.buttonHeight), 90, 300,
                                       21 );
    // Turns replaySpeed into the shift count that settingsDone uses in 60000 >> n, because log
    // times 1.4427 is roughly log2. For example, 3750 = 60000 >> 4 gives 15.9658 - 8.2296 * 1.4427
    // ≈ 4.09, which rounds to 4.
    replaySpeedBar = new SeekBarBinding( (TextView)findViewById( R.id.textViewReplaySpeedVal ),
                                         (SeekBar)findViewById( R.id.seekBarReplaySpeed ),
                                         Math.round(15.9658f - Math.log( editedSettings.replaySpeed ) * 1.4427f),
                                         0, 12,
                                         12 );

    brightnessBar = new SeekBarBinding( (TextView)findViewById( R.id.textViewBrightnessVal ),
                                        (SeekBar)findViewById( R.id.seekBarBrightness ),
                                        editedSettings.brightnes, 0, 20,
                                        20 );
    contrastBar =  new SeekBarBinding( (TextView)findViewById( R.id.textViewContrastVal ),
                                       (SeekBar)findViewById( R.id.seekBarContrast ),
                                       editedSettings.contrast, 0, 20,
                                       20 );
    boldCheckBox = (CheckBox)findViewById( R.id.boldCheckBox );
    boldCheckBox.setChecked( ( editedSettings.fontStyle & Typeface.BOLD ) != 0 );
    italicCheckBox = (CheckBox)findViewById( R.id.italicCheckBox );
    italicCheckBox.setChecked( ( editedSettings.fontStyle & Typeface.ITALIC ) != 0 );
    fontSpinner = (MySpinner)findViewById( R.id.fontSpinner );
    fontSpinner.setSelection( editedSettings.fontType );
    orientationSpinner = (MySpinner)findViewById( R.id.orientationSpinner );
    // The spinner holds only the low two bits of the orientation. The reverse checkbox holds the
    // value 4, and settingsDone adds the two back together. For example, 6 shows as position 2
    // with reverse checked.
    orientationSpinner.setSelection( editedSettings.orientation & 3 );
    // The handler also fires when the same item is picked again, so every choice asks for a
    // restart until the user confirms once.
    orientationSpinner.setOnItemSelectedEvenIfUnchangedListener(
        new OnItemSelectedListener() {
          public void onItemSelected( AdapterView<?> parentView, View selectedItemView, int position, long id )
          {
            showOrientationRestartDialog();
          }
          public void onNothingSelected(AdapterView<?> parentView) { }
        } );
    reverseCheckBox  = (CheckBox)findViewById( R.id.reverseCheckBox );
    // bit 4 of the orientation marks a reversed layout
    reverseCheckBox.setChecked( ( editedSettings.orientation & 4 ) == 4 );
    graphicsSpinner  = (MySpinner)findViewById( R.id.graphicsSpinner );
    graphicsSpinner.setSelection( editedSettings.graphicsMode );
    treeSpinner      = (MySpinner)findViewById( R.id.treeSpinner );
    treeSpinner.setSelection( editedSettings.treeStyle );
    lineSizeSpinner     = (MySpinner)findViewById( R.id.lineSizeSpinner );
    selectClosestSpinnerValue( lineSizeSpinner, editedSettings.stoneLineRatio );
    hoshiSizeSpinner    = (MySpinner)findViewById( R.id.hoshiSizeSpinner );
    selectClosestSpinnerValue( hoshiSizeSpinner, editedSettings.starPointRatio );
    aspectRatioSpinner  = (MySpinner)findViewById( R.id.aspectRatioSpinner );
    // Turns the aspect ratio into a position centred on 4, and settingsDone inverts it with
    // exp(-0.03385 * (pos - 4)). A ratio of 1.0 maps to position 4, and position 6 saves back as
    // about 0.9345. The sign of the stored ratio carries the fixed-ratio flag.
    aspectRatioSpinner.setSelection( (int)Math.round( Math.log( Math.abs( editedSettings.boardAspectRatio ) )/-0.03385f + 4 ) );
    fixedAspectRatioCheckBox = (CheckBox)findViewById( R.id.fixedAspectRatioCheckBox );
    fixedAspectRatioCheckBox.setChecked( editedSettings.boardAspectRatio < 0 );
    MySpinner cpSpinner = (MySpinner)findViewById( R.id.cpSpinner );
    // The colour-play and origin spinners write to editedSettings as soon as an item is selected,
    // through onItemSelected, rather than in settingsDone.
    cpSpinner.setSelection( editedSettings.colorPlay );
    cpSpinner.setOnItemSelectedListener( this );
    dameSpinner = (MySpinner)findViewById( R.id.dySpinner );
    dameSpinner.setSelection( Math.round( editedSettings.dumyStones ) );
    originSpinner = (MySpinner)findViewById( R.id.originSpinner );
    originSpinner.setSelection( Math.round( editedSettings.coordZeroPos ) );
    originSpinner.setOnItemSelectedListener( this );
    soundSpinner = (MySpinner)findViewById( R.id.soundSpinner );
    soundSpinner.setSelection( editedSettings.gameSound );
    volumeSpinner = (MySpinner)findViewById( R.id.volSpinner );
    volumeSpinner.setSelection( editedSettings.soundVolume );
    pitchSpinner = (MySpinner)findViewById( R.id.pitchSpinner );
    pitchSpinner.setSelection( editedSettings.clickPitch );
    clockBeepsCheckBox = (CheckBox)findViewById( R.id.clockBeepsCheckBox );
    clockBeepsCheckBox.setChecked( editedSettings.clockBeeps );
    replaySoundCheckBox = (CheckBox)findViewById( R.id.replaySoundCheckBox );
    replaySoundCheckBox.setChecked( editedSettings.replaySound );

    localeSpinner = (MySpinner)findViewById( R.id.localeSpinner );
    String localeName = editedSettings.localeName;
    String localeValues[] =
      getResources().getStringArray( R.array.localeArray );
    // Position 0 stands for no explicit locale. A missing or unknown name therefore selects 0, and
    // the search starts at position 1.
    int selection = 0;
    if( localeName != null)
      for( int i = 1; i < localeValues.length; i++ )
        if( localeName.equals( localeValues[i] ) )
        { selection = i; break; }
    localeSpinner.setSelection( selection );
    localeSpinner.setOnItemSelectedEvenIfUnchangedListener(
      new OnItemSelectedListener() {
        public void onItemSelected( AdapterView<?> parentView, View selectedItemView, int position, long id )
        {
          showLocaleRestartDialog();
        }
        public void onNothingSelected(AdapterView<?> parentView) { }
      } );

    // Must run before the timeout spinner is set up and before settingsDone, because it assigns
    // engineSpinner.
    refreshEngineList();

    timeoutSpinner = (MySpinner)findViewById( R.id.timeoutSpinner );
    timeoutSpinner.setSelection( editedSettings.timeout );
    snapToGridCheckBox = (CheckBox)findViewById( R.id.snapToGridCheckBox );
    snapToGridCheckBox.setChecked( editedSettings.snapToGrid );
    adjustBrightnessAndContrastCheckBox = (CheckBox)findViewById( R.id.adjustBrightnessAndContrastCheckBox );
    adjustBrightnessAndContrastCheckBox.setChecked( editedSettings.adjustBrightnesAndContrast );
    final View[] adjustmentRows = { findViewById( R.id.BrightnessTableRow )
                     , findViewById( R.id.ContrastTableRow )
                     , findViewById( R.id.LineSizeTableRow )
                     , findViewById( R.id.HoshiSizeTableRow )
                     , findViewById( R.id.AspectRatioTableRow ) };
    // Rows are only made visible here. When the option is off, they keep the visibility the layout
    // gives them until the checkbox is toggled.
    if( editedSettings.adjustBrightnesAndContrast )
      for( View row : adjustmentRows ) row.setVisibility( View.VISIBLE );
    adjustBrightnessAndContrastCheckBox.setOnClickListener( new OnClickListener()
    {
      public void onClick(View _v)
      {
        boolean on = ((CheckBox) _v).isChecked();
        if( on )
          for( View row : adjustmentRows ) row.setVisibility( View.VISIBLE );
        else
          for( View row : adjustmentRows ) row.setVisibility( View.GONE );
      }
    } );
    twoClickCheckBox = (CheckBox)findViewById( R.id.twoClickCheckBox );
    twoClickCheckBox.setChecked( editedSettings.twoClickMoves );
    twoClickCheckBox.setOnClickListener( new OnClickListener()
    {
      public void onClick(View _v)
      {
        // Checking two-click moves sets the dame spinner to 0. Unchecking it restores the saved
        // value, or 5 if the saved value was 0.
        if( ((CheckBox) _v).isChecked() )
          dameSpinner.setSelection( 0 );
        else
        {
          int s = Math.round( editedSettings.dumyStones );
          if( s == 0 ) s = 5;
          dameSpinner.setSelection( s );
        }
      }
    } );
    highlightLinesCheckBox = (CheckBox)findViewById( R.id.highlightLinesCheckBox );
    highlightLinesCheckBox.setChecked( editedSettings.showBoardGrid );
    highlightCoordinatesCheckBox = (CheckBox)findViewById( R.id.highlightCoordinatesCheckBox );
    highlightCoordinatesCheckBox.setChecked( editedSettings.showCoordinatesInside );
    invColorCheckBox = (CheckBox)findViewById( R.id.invColorCheckBox );
    invColorCheckBox.setChecked( editedSettings.invertColors );
    invColorCheckBox.setOnClickListener( new OnClickListener()
    {
      public void onClick(View _v)
      {
        if( ((CheckBox) _v).isChecked() )
          showInvColorWarning();
      }
    } );
    oneColorCheckBox = (CheckBox)findViewById( R.id.oneColorCheckBox );
    oneColorCheckBox.setChecked( editedSettings.oneColor );
    oneColorCheckBox.setOnClickListener( new OnClickListener()
    {
      public void onClick(View _v)
      {
        if( ((CheckBox) _v).isChecked() )
          showOneColorWarning();
      }
    } );
    sgfAxisCheckBox = (CheckBox)findViewById( R.id.sgfAxisCheckBox );
    sgfAxisCheckBox.setChecked( editedSettings.sgfAxisIsCoordinate );
    sgfAxisCheckBox.setOnClickListener( new OnClickListener()
    {
      public void onClick(View _v)
      {
        // Checking the SGF-axis option moves the origin to position 1 and asks for confirmation.
        // The warning's "no" answer undoes both changes.
        if( ((CheckBox) _v).isChecked() )
        {
          originSpinner.setSelection( 1 );
          showSgfCoordinatesWarning();
        }
        else
          originSpinner.setSelection( 0 );
      }
    } );
    debugTabCheckBox = (CheckBox)findViewById( R.id.debugTabCheckBox );
    debugTabCheckBox.setChecked( editedSettings.showDebugTab );
    gtpIoCheckBox = (CheckBox)findViewById( R.id.gtpIoCheckBox );
    gtpIoCheckBox.setChecked( editedSettings.logGtp );
    gtpErCheckBox = (CheckBox)findViewById( R.id.gtpErCheckBox );
    gtpErCheckBox.setChecked( editedSettings.logGtpEr );
    debugTabCheckBox.setOnClickListener( new OnClickListener()
    {
      public void onClick(View _v)
      {
        // Checking the debug tab turns on both GTP logs. Unchecking it leaves them as they are.
        if( ((CheckBox) _v).isChecked() )
        {
          gtpIoCheckBox.setChecked( true );
          gtpErCheckBox.setChecked( true );
        }
      }
    } );
    capSpeedCheckBox = (CheckBox)findViewById( R.id.capSpeedCheckBox );
    capSpeedCheckBox.setChecked( editedSettings.capAnimationSpeedAt5Hz );
    autoReplyCheckBox = (CheckBox)findViewById( R.id.autoReplyCheckBox );
    autoReplyCheckBox.setChecked( editedSettings.autoReply );
    autoContinueCheckBox = (CheckBox)findViewById( R.id.autoContinueCheckBox );
    autoContinueCheckBox.setChecked( editedSettings.autoContinue );
    enableSearchCheckBox = (CheckBox)findViewById( R.id.enableSearchCheckBox );
    enableSearchCheckBox.setChecked( editedSettings.enableSearch );
    showLastMoveCheckBox = (CheckBox)findViewById( R.id.showLastMoveCheckBox );
    showLastMoveCheckBox.setChecked( editedSettings.showLastMove );
    showNextMoveCheckBox = (CheckBox)findViewById( R.id.showNextMoveCheckBox );
    showNextMoveCheckBox.setChecked( editedSettings.showNextMove );
    purgeIllegalCheckBox = (CheckBox)findViewById( R.id.purgeIllegalCheckBox );
    purgeIllegalCheckBox.setChecked( editedSettings.processIllegalSGFs );
    sgfDirField = (EditText)findViewById( R.id.sgfDir );
    sgfDirField.setText( editedSettings.sgfDirectory );
    sgfDefsField = (EditText)findViewById( R.id.sgfDefs );
    sgfDefsField.setText( editedSettings.sgfDefaults );
    // Releasing a touch on the scroll view takes the focus off whichever SGF text field has it and
    // hides the keyboard. Returning false keeps normal scrolling.
    findViewById(R.id.ScrlView).setOnTouchListener(
        new OnTouchListener() { public boolean onTouch( View _v, MotionEvent _e )
    {
      _v.performClick();
      if( _e.getAction() == MotionEvent.ACTION_UP )
      {
        InputMethodManager imm;
        EditText field;
        if( sgfDirField.hasFocus() )
          field = sgfDirField;
        else
          if( sgfDefsField.hasFocus() )
            field = sgfDefsField;
        else
          return false;
        field.clearFocus();
        imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
        imm.hideSoftInputFromWindow( _v.getWindowToken(), 0 );
      }
      return false;
    } } );
    adsCheckBox = (CheckBox)findViewById( R.id.adsCheckBox );
    adsCheckBox.setVisibility( View.VISIBLE );
    adsCheckBox.setChecked( editedSettings.showAds );
    tipsCheckBox = (CheckBox)findViewById( R.id.tipsCheckBox );
    tipsCheckBox.setChecked( editedSettings.showTips );
    keepOnCheckBox = (CheckBox)findViewById( R.id.keepOnCheckBox );
    keepOnCheckBox.setChecked( editedSettings.keepOn );
    fullScreenCheckBox = (CheckBox)findViewById( R.id.fullScreenCheckBox );
    fullScreenCheckBox.setChecked( editedSettings.fullScreen );
    hideCoordinatesCheckBox = (CheckBox)findViewById( R.id.hideCoordinatesCheckBox );
    hideCoordinatesCheckBox.setChecked( !editedSettings.showCoordinates );
    hideResignButtonCheckBox = (CheckBox)findViewById( R.id.hideResignButtonCheckBox );
    hideResignButtonCheckBox.setChecked( editedSettings.hideResignButton );
    buttonsAboveBarCheckBox = (CheckBox)findViewById( R.id.buttonsAboveBarCheckBox );
    buttonsAboveBarCheckBox.setChecked( editedSettings.buttonsAboveBar );
    buttonsAboveBarCheckBox.setOnClickListener( new OnClickListener()
    {
      public void onClick(View _v)
      {
        showRestartMessage();
      }
    } );
    openFilesLockedCheckBox = (CheckBox)findViewById( R.id.openFilesLockedCheckBox );
    openFilesLockedCheckBox.setChecked( editedSettings.openFilesAsReadOnly );
  }

  /**
   * Collects the state of every widget into editedSettings, copies it into the shared settings
   * object and saves it. The result is RESULT_OK, whether this is called from the button or from
   * Back.
   */
  public void settingsDone(View view)
  {
    editedSettings.baseFontSize   = fontSizeBar.value;
    editedSettings.buttonHeight   = butHeightBar.value * 0.01f;
    // Reverses the shift count from onCreate. Position 0 gives 60000 and position 12 gives 60000
    // >> 12 = 14.
    editedSettings.replaySpeed    = 60000 >> Math.round( replaySpeedBar.value );
    editedSettings.fontStyle      = ( boldCheckBox.isChecked() ? Typeface.BOLD : 0 )
                                   + ( italicCheckBox.isChecked() ? Typeface.ITALIC : 0 );
    editedSettings.fontType       = fontSpinner.getSelectedItemPosition();
    // Rebuilds the orientation from its two widgets. For example, spinner position 2 with reverse
    // checked gives 6.
    editedSettings.orientation    = orientationSpinner.getSelectedItemPosition() +
                                     ( reverseCheckBox.isChecked()
                                        ? 4 : 0 );
    editedSettings.graphicsMode   = graphicsSpinner.getSelectedItemPosition();
    editedSettings.adjustBrightnesAndContrast  = adjustBrightnessAndContrastCheckBox.isChecked();
    editedSettings.brightnes      = Math.round( brightnessBar.value );
    editedSettings.contrast       = Math.round( contrastBar.value );
    editedSettings.dumyStones     = dameSpinner.getSelectedItemPosition();
    editedSettings.treeStyle      = treeSpinner.getSelectedItemPosition();
    editedSettings.gameSound      = soundSpinner.getSelectedItemPosition();
    editedSettings.soundVolume    = volumeSpinner.getSelectedItemPosition();
    editedSettings.clickPitch     = pitchSpinner.getSelectedItemPosition();
    editedSettings.clockBeeps     = clockBeepsCheckBox.isChecked();
    editedSettings.replaySound    = replaySoundCheckBox.isChecked();
    editedSettings.snapToGrid     = snapToGridCheckBox.isChecked();
    editedSettings.twoClickMoves  = twoClickCheckBox.isChecked();
    editedSettings.showBoardGrid  = highlightLinesCheckBox.isChecked();
    editedSettings.showCoordinatesInside = highlightCoordinatesCheckBox.isChecked();
    editedSettings.invertColors   = invColorCheckBox.isChecked();
    editedSettings.oneColor       = oneColorCheckBox.isChecked();
    editedSettings.showDebugTab   = debugTabCheckBox.isChecked();
    editedSettings.showLastMove   = showLastMoveCheckBox.isChecked();
    editedSettings.showNextMove   = showNextMoveCheckBox.isChecked();
    editedSettings.processIllegalSGFs = purgeIllegalCheckBox.isChecked();
    editedSettings.logGtp         = gtpIoCheckBox.isChecked();
    editedSettings.logGtpEr       = gtpErCheckBox.isChecked();
    editedSettings.timeout        = timeoutSpinner.getSelectedItemPosition();
    editedSettings.capAnimationSpeedAt5Hz  = capSpeedCheckBox.isChecked();
    editedSettings.autoReply      = autoReplyCheckBox.isChecked();
    editedSettings.autoContinue   = autoContinueCheckBox.isChecked();
    editedSettings.enableSearch   = enableSearchCheckBox.isChecked();
    // Saves the spinner's current position as the engine to use next. If the list is empty, this
    // is whatever the spinner reports with no items.
    editedSettings.lastUsedEngineNumber = engineSpinner.getSelectedItemPosition();
    editedSettings.showAds        = adsCheckBox.isChecked();
    editedSettings.showTips       = tipsCheckBox.isChecked();
    editedSettings.keepOn         = keepOnCheckBox.isChecked();
    editedSettings.fullScreen     = fullScreenCheckBox.isChecked();
    editedSettings.sgfAxisIsCoordinate = sgfAxisCheckBox.isChecked();
    editedSettings.showCoordinates = !hideCoordinatesCheckBox.isChecked();
    editedSettings.hideResignButton = hideResignButtonCheckBox.isChecked();
    editedSettings.buttonsAboveBar = buttonsAboveBarCheckBox.isChecked();
    editedSettings.openFilesAsReadOnly = openFilesLockedCheckBox.isChecked();
    editedSettings.sgfDirectory   = sgfDirField.getText().toString();
    editedSettings.sgfDefaults    = sgfDefsField.getText().toString();
    // The spinner positions index lineSizes directly, so each spinner must have exactly as many
    // entries as the array.
    editedSettings.stoneLineRatio = lineSizes[ lineSizeSpinner.getSelectedItemPosition() ];
    editedSettings.starPointRatio = lineSizes[ hoshiSizeSpinner.getSelectedItemPosition() ];
    // A checked fixed-ratio box stores the ratio as a negative number. onCreate reads the sign
    // back with boardAspectRatio < 0 and the size with Math.abs.
    editedSettings.boardAspectRatio = (float)Math.exp( -0.03385f * (aspectRatioSpinner.getSelectedItemPosition() - 4) );
    if( fixedAspectRatioCheckBox.isChecked() )
      editedSettings.boardAspectRatio = -editedSettings.boardAspectRatio;
    int selection = localeSpinner.getSelectedItemPosition();
    String localeValues[] =
      getResources().getStringArray( R.array.localeArray );
    // Position 0, or a position outside the array, stores null for the locale.
    editedSettings.localeName =
      ( selection > 0 && selection < localeValues.length ) ?
      localeValues[ selection ] : null;
    settings.copy( editedSettings, settings );
    settings.save();
    setResult( Activity.RESULT_OK, new Intent() );
    finish();
  }
  /**
   * Resets and saves the shared settings right away. Every edit made in this screen is dropped,
   * including changes to the engine list.
   */
  public void setDefaults(View view)
  {
    settings.setDefaults();
    settings.save();
    setResult( Activity.RESULT_OK, new Intent() );
    finish();
  }
  public void settingsCancelled(View view)
  {
    setResult( Activity.RESULT_CANCELED, new Intent() );
    finish();
  }
  /**
   * Runs on the UI thread. A file named ".signed" is checked with FileAccess.verifySignature. Any
   * other file is checked by comparing its MD5 with knownEngineHashes. A path that cannot be
   * resolved, or an error during the check, counts as unverified.
   */
  public final void verifyAndInstall( Uri engineUri )
  {
    appendDialogText( "Checking signature" );

    final String path = FileUtil.getPath(getApplicationContext(), engineUri);
    boolean trusted = false;
    if(path != null) {
      File f = new File(path);
      if (f.getAbsolutePath().endsWith(".signed")) {
        try {
          trusted = FileAccess.verifySignature(f);
        } catch (IOException e) {
          e.printStackTrace();
        }
      } else {
        String md5 = FileUtil.md5(f);
        if(md5 != null)
          for(String x: knownEngineHashes)
            if(md5.equalsIgnoreCase(x)) { trusted = true; break; }
      }
    }
    // A verified file installs without a question. Otherwise the URI waits in pendingUri until the
    // user answers.
    if(trusted) {
      pendingUri = null;
      InstallTask task = new InstallTask();
      task.context = SettingsActivity.this;
      task.engineUri = engineUri;
      task.execute();
      return;
    }
    // Ask for confirmation to install
    pendingUri = engineUri;
    new AlertDialog.Builder(SettingsActivity.this)
        .setTitle(R.string.CautionEngineUnknown)
        .setMessage("Integrity of '" + engineUri.getLastPathSegment() + "' could not be verified. Executable may be from an untrusted source! \n\nDo you want to continue install?")
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            if(pendingUri != null) {
              InstallTask task = new InstallTask();
              task.context = SettingsActivity.this;
              task.engineUri = pendingUri;
              task.execute();
            }
          }
        })
        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            // Refusing the install closes the add-engine dialog, which also ends any download
            // still running.
            closeDialog();
          }
        })
        .show();
  }
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
  {
    // Request code 101 is the engine file picker started by
    // selectEngineFromLocalFilesButtonPressed.
    if(requestCode == 101) // engine file picked
    {
      if( resultCode == Activity.RESULT_OK )
      {
        // Did pick data activity return success ?
        // Get the URI that points to selected file
        final Uri engineUri = resultIntent.getData();
        verifyAndInstall( engineUri );
      }
    }
    else if(requestCode == 102) // sgf directory picked
    {
      // Did the user pick a directory?
      if (resultCode == Activity.RESULT_OK)
      {
        // Get the URI that points to selected directory
        Uri treeUri = resultIntent.getData();
        sgfDirField.setText(treeUri.getPath());
      }
      else
        try
        {
          // A cancelled pick fills an empty SGF directory field with the external-storage path. A
          // field that already has text keeps it.
          if( resultCode == Activity.RESULT_CANCELED )
          {
            if( sgfDirField.getText().toString().length() == 0 )
              sgfDirField.setText( Environment.getExternalStorageDirectory().getPath() );
            return;
          }
        }
        catch( Exception e )
        {
        }
    }
  }
  public void pickPressed( View view )
  {
    // Opens the directory picker at the current field text. The result arrives in onActivityResult
    // under code 102.
    FileAccess.pickDirectory(this, 102, sgfDirField.getText().toString());
  }
  public void selectEngineFromLocalFilesButtonPressed(View view)
  {
    // Shows the select-file prompt in the dialog, if the dialog is open.
    setDialogText( getResources().getString( R.string.selectLocalFile ) );
    FileAccess.prepareFileAccess(this);
    // Writes the timeout straight into the shared settings, not the working copy, before the
    // install starts.
    settings.timeout = timeoutSpinner.getSelectedItemPosition();
    // If a file already downloaded earlier exists, it is installed directly. Otherwise the picker
    // result arrives under code 101.
    if( downloadedFileUri != null )
      verifyAndInstall( downloadedFileUri );
    else
      FileAccess.pickFile(this, 101, null, new String[0]);
  }
  public void addEngineButtonPressed(View view)
  {
    // Clears all download state so that the new dialog starts with the existence check in
    // downloadEngine.
    fileName = null;
    downloadedFileUri = null;
    downloadUri = null;
    progressBar = null;
    LayoutInflater factory = LayoutInflater.from(this);
    try
    {
      dialogView = factory.inflate( R.layout.add_engine, null );
      dialog = new AlertDialog.Builder( this )
                 .setInverseBackgroundForced( true )
                 .setOnCancelListener( new OnCancelListener()
                 {
                   // Cancelling the dialog clears both fields. This stops any download in progress
                   // and turns the dialog text methods into no-ops.
                   public void onCancel(DialogInterface d)
                   {
                     dialog = null; dialogView = null;
                   } } )
                 .setView( dialogView )
                 .show();
    }
    catch( Exception _e )
    {
      Toast.makeText( this, R.string.WebViewFailed, Toast.LENGTH_LONG ).show();
      selectEngineFromLocalFilesButtonPressed(null);
    }
  }
  public void downloadFromInternetButtonPressed(View view)
  {
    // A second press after the existing-file notice downloads that file again instead of opening
    // the listing.
    if( dialogView == null )
      return;
    if( downloadUri != null )
    {
      downloadEngine( downloadUri );
      return;
    }
    String url = "https://engine-host.example/engines/";
    // The listing URL gets a directory named after the CPU architecture. For example, an arch
    // containing "arm" and "v7" maps to armv7l, "armv8l" maps to aarch64, and "x86_64" maps to
    // i686. Other values, such as "aarch64", are used as they are.
    String arch = System.getProperty( "os.arch" );
    if( arch != null )
    {
      String engineArch;
      if( arch.contains( "arm" ) )
      {
        if( arch.contains( "v7" ) )
          engineArch = "armv7l";
        else if( arch.contains( "v8" ) )
          engineArch = "aarch64";
        else
          engineArch = "arm";
      }
      else if( arch.contains( "x86" ) )
        engineArch = "i686";
      else
        engineArch = arch;
      url = "https://engine-host.example/engines/" + engineArch + "/";
    }
    dialogView.findViewById( R.id.downloadButton ).setVisibility(View.GONE );
    WebView webView = (WebView)dialogView.findViewById( R.id.webView );
    webView.setWebViewClient(
      new WebViewClient()
      {
        // Links that leave the fixed host, or whose first path segment is not "engines", open in
        // an external viewer. Directory listings, queries, txt or html pages, and paths with fewer
        // than three segments stay in the WebView. Any other link, for example
        // /engines/armv7l/name, counts as an engine file and is downloaded.
        public boolean shouldOverrideUrlLoading( WebView v, String url )
        {
          Uri downLoadLink = Uri.parse( url );
          List<String> segments = downLoadLink.getPathSegments();
          if( ! "engine-host.example".equals( downLoadLink.getHost() ) ||
              ! url.contains( "engines" ) ||
              segments.size() <= 0 ||
              ! segments.get( 0 ).equals( "engines" ) )
          {
            try
            {
              // Open the link in an external viewer
              Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse(url) );
              startActivity( intent );
            }
            catch (Exception e)
            {
              MainActivity.printLine( e.getMessage() );
            }
            return true;
          }
          if( url.endsWith("/") ||
              url.contains("?") ||
              url.endsWith("txt") ||
              url.endsWith("html") ||
              segments.size() <3 )
            return false;
          // Shows the progress bar before the download starts, so that onProgressUpdate has a view
          // to update.
          progressBar = (ProgressBar)
            (dialogView.findViewById( R.id.downloadProgressIndicator ));
          progressBar.setVisibility(View.VISIBLE);
          dialogView.findViewById( R.id.textDownloadStatus ).setVisibility(View.VISIBLE );
          dialogView.findViewById( R.id.webView ).setVisibility(View.GONE );
          dialogView.findViewById( R.id.fileButton ).setVisibility(View.GONE );
          dialogView.invalidate();
          downloadEngine( downLoadLink );
          return true;
        }
      } );
    webView.loadUrl( url );
    webView.setVisibility(View.VISIBLE);
  }
  /**
   * Deletes the engine chosen in the spinner, after a confirmation. Its executable is removed only
   * if the path is under the app's data or native-library directory, does not contain "stvlite",
   * and no other engine entry uses the same path.
   */
  public void delEngineButtonPressed(View view)
  {
    if( editedSettings.engines.size() == 0 )
      return;
    final int engine = engineSpinner.getSelectedItemPosition();
    final StoredEngine eng = editedSettings.engines.get( engine );
    final String fullPath = eng.pathToName;
    final String dirPath = eng.pathToDir;
    final String filesDir = getApplicationContext().getFilesDir().toString();
    final String dataDir = getApplicationContext().getFilesDir().getParent();
    final String libDir = getApplicationContext().getApplicationInfo().nativeLibraryDir;
    boolean kf = ( fullPath != null && fullPath.length() > 0 && dataDir != null &&
                   ( fullPath.contains( dataDir ) || fullPath.contains( libDir ) ) &&
                   ! fullPath.contains( "stvlite" ) );
    // The engine's directory is removed only if it is under the same roots, is not the files or
    // library directory itself, and is not shared with another engine entry.
    boolean df = ( dirPath != null && dirPath.length() > 0 && dataDir != null &&
                   ( dirPath.contains( dataDir ) || dirPath.contains( libDir ) ) &&
                   ! dirPath.equals( filesDir ) &&
                   ! dirPath.equals( libDir ) );
    // Each flag can only be turned off here, when another engine uses the same path, and the loop
    // runs only if at least one flag is still on.
    if( kf || df )
      for( int i = 0; i < editedSettings.engines.size(); i++ )
        if( i != engine )
        {
          kf = kf && ! fullPath.equals( editedSettings.engines.get(i).pathToName );
          df = df && ! dirPath.equals( editedSettings.engines.get(i).pathToDir );
        }
    final boolean killFile = kf;
    final boolean delFiles = df;
    new AlertDialog.Builder(SettingsActivity.this)
        .setMessage( getResources().getString( R.string.AreYouSureDelete ) +
                     eng.name + " ?" )
        .setPositiveButton(
          android.R.string.yes,
          new DialogInterface.OnClickListener()
          {
            public void onClick( DialogInterface dialog, int whichButton )
            {
              if( killFile )
              {
                FileUtil.delete( fullPath );
                String command;
                // If FileUtil.delete left the file behind, the code tries rm through su. Single
                // quotes in the path are escaped, so O'x becomes 'O'\''x'.
                if( new File( fullPath ).exists() )
                {
                  // quote the path for the root shell
                  command = "rm '" + fullPath.replace( "'", "'\\''" ) + "'";
                  Process p;
                  try
                  {
                      p = Runtime.getRuntime().exec( new String[]
                              { "su", "-c", command });
                      p.waitFor();
                  }
                  catch( Exception _e )
                  {
                      MainActivity.printDebug( _e.getMessage() );
                  }
                }
              }
              if( delFiles )
                FileUtil.delete( dirPath );
              // Shifts the remembered engine index when the deleted entry was at or before it. For
              // example, deleting 1 or 2 with index 2 leaves 1. Deleting 0 with index 0 gives -1,
              // and refreshEngineList then selects nothing.
              editedSettings.engines.remove( engine );
              if( editedSettings.lastUsedEngineNumber >= engine )
                editedSettings.lastUsedEngineNumber--;
              refreshEngineList();
            }
          }
        )
        .setNegativeButton(android.R.string.no, null).show();
  }
  public void editEngineButtonPressed(View view)
  {
    // The guard checks lastUsedEngineNumber, but the engine edited is the one currently selected
    // in the spinner.
    if( editedSettings.engines.size() == 0 ||
        editedSettings.lastUsedEngineNumber >= editedSettings.engines.size())
      return;
    LayoutInflater factory = LayoutInflater.from( this );
    final View textEntryView = factory.inflate(R.layout.engine_info_edit, null);
    final EditText nameBox = (EditText)textEntryView.findViewById( R.id.engineEditNameField );
    final EditText versionBox = (EditText)textEntryView.findViewById( R.id.engineEditVersionField );
    final EditText pathToNameBox = (EditText)textEntryView.findViewById( R.id.engineEditFullPathField );
    final EditText pathToDirBox = (EditText)textEntryView.findViewById( R.id.engineEditWorkDirField );
    final EditText argumentBox = (EditText)textEntryView.findViewById( R.id.engineEditArgumentsField );
    final EditText gtpInitBox = (EditText)textEntryView.findViewById( R.id.engineEditGtpInitField );
    gtpInitBox.setInputType( InputType.TYPE_CLASS_TEXT
                           + InputType.TYPE_TEXT_FLAG_MULTI_LINE );
    final EditText levelBox = (EditText)textEntryView.findViewById( R.id.editLvlField );
    final EditText minLevelBox = (EditText)textEntryView.findViewById( R.id.editMinLvlField );
    final EditText maxLevelBox = (EditText)textEntryView.findViewById( R.id.editMaxLvlField );
    final int engine = engineSpinner.getSelectedItemPosition();
    final StoredEngine eng = editedSettings.engines.get( engine );
    nameBox.setText( eng.name, TextView.BufferType.EDITABLE );
    versionBox.setText( eng.version, TextView.BufferType.EDITABLE );
    pathToNameBox.setText( eng.pathToName, TextView.BufferType.EDITABLE );
    pathToDirBox.setText( eng.pathToDir, TextView.BufferType.EDITABLE );
    argumentBox.setText( eng.arguments, TextView.BufferType.EDITABLE );
    gtpInitBox.setText( eng.gtpInitString, TextView.BufferType.EDITABLE );
    // The level fields are filled only when the engine has a real range. For an engine whose
    // maximum does not exceed its minimum, they stay empty.
    if( eng.maxLevel > eng.minLevel )
    {
      levelBox.setText( String.valueOf( eng.level  ) );
      minLevelBox.setText( String.valueOf( eng.minLevel  ) );
      maxLevelBox.setText( String.valueOf( eng.maxLevel  ) );
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle( R.string.EngineSettings )
           .setInverseBackgroundForced( true )
           .setView( textEntryView )
           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                                   {
                                                     public void onClick(DialogInterface d, int b)
                                                     {
                                                       // Empty bounds fall back to the stored ones, and an
                                                       // empty level falls back to the minimum. The level
                                                       // is then clamped, so with bounds 1 to 10 a level of
                                                       // 15 becomes 10. The entry is replaced with a new
                                                       // StoredEngine that keeps maxRecursion.
                                                       String minText = minLevelBox.getText().toString();
                                                       String maxText = maxLevelBox.getText().toString();
                                                       String levelText = levelBox.getText().toString();
                                                       int level;
                                                       int minLevel = ( minText.length() > 0 ) ? Integer.valueOf( minText ) :  eng.minLevel;
                                                       int maxLevel = ( maxText.length() > 0 ) ? Integer.valueOf( maxText ) :  eng.maxLevel;
                                                       if( levelText.length() > 0 )
                                                         level = Integer.valueOf( levelText );
                                                       else
                                                         level = minLevel;
                                                       if( level < minLevel ) level = minLevel;
                                                       else if( level > maxLevel ) level = maxLevel;
                                                       editedSettings.engines.set(
                                                          engine,
                                                          new StoredEngine(
                                                               nameBox.getText().toString(),
                                                               versionBox.getText().toString(),
                                                               pathToNameBox.getText().toString(),
                                                               pathToDirBox.getText().toString(),
                                                               argumentBox.getText().toString(),
                                                               gtpInitBox.getText().toString(),
                                                               minLevel, maxLevel, level, eng.maxRecursion ) );
                                                     }
                                                   } )
           .setNegativeButton(android.R.string.cancel, null);
    builder.show();
  }
  /**
   * Rebuilds the engine spinner from editedSettings, with each label in the form "name (version)".
   * It also looks up engineSpinner again, so it can run before the other widgets are set up.
   */
  public final void refreshEngineList()
  {
    engineSpinner = (MySpinner)findViewById( R.id.engineSpinner );
    ArrayList<String> engineStrings = new ArrayList<String>();
    for( StoredEngine eng : editedSettings.engines )
      engineStrings.add( eng.name +
                         " (" + eng.version + ")" );
    ArrayAdapter<String> engineAdapter
      = new ArrayAdapter<String>( this,
                                  android.R.layout.simple_spinner_item,
                                  engineStrings );
    engineAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    engineSpinner.setAdapter(engineAdapter);
    // Only an index inside the list is selected, so -1 or an index past the end leaves the
    // adapter's default.
    if( editedSettings.lastUsedEngineNumber >= 0 &&
        editedSettings.lastUsedEngineNumber < editedSettings.engines.size() )
      engineSpinner.setSelection(editedSettings.lastUsedEngineNumber);
  }
  public final void showSgfCoordinatesWarning()
  {
    new AlertDialog.Builder( this )
      .setMessage( R.string.sgfCoordinatesWarning )
      .setPositiveButton( android.R.string.yes, null )
      .setNegativeButton( android.R.string.no,
                          new DialogInterface.OnClickListener()
      {
        public void onClick( DialogInterface dialog, int whichButton )
        {
          sgfAxisCheckBox.setChecked( false );
          originSpinner.setSelection( 0 );
        }
      } )
      .show();
  }
  /**
   * Pressing OK removes the spinner's re-selection listener, so that later changes to the locale
   * do not show this notice again.
   */
  public final void showLocaleRestartDialog()
  {
    new AlertDialog.Builder( this )
      .setMessage( R.string.RestartMayBeNeeded )
      .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          localeSpinner.setOnItemSelectedEvenIfUnchangedListener(null);
        }
      } )
      .show();
  }
  /**
   * Same as the locale dialog, but for orientation: after OK, further orientation choices stop
   * asking for a restart.
   */
  public final void showOrientationRestartDialog() {
    new AlertDialog.Builder(this)
        .setMessage(R.string.RestartMayBeNeeded)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            orientationSpinner.setOnItemSelectedEvenIfUnchangedListener(null);
          }
        })
        .show();
  }
  public final void showRestartMessage()
  {
    new AlertDialog.Builder( this )
      .setMessage( R.string.RestartMayBeNeeded )
      .setPositiveButton( android.R.string.ok, null )
      .show();
  }
  // leaving with the back button keeps the edited settings
  @Override
  public void onBackPressed()
  {
    // Passing null is acceptable because settingsDone does not use the view argument.
    settingsDone(null);
  }
  @Override
  public void onDestroy()
  {
    super.onDestroy();
  }
  @Override
  public void onResume()
  {
    // The locale is applied before the base class resumes or saves state, so that this screen
    // follows the chosen language.
    MainActivity.applyLocale( this );
    super.onResume();
  }
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    MainActivity.applyLocale( this );
    super.onSaveInstanceState(savedInstanceState);
  }

  @Override
  public void onStart()
  {
    super.onStart();
  }
  @Override
  public void onStop()
  {
    super.onStop();
  }

  /**
   * Receives selections from the colour-play and origin spinners and stores them in editedSettings
   * right away. Choosing colour-play position 3 also unchecks auto-reply.
   */
  public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
  {
    switch(parent.getId())
    {
      case R.id.cpSpinner:
        editedSettings.colorPlay = pos;
        if( pos == 3 )
          autoReplyCheckBox.setChecked( false );
        break;
      case R.id.originSpinner:
        editedSettings.coordZeroPos = pos;
        break;
      default: break;
    }
  }
  public void onNothingSelected(AdapterView<?> parent) { }
}
