/*
 * Receives push messages for the app and turns them into notifications. Every message first
 * registers the MUELL_CHANNEL channel on Android O and later, using the vibration preference. It
 * then reads the data payload as JSON and branches on its type. Alarm and test_alarm messages
 * build an address line from stored town data and call both Helper.sendNotification and
 * Helper.showAlarmIntent. News messages post a notification that may carry reference ids and a
 * town name. New tokens are handed straight to Helper.
 */
package com.velrozo.muell.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velrozo.muell.ApplicationData;
import com.velrozo.muell.datatypes.TownData;
import com.velrozo.muell.datatypes.adressdetails.AddressDetails;
import com.velrozo.muell.helper.Helper;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MuellFirebaseMessagingService extends FirebaseMessagingService {


    @Override
    public void onNewToken(@NonNull String token) {
        Helper.handleNewToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String type = null;
        String id = null;
        String parent_id = null;
        String message = null;
        String title = null;
        String content = null;



        NotificationManager localNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Map<String, String> data = remoteMessage.getData();

        // Data values are all strings, so the String casts on values read from this object below
        // hold.
        JSONObject json = new JSONObject(data);
        // Creating a channel whose id already exists does not change its importance, lights or
        // vibration, so the vibration preference takes effect as read when the channel was first
        // created.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("MUELL_CHANNEL", "Müll Benachrichtigungen", NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.setDescription("");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);

            boolean vibrate = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("user_profile_alarm_vibration", true);

            if (vibrate) {
                // Even positions are pauses and odd positions are vibrations, in milliseconds. The
                // zero pause at index 4 joins two 1000 ms vibrations, giving 1000 on, 500 off,
                // 2000 on, 500 off, 1000 on, five seconds in all.
                notificationChannel.setVibrationPattern(new long[]{
                        0, 1000, 500, 1000,
                        0, 1000, 500, 1000

                });
                notificationChannel.enableVibration(true);
            }

            notificationChannel.setBypassDnd(true);

            localNotificationManager.createNotificationChannel(notificationChannel);

            localNotificationManager.getNotificationChannel("MUELL_CHANNEL").canBypassDnd();

        }


        try {
            if (json.has("type")) {
                // Type matching ignores case, but the type is passed on with its original case;
                // any type other than alarm, test_alarm or news is ignored.
                if (json.get("type").toString().equalsIgnoreCase("alarm") || json.get("type").toString().equalsIgnoreCase("test_alarm")) {
                    type = json.get("type").toString();

                    if (json.has("reference_id")) {
                        id = json.get("reference_id").toString();
                        if (!id.isEmpty()) {
                            // Only the first town for the address id is used. The content line is
                            // address then town, so Main St 1 and Springfield give Main St 1,
                            // Springfield. Content is null when there is no id, no town or no
                            // address.
                            ArrayList<TownData> towns = ApplicationData.getTownsForAddressId(id);
                            if (towns.size() > 0) {
                                AddressDetails addressDetails = towns.get(0).getAddressDetails();

                                if (addressDetails != null && addressDetails.full_address != null && !addressDetails.full_address.isEmpty()) {
                                    content = addressDetails.full_address + ", " + addressDetails.town;
                                } else {
                                    content = null;
                                }
                            } else {
                                content = null;
                            }

                        } else {
                            content = null;
                        }
                    } else {
                        id = null;
                        content = null;
                    }

                    // The body of the notification payload wins over the data message.
                    if (remoteMessage.getNotification() != null && remoteMessage.getNotification().getBody() != null) {
                        message = remoteMessage.getNotification().getBody();
                    } else if (json.has("message")) {
                        message = json.get("message").toString();
                    } else {
                        message = null;
                    }

                    // With no message nothing is shown, even when content was found.
                    if (message != null && !message.isEmpty()) {
                        Helper.sendNotification(this, content, message);
                        Helper.showAlarmIntent(this, content, message, type, id);
                    }
                } else if (json.get("type").toString().equalsIgnoreCase("news")) {

                    if (remoteMessage.getNotification() != null && remoteMessage.getNotification().getBody() != null) {

                        // Reference ids are passed only when both are present.
                        if (json.has("reference_id") && json.has("reference_parent_id")) {
                            Helper.sendNotification(this, null, remoteMessage.getNotification().getBody(), (String) json.get("reference_id"), (String) json.get("reference_parent_id"));
                        } else {
                            Helper.sendNotification(this, null, remoteMessage.getNotification().getBody());
                        }

                    } else if (json.has("message")) {

                        if (json.has("reference_parent_id")) {
                            ArrayList<TownData> towns = ApplicationData.getTowns();
                            String parent_id_key = json.get("reference_parent_id").toString();
                            parent_id = parent_id_key;

                            // Without any stored towns the news message is dropped; with towns but
                            // no matching id, title stays null.
                            if (towns != null && towns.size() != 0) {
                                for (TownData townData : towns) {
                                    if (townData.getTown().getId().equalsIgnoreCase(parent_id_key)) {
                                        title = townData.getTown().getName();
                                        break;
                                    }
                                }
                            } else {
                                return;
                            }
                        }

                        if (json.has("reference_id")) {

                            // parent_id is still null here when the message has no
                            // reference_parent_id.
                            Helper.sendNotification(this, title, json.get("message").toString(), json.get("reference_id").toString(), parent_id);
                        } else {
                            Helper.sendNotification(this, title, json.get("message").toString());
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }
}
