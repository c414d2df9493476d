/*
 * Polls a server once a minute for tasks tied to a stored key and turns each returned entry into a
 * system notification. onStartCommand reads the key and password from preferences loaded in
 * onCreate, and when the key is long enough it replaces any running timer. Each tick starts an
 * AsyncTask that fetches the list in the background and parses it on the main thread, calling
 * showNotification per entry. Tapping a notification opens the site activity with an
 * authentication URL built from the key, password and the entry's link.
 */
package com.calribex.bolh;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class pushService  extends Service {
    private static final String TAG = "Push_Service";
    private NotificationManager nm;

    final Random random = new Random();


    private final int NOTIFICATION_ID = 123334;
    Timer timer;
    TimerTask mTimerTask;
    public SharedPreferences sPref;
    public String key;
    public String password;
    public Intent startIntent;
    public pushService() {
        super();
    }
    public pushService(Context applicationContext) {
        super();
    }

    public void onCreate() {
        super.onCreate();
        sPref = getSharedPreferences("MainActivity", MODE_PRIVATE);
        nm = (NotificationManager)
                getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
    }


    @Override
    public IBinder onBind(Intent intent) {

       return null;
    }




    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        startIntent=intent;

        // Missing settings default to empty strings, so key and password are never null and the
        // trim calls here and in showNotification do not fail when nothing is stored.
        key = sPref.getString("key","");
        password = sPref.getString("password","");

        // Only keys longer than five non-blank characters start polling. Stopping the old timer
        // first keeps repeated start commands from stacking several timers.
        if(key.trim().length()>5){
            stoptimertask();
            timer=new Timer();
            mTimerTask= new MyTimerTask();
            // The first fetch runs after 2 seconds, then every 60 seconds on the timer's own
            // thread.
            timer.schedule(mTimerTask,2000,60000);
        }
        return START_REDELIVER_INTENT;

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag lets the broadcast reach receivers in stopped packages; it is sent before the
        // timer is cancelled.
        Intent intent = new Intent("uk.ac.shef.oak.ActivityRecognition.RestartSensor");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        sendBroadcast(intent);
        stoptimertask();

    }
    void someTask() {



    }

    class MyTimerTask extends TimerTask {
        @Override
        public void run() {
            // A fresh AsyncTask is built on every tick because an AsyncTask instance can execute
            // only once.
            new ProgressTask().execute();
        }
    }
    public void stoptimertask() {
        //stop the timer, if it's not already null
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
    class ProgressTask extends AsyncTask<String, Void, String> {






        protected String doInBackground(String... path) {
            String content;
            Log.i(TAG,"dib");
            try{

                // The key field is read when the task runs, so a key changed by a later start
                // command is used on the next tick. Any IOException yields empty content, which
                // onPostExecute ignores.
                content = getContent("http://app.pushtasks.example/users/getusertask/"+key);
            }
            catch (IOException ex){
                content = "";
            }
            return content;
        }

        @Override
        protected void onProgressUpdate(Void... items) {

        }

        @Override
        protected void onPostExecute(String content) {



            // The body must have more than 10 non-blank characters, and the key may only be absent
            // or at index 0; a body with the key at index 5 is dropped whole.
            if(content.trim().length()>10&&content.trim().indexOf(key)<1)
            {
                // entries are separated by "/*/", fields within an entry by "|"
                String[] entries=content.split("\\/\\*\\/");
                String[] fields;
                for(int i=0;i<entries.length;i++){
                    // Blank pieces, such as the one after a trailing separator, are skipped.
                    if(entries[i].trim().length()>0){
                        fields= entries[i].split("\\|");
                        // Entries with fewer than five fields produce no notification; fields
                        // after the fifth are ignored.
                        if(fields.length>4)
                        {
                            showNotification( fields[0], fields[1],  fields[2],  fields[3], fields[4]);

                        }

                    }

                }
            }




        }
        private String getContent(String path) throws IOException {
            BufferedReader reader=null;
            try {
                URL url = new URL(path);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                // A read stalling over 10 seconds throws, which doInBackground turns into empty
                // content.
                c.setReadTimeout(10000);
                c.connect();
                reader= new BufferedReader(new InputStreamReader(c.getInputStream()));
                StringBuilder buf=new StringBuilder();
                String line=null;
                while ((line=reader.readLine()) != null) {
                    // Every line gets a trailing newline, so a non-empty result ends with one;
                    // onPostExecute trims before its checks.
                    buf.append(line + "\n");
                }
                return(buf.toString());
            }
            finally {
                // The reader is closed on success and on failure, and any exception still reaches
                // doInBackground.
                if (reader != null) {
                    reader.close();
                }
            }
        }
    }
    public void showNotification(final String title, final String big_title, final String text, final String link, final String not_id) {
        Notification.Builder builder = new Notification.Builder(getApplicationContext());
        final String buf_url="http://app.pushtasks.example/auth/authuserforkey/"+key.trim()+"/"+password.trim()+"?back_url="+link;
        Intent notificationIntent = new Intent(getApplicationContext(), site.class).putExtra("key",buf_url );
        // A random request code keeps each PendingIntent distinct, so FLAG_CANCEL_CURRENT does not
        // replace an earlier notification's intent and its URL.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(),
                random.nextInt(), notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

         builder.setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.logo)
                // большая картинка
                .setLargeIcon(BitmapFactory.decodeResource(this.getApplication().getResources(), R.drawable.largelogo))
                .setTicker(title)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(big_title)
                 .setContentText(text); // Текст уведомления

        Notification notification = builder.build();
        notification.defaults = Notification.DEFAULT_ALL;
        // A random id per notification shows each entry separately instead of replacing the
        // previous one.
        nm.notify(random.nextInt(), notification);

    }


}
