/*
 * Replaces emotion codes inside message text with inline image spans. One instance, built by init
 * from the application context, holds a code-to-drawable map inverted from ChatViewHandler's
 * emotion map and a regex matching any code; getInstance returns null until init has run.
 * strToSmiley scans text with that regex and sizes each image from setImageSize or a fallback.
 */
package com.galnovex.u8.ece.utu.activity.msgentity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.galnovex.u8.ece.utu.ChatViewHandler.ChatViewHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 把消息文本中的表情代码（如 /微笑）换成表情图片
 */
public class SmileyParser {

	/**
	 * Fallback image edge in dip, used when neither an explicit size nor the drawable's own size
	 * is positive.
	 */
	private static final int DEFAULT_SIZE_DIP = 24;

	private static SmileyParser sInstance;

	private final Context mContext;
	private final HashMap<String, Integer> mSmileyToRes;
	private final Pattern mPattern;
	private int mWidth;
	private int mHeight;

	public static void init(Context context) {
		if (sInstance == null && context != null) {
			// Only the first call with a non-null context builds the instance; later calls are
			// ignored.
			sInstance = new SmileyParser(context.getApplicationContext());
		}
	}

	public static SmileyParser getInstance() {
		return sInstance;
	}

	private SmileyParser(Context context) {
		mContext = context;
		mSmileyToRes = new HashMap<String, Integer>();
		for (Map.Entry<Integer, String> entry : ChatViewHandler
				.createEmotionMap().entrySet()) {
			// Inverts id-to-code into code-to-id; if two ids share a code, the later one in
			// iteration wins.
			mSmileyToRes.put(entry.getValue(), entry.getKey());
		}
		mPattern = buildPattern();
	}

	/**
	 * Builds one alternation of all codes, each quoted so regex metacharacters in a code match
	 * literally.
	 */
	private Pattern buildPattern() {
		StringBuilder patternString = new StringBuilder();
		patternString.append('(');
		for (String s : mSmileyToRes.keySet()) {
			// A length above 1 means a code already follows the opening parenthesis, so a
			// separator is needed.
			if (patternString.length() > 1)
				patternString.append('|');
			patternString.append(Pattern.quote(s));
		}
		patternString.append(')');
		return Pattern.compile(patternString.toString());
	}

	/**
	 * 表情图片的大小，0 表示用图片自身大小
	 */
	public void setImageSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public CharSequence strToSmiley(CharSequence text) {
		if (text == null || text.length() == 0)
			return text;
		Matcher matcher = mPattern.matcher(text);
		SpannableStringBuilder builder = null;
		while (matcher.find()) {
			// The builder is created only on the first match, so text without codes comes back as
			// the same object.
			if (builder == null)
				builder = new SpannableStringBuilder(text);
			Drawable drawable = mContext.getResources().getDrawable(
					mSmileyToRes.get(matcher.group()));
			drawable.setBounds(0, 0, getSize(mWidth, drawable.getIntrinsicWidth()),
					getSize(mHeight, drawable.getIntrinsicHeight()));
			builder.setSpan(new ImageSpan(drawable), matcher.start(),
					matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder != null ? builder : text;
	}

	/**
	 * An explicit size wins, then the drawable's own size, then 24 dip in pixels with rounding: at
	 * density 1.5 that is 24*1.5+0.5 = 36.5, truncated to 36. Zero or negative sizes count as
	 * unset.
	 */
	private int getSize(int size, int intrinsic) {
		if (size > 0)
			return size;
		if (intrinsic > 0)
			return intrinsic;
		return (int) (DEFAULT_SIZE_DIP
				* mContext.getResources().getDisplayMetrics().density + 0.5f);
	}
}
