/*
 * Runs a registration form where the user picks a town from a fixed list, solves a text captcha
 * and enters email, nickname and password twice. onClick checks field lengths in order, then the
 * captcha, and only then starts ProgressTask. The task sends every field plus the town position as
 * one GET query. onPostExecute shows the server's reply as-is. A reply starting with the error
 * marker leaves the form open for another try; any other reply hides the inputs.
 */
package com.calribex.bolh;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rogerlemmonapps.captcha.Captcha;
import com.rogerlemmonapps.captcha.TextCaptcha;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Register extends Activity {
	
	ImageView ivTextCaptcha;
	EditText email;
	EditText nickname;
	EditText password;
	EditText repassword;
	EditText captcha;
	Spinner spinner;
	 TextView errors;
	/**
	 * Spinner position sent as the town value; it stays 0 until onItemSelected first runs.
	 */
	int town;
    SharedPreferences sPref;
	/**
	 * The position of a name in this array is the number sent as town, so inserting or reordering
	 * entries changes what the server receives for existing choices.
	 */
	String[] data = {"Магас", "Малгобек", "Назрань","Барсуки","Плиево","Карабулак","Джейрах","Сагопши","Верхние Ачалуки","Средние Ачалуки","Нижние Ачалуки","Вознесенска","Пседах","Инарки","Новый Редант","Аки-Юрт","Зязиков-Юрт","Старый Малгобек","Вежарий-Юрт","Малый Малгобек","Южное","Красная Горка","Али-Юрт","Долаково","Кантышево","Сурхахи","Экажево","Яндаре","Гази-Юрт","Алхасты","Троицкая","Нестеровская","Галашки","Сунжа(Орджиникидзевская)","Мужичи","Аршты","Нижний Алкун","Верхний Алкун","Чемульга","Даттых" };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, data);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        email = findViewById(R.id.email);
        nickname = findViewById(R.id.nickname);
        password = findViewById(R.id.password);
        repassword = findViewById(R.id.repassword);
        captcha = findViewById(R.id.captcha);
        errors = findViewById(R.id.errors);
        // Вызываем адаптер
        spinner = findViewById(R.id.spinner);
        spinner.setAdapter(adapter);
         // заголовок
        spinner.setPrompt("Выберите город");
        // выделяем элемент
        spinner.setSelection(1);
        // устанавливаем обработчик выбора
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
           @Override
          public void onItemSelected(AdapterView<?> parent, View view, 
              int position, long id) {
        	   town=position;
          }
          @Override
          public void onNothingSelected(AdapterView<?> arg0) {
          }
        });
    	// The view must be looked up before showCaptcha, which draws into it and stores the
    	// captcha object as its tag.
    	ivTextCaptcha = findViewById(R.id.ivTextCaptcha);
    	showCaptcha(TextCaptcha.TextOptions.NUMBERS_AND_LETTERS);
    	send = findViewById(R.id.send);
    	
    }
    
    private void showCaptcha(TextCaptcha.TextOptions to) {
        Captcha c = new TextCaptcha(0, 0, 5, to);
        ivTextCaptcha.setImageBitmap(c.getImage());
        // Keeping the captcha as the view's tag lets onClick check the answer against exactly the
        // image shown.
        ivTextCaptcha.setTag(c);
    }
    Button send;
    /**
     * Checks stop at the first failure, and each failure re-shows the send button hidden just
     * above. Every text field needs at least five characters; e.g. a four-letter nickname fails
     * before the password is looked at. Password and repeat are not compared here; both are sent.
     */
    public void onClick(View clicked){
    	Captcha c = (Captcha) ivTextCaptcha.getTag();
    	send.setVisibility(View.INVISIBLE);
    	if(email.getText().length()<5){
    		Toast.makeText(this, "Слишком короткое значение в поле email", Toast.LENGTH_SHORT).show();
    		errors.setText("Слишком короткое значение в поле email");
    		send.setVisibility(View.VISIBLE);
    		email.setFocusable(true);
    	}
    	else if(nickname.getText().length()<5){
    		Toast.makeText(this, "Слишком короткое значение в поле никнейм", Toast.LENGTH_SHORT).show();
    		errors.setText("Слишком короткое значение в поле никнейм");
    		send.setVisibility(View.VISIBLE);
    		nickname.setFocusable(true);
    	}
    	else if(password.getText().length()<5){
    		Toast.makeText(this, "Слишком короткое значение в поле пароль", Toast.LENGTH_SHORT).show();
    		errors.setText("Слишком короткое значение в поле пароль");
    		send.setVisibility(View.VISIBLE);
    		password.setFocusable(true);
    	}
    	else if(repassword.getText().length()<5){
    		Toast.makeText(this, "Слишком короткое значение в поле для повтора пароля", Toast.LENGTH_SHORT).show();
    		errors.setText("Слишком короткое значение в поле для повтора пароля");
    		send.setVisibility(View.VISIBLE);
    		repassword.setFocusable(true);
    	}
    	else{
            // showCaptcha runs only from onCreate, so after a wrong answer the same image stays
            // and must be solved again.
            if (c.checkAnswer(captcha.getText().toString())) {
                Toast.makeText(this, "Подождите, идет процесс регистрации", Toast.LENGTH_SHORT).show();
                errors.setText("Подождите, идет процесс регистрации");
                new ProgressTask().execute();
            } else {
                Toast.makeText(this, "Неверный код с картинки", Toast.LENGTH_SHORT).show();
                errors.setText("Неверный код с картинки");
        		send.setVisibility(View.VISIBLE);
        		captcha.setFocusable(true);
            }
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
			// The text fields are URL-encoded as UTF-8; town is an int and goes in as plain
			// digits.
			String params = "email="+URLEncoder.encode(email.getText().toString(), "UTF-8")+"&nickname="+URLEncoder.encode(nickname.getText().toString(), "UTF-8")+"&password1="+URLEncoder.encode(password.getText().toString(), "UTF-8")+"&password2="+URLEncoder.encode(repassword.getText().toString(), "UTF-8")+"&town="+town;
	      content = getContent("http://app.board-service.example/auth/appregister?" + params);
	    }
	    catch(IOException ex){
	      // The fallback text begins with the error marker, so onPostExecute takes the error
	      // branch for a lost connection too.
	      content = "ошибка: нет связи с сервером";
	    }
	    return content;
	  }
	  protected void onPostExecute(String content) {
	     Log.i("TAG", "ddd"+content);
	     // A reply counts as an error only if the marker starts within its first ten characters.
	     // For example, a reply beginning with the marker gives index 0 and keeps the form. A
	     // reply with the marker at index 15, or without it (index -1), is treated as success.
	     int index_e = content.indexOf("ошибк");
	     if((index_e>-1)&&(index_e<10)){
	    	 Toast.makeText(getApplicationContext(), content, Toast.LENGTH_SHORT).show();
             errors.setText(content);
    		send.setVisibility(View.VISIBLE);
	     }else{
	    	 // On success the send button is not shown again, so the hidden form cannot be
	    	 // resubmitted.
	    	 errors.setText(content);
	    	 email.setVisibility(View.INVISIBLE);
	    	 nickname.setVisibility(View.INVISIBLE);
	    	 password.setVisibility(View.INVISIBLE);
	    	 repassword.setVisibility(View.INVISIBLE);
	    	 spinner.setVisibility(View.INVISIBLE);
	    	 captcha.setVisibility(View.INVISIBLE);
	         ivTextCaptcha.setVisibility(View.INVISIBLE);
	     }
	  }
	/**
	 * Same reading as MainActivity's helper: lines are joined with "\n" and the reader is closed
	 * in finally. The result is not trimmed here, so the text shown to the user keeps its trailing
	 * newline.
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
}
