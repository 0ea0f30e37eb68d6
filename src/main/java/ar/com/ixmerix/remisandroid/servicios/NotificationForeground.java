/*
 * Puts a Service into the foreground with an ongoing notification, choosing the path by Android
 * version. From O on, it first creates a channel whose id is the notification ID as text and whose
 * name is the message, and clearNotifications deletes that channel again. Below O it builds a
 * plain notification that opens Start, and clearNotifications does nothing.
 */
package ar.com.ixmerix.remisandroid.servicios;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import ar.com.ixmerix.remisandroid.R;
import ar.com.ixmerix.remisandroid.main.Start;

public class NotificationForeground {

    /**
     * status becomes the title on both paths; message is the content text only below O, while on O
     * and later it only names the channel.
     */
    public void startNotificationForeground(Service service, int ID,
                                            String status, String message) {

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground(service, ID, status, message);
        } else {

            Intent resultIntent = new Intent(service.getApplicationContext(), Start.class);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with the same Start intent resolves to the same PendingIntent on
            // every call, and FLAG_IMMUTABLE keeps it unmodifiable.
            int mPendingIntentId = 0;

            PendingIntent mPendingIntent = PendingIntent.getActivity(service
                            .getApplicationContext(), mPendingIntentId, resultIntent,
                    PendingIntent.FLAG_IMMUTABLE);

            Notification.Builder serviceBuilder = new Notification.Builder(service
                    .getApplicationContext());

            serviceBuilder.setSmallIcon(R.drawable.log_trans_mini)
                    .setContentTitle(status).setContentText(message).setContentIntent(mPendingIntent);

            service.startForeground(ID, serviceBuilder.build());

        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground(Service service, int ID,
                                      String status, String message) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id is the ID as a decimal string, so 222313 becomes "222313";
            // clearNotifications derives the same id.
            String NOTIFICATION_CHANNEL_ID = ID + "";
            // An IMPORTANCE_NONE channel plus IMPORTANCE_MIN priority keeps the foreground
            // notification as unobtrusive as the platform allows.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, message,
                    NotificationManager.IMPORTANCE_NONE);

            channel.setLightColor(Color.BLUE);

            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) service
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel id that already exists does not add a second channel.
            manager.createNotificationChannel(channel);

            NotificationCompat.Builder serviceBuilder = new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL_ID);
            Notification notification = serviceBuilder.setOngoing(true).setSmallIcon(R.drawable.log_trans_mini).setContentTitle(status)
                    .setPriority(NotificationManager.IMPORTANCE_MIN).setCategory(Notification.CATEGORY_SERVICE).build();

            service.startForeground(ID, notification);

        }

    }

    public void clearNotifications(Service service, int ID) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = ID + "";
            NotificationManager manager = (NotificationManager) service
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            manager.deleteNotificationChannel(NOTIFICATION_CHANNEL_ID);
        }
    }
}
