/*
 * Runs a login screen that either jumps straight into the site activity from a stored key or
 * checks typed email and password against the server. onCreate reads the saved key, password and
 * email from this activity's private preferences and fills the form. onClick validates the fields
 * and starts ProgressTask. Its background step sends a GET request, and onPostExecute, on the UI
 * thread, treats the trimmed reply as the user key. A non-empty key opens site with an auth URL
 * built from key and password, and may save credentials and restart pushService.
 */
package com.calribex.bolh;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class MainActivity extends Activity {

	private EditText mBolhEmail;

	private static final int REQUEST = 1;

	private pushService mPService;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// getPreferences(MODE_PRIVATE) returns a file tied to this activity class, and saveParams
		// writes to the same file, so values remembered after a login are read back here on the
		// next start.
		sPref = getPreferences(MODE_PRIVATE);
		String key = sPref.getString("key", "");
		String password = sPref.getString("password", "");
		is_online = isOnline();
		// Auto-login needs a trimmed key longer than five characters and a network; a missing key
		// defaults to "" and so always shows the form.
		if((key.trim().length()>5)&&(is_online)){
			s_intent = new Intent(getApplicationContext(), pushService.class);
			// Stopping first means startService creates the service afresh instead of only
			// delivering another start command to the running instance.
			if (isMyServiceRunning(pushService.class)) {
		        stopService(s_intent);
		    }
			startService(s_intent);
			// This activity is not finished, so the form below is still bound and filled and is
			// what the user returns to from site.
			Intent intent = new Intent(MainActivity.this, site.class);
			intent.putExtra("key", "http://app.board-service.example/auth/authuserforkey/" + key.trim()+"/"+password.trim() );
			startActivity(intent);
		}
		if(!is_online) Toast.makeText(this, "Нет подключения к интернету", Toast.LENGTH_LONG).show();
		mEmail = findViewById(R.id.email);
		mPass = findViewById(R.id.password);
		remember = findViewById(R.id.remember);
		send = findViewById(R.id.send);
		register = findViewById(R.id.register);
		// Both defaults are "", so the fields stay blank until a login with remember checked has
		// stored them.
		loadParams("email","", mEmail);
		loadParams("password","", mPass);
	}

	private void loadParams(String key,String default_value,EditText elem){
		String savedText = sPref.getString(key, default_value);
		elem.setText(savedText);
	}

	EditText mEmail;
	EditText mPass;
	Button send;

	TextView mErrors;
	TextView contentView;
	String contentText = null;
        String user_key;

	SharedPreferences sPref;
	CheckBox remember;


	Button register;
	Intent s_intent;
	Boolean is_online;
	public void onClick(View clicked){
		if(!isOnline()) Toast.makeText(this, "Нет подключения к интернету", Toast.LENGTH_LONG).show();
		else{
			TextView mErrors = findViewById(R.id.errors);
			contentView = findViewById(R.id.content);
			String email = mEmail.getText().toString();
			String pass = mPass.getText().toString();
			// Both buttons are hidden so a second request cannot be sent while one runs; every
			// path re-shows them, either the validation branch below or onPostExecute.
			send.setVisibility(View.INVISIBLE);
			register.setVisibility(View.INVISIBLE);
			// Email needs at least three characters and password at least one; e.g. "ab" with any
			// password is rejected without a request.
			if( (email.length()<3)||(pass.length()==0)){
				mErrors.setText("Не все поля заполненны");
				send.setVisibility(View.VISIBLE);
				register.setVisibility(View.VISIBLE);
			}
			else{
				contentView.setText("Авторизация");

				// The task takes no arguments; doInBackground reads the email and password text
				// from the fields itself.
				new ProgressTask().execute();//AsyncTask<params, progress, result>

			}
		}
	}
	public void onRegister(View clicked){
		if(!isOnline()) Toast.makeText(this, "Нет подключения к интернету", Toast.LENGTH_LONG).show();
		else{
            Intent intent = new Intent(MainActivity.this, Register.class);
					startActivity(intent);
		}

	}
	class ProgressTask extends AsyncTask<String, Void, String> {
	  // Обновление  в главном потоке
	  protected void onProgressUpdate (Void... values){

	  }
	  @Override
	  protected String doInBackground(String... path) {
	    String content;
	    try{
			String params = "login_email="+URLEncoder.encode(mEmail.getText().toString(), "UTF-8")+"&login_password="+URLEncoder.encode(mPass.getText().toString(), "UTF-8");
	      // getContent ends every line with "\n", so trim is what turns a reply of abc123 back
	      // into exactly "abc123" for use as the key.
	      content = getContent("http://app.board-service.example/auth/applogin?" + params).trim();
	    }
	    catch(IOException ex){
	      content = null;
	    }
	    return content;
	  }
	  protected void onPostExecute(String content) {
		 contentText = content;
		 user_key = contentText;
	     if(user_key==null||"".equals(user_key)){
			 Toast.makeText(getApplicationContext(), user_key==null?"Нет связи с сервером":"Неверные данные", Toast.LENGTH_SHORT).show();
			 send.setVisibility(View.VISIBLE);
			 register.setVisibility(View.VISIBLE);
		 }else{
			 Toast.makeText(getApplicationContext(), "Вы авторизовались", Toast.LENGTH_SHORT).show();
			 send.setVisibility(View.VISIBLE);
			 register.setVisibility(View.VISIBLE);
			 // Preferences and the service are touched only when remember is checked; the service
			 // is restarted only for keys longer than five characters, the same threshold onCreate
			 // uses.
			 if(remember.isChecked()){
			   		saveParams("email",mEmail.getText().toString());
			   		saveParams("password",mPass.getText().toString());
			   		saveParams("key",user_key);
			 stopService(new Intent(getApplicationContext(),pushService.class));
			s_intent = new Intent(getApplicationContext(), pushService.class);
			if(user_key.length()>5) startService(s_intent);
			 }
			 Intent intent = new Intent(MainActivity.this, site.class);
			// The password is taken as typed here, while onCreate trims the stored one.
			intent.putExtra("key", "http://app.board-service.example/auth/authuserforkey/" + user_key+"/"+mPass.getText() );
			startActivity(intent);

		 }
	  }

		/**
		 * commit writes synchronously and returns whether it succeeded; that result is not used.
		 */
		private void saveParams(String key,String value){
			sPref = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor ed = sPref.edit();
			ed.putString(key, value);
			ed.commit();
		}

		/**
		 * Reads the whole body line by line, adding "\n" after each line, and closes the reader in
		 * finally even when reading throws. HttpURLConnection throws IOException from
		 * getInputStream for error statuses, which the caller maps to null. Only a 10-second read
		 * timeout is set here.
		 */
		private String getContent(String path) throws IOException {
		  BufferedReader reader=null;
		  try {
		    URL url = new URL(path);
		    HttpURLConnection c = (HttpURLConnection) url.openConnection();
		    c.setRequestMethod("GET");
		    c.setReadTimeout(10000);
		    c.connect();
		    reader= new BufferedReader(new InputStreamReader(c.getInputStream()));
		    StringBuilder buf=new StringBuilder();
		    String line=null;
		    while ((line=reader.readLine()) != null) {
		      buf.append(line + "\n");
		    }
		    return(buf.toString());
		  }
		  finally {
		    if (reader != null) {
		      reader.close();
		    }
		  }
		}
	}
	
	/**
	 * Matches by fully qualified class name against every service the ActivityManager reports as
	 * running.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (serviceClass.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	@Override
	protected void onDestroy() {
		// Stops pushService only when it is running, so leaving this activity also stops the
		// service it started.
		if (isMyServiceRunning(pushService.class)) {
	        stopService(new Intent(getApplicationContext(),pushService.class));
	    }
		super.onDestroy();
	}
	public boolean isOnline() {
	    ConnectivityManager cm =
	        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // A network that is still connecting also counts as online.
	    return netInfo != null && netInfo.isConnectedOrConnecting();
	}
}
