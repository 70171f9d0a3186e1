/*
 * Connects the game to Google Play Games for sign-in, leaderboards and a single cloud save
 * snapshot. Sign-in is tried silently first, then through the sign-in intent, and both paths end
 * in onConnected, which builds the leaderboard and snapshot clients and, for a newly seen account,
 * starts loadFromSnapshot. The static fields signFor and liderNom carry the pending purpose across
 * the asynchronous sign-in, so a leaderboard request can go on once sign-in completes. Loaded
 * bytes are parsed by razobr into static staged fields, and the caller then uses needLoad to pick
 * loadDA (merge through slit) or loadNET (discard). The shared fields syncGPGSstate and inLogin
 * gate the rest: processSave uploads sobr output only in STATE_READY, and needWait reports pending
 * sign-in or sync.
 */
package com.jalrorel.game.montezuma2;

import android.content.Intent;
import android.util.Log;
import android.view.Gravity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Registers itself with Utils in setup, so it receives activity results and handles the RC_SIGN_IN
 * result in onActivityResult.
 */
public class GPGS implements Utils.ActivityResultListener {

    private static final String TAG = "GPGS";

    private LeaderboardsClient mLeaderboardsClient;
    /**
     * Leaderboard ids indexed by board number. sendScores uses index 0 for questScore, 1 for
     * puzzleScore and 2 for endlessScore, so any lider or lid argument must be 0..2 or the lookup
     * throws.
     */
    private static final String[] LIDER_NAME = {
	"CgkIwdW1tcAREAIQAQ", "CgkIwdW1tcAREAIQAg", "CgkIwdW1tcAREAIQAw"
    };
    
    /**
     * Values stored in signFor to tell a sign-in completion what to do next: FOR_LIDER opens a
     * leaderboard, and FOR_LOGIN leaves inLogin set after a silent success.
     */
    public static final int FOR_LOGIN = 1;
    private static final int FOR_NONE = 0;
    private static final int FOR_RESUME = 2;
    public static final int FOR_LIDER = 3;
    /**
     * Set by setup and read by needWait. A silent success with FOR_LOGIN keeps it true, and it is
     * then cleared by loadDA, loadNET, processLoadCancel or endWait.
     */
    public static boolean inLogin = false;
    
    /**
     * The request code used to invoke sign in user interactions.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Request code for the leaderboard screens; onActivityResult acts only on RC_SIGN_IN, so these
     * results are ignored.
     */
    private static final int RC_UNUSED = 5001;
    
    /**
    * Either a SignInAccount instance, after a successful
    * {@link #onConnected(GoogleSignInAccount)} call, or null.
    */
    GoogleSignInAccount mSignedInAccount = null;
    
    /**
     * Building an instance starts a silent sign-in at once, so AppCtrl.context must already be
     * available.
     */
    public GPGS() {
        debugPrint("GPGS()");
        setup();
    }
    
    /**
     * Sets inLogin before any async work so needWait reports true from the start. Any failure here
     * clears it again and leaves mGoogleSignInClient unset.
     */
    private void setup(){
        inLogin = true;
        try{
            // The app-folder Drive scope is requested along with the games sign-in because the
            // snapshot save and load need it.
            mGoogleSignInClient = GoogleSignIn.getClient(AppCtrl.context,new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
            .requestScopes(Drive.SCOPE_APPFOLDER)
            .build());
            signInSilently(FOR_LOGIN, -1);  
        } catch(Exception ex){ 
            inLogin = false;  
             ex.printStackTrace();         
        }
           
        // Runs after the try block, so the listener is registered even when building the client
        // failed.
        Utils.addActivityResultListener(this);
    }
    
    private GoogleSignInClient mGoogleSignInClient;
    
    /**
     * Depends only on the last signed-in account, not on whether the leaderboard or snapshot
     * clients currently exist.
     */
    public boolean isSignedIn(){
        return GoogleSignIn.getLastSignedInAccount(AppCtrl.context) != null;
    }
    
    /**
     * Static and shared by all instances; reset to FOR_NONE and -1 after every handled completion
     * or failure so a later sign-in does not repeat an old request.
     */
    private static int signFor = FOR_NONE;
    private static int liderNom = -1;

    /**
    * Try to sign in without displaying dialogs to the user.
    *
    * <p>
    * If the user has already signed in previously, it will not show dialog.
    */
    public void signInSilently(int signFor, int liderNom) {
        debugPrint("signInSilently()");
        // Stored before the async call because the completion callback reads the static fields.
        // The parameters shadow them, which is why the class prefix is used.
        GPGS.signFor = signFor;
        GPGS.liderNom = liderNom;
        
        try{
        mGoogleSignInClient.silentSignIn().addOnCompleteListener(AppCtrl.context,
            new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(Task<GoogleSignInAccount> task) {
                    if (task.isSuccessful()) {
                        // Play Games popups are placed at the bottom-left and attached to the
                        // activity's content view.
                        Games.getGamesClient(AppCtrl.context, GoogleSignIn.getLastSignedInAccount(AppCtrl.context)).setGravityForPopups(Gravity.BOTTOM | Gravity.LEFT);
                        Games.getGamesClient(AppCtrl.context, GoogleSignIn.getLastSignedInAccount(AppCtrl.context)).setViewForPopups(AppCtrl.context.findViewById(android.R.id.content));

                        // The signed in account is stored in the task's result.
                        debugPrint("signInSilently(): success");
                        // True only when a different account object arrived and its clients were
                        // built; that case triggers the cloud load further down.
                        boolean needToLoad = onConnected(task.getResult());
                        debugPrint("signInSilently(): success" + "  needToLoad = " + needToLoad);
                        // For the startup login the wait flag stays set until the load decision
                        // clears it; other purposes end the wait here.
                        if(GPGS.signFor != FOR_LOGIN) inLogin = false;
                        if(GPGS.signFor == FOR_LIDER){
                            // Indexes 0..2 open one board; anything else, such as the default -1,
                            // opens the list of all leaderboards.
                            if(GPGS.liderNom >= 0 && GPGS.liderNom <= 2) showLeaderboard(GPGS.liderNom);
                            else ShowLeaderboardsRequested();
                        }                            
                        // Cleared before the load starts so later callbacks see no pending
                        // request.
                        GPGS.signFor = FOR_NONE;
                        GPGS.liderNom = -1;
                        if(needToLoad){
                            loadFromSnapshot(null);
                        }

                    } else {
                        debugPrint("signInSilently(): failure" + task.getException());
                        // Drops both clients, then falls back to the interactive flow with the
                        // same pending purpose; its result comes back through onActivityResult
                        // with RC_SIGN_IN.
                        onDisconnected();

                        // Player will need to sign-in explicitly using via UI.
                        startSignInIntent(GPGS.signFor, GPGS.liderNom);
                    }
                }
            });
            
        } catch(Exception ex){
            // Reached on synchronous failures, for example when setup never built
            // mGoogleSignInClient. The pending purpose and the wait flag are dropped.
            debugPrint("signInSilently(): catch " + ex);
            GPGS.signFor = FOR_NONE;
            GPGS.liderNom = -1;
            inLogin = false;
        }
    }
    
    /**
     * When signed in, the stored scores are pushed first so the board shows current values.
     * Otherwise a silent sign-in is started with FOR_LIDER, and its completion calls back here
     * with the same index.
     */
    public void showLeaderboard(int lider){
        debugPrint("showLeaderboard(int " + lider + ")");
        if(isSignedIn()){
            sendScores(-1, 0);//выслать рекорды в лидерборд
        
            try{
                // An index outside 0..2 or a null leaderboard client throws here, and the catch
                // below swallows it, so nothing is shown.
                mLeaderboardsClient.getLeaderboardIntent(LIDER_NAME[lider])
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {                    
                        AppCtrl.context.startActivityForResult(intent, RC_UNUSED);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception ex) {
                        debugPrint("showLeaderboard() onFailure  " + ex);
                        
                    }
                });
            } catch(Exception ex){
                debugPrint("showLeaderboard() catch  " + ex);
                signFor = FOR_NONE;
                liderNom = -1;            
            }
        }else{
            signInSilently(FOR_LIDER, lider);  
        }
         
    }
    
    /**
    * Start a sign out. Clean up the user's sign-in data.
    */
    public void signOut() {
        // Does nothing when there is no signed-in account. The completion clears the pending
        // request and both clients whether or not the sign-out succeeded.
        debugPrint("signOut()");

        if (!isSignedIn()) {
            debugPrint("signOut() called, but was not signed in!");
            return;
        }
        
        try{
            mGoogleSignInClient.signOut().addOnCompleteListener(AppCtrl.context,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        boolean successful = task.isSuccessful();
                        debugPrint("signOut(): " + (successful ? "success" : "failed"));
                        signFor = FOR_NONE;
                        liderNom = -1;
                        onDisconnected();
                    }
                });
        }catch(Exception ex){
            debugPrint("signOut(): catch " + ex);
            signFor = FOR_NONE;
            liderNom = -1;        
        }
        
    }
    
    /**
     * Called when we successfully obtain a connection to a client.
     *
     * @param googleSignInAccount the account instance returned from
     *                            onActivityResult (may be null)
     */
    private boolean onConnected(GoogleSignInAccount googleSignInAccount) {
        debugPrint("onConnected(): connected to Google APIs");
        if (mSignedInAccount != googleSignInAccount) {

            mSignedInAccount = googleSignInAccount;
            
            try{
                mLeaderboardsClient = Games.getLeaderboardsClient(AppCtrl.context, googleSignInAccount);
                mSnapshotsClient = Games.getSnapshotsClient(AppCtrl.context, googleSignInAccount);
                debugPrint("onConnected() --->>  isSignedIn() = <" + isSignedIn() + ">");
                return true;
            } catch (Exception ex) {   
                debugPrint("onConnected(): catch " + ex);             
            }
        }
        return false;
    }
    
    /**
    * Starts a user-initiated sign in flow by sending an intent to the Google
    * Play services app.
    * This will trigger connectivity messages being sent to
    * {@link #onActivityResult} .
    */
    public void startSignInIntent(int signFor, int liderNom) {
        debugPrint("startSignInIntent()");
        GPGS.signFor = signFor;
        GPGS.liderNom = liderNom;
        try{        
            AppCtrl.context.startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
        } catch(Exception ex){         
            debugPrint("startSignInIntent(): catch " + ex);
            GPGS.signFor = FOR_NONE;
            GPGS.liderNom = -1;
            inLogin = false;
        }
        
         
    }
    
    /**
     * Uses mLeaderboardsClient directly; if it is null the exception is swallowed by the empty
     * catch and no screen opens.
     */
    public void ShowLeaderboardsRequested() {
        // Request to show leaderboards
        try{
            mLeaderboardsClient.getAllLeaderboardsIntent()
            .addOnSuccessListener(new OnSuccessListener<Intent>() {
                @Override
                public void onSuccess(Intent intent) {
                    AppCtrl.context.startActivityForResult(intent, RC_UNUSED);
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception ex) {
                    debugPrint("ShowLeaderboardsRequested onFailure  " + ex);
                    
                }
            });
        } catch(Exception ex){                                
        }
    }
    
    /**
     * With lid -1 each of the three stored Game scores is submitted to its board, but only if it
     * is positive. Otherwise only score goes to board lid. For example, sendScores(1, 350) submits
     * 350 to index 1, while sendScores(1, 0) submits nothing.
     */
    public void sendScores(int lid, int score) {
        debugPrint("sendScores(" + lid + ", " + score + ")");
        if (!isSignedIn()) {
            return;
        }
        
        try{
            if(lid == -1){
                if(Game.questScore > 0) mLeaderboardsClient.submitScore(LIDER_NAME[0], Game.questScore);
                if(Game.puzzleScore > 0) mLeaderboardsClient.submitScore(LIDER_NAME[1], Game.puzzleScore);
                if(Game.endlessScore > 0) mLeaderboardsClient.submitScore(LIDER_NAME[2], Game.endlessScore);
            } else{
                if(score > 0) mLeaderboardsClient.submitScore(LIDER_NAME[lid], score);            
            }
                
        }catch(Exception ex){
            debugPrint("sendScores(): catch " + ex);
        }
            
       
    }
    
    /**
     * Handles only the interactive sign-in result. It follows the same steps as the silent success
     * path: connect, open the requested leaderboard, clear the pending request, then load the
     * snapshot if the account is new.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        debugPrint("onActivityResult " + requestCode);
    
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task =
                    GoogleSignIn.getSignedInAccountFromIntent(data);

            try {
                // getResult throws ApiException when sign-in failed or was cancelled, and that
                // leads to the catch branch below.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                boolean needToLoad = onConnected(account);
                if(signFor == FOR_LIDER){                   
                            if(liderNom >= 0 && liderNom <= 2) showLeaderboard(liderNom);
                            else ShowLeaderboardsRequested();
                }
                    
                    signFor = FOR_NONE;
                    liderNom = -1;
                    
                if(needToLoad){
                loadFromSnapshot(null);
                }
            } catch (ApiException apiException) {
                // The ApiException status code indicates the detailed failure reason.
                // Please refer to the GoogleSignInStatusCodes class reference for more information.
                onDisconnected();
                signFor = FOR_NONE;
                liderNom = -1;
                debugPrint("onActivityResult(): catch " + apiException);   
            }
        }      
    }
    
    /**
    * Called when we are disconnected from the Google API client.
    */
    private void onDisconnected() {
        debugPrint("onDisconnected()");      
        mSnapshotsClient = null;
        mLeaderboardsClient = null;
    }
    
    /**
    * Applies the data loaded from GPGS to the local game and saves it.
    */
    public void loadDA(){
        slit();
        debugPrint("process !!! (zalili iz GPGS) syncGPGSstate = STATE_READY; !!!");
        syncGPGSstate = STATE_READY;
        Game.saveProfile_(Game.playerNum);
        Game.save();
        needToLoadFromGPGS = false;
        syncGPGSstate = STATE_READY;
        inLogin = false;
        try{
            Market.getInstance().restorePurchases();
        }catch(Exception ex){
        }
    }
    
    /**
    * Keeps the local data and drops the data loaded from GPGS.
    */
    public void loadNET(){
        needToLoadFromGPGS = false;
        syncGPGSstate = STATE_READY;
        inLogin = false;
    }
    
    /**
     * Snapshot name used for opening, for waitForClosed and for setClosed; save and load share one
     * slot.
     */
    static final String filename = "SAVED_MONTI";   
    
    /**
    * An in-memory bridge to access the snapshot API.
    */
    private SnapshotsClient mSnapshotsClient = null;
    
    /**
     * Using Snapshots is a multi-stage process:
     * 1) open
     * 2) write
     * 3) commit
     * 4) close
     */
    static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 10;
    private static final int RC_SAVE_SNAPSHOT = 9004;
    private static final int RC_LOAD_SNAPSHOT = 9005;
    /**
     * Written first by sobr and read back into fromVersion by razobr. isFree is written second and
     * read into fromFree.
     */
    static final int saveVersion = 1;
    static final boolean isFree = false;
    /**
     * Gates debugPrint only; handleException logs through Log.i whatever this is set to.
     */
    private static final boolean needLog = false;
    /**
     * Volatile because it is set and cleared from task callbacks; it keeps saveGameGPGS to one
     * upload at a time.
     */
    private static volatile boolean inAsyProc = false;
    public static long TIME_LOGIN = 5000;
    
    /**
     * STATE_NONE means no cloud load has finished, STATE_IN_SYNC means loadFromSnapshot is running
     * or waiting for a merge decision, and STATE_READY means the cloud data was handled or absent.
     * Only STATE_READY allows processSave.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_IN_SYNC = 1;
    private static final int STATE_READY = 2;
    public static int syncGPGSstate = STATE_NONE;    
    
    /**
     * Raw bytes of the last snapshot read; the parsed values live in the staged fields further
     * down.
     */
    private static byte[] GPGSloadData = null;
    private static boolean needToLoadFromGPGS = false;//тру после грузки с бекапа когда данные не пустые
    /**
     * Bytes waiting to be written; set by saveGameGPGS before the open starts and read by
     * writeSnapshotGame.
     */
    private static byte[] GPGSsavedData = null;
    
    
    /**
     * Only logs. The status is the ApiException code, or 0 for any other exception type.
     */
    private void handleException(Exception exception, String details) {
       int status = 0;

       if (exception instanceof ApiException) {
           ApiException apiException = (ApiException) exception;
           status = apiException.getStatusCode();
       }

       String message = "<" + details + "> <" + status + "> <" +exception +">";       

       Log.i(TAG, "!!! err<<" + message);
    }
    
    /**
     * Waits until SnapshotCoordinator reports the file closed, then opens it. continueWithTask
     * runs even when the wait failed, so the open is still attempted after the failure is logged.
     * Metadata with a unique name opens that snapshot; otherwise the fixed filename is opened with
     * creation enabled.
     */
    private Task<SnapshotsClient.DataOrConflict<Snapshot>> waitForClosedAndOpen(
        final SnapshotMetadata snapshotToOpen, boolean createIfNotFound) {
                return SnapshotCoordinator.getInstance().waitForClosed(filename)
                .addOnFailureListener(new OnFailureListener() {
                   @Override
                   public void onFailure(Exception e) {
                       handleException(e, "There was a problem waiting for the file to close!");
                   }
                })
                .continueWithTask(new Continuation<Result, Task<SnapshotsClient.DataOrConflict<Snapshot>>>() {
                   @Override
                   public Task<SnapshotsClient.DataOrConflict<Snapshot>> then(Task<Result> task)
                           throws Exception {
                       final boolean useMetadata = snapshotToOpen != null && snapshotToOpen.getUniqueName() != null;
                       Task<SnapshotsClient.DataOrConflict<Snapshot>> openTask = useMetadata
                              ? SnapshotCoordinator.getInstance().open(mSnapshotsClient, snapshotToOpen)
                              : SnapshotCoordinator.getInstance().open(mSnapshotsClient, filename, true);
                       return openTask.addOnFailureListener(
                          new OnFailureListener() {
                              @Override
                              public void onFailure(Exception e) {
                                  handleException(e, useMetadata ? "error_opening_metadata" : "error_opening_filename");
                              }
                          });
                   }
                });
    }
    
    /**
     * Without a conflict the opened snapshot is returned. With one, the snapshot with the later
     * last-modified timestamp wins, and a tie keeps the first one. For example, times of 1000 and
     * 2000 select the conflicting copy. Any exception gives null, which both callers treat as
     * nothing to read or write.
     */
    Snapshot processOpenDataOrConflict(int requestCode, SnapshotsClient.DataOrConflict<Snapshot> result,
                      int retryCount) {    
        if (!result.isConflict()) {           
            // There was no conflict. So we can just use the Snapshot.
            return result.getData(); 
        }
    
        // There was a conflict that needs to be resolved.
        try{
            SnapshotsClient.SnapshotConflict conflict = result.getConflict();    
            final Snapshot snapshot = conflict.getSnapshot();
            final Snapshot conflictSnapshot = conflict.getConflictingSnapshot();//конфликтная версия
            
            // Resolve between conflicts by selecting the newest of the conflicting snapshots.
            Snapshot resolvedSnapshot = snapshot;
            
            if (snapshot.getMetadata().getLastModifiedTimestamp() < conflictSnapshot.getMetadata()
                    .getLastModifiedTimestamp()) {
                resolvedSnapshot = conflictSnapshot;  
            
            }             
            return resolvedSnapshot;
        }catch(Exception ex){
            return null;                   
        }
    
    }
    
    /**
     * True while sign-in is still pending or a snapshot load is in progress.
     */
    public boolean needWait(){
        return inLogin || syncGPGSstate == STATE_IN_SYNC;
            
    }
    
    /**
     * Ends the wait by force. A signed-in player keeps STATE_READY, but an unfinished sync drops
     * to STATE_NONE. Without sign-in the state always becomes STATE_NONE, so processSave stays
     * blocked until a later load completes.
     */
    public void endWait(){
        if(isSignedIn()){
            inLogin = false; 
            if(syncGPGSstate == STATE_READY){}else{
                syncGPGSstate = STATE_NONE;         
            }  
        }else{
              inLogin = false; 
              syncGPGSstate = STATE_NONE;
        }
            
    }
    
    public void saveGameGPGS(byte[] saveGameData){//данные для сохранения
                 
                 // Only one upload runs at a time. A save requested during it is dropped, not
                 // queued. inAsyProc is cleared when the commit completes, or the open step throws
                 // or gives no snapshot.
                 if(inAsyProc){
                    debugPrint(" kopirovat nizia inAsyProc = " + inAsyProc);
                    return;
                 }
                // Null or empty data is ignored without touching inAsyProc.
                if(saveGameData != null && saveGameData.length > 0){
                    inAsyProc = true;
                    debugPrint(" inAsyProc = " + inAsyProc);
                    // Stored in the static field because writeSnapshotGame reads the payload from
                    // there, not from a parameter.
                    GPGSsavedData = saveGameData;                 
                    // Open the saved game using its name.
                    try{
                    saveSnapshotGame(null);
                    }catch(Exception ex){
                        inAsyProc = false;
                        debugPrint("  7777777777777777777777  " + ex);
                        debugPrint(" inAsyProc = " + inAsyProc);
                        ex.printStackTrace();
                    }
                } else {
                    debugPrint( " kopirovat netu");              
                }

            }
            
    /**
     * Open, pick the snapshot version, then write and commit. inAsyProc is cleared in each way
     * this can end.
     */
    void saveSnapshotGame( SnapshotMetadata snapshotToOpen) {
               waitForClosedAndOpen(snapshotToOpen,true)
                     .addOnCompleteListener(new OnCompleteListener <SnapshotsClient.DataOrConflict<Snapshot>>() {
                    @Override
                    public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                    try{
                        // getResult throws when the open task failed, which sends control to the
                        // Throwable catch.
                        SnapshotsClient.DataOrConflict<Snapshot> result = task.getResult();
                        int retryCount = 0;
                        Snapshot snapshot = processOpenDataOrConflict(RC_SAVE_SNAPSHOT, result,
                          retryCount);
                       if (snapshot == null) {
                           inAsyProc = false;
                           return;
                       }
                       // запись двоичных данных
                       Task<SnapshotMetadata> commitTask = writeSnapshotGame(snapshot);
                    
                       commitTask.addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {  
                         @Override
                                  public void onComplete(Task<SnapshotMetadata> task) {
                                      inAsyProc = false;
                                      if (task.isSuccessful()) {
                                      } else {
                                         handleException(task.getException(), "write_snapshot_game_error");
                                      }
                                  }
                       });
                    } catch (Throwable e) {
                        inAsyProc = false;
                        // Marks the file closed in the coordinator after a failed open or write,
                        // so the next waitForClosed does not wait for a close that never happens.
                        SnapshotCoordinator.getInstance().setClosed(filename);
                        
                    }
                    }
               });
    }
    
              /**
               * Writes the data from GPGSsavedData into the snapshot, generates metadata
               * and commits the snapshot.
               *
               * @return Task resulting in the resolved SnapshotMetadata of the written Snapshot.
               */
    private Task<SnapshotMetadata> writeSnapshotGame(Snapshot snapshot) {
        // Requires GPGSsavedData to be non-null, which saveGameGPGS ensures before the open. The
        // description records the commit time from the default Calendar.
        debugPrint("writeSnapshot" + " GPGSsavedData.length = " + GPGSsavedData.length);
                      // Set the data payload for the snapshot.
            snapshot.getSnapshotContents().writeBytes(GPGSsavedData);
                
                 // Create the change operation
                 SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
                         .setDescription("Modified data at: " + Calendar.getInstance().getTime())
                         .build();
            
                 // Committing through SnapshotCoordinator lets it mark the file closed for the
                 // next waitForClosedAndOpen.
                 Task<SnapshotMetadata> commitTask =
                         SnapshotCoordinator.getInstance().commitAndClose(mSnapshotsClient, snapshot, metadataChange);  
            
            
                 return commitTask;
    }
    
  /**
   * A call made while a load is already in progress returns at once. Only a success listener is
   * attached, so a failed open leaves STATE_IN_SYNC until endWait or processLoadCancel changes it.
   */
  public void loadFromSnapshot(SnapshotMetadata snapshotToOpen) {
       debugPrint("loadFromSnapshot" + " !!! syncGPGSstate = STATE_IN_SYNC; !!!");
       if(syncGPGSstate == STATE_IN_SYNC){
        return;
       }
       // Start the open snapshot operation and then process the results in a callback.
        syncGPGSstate = STATE_IN_SYNC;

       
       waitForClosedAndOpen(snapshotToOpen,true)       
               .addOnSuccessListener(new OnSuccessListener <SnapshotsClient.DataOrConflict<Snapshot>>() {
           @Override
           public void onSuccess(
                   SnapshotsClient.DataOrConflict<Snapshot> result) {
               int retryCount = 0;
    
               Snapshot snapshot = processOpenDataOrConflict(RC_LOAD_SNAPSHOT, result,
                       retryCount);
               // No usable snapshot counts as a finished load with nothing to merge, so saving is
               // allowed.
               if (snapshot == null) {
                   debugPrint("loadFromSnapshot" + " !!! (snapshot == null) syncGPGSstate = STATE_READY; !!!");
                   syncGPGSstate = STATE_READY;
               }else{
                   try{
                    // On a successful parse the state stays STATE_IN_SYNC until needLoad, loadDA
                    // or loadNET settle it.
                    readSavedGamefromGPGS(snapshot);
                   }catch(IOException ex){
                        debugPrint("loadFromSnapshot" + " !!! (IOException) syncGPGSstate = STATE_READY; !!!");
                        syncGPGSstate = STATE_READY;
                   }   
               }
                             
               // The snapshot was only read, so it is discarded instead of committed; closing it
               // through the coordinator lets later opens go ahead.
               SnapshotCoordinator.getInstance().discardAndClose(mSnapshotsClient, snapshot, true)
                     .addOnFailureListener(new OnFailureListener() {
                       @Override
                       public void onFailure(Exception e) {
                           handleException(e, "There was a problem discarding the snapshot!");
                            debugPrint("loadFromSnapshot" + " !!! (onFailure) syncGPGSstate = STATE_READY; !!!");
                            syncGPGSstate = STATE_READY;
                       }
               });               
           }
       });
    
   }
  
  /**
   * Clears the staged flags first so a failed read never leaves data from an earlier load. A parse
   * failure sets STATE_READY at once because there is nothing to merge; a successful parse leaves
   * the state for the merge decision.
   */
  private void readSavedGamefromGPGS(Snapshot snapshot)throws IOException {
        debugPrint("readSavedGame"); 
        needToLoadFromGPGS = false;     
        GPGSloadData = null;
           // Read the byte content from the snapshot. 
        try{
        GPGSloadData = snapshot.getSnapshotContents().readFully(); 
        needToLoadFromGPGS = razobr(GPGSloadData);
        if(!needToLoadFromGPGS){
            syncGPGSstate = STATE_READY;        
        }      
        }catch(IOException ex){
            debugPrint("readSavedGame" + " !!! (IOException) syncGPGSstate = STATE_READY; !!!");
            syncGPGSstate = STATE_READY;
        }
          
    }
  
  /**
   * Drops staged data and returns to STATE_NONE, so processSave will not upload until a later load
   * finishes.
   */
  public static void processLoadCancel(){
      needToLoadFromGPGS = false;//не грузить
      syncGPGSstate = STATE_NONE;
      inLogin = false;
  }
  
  public void processSave(){
      if(isSignedIn()){
		// Uploading before the cloud copy has been read and settled could overwrite newer
		// progress, so only STATE_READY allows it.
		if (syncGPGSstate == STATE_READY){//не будем сохранять если не прогрузили информацию с GPGS
			byte[] ba = sobr();
			if(ba != null){
				debugPrint(" processSave() --------------------> saveGameGPGS   1");
				saveGameGPGS(ba);
            }
		}
	}
  }
  
  /**
   * The field order here must match razobr exactly, since the format has no field tags. The values
   * run from a header (version, free flag, date, a byte and an int) through purchases, scores,
   * masks, levels, times, lessons, map data and town data.
   */
  private static byte[] sobr(){
        debugPrint("!!!  savedata_toByteArray() ------------------------"); 
        byte[] ba = null;
         DataBuffer db = new DataBuffer(2000); 
         
        db.write(saveVersion);   
        db.write(isFree);   
     
         // A fixed pattern with Locale.US keeps the date text the same on every device.
         SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
         String kada = df.format(new Date());
         
         db.write(kada);   
         // Written as constants; razobr reads them into nadoReklamu_ and pokupCntGold_.
         db.write((byte) 0);   
         db.write(0);   
         
         db.write(HCLib.getGlobalProperty("byePuzz", false));
         db.write(HCLib.getGlobalProperty("byeEndl", false));  
         db.write( Game.pokupPuzzleLevels); 
         
         db.write((byte)Game.player.gameMode);
         db.write(Game.awards != null ? Game.awards.getData() : null);
         db.write(Game.questScore);
         db.write(Game.puzzleScore);
         
         db.write(Game.greenMask);
         db.write(Game.yelloMask);
         db.write(Game.blueMask);
         
         db.write(Game.questLevel);
         db.write(Game.puzzleLevel);
         db.write(Game.questTime);
         db.write(Game.puzzleTime);
         
         db.write(Game.lessons);
         
         // Builds the quest map when it is missing so its fields can be written. This leaves
         // Game.quest set as a side effect.
         if(Game.quest == null){
             if(Game.questData != null){
                Game.quest = new Map(Game.questData);  
             } else{
                Game.quest = new Map(Game.GM_QUEST); 
             }            
        }
        db.write((byte)Game.quest.level);
        db.writeMy(Game.quest.levelTime, 120);
        db.writeMy(Game.quest.bonusLevelTime, 5);
        if(Game.puzzle == null){
            if(Game.puzzleData != null){
                Game.puzzle = new Map(Game.puzzleData);  
            } else{
                Game.puzzle = new Map(Game.GM_PUZZLE); 
            }    
        }
        db.write((byte)Game.puzzle.level);
        db.writeMy(Game.puzzle.levelTime, 40);
       
        // уровни упаковываются в старшие биты на время записи
        for (int i=0; i<7; i++) {  
           Game.town.totem[i] |= Game.town.totemLevel[i]<<4;
        }
        for (int i=0; i<6; i++) {  
             Game.town.bonus[i] |= Game.town.bonusLevel[i]<<4;
        }
        for (int i=0; i<3; i++) {  
             Game.town.upgrade[i] |= Game.town.upgradeLevel[i]<<4;
        }
        
        db.write(Town.gold);
        db.write(Game.town.level);
        db.write(Game.town.totem);
        db.write(Game.town.bonus);
        db.write(Game.town.upgrade);
                 
        // Restores the live arrays after writing by keeping only the low four bits. This relies on
        // the values staying within 0..15; a higher value would collide with the level bits and be
        // cut.
        for (int i=0; i<7; i++) {  
             Game.town.totem[i] &= 15;
        }
        for (int i=0; i<6; i++) {  
             Game.town.bonus[i] &= 15;
        }
        for (int i=0; i<3; i++) {  
             Game.town.upgrade[i] &= 15;
        }
        ba = db.getData();

        return ba;
    }
  
  public static int fromVersion = 0;
  public static boolean fromFree = false;
  public static String kada = "";  
  
  /**
   * Reads the fields in sobr's order into the static staged fields and returns true only if every
   * read succeeded. Any exception, such as truncated data, returns false and may leave earlier
   * fields already overwritten.
   */
  private static boolean razobr(byte[] ba){
      try{            
            DataBuffer db = new DataBuffer(ba);
            fromVersion     = db.readInt(); 
            
            fromFree        = db.readBoolean(); 
            kada             = db.readString(); 
            nadoReklamu_ = db.readByte();
            pokupCntGold_    = db.readInt();  
            byePuzz_        = db.readBoolean();
            byeEndl_        = db.readBoolean(); 
            pokupPuzzleLevels_   = db.readBoolArray();           
            
            gameMode_ = db.readByte();
            awards_ = db.readArray();
            questScore_ = db.readInt();
            puzzleScore_ = db.readInt();
            
            greenMask_      = db.readInt();
            yelloMask_      = db.readInt();
            blueMask_       = db.readInt();
            
            questLevel_ = db.readInt();
            puzzleLevel_ = db.readInt();
            questTime_ = db.readInt();
            puzzleTime_ = db.readInt();
            
            lessons_ = db.readArray();
            
            level_quest = db.read();
            levelTime_quest = db.readArray();
            bonusLevelTime_quest = db.readArray();
            
            level_puzzle = db.read();
            levelTime_puzzle = db.readArray();
            
            gold_t = db.readInt();
            level_t = db.readInt();
            totem_t = db.readIntArray();
            bonus_t = db.readIntArray();           
            upgrade_t = db.readIntArray();
            // Sizes match the town arrays. A stored array shorter than 7, 6 or 3 makes the loops
            // below throw, and razobr then returns false.
            totemLevel_t = new int[7];
            bonusLevel_t = new int[6];
            upgradeLevel_t = new int[3];
            
            // уровни хранятся в старших битах
            for (int i=0; i<7; i++) {        
                // Negative entries become 0. The level is taken from bits 4 and up and the value
                // from the low four bits, and the level is raised to at least the value. For
                // example, 83 gives level 5 and value 3, while a plain 4 gives level 0, which is
                // raised to 4.
                if (totem_t[i]<0) totem_t[i]=0;
                totemLevel_t[i] = totem_t[i]>>4;
                totem_t[i] &= 15;                   
                if (totemLevel_t[i] < totem_t[i]) totemLevel_t[i] = totem_t[i];
            }
            for (int i=0; i<6; i++) {        
                if (bonus_t[i]<0) bonus_t[i]=0;
                bonusLevel_t[i] = bonus_t[i]>>4;
                bonus_t[i] &= 15;        
                if (bonusLevel_t[i] < bonus_t[i]) bonusLevel_t[i] = bonus_t[i];
            }
            for (int i=0; i<3; i++) {        
                if (upgrade_t[i]<0) upgrade_t[i]=0;
                upgradeLevel_t[i] = upgrade_t[i]>>4;
                upgrade_t[i] &= 15;
                if (upgradeLevel_t[i] < upgrade_t[i]) upgradeLevel_t[i] = upgrade_t[i];
            }
            return true; 
       }catch(Exception ex){
           ex.printStackTrace();
           return false;
       }         
    } 
  
  /**
   * Staged values from razobr; they stay unused until slit copies them into the game.
   */
  private static byte gameMode_ ;
  private static byte[] awards_;
  private static int questScore_;
  private static int puzzleScore_;
  
  private static int greenMask_;
  private static int yelloMask_;
  private static int blueMask_;
  
  private static int questTime_;
  private static int puzzleTime_;
  
  private static byte[] lessons_;
  
  private static int level_quest;
  private static byte[] levelTime_quest;
  private static byte[] bonusLevelTime_quest;
  
  
  private static int level_puzzle;
  private static byte[] levelTime_puzzle;

   public static int gold_t;
    private static int level_t;
    private static int[] totem_t;
    private static int[] bonus_t;
    private static int[] upgrade_t;
    private static int[] totemLevel_t;
    private static int[] bonusLevel_t;
    private static int[] upgradeLevel_t;
    

    /**
     * Merge rules differ by field. Purchase flags are OR'd, so a purchase made on either side is
     * kept. Scores, masks, levels, times and gold take the cloud values. Lessons and town entries
     * take the larger value per index.
     */
    private static void slit(){
        
         HCLib.setGlobalProperty("byePuzz",HCLib.getGlobalProperty("byePuzz", false) || byePuzz_); 
        HCLib.setGlobalProperty("byeEndl",HCLib.getGlobalProperty("byeEndl", false) || byeEndl_); 
         HCLib.saveGlobalProperties();  
         
         // Only the shared length is merged, so arrays of different sizes cannot index out of
         // range.
         int len = Math.min(Game.pokupPuzzleLevels.length, pokupPuzzleLevels_.length);
         for (int i=0; i<len; i++){
             if(Game.pokupPuzzleLevels[i] || pokupPuzzleLevels_[i]){
                Game.pokupPuzzleLevels[i] = true; 
             }
         }
    
        
          Game.player.gameMode = gameMode_;
          Game.awards = new Awards(awards_); 
         
          Game.questScore = questScore_;
          Game.puzzleScore = puzzleScore_;
         
          Game.greenMask = greenMask_;
          Game.yelloMask = yelloMask_;
          Game.blueMask = blueMask_;
         
          Game.questLevel = questLevel_;
          Game.puzzleLevel = puzzleLevel_;
          Game.questTime = questTime_;
          Game.puzzleTime = puzzleTime_;
            
            len = Math.min(Game.lessons.length, lessons_.length);
            
             // Tests the quest level just copied from the cloud: at 18 or above every lesson is
             // marked 1, otherwise each lesson keeps the larger of the two values.
             if (Game.questLevel >= 18) {
                 for (int i=0; i<Game.lessons.length; i++) {
                    Game.lessons[i] = 1;
                 } 
            } else{
                 for (int i=0; i<len; i++) {
                    Game.lessons[i] = (byte)Math.max(Game.lessons[i], lessons_[i]);
                 }  
            }
       
        if (Game.quest == null) {
            if(Game.questData != null){
                Game.quest = new Map(Game.questData);  
            } else{
                Game.quest = new Map(Game.GM_QUEST); 
            }
        }
        
        Game.quest.level = level_quest;
        Game.quest.killGame();
        int len_ = Math.min(Game.quest.levelTime.length, levelTime_quest.length);
        for(int i=0; i<len_; i++){
            Game.quest.levelTime[i] = levelTime_quest[i];
        }
        
        len_ = Math.min(Game.quest.bonusLevelTime.length, bonusLevelTime_quest.length);
        for(int i=0; i<len_; i++){
            Game.quest.bonusLevelTime[i] = bonusLevelTime_quest[i];
        }
        // Clears the bonus slot for each milestone (8, 16, 24, 32, 40) the quest has passed, or
        // reached with bonuses disabled. For example, questLevel 17 clears slots 0 and 1 and keeps
        // slot 2.
        if (Game.questLevel >  8 || Game.questLevel ==  8 && !Game.isBonusEnable) Game.quest.bonusLevelTime[0] = 0;
        if (Game.questLevel > 16 || Game.questLevel == 16 && !Game.isBonusEnable) Game.quest.bonusLevelTime[1] = 0;
        if (Game.questLevel > 24 || Game.questLevel == 24 && !Game.isBonusEnable) Game.quest.bonusLevelTime[2] = 0;
        if (Game.questLevel > 32 || Game.questLevel == 32 && !Game.isBonusEnable) Game.quest.bonusLevelTime[3] = 0;
        if (Game.questLevel > 40 || Game.questLevel == 40 && !Game.isBonusEnable) Game.quest.bonusLevelTime[4] = 0;
        
        if(Game.puzzle == null){
               if(Game.puzzleData != null){
                   Game.puzzle = new Map(Game.puzzleData);  
               } else{
                   Game.puzzle = new Map(Game.GM_PUZZLE); 
               }              
        }
        Game.puzzle.level = level_puzzle;
        Game.puzzle.killGame();
        len_ = Math.min(Game.puzzle.levelTime.length, levelTime_puzzle.length);
        for(int i=0; i<len_; i++){
            Game.puzzle.levelTime[i] = levelTime_puzzle[i];
        }
       
        // Gold is replaced rather than maxed. When the save came from a free build, pokupCntGold_
        // is added on top.
        Town.gold =  gold_t;  
        if(fromFree) Town.gold += pokupCntGold_;
        Game.town.level = level_t;
        // Taking the larger value per entry means a merge never lowers a local totem, bonus or
        // upgrade.
        for (int i=0; i<7; i++) {  
            Game.town.totem[i] = Math.max(Game.town.totem[i], totem_t[i]);
            Game.town.totemLevel[i] = Math.max(Game.town.totemLevel[i], totemLevel_t[i]);
        }
        for (int i=0; i<6; i++) {  
             Game.town.bonus[i] = Math.max(Game.town.bonus[i], bonus_t[i]);
             Game.town.bonusLevel[i] = Math.max(Game.town.bonusLevel[i], bonusLevel_t[i]);
        }
        for (int i=0; i<3; i++) {  
             Game.town.upgrade[i] = Math.max(Game.town.upgrade[i], upgrade_t[i]);
             Game.town.upgradeLevel[i] = Math.max(Game.town.upgradeLevel[i], upgradeLevel_t[i]);
        }
        
        
    }
    
    /**
     * True only when the cloud save is ahead in at least one mode and behind in neither. For
     * example, cloud 10/5 against local 8/5 loads, but cloud 10/4 against local 8/5 does not. A
     * rejected load drops the staged data and allows saving.
     */
    public boolean needLoad(){
         if(needToLoadFromGPGS){
            //сравним с локальной версией
            //если загруженная версия не новее то этого не делать
            if((questLevel_ > Game.questLevel || puzzleLevel_ > Game.puzzleLevel)
                    && questLevel_ >= Game.questLevel && puzzleLevel_ >= Game.puzzleLevel){
                    return true;                      
            }
                    debugPrint("process !!! (Локальная версия старше) syncGPGSstate = STATE_READY; !!!");
                    syncGPGSstate = STATE_READY;
                    needToLoadFromGPGS = false;
         }
         
         return false;
     }
    
    private static boolean byePuzz_ = false;
	private static boolean byeEndl_ = false;
    private static boolean[] pokupPuzzleLevels_;
   
    
    /**
     * Staged values from razobr that stay readable by other code. questLevel_ and puzzleLevel_
     * drive the comparison in needLoad, and pokupCntGold_ is added to gold in slit when fromFree
     * is set.
     */
    public static int pokupCntGold_ = 0;
    public static int questLevel_ = 0;
    public static int puzzleLevel_ = 0;

    private static byte nadoReklamu_ = 0;  
   
    
    /**
     * Prints only when needLog is true; with the current constant nothing is printed.
     */
    private static void debugPrint(String str){
        if(needLog) System.out.println(str);
    }
    
   }
