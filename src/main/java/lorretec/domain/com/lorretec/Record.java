/*
 * Records a voice message from the microphone into one cache file and uploads it as a new Chats
 * object in the room whose id came with the starting Intent. The record button toggles a fresh
 * MediaRecorder on and off, and isRecording tracks which state it is in. A completed stop sets
 * messageRecorded, which the send button needs before it reads the file. Sending attaches the
 * file, the room pointer, the current user and an unreported flag, saves in the background and
 * closes the screen once the save succeeds.
 */
package lorretec.domain.com.lorretec;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class Record extends AppCompatActivity {

    /** Recorder of the voice message, while one is being recorded. **/
    MediaRecorder recorder;

    /** File in the cache dir that holds the recorded message. **/
    File audioFile;

    /**
     * True from a successful start until the next tap stops the recorder; it picks the record
     * button's branch and blocks sending mid-recording.
     */
    boolean isRecording = false;

    /**
     * Set only after a stop and never cleared, so once a message exists a later recording simply
     * overwrites the same file.
     */
    boolean messageRecorded = false;

    /** Progress dialog for sending the message. **/
    ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record);

        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //Hide action bar.
        getSupportActionBar().hide();

        //Init progress dialog.
        pd = new ProgressDialog(this);
        pd.setTitle(R.string.app_name);
        pd.setIndeterminate(false);
        pd.setIcon(R.drawable.logo);

        //Ask for the microphone.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 0);

        // A fixed name, so each recording replaces the previous one and only the last is sent.
        audioFile = new File(getCacheDir(), "message.m4a");

        //Record button: the first tap records, the next one stops.
        final var recButt = (Button)findViewById(R.id.recRecButt);
        recButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isRecording) {
                    recorder = new MediaRecorder();
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    recorder.setOutputFile(audioFile.getAbsolutePath());
                    try {
                        // MediaRecorder needs source, format, encoder and output set in this order
                        // before prepare, and prepare before start; if prepare fails the alert
                        // shows why and isRecording stays false, so the next tap tries again.
                        recorder.prepare();
                    } catch (IOException e) {
                        Configs.simpleAlert(e.getMessage(), Record.this);
                        return;
                    }
                    recorder.start();
                    isRecording = true;
                    recButt.setText("Stop");
                } else {
                    // stop finalizes the file and release frees the recorder, so the next
                    // recording builds a new one.
                    recorder.stop();
                    recorder.release();
                    isRecording = false;
                    messageRecorded = true;
                    recButt.setText("Record");
                }
            }
        });

        //Send button: saves the recorded message in the room.
        var sendButt = (Button)findViewById(R.id.recSendButt);
        sendButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sending while recording would read a file still being written, and sending
                // before any stop has nothing recorded to read.
                if (isRecording || !messageRecorded) {
                    Configs.simpleAlert("Record a message first!", Record.this);
                    return;
                }
                pd.setMessage("Please wait...");
                pd.show();

                var chatObj = ParseObject.create(Configs.CHAT_CLASS_NAME);
                try {
                    // The whole file is read into memory; on a read failure the dialog is closed
                    // before the alert so it does not stay up.
                    chatObj.put(Configs.CHAT_MESSAGE, new ParseFile("message.m4a", Files.readAllBytes(audioFile.toPath())));
                } catch (IOException e) {
                    pd.dismiss();
                    Configs.simpleAlert(e.getMessage(), Record.this);
                    return;
                }
                String objectID = getIntent().getExtras().getString("objectID");
                // objectID is the room's id, and a pointer built without fetching the room is
                // enough to link the message.
                chatObj.put(Configs.CHAT_ROOM_POINTER, ParseObject.createWithoutData(Configs.ROOMS_CLASS_NAME, objectID));
                chatObj.put(Configs.CHAT_USER_POINTER, ParseUser.getCurrentUser());
                chatObj.put(Configs.CHAT_IS_REPORTED, false);
                chatObj.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        pd.dismiss();
                        // Only a successful save closes the screen; on error it stays open with
                        // the recording kept, so the user can send again.
                        if (e == null) finish();
                        else Configs.simpleAlert(e.getMessage(), Record.this);
                    }
                });
            }
        });

        //Back button.
        var backButt = (Button)findViewById(R.id.recBackButt);
        backButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
