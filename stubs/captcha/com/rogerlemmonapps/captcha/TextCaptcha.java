// Stand-in for the captcha library: a random code of letters and digits drawn on a bitmap.
package com.rogerlemmonapps.captcha;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.security.SecureRandom;

public class TextCaptcha extends Captcha {

	public enum TextOptions { NUMBERS_AND_LETTERS }

	private static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

	public TextCaptcha(int width, int height, int length, TextOptions options) {
		SecureRandom random = new SecureRandom();
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < length; i++) {
			code.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		answer = code.toString();
		// a size of 0 takes a size that shows the whole code
		if (height <= 0) height = 100;
		if (width <= 0) width = height * (length + 1) / 2;
		image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(height * 0.6f);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(answer, width / 2f, height * 0.7f, paint);
	}
}
