/*
 * Turns Firebase data messages into system notifications and forwards refresh intents to the
 * running app. onCreate prepares the notification channel on Android 8+, or loads the ring of
 * recent push ids on older versions. onMessageReceived reads the payload, broadcasts
 * "push_received" when the app is in the foreground, then builds and posts a notification whose
 * tap opens MainActivity with the same extras. Before Android 8 the sound is chosen per message
 * and the last ten notification ids are kept in SharedPreferences so the oldest can be cancelled.
 * onNewToken passes fresh tokens to the model.
 */
package com.torlano.library.tools;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.torlano.library.R;
import com.torlano.library.model.G;
import com.torlano.library.model.Model;
import com.torlano.library.views.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Random;

public class FcmListenerService extends FirebaseMessagingService {

    /**
     * Identifier of the single channel every notification is posted to on Android 8+. A new id
     * would make onCreate create a separate channel with fresh settings.
     */
    private static final String channelId = "presse_push_news";
    // Ancien canal, supprimé s'il existe encore
    private static final String oldChannelId = "presse_push";

    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_TEXT = "text";
    private static final String EXTRA_CHANNEL = "channel";
    private static final String EXTRA_EDITOR = "editor";
    private static final String EXTRA_COUNTRY = "country";
    private static final String EXTRA_POST = "post";
    private static final String EXTRA_SOUND = "sound";
    private static final String EXTRA_IMAGE = "image";

    /**
     * Static, so the two-second sound throttle holds across service instances in the same process;
     * 0 means no sound has played yet.
     */
    private static long lastSoundTime = 0;

    private SharedPreferences preferences = null;

    private ArrayList<Integer> listPush; //List of latest push that have been received, for Android < Oreo (because channels are accessible only on Oreo)
    /**
     * maxPush is both the number of ids kept in listPush and the number of "push0".."push9"
     * preference keys, so changing it changes which keys are read and written.
     */
    private int maxPush = 10;

    @Override
    public void onCreate() {
        super.onCreate();

        // onMessageReceived reads preferences without a null check, so it depends on this
        // assignment having run first.
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                return;
            }

            // Removing the old channel id leaves only channelId in the app's notification
            // settings. Any exception is ignored so channel setup continues.
            if (notificationManager.getNotificationChannel(oldChannelId) != null) {
                try {
                    notificationManager.deleteNotificationChannel(oldChannelId);
                } catch (Exception e) {}
            }


            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);

            // On Android 8+ the sound, vibration and importance belong to the channel and cannot
            // be changed by the app after creation, so they are set only when the channel does not
            // exist yet.
            if (notificationChannel == null) {
                // The user-visible name of the channel.
                CharSequence name = getString(R.string.channel_name_news);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
                // Configure the notification channel.
                mChannel.enableVibration(false);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                // Creation son
                AudioAttributes att = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();

                // "news" resolves to the raw/claves resource, so every channel notification plays
                // that sound; the per-message "sound" value is not used on Android 8+.
                Uri soundUri = getSoundFromName(this, "news");

                mChannel.setSound(soundUri, att);

                mChannel.setShowBadge(true);

                notificationManager.createNotificationChannel(mChannel);
            } else {
                // gestion langue : on met à jour le nom du canal s'il diffère de la chaîne actuelle
                String name=getString(R.string.channel_name_news);
                // Re-registering an existing channel updates only its name and description. This
                // keeps the visible channel name in the current language without touching the
                // channel's other settings. For example, a channel created in English is renamed
                // when the device is now in French.
                if (name != null) {
                    if (!name.contentEquals(notificationChannel.getName())) {
                        notificationChannel.setName(name);
                        notificationChannel.setDescription("");
                        notificationManager.createNotificationChannel(notificationChannel);
                    }
                }
            }
        }

        //Pour Android < 8
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Below Android 8 there are no channels, so the in-memory ring of recent push ids is
            // loaded here from preferences.
            initListPush();
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        //Envoi du token au serveur
        if (token != null && !token.equals("")) {
            // The token is forwarded only when it is non-empty and Model.getInstance() returns an
            // instance; otherwise it is dropped.
            Model m = Model.getInstance();
            if (m != null) {
                m.update_token_api(token);
            }
        }
    }

    /**
     * Initialisation de la liste des push reçus (pour Android < 8, car les canaux sont accessibles seulement à partir de Oreo)
     */
    private void initListPush() {
        // Reads keys "push0".."push9". A missing key gives 0, so a fresh install starts with ten
        // zero ids.
        listPush = new ArrayList<>();

        for (int i=0; i<maxPush; i++) {
            listPush.add(preferences.getInt("push"+ i, 0));
        }
    }

    // Enregistre un nouveau push reçu (pour Android < 8, car les canaux sont accessibles seulement à partir de Oreo)
    private void addNewPushId(int pushId, NotificationManager nm) {
        // Loads the ring lazily if it has not been built yet.
        if (listPush == null) {
            initListPush();
        }

        // Enlève le premier push de la liste
        if (nm != null) {
            // Index 0 holds the oldest id. The caller has already posted the new notification, so
            // cancelling the oldest keeps at most ten of these notifications shown.
            nm.cancel(listPush.get(0));
        }

        // Enregistre le push dans les sharedPreferences
        if (preferences != null) {
            SharedPreferences.Editor spe = preferences.edit();
            // Writes the shifted window: push0..push8 receive the old entries 1..9 and push9
            // receives the new id. For example, [a,b,…,j] plus k is stored as [b,…,j,k].
            for (int i = 0; i<maxPush-1; i++) {
                spe.putInt("push"+ i, listPush.get(i+1));
            }
            spe.putInt("push"+ (maxPush-1), pushId);
            spe.apply();
        }

        // Met à jour la liste en mémoire
        listPush.remove(0);
        // Applies the same shift in memory, keeping listPush at exactly maxPush entries in the
        // same order as the stored keys.
        listPush.add(pushId);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Only the data payload is read. A message whose "text" is null or empty produces neither
        // a broadcast nor a notification.
        Map<String, String> data = remoteMessage.getData();
        String title = data.get(EXTRA_TITLE);
        String text = data.get(EXTRA_TEXT);
        String sound = data.get(EXTRA_SOUND);
        String channel = data.get(EXTRA_CHANNEL);
        String editor = data.get(EXTRA_EDITOR);
        String country = data.get(EXTRA_COUNTRY);
        String post = data.get(EXTRA_POST);
        String imageUrl = data.get(EXTRA_IMAGE);

        // Doit-on activer les notifications et les sons
        boolean pushControl = preferences.getBoolean("pushControl", true);
        // Both toggles default to true when the user never set them; press_with_image only
        // controls the big-picture download.
        boolean soundControl = preferences.getBoolean("soundControl", true);
        boolean pressWithImage = preferences.getBoolean("press_with_image", true);

        // Envoi de la notification au fragment ouvert si pertinent
        if (text != null && text.length()>0) {
            Model m = Model.getInstance();
            if (m != null){
                // Si l'appli est en premier plan, on envoie un Intent pour que la liste d'articles se rafraîchisse
                if (m.isAppInForeground() && pushControl) {
                    // This broadcast is sent in addition to the notification below, only when
                    // pushControl is on, and only to receivers in this package.
                    Intent intent = new Intent();
                    intent.setAction("push_received");
                    intent.setPackage(getPackageName());
                    intent.putExtra(EXTRA_TITLE, title);
                    intent.putExtra(EXTRA_TEXT, text);

                    if (channel != null) {
                        intent.putExtra(EXTRA_CHANNEL, channel);
                    }
                    if (editor != null) {
                        intent.putExtra(EXTRA_EDITOR, editor);
                    }
                    if (country != null) {
                        intent.putExtra(EXTRA_COUNTRY, country);
                    }
                    if (post != null) {
                        intent.putExtra(EXTRA_POST, post);
                    }

                    sendBroadcast(intent);
                }
            }

            boolean isNewsUpdate = false;
            // A push counts as a news update only when both channel and editor are non-empty; for
            // example, channel "12" with an empty editor is a plain message.
            if (channel != null && !channel.equals("") && editor != null && !editor.equals("")) {
                isNewsUpdate = true;
            }

            // pushControl suppresses only news updates; plain messages are always notified.
            if (!isNewsUpdate || pushControl) {

                if (title == null || title.length() == 0) {
                    title = getApplicationContext().getString(R.string.app_name);
                }

                Uri soundUri = null;
                // Before Android 8 the sound is set on each notification. A news update plays its
                // sound only if soundControl is on and no sound started in the last 2000 ms:
                // pushes at 0 ms and 1500 ms leave the second silent, and one at 2500 ms plays
                // again. Math.abs also lets a sound play if the clock went back by more than two
                // seconds. Plain messages always use their sound name.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    if (isNewsUpdate) {
                        if (soundControl && sound != null && !sound.equals("")) {
                            long now = new Date().getTime();
                            if (Math.abs(now - lastSoundTime) > 2000L) {
                                lastSoundTime = now;
                                soundUri = getSoundFromName(this, sound);
                            }
                        }
                    } else if (sound != null && !sound.equals("")) {
                        soundUri = getSoundFromName(this, sound);
                    }
                }

                // The tap intent repeats the payload extras so MainActivity can open the matching
                // content; the title includes the app-name fallback.
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra(EXTRA_TITLE, title);
                intent.putExtra(EXTRA_TEXT, text);

                if (channel != null) {
                    intent.putExtra(EXTRA_CHANNEL, channel);
                }
                if (editor != null) {
                    intent.putExtra(EXTRA_EDITOR, editor);
                }
                if (country != null) {
                    intent.putExtra(EXTRA_COUNTRY, country);
                }
                if (post != null) {
                    intent.putExtra(EXTRA_POST, post);
                }


                // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity at the top of the task
                // and delivers the extras through onNewIntent instead of stacking a new instance.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);


                // Obtention icone de la notification
                int iconResId = getApplicationContext().getResources().getIdentifier("notification", "drawable", getApplicationContext().getPackageName() );


                // iconResId is 0 when no drawable named "notification" exists in this package.
                NotificationCompat.Builder builder;
                // From Android 8 a notification must name a channel, otherwise the system does not
                // show it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder = new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(iconResId)
                            .setWhen(System.currentTimeMillis())
                            .setContentTitle(title)
                            .setContentText(text);


                    String packageName = getApplicationContext().getPackageName();

                    // Si celle de Smartphedia ou Sahafa MyPress on set la couleur de celle de la nav bar
                    if (m != null && (m.app.getAppId() == 16 ||m.app.getAppId() == 17) || packageName.equals("com.torlano.sahafa")|| packageName.equals("com.torlano.mypress")) {
                        // Reached when the model reports app id 16 or 17, or when the package name
                        // is one of two fixed names, because && binds tighter than ||. The tint
                        // comes from the nav_bar_color resource.
                        int colorIcon = getColor(R.color.nav_bar_color);
                        builder.setColor(colorIcon);
                    }
                } else {
                    builder = new NotificationCompat.Builder(this)
                            .setSmallIcon(iconResId)
                            .setWhen(System.currentTimeMillis())
                            .setContentTitle(title)
                            .setContentText(text);
                }

                // Any failure while fetching or decoding images is swallowed so the notification
                // is still posted, possibly without a large icon.
                try {
                    Bitmap bitmap = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        String packageName = getApplicationContext().getPackageName();
                        if (((m != null && m.app.isManagingNotificationImage()) || packageName.equals("com.torlano.sahafa") || packageName.equals("com.torlano.mypress"))) {
                            if (imageUrl != null && imageUrl.length() > 0 && pressWithImage) {
                                bitmap = downloadBitmap(imageUrl);
                                if (bitmap != null) {
                                    // The big picture is shown only on Android 8+, for apps that
                                    // manage notification images, when the payload has an image
                                    // URL and the user allows images. Passing null to bigLargeIcon
                                    // hides the large icon in the expanded view.
                                    builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).bigLargeIcon((Bitmap) null));
                                }
                            }
                        }
                    }

                    // When no picture was downloaded, the drawable named "icon" becomes the large
                    // icon. If that drawable is missing, decodeResource returns null and no large
                    // icon is set.
                    if (bitmap == null) {
                        iconResId = getApplicationContext().getResources().getIdentifier("icon", "drawable", getApplicationContext().getPackageName());
                        bitmap = BitmapFactory.decodeResource(getResources(), iconResId);
                    }
                    if (bitmap != null) {
                        builder.setLargeIcon(bitmap);
                    }
                } catch (Throwable e) {}

                // UniqueId
                int id = new Random().nextInt(Integer.MAX_VALUE);

                // The random id is both the notification id and the PendingIntent request code.
                // Distinct request codes stop the system from reusing one PendingIntent, whose
                // identity ignores extras, for different pushes. FLAG_IMMUTABLE is required from
                // Android 12.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ){

                    // Android 12 et plus : le PendingIntent doit être immuable
                    PendingIntent pendingIntent =
                            PendingIntent.getActivity(this, id /* requestCode */, intent, PendingIntent.FLAG_IMMUTABLE);

                    builder.setContentIntent(pendingIntent);
                }else {
                    PendingIntent pendingIntent =
                            PendingIntent.getActivity(this, id /* requestCode */, intent, 0);

                    builder.setContentIntent(pendingIntent);
                }

                // Below Android 8 the sound chosen above is set here, and a null soundUri leaves
                // the notification silent; on Android 8+ the channel sound applies.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    builder.setSound(soundUri, AudioManager.STREAM_NOTIFICATION);
                }
                // Auto-cancel removes the notification once it is tapped.
                builder.setAutoCancel(true);

                // Envoi de la notification
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    nm.notify(id, builder.build());
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        // Only the pre-Android 8 path records ids, and it does so after the new
                        // notification is shown.
                        addNewPushId(id, nm);
                    }
                }
            }
        }
    }

    /**
     * Maps a sound name to a Uri: "news" gives the bundled raw/claves resource and "default" gives
     * the system notification sound. Any other, null or empty name gives null, meaning no sound.
     */
    private Uri getSoundFromName(Context context, String sound) {
        Uri soundUri = null;
        if (sound != null && sound.length()>0) {
            if ("news".equals(sound)) {
                soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/claves");
            } else if ("default".equals(sound)) {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
        }
        return soundUri;
    }

    /**
     * Downloads and decodes an image, returning null on any error, including unreachable hosts,
     * timeouts or undecodable data.
     */
    private Bitmap downloadBitmap(String strUrl) {
        try
        {
            Bitmap bitmap;
            // Percent-encodes characters outside the allowed set, such as spaces or non-ASCII
            // letters, while keeping URL structure characters. For example, "a b.jpg" becomes
            // "a%20b.jpg", but "?", "=" and "%" stay as they are.
            strUrl = android.net.Uri.encode(strUrl, ":/%?=&#+@;-_");
            int redirectcount = 0;
            HttpURLConnection c;

            // Redirects are followed by hand because HttpURLConnection does not follow a 301 or
            // 302 that switches protocol, such as http to https. Each hop opens a new connection
            // to the resolved Location.
            while (true) {
                URL url = new URL(strUrl);
                c = (HttpURLConnection) url.openConnection();
                c.setConnectTimeout(G.CONNECT_TIMEOUT);
                c.setReadTimeout(G.READ_TIMEOUT);
                c.setInstanceFollowRedirects(true);

                c.setRequestProperty("Accept",
                    "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
                c.setRequestProperty("Accept-Charset",
                    "ISO-8859-1,UTF-8;q=0.7,*;q=0.7");
                c.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.8; rv:19.0) Gecko/20100101 Firefox/19.0");

                int responseCode = c.getResponseCode();
                // Any status other than 301 or 302 ends the loop, and the body is read from that
                // connection. An error status makes getInputStream throw, which leads to a null
                // result.
                if (responseCode != HttpURLConnection.HTTP_MOVED_PERM && responseCode != HttpURLConnection.HTTP_MOVED_TEMP)
                {
                    break;
                }

                String location = c.getHeaderField("Location");
                URL base = new URL(strUrl);
                // A relative Location such as "/img/a.jpg" is resolved against the current URL.
                URL next = new URL(base, location); // Deal with relative URLs
                strUrl = next.toExternalForm();
                // Stops following after more than ten redirects.
                if (++redirectcount > 10)
                {
                    break;
                }
                // The redirect's connection is released before the next one opens.
                c.disconnect();
            }

            InputStream is = c.getInputStream();

            // decodeStream returns null for data that is not an image, and that null is returned.
            bitmap = BitmapFactory.decodeStream(is, null, null);

            try
            {
                is.close();
            }
            catch (IOException e)
            {
            }

            return bitmap;
        } catch(Throwable err) {
            return null;
        }
    }

}
