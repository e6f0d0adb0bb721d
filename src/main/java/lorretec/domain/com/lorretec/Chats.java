/*
 * Shows a chat room's voice messages and lets the user play, delete or report them. onStart
 * fetches the room named by the Intent's "objectID", sets the title, loads messages and starts a
 * timer that reloads them. loadChats queries the room's unreported messages newest first and
 * builds a swipe-list adapter whose cells offer delete, report and playback. The fields
 * mediaPlayer, messageIsPlaying and refreshTimer are shared by all cells: starting playback
 * cancels the timer and completion restarts it. onCreate must run before onStart because it
 * creates the progress dialog that loadChats shows.
 */
package lorretec.domain.com.lorretec;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Chats extends AppCompatActivity {

    /**
     * One player serves every cell; each accepted play tap releases the previous instance and
     * creates a new one.
     */
    MediaPlayer mediaPlayer;

    /**
     * Set true in onPrepared and false in onCompletion and at the start of each loadChats; while
     * true, play taps do nothing.
     */
    boolean messageIsPlaying = false;

    String audioToSendURL = null;

    /** List that holds all the messages inside selected chat room. **/
    List<ParseObject> chatsArray;

    /** Our custom listview for displaying chat room's messages. **/
    ListView chatsListView;

    /** Progress dialog for displaying alerts and loading messages. **/
    ProgressDialog pd;

    /** Instance of our chat room ParseObject that user is currently into. **/
    ParseObject roomObj;

    EditText searchTxt;

    /** Timer that refreshes our chats array. **/
    Timer refreshTimer;

    /**
     * Runs each time the activity becomes visible, including on return from the Record screen, so
     * the room is refetched and the list reloaded then; startRefreshTimer cancels any earlier
     * timer so repeated starts don't stack timers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        //Retrieve chat room info from Intent.
        String objectID = getIntent().getExtras().getString("objectID");
        // createWithoutData builds a pointer holding only the id, so its fields are empty until
        // the fetch below loads them.
        roomObj =  ParseObject.createWithoutData(Configs.ROOMS_CLASS_NAME, objectID);

        try {
            // A blocking network call; if it throws, the catch below only logs it, so the title,
            // message list, refresh timer and record button are all left unset.
            roomObj.fetchIfNeeded();
            var titleTxt = (TextView)findViewById(R.id.chTitleTxt);
            titleTxt.setText(roomObj.getString(Configs.ROOMS_NAME));

            loadChats();
            startRefreshTimer();

            Log.i("log-", "MESS IS PLAYING: " + messageIsPlaying);

            var recButt = (Button)findViewById(R.id.chRecButt);
            recButt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Stop refresh timer before opening the recording screen.
                    refreshTimer.cancel();

                    // The timer was cancelled just above so that reloads stop while the recording
                    // screen is on top; onStart restarts it when this screen returns.
                    var i = new Intent(Chats.this, Record.class);

                    var extras = new Bundle();
                    extras.putString("objectID", roomObj.getObjectId());
                    i.putExtras(extras);

                    startActivity(i);
                }
            });

        } catch (ParseException e) {e.printStackTrace();}


    }

    /**
     * Override method for onCreate.
     * @param savedInstanceState Reference to bundle holding current app state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chats);

        // Locks the screen to portrait.
        super.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

        //Hide action bar.
        getSupportActionBar().hide();

        //Init progress dialog.
        pd = new ProgressDialog(this);
        // This one dialog is reused for loading, deleting and reporting; each user of it sets its
        // own message before showing it.
        pd.setTitle(R.string.app_name);
        pd.setIndeterminate(false);
        pd.setIcon(R.drawable.logo);

        //Init UI.
        chatsListView = findViewById(R.id.chChatsListView);

        //Back button.
        var backButt = (Button)findViewById(R.id.chBackButt);
        // The null check covers the case where onStart failed before the timer was ever created.
        backButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Stop refresh timer.
                if (refreshTimer != null) refreshTimer.cancel();

                finish();
            }
        });

        //Init banner ad.
        var mAdView = (AdView) findViewById(R.id.admobBanner);
        // Loads the banner ad into the layout's AdView.
        var adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

    }

    /**
     * A java.util.Timer cannot be rescheduled after cancel, so a fresh one is made each time; the
     * task first runs after Configs.REFRESH_TIME ms and then repeats at that period. It runs on
     * the timer's own thread, so runOnUiThread posts loadChats to the main thread, where it can
     * touch views.
     */
    void startRefreshTimer()
    {
        Log.i("log-", "REFRESH TIMER STARTED!");

        if (refreshTimer != null) refreshTimer.cancel();
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadChats();}});}},
        Configs.REFRESH_TIME, Configs.REFRESH_TIME);

    }

    /**
     * Loads the messages of the current chat room from the server.
     */
    void loadChats()
    {
        // Each load builds a new adapter with fresh cells, so no cell starts out in the playing
        // state.
        messageIsPlaying = false;
        pd.setMessage("Loading...");
        // Shown on every load, including timer-driven ones; the query callback dismisses it on
        // success and on error.
        pd.show();

        //Init chats query.
        var query = ParseQuery.getQuery(Configs.CHAT_CLASS_NAME);
        // Only messages pointing at this room and not flagged as reported are returned; a report
        // therefore hides a message from every later load.
        query.whereEqualTo(Configs.CHAT_ROOM_POINTER, roomObj);
        query.whereEqualTo(Configs.CHAT_IS_REPORTED, false);
        // Newest first, so with the limit applied the 10 most recent messages are kept.
        query.orderByDescending(Configs.CHAT_CREATED_AT);

        //Optionally limit the query to 10 messages.
        var prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Log.i("log-", "TEN MESS LIMIT: " + prefs.getBoolean("tenMessLimit", Configs.tenMessLimit));
        // The "tenMessLimit" preference falls back to Configs.tenMessLimit when the user has never
        // set it.
        if(prefs.getBoolean("tenMessLimit", Configs.tenMessLimit)) query.setLimit(10);

        // The callback updates dialogs and views directly and replaces the whole adapter on each
        // success.
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException error) {
                if(error == null)
                {
                    // The adapter reads this field rather than its constructor argument, so
                    // removals made on the field after a delete are visible to it.
                    chatsArray = objects;
                    pd.dismiss();

                    /*
                        ADAPTER FOR THE CUSTOM LISTVIEW DISPLAYING CHAT MESSAGES
                     */
                    class SwipeListAdapter extends BaseSwipeAdapter
                    {
                        private Context mContext;

                        /**
                         * The objects argument is not stored; every count and lookup goes through
                         * the chatsArray field.
                         */
                        public SwipeListAdapter(Context mContext, List<ParseObject> objects) {
                            this.mContext = mContext;
                        }

                        @Override
                        public int getSwipeLayoutResourceId(int i) {
                            // Id of the SwipeLayout inside the cell layout; generateView uses it
                            // to find the layout.
                            return R.id.ccmSwipe;
                        }

                        @Override
                        public int getCount() { return chatsArray.size();
                        }

                        @Override
                        public Object getItem(int i) { return chatsArray.get(i);
                        }

                        @Override
                        public long getItemId(int i) { return i; }

                        @Override
                        public View generateView(final int position, ViewGroup parent) {
                            // generateView inflates a cell and wires its delete and report
                            // buttons, which look up their message at tap time; fillValues binds
                            // the message data for a given position.
                            final var swipeSection = LayoutInflater.from(mContext).inflate(R.layout.cell_chat_mess, null);

                            var swipeLayout = (SwipeLayout)swipeSection.findViewById(getSwipeLayoutResourceId(position));
                            // The open callback is empty, so opening a swipe has no effect beyond
                            // revealing the buttons.
                            swipeLayout.addSwipeListener(new SimpleSwipeListener() {
                                @Override
                                public void onOpen(SwipeLayout layout) {
                                }
                            });

                            //Set tap event for DELETE button.
                            var deleteButt = swipeSection.findViewById(R.id.ccmDeleteButt);
                            // The row is found from the tapped view's current list position rather
                            // than from the position captured when the cell was generated.
                            deleteButt.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    pd.setMessage("Please wait...");
                                    pd.show();

                                    //Get chat object from array.
                                    final var chObj = chatsArray.get(chatsListView.getPositionForView(view));

                                    //Fetch user object from server.
                                    var userPointer = chObj.getParseObject(Configs.CHAT_USER_POINTER);
                                    // The message's author may not be loaded yet, so it is fetched
                                    // first; deletion is allowed only when the author's username
                                    // equals the current user's username.
                                    userPointer.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                        @Override
                                        public void done(ParseObject userPointer, ParseException e) {
                                            // On a fetch error the dialog is closed and the error
                                            // shown, and nothing is deleted.
                                            if (e != null) { pd.dismiss(); Configs.simpleAlert(e.getMessage(), Chats.this); return; }
                                            //Check for user username (check if user has rights to delete post).
                                            if(userPointer.getString(Configs.USER_USERNAME).equals(ParseUser.getCurrentUser().getString(Configs.USER_USERNAME)))
                                            {
                                                //Delete post.
                                                chObj.deleteInBackground(new DeleteCallback() {
                                                    @Override
                                                    public void done(ParseException e) {
                                                        // On success the message is removed from the local
                                                        // array and the list redrawn without another server
                                                        // query.
                                                        if(e == null)
                                                        {
                                                            pd.dismiss();

                                                            //Remove object from array and refresh table.
                                                            chatsArray.remove(chObj);
                                                            chatsListView.invalidateViews();
                                                            chatsListView.refreshDrawableState();
                                                        } else { pd.dismiss(); Configs.simpleAlert(e.getMessage(), Chats.this); }
                                                    }
                                                });
                                            }else{
                                                pd.dismiss();
                                                Configs.simpleAlert("You can delete only your own messages!", Chats.this);
                                            }
                                        }
                                    });
                                }
                            });

                            //Set tap event for REPORT button.
                            var reportButt = swipeSection.findViewById(R.id.ccmReportButt);
                            // Asks for confirmation, then sets the reported flag and saves; after
                            // a successful save loadChats runs again, and since the query excludes
                            // reported messages, this one drops out of the list.
                            reportButt.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    final var chObj = chatsArray.get(chatsListView.getPositionForView(view));

                                    //Ask the user to confirm the report.
                                    var alert = new AlertDialog.Builder(Chats.this);
                                    alert.setMessage("Do you want to report this message as inappropriate?")
                                            .setTitle(R.string.app_name)
                                            .setPositiveButton("Report message", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    //Show progress dialog.
                                                    pd.setMessage("Please wait...");
                                                    pd.show();

                                                    //Set message as reported.
                                                    chObj.put(Configs.CHAT_IS_REPORTED, true);
                                                    chObj.saveInBackground(new SaveCallback() {
                                                        @Override
                                                        public void done(ParseException e) {
                                                            if(e == null){

                                                                pd.dismiss(); Configs.simpleAlert("Thanks for reporting this message. We'll check it out within 24h.", Chats.this);

                                                                //Reload chats array.
                                                                loadChats();
                                                                } else { pd.dismiss(); Configs.simpleAlert(e.getMessage(), Chats.this); }}});}}).setNegativeButton("Cancel", null).setIcon(R.drawable.logo);
                                    alert.create().show();
                                }
                            });//End of tap event for REPORT BUTT.

                            return swipeSection;
                        }

                        @Override
                        public void fillValues(final int position, final View cell) {

                            // Uses the position bound to this cell; the play button below reads
                            // the message again by the same position when tapped.
                            var chObj = chatsArray.get(position);

                            //Username.
                            var userPointer = chObj.getParseObject(Configs.CHAT_USER_POINTER);

                            // Username, avatar, date and play button are all set inside this
                            // callback, once the author is available.
                            userPointer.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                @Override
                                public void done(ParseObject userPointer, ParseException e) {

                                    var usernameTxt = (TextView)cell.findViewById(R.id.ccmUsernameTxt);
                                    usernameTxt.setTypeface(Configs.bebasFont);
                                    // If the author could not be fetched, the username is cleared
                                    // and no avatar is loaded.
                                    usernameTxt.setText(e == null ? userPointer.getString(Configs.USER_USERNAME) : null);

                                    //User image.
                                    final var avImage = (ImageView)cell.findViewById(R.id.ccmAvatarImg);
                                    var fileObject = e == null ? userPointer.getParseFile(Configs.USER_AVATAR) : null;
                                    // The avatar bytes are downloaded separately; decodeByteArray
                                    // gives null for data it cannot decode, and the image is then
                                    // left unchanged.
                                    if (fileObject != null) fileObject.getDataInBackground(new GetDataCallback() {
                                        @Override
                                        public void done(byte[] data, ParseException error) {
                                            if(error == null) {
                                                var bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                                                if (bmp != null)
                                                    avImage.setImageBitmap(bmp);
                                            }
                                        }
                                    });

                                    //Date.
                                    var dateTxt = (TextView)cell.findViewById(R.id.ccmDateTxt);

                                    // Shows the message's creation time formatted by
                                    // Configs.timeAgoSinceDate.
                                    dateTxt.setText(Configs.timeAgoSinceDate(chObj.getCreatedAt()));

                                    //Progress bar.
                                    final var pb = (ProgressBar)cell.findViewById(R.id.ccmProgBar);
                                    // The progress bar is shown only while this cell's message
                                    // plays.
                                    pb.setVisibility(View.INVISIBLE);

                                    //Play button.
                                    final var playButt = (Button)cell.findViewById(R.id.ccmPlayButt);
                                    playButt.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {

                                            var chObj = chatsArray.get(position);
                                            // The audio is the message's CHAT_MESSAGE file, played
                                            // by streaming it from its URL.
                                            var messURL = chObj.getParseFile(Configs.CHAT_MESSAGE).getUrl();

                                            Log.i("log-", "MESSAGE URL: " + messURL);
                                            Log.i("log-", "IS PLAYING: " + messageIsPlaying);

                                            // A tap while any message is playing is ignored, so
                                            // playback cannot be stopped or switched until it
                                            // finishes.
                                            if(!messageIsPlaying)
                                            {
                                                if (mediaPlayer != null) mediaPlayer.release();
                                                mediaPlayer = new MediaPlayer();
                                                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                                                try {
                                                    mediaPlayer.setDataSource(messURL);
                                                    // prepareAsync returns at once and onPrepared fires
                                                    // later; if setDataSource throws IOException, a
                                                    // toast is shown and prepare is never started.
                                                    mediaPlayer.prepareAsync();
                                                } catch (IOException e) {
                                                    Toast.makeText(mContext, "Message not found!", Toast.LENGTH_SHORT).show();
                                                    e.printStackTrace();
                                                }

                                                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                                    @Override
                                                    public void onPrepared(MediaPlayer player) {
                                                        player.start();
                                                        messageIsPlaying = true;

                                                        // Stops the reloads while audio plays, so a
                                                        // timer-driven reload does not rebuild the list
                                                        // mid-playback.
                                                        refreshTimer.cancel();

                                                        playButt.setBackgroundResource(R.drawable.playing_butt);
                                                        pb.setVisibility(View.VISIBLE);
                                                    }
                                                });

                                                //End of playing
                                                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                                    @Override
                                                    public void onCompletion(MediaPlayer mp) {
                                                        // The finished player is released here; the next
                                                        // accepted play tap creates a new one.
                                                        mp.release();
                                                        messageIsPlaying = false;

                                                        Log.i("log-", "MESSAGE STOPPED! IS PLAYING:" + messageIsPlaying);

                                                        playButt.setBackgroundResource(R.drawable.play_butt);
                                                        pb.setVisibility(View.INVISIBLE);

                                                        // Restarts the periodic reloads that were paused
                                                        // when playback started.
                                                        startRefreshTimer();
                                                    }
                                                });

                                            }
                                        }//end of onclick method for play butt
                                    });


                                }
                            });

                        }
                    }
                    // A new adapter is set on each successful load, replacing all cells.
                    var adapter = new SwipeListAdapter(Chats.this, chatsArray);
                    chatsListView.setAdapter(adapter);
                }else {
                    // On query failure the error message is shown and the list keeps its previous
                    // adapter.
                    Configs.simpleAlert(error.getMessage(), Chats.this);
                    pd.dismiss();
                }
            }
        });
    }

    /**
     * When user exits from this activity, stop refresh timer and release the player.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both checks are needed because onStart may have failed before the timer was created and
        // no message may have been played.
        if (refreshTimer != null) refreshTimer.cancel();
        if (mediaPlayer != null) mediaPlayer.release();
    }
}
