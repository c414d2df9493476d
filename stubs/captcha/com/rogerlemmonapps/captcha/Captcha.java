// Stand-in for the captcha library that Register uses and no registry serves: only the members the app calls.
package com.rogerlemmonapps.captcha;

import android.graphics.Bitmap;

public abstract class Captcha {

	protected Bitmap image;
	protected String answer;

	public Bitmap getImage() {
		return image;
	}

	public boolean checkAnswer(String ans) {
		return answer.equals(ans);
	}
}
