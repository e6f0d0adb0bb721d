package lorretec.domain.com.lorretec;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;

import com.parse.Parse;

import java.util.Date;

/** The app's Application: it starts Parse and holds the names and settings that the screens share. */
public class Configs extends Application {

    /** Rooms class and its fields. **/
    public static final String ROOMS_CLASS_NAME = "Rooms";
    public static final String ROOMS_NAME = "name";

    /** Chats class (the voice messages of a room) and its fields. **/
    public static final String CHAT_CLASS_NAME = "Chats";
    public static final String CHAT_ROOM_POINTER = "roomPointer";
    public static final String CHAT_USER_POINTER = "userPointer";
    public static final String CHAT_MESSAGE = "message";
    public static final String CHAT_IS_REPORTED = "isReported";
    public static final String CHAT_CREATED_AT = "createdAt";

    /** User class fields. **/
    public static final String USER_USERNAME = "username";
    public static final String USER_AVATAR = "avatar";

    /** Milliseconds between two reloads of a room's messages. **/
    public static final long REFRESH_TIME = 10000;

    /** Whether a room shows only its 10 newest messages, unless the "tenMessLimit" preference says otherwise. **/
    public static final boolean tenMessLimit = true;

    public static Typeface bebasFont;

    @Override
    public void onCreate() {
        super.onCreate();
        bebasFont = Typeface.createFromAsset(getAssets(), "font/bebas.ttf");

        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
    }

    public static void simpleAlert(String message, Context context) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setTitle(R.string.app_name)
                .setPositiveButton("OK", null)
                .setIcon(R.drawable.logo)
                .create().show();
    }

    /** How long before now the date is, in words, e.g. "3 hours ago". **/
    public static String timeAgoSinceDate(Date date) {
        long seconds = (System.currentTimeMillis() - date.getTime()) / 1000;
        String[] units = {"year", "month", "week", "day", "hour", "minute"};
        long[] lengths = {31536000, 2592000, 604800, 86400, 3600, 60};
        for (int i = 0; i < units.length; i++) {
            long count = seconds / lengths[i];
            if (count > 0) return count + " " + units[i] + (count == 1 ? "" : "s") + " ago";
        }
        return "Just now";
    }
}
