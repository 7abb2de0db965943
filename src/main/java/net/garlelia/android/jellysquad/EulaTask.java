/*
 * Fetches the license text in the background while a horizontal progress dialog is shown, then
 * hands the text to the activity through showStatus. If the acceptance flag in the "eula"
 * preferences is already set, no request is made and a built-in text is used. Download failures
 * and short bodies also fall back to that built-in text. showEula shows the text with clickable
 * web links. Accept stores the flag and calls onPreloadDone; Refuse or cancel finishes the
 * activity. The dialog is kept in a static field so isDialogShowing and resizeDialog can reach it
 * later.
 */
package net.garlelia.android.jellysquad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Display;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class EulaTask extends AsyncTask<PreloadActivity, Float, String> {
	static PreloadActivity activity;
	private ProgressDialog progressDialog;
	static AlertDialog dialog;

	public EulaTask(PreloadActivity activity) {
		this.activity = activity;
		setupProgressDialog();
	}
	

	/**
	 * commit() writes synchronously, so the flag is stored before onPreloadDone moves the activity
	 * on.
	 */
	private static void acceptEula(final SharedPreferences prefs,
			PreloadActivity activity) {
		prefs.edit().putBoolean("eula_and_cookies.accepted.webv1", true)
				.commit();
		activity.onPreloadDone();
	}

	/**
	 * A null argument is ignored, and an IOException from close is swallowed.
	 */
	private static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException ignored) {
		}
	}

	public static void showEula(final PreloadActivity activity,
			final String closeBracket) {
		final SharedPreferences prefs = activity.getSharedPreferences("eula",
				Activity.MODE_PRIVATE);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("End User License Agreement and Use of cookies");
		// Cancelling with back is not neutral: the cancel listener below finishes the activity,
		// the same as Refuse.
		builder.setCancelable(true);
		builder.setPositiveButton("Accept",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						acceptEula(prefs, activity);
					}

				});

		builder.setNegativeButton("Refuse",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finishActivity(activity);
					}
				});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finishActivity(activity);
			}
		});

		TextView textView = new TextView(activity);
		SpannableString s = new SpannableString(
				closeBracket);
		// Only web URLs in the text become links; LinkMovementMethod makes them respond to taps.
		Linkify.addLinks(s, Linkify.WEB_URLS);
		textView.setText(s);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		builder.setView(textView);
		dialog = builder.create();
		dialog.show();

		// Must run after show(), because resizeDialog does nothing unless the dialog is showing.
		resizeDialog(activity);
	}

	private void setupProgressDialog() {		
		progressDialog = new ProgressDialog(activity);

		progressDialog.setMessage("Wait response...");
		progressDialog.setTitle("Progress");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Not cancelable, so the user cannot dismiss it while the request runs; onPostExecute
		// dismisses it.
		progressDialog.setCancelable(false);
	}

	public static boolean canShowDialog(final Activity activity) {
		return true;
	}

	public static boolean isDialogShowing() {
		if (dialog != null) {
			return dialog.isShowing();
		}
		return false;
	}

	private static void finishActivity(Activity activity) {
		activity.finish();
	}

	/**
	 * Sizes the dialog to the full display width and 85% of its height. A 1080x1920 display gives
	 * 1080x1632.
	 */
	public static void resizeDialog(Activity activity) {
		if (isDialogShowing()&&dialog!=null) {
			int width = 0;
			int height = 0;
			int version = Build.VERSION.SDK_INT;
			Display display = activity.getWindowManager().getDefaultDisplay();
			// Below API 13 the older Display getters are used; newer versions fill a Point through
			// getSize.
			if (version<13) {
				width = display.getWidth();
				height = display.getHeight(); 
			} else {
				Point size = new Point();
				display.getSize(size);
				width = size.x;
				height = size.y;
			}
			dialog.getWindow().setLayout(width, Math.round(height*0.85f));
		}
	}

	@Override
	protected String doInBackground(PreloadActivity... params) {
		String msg;
		final SharedPreferences prefs = activity.getSharedPreferences(
				"eula", Activity.MODE_PRIVATE);
		// The text is only fetched while the flag is unset; after acceptance the fixed text is
		// returned with no network use.
		if (!prefs.getBoolean("eula_and_cookies.accepted.webv1", false)) {
			msg = fetchEulaText(activity);
		} else {
			msg = "By downloading any application from Example Studio, installing or using this application or any portion thereof (\"Applicacion\"), you agree to the following terms and conditions and you consent to our use of cookies in accordance with the terms of our policy. More information: http://studio.example/EULA_AND_COOKIES.html and https://play.google.com/store/apps/developer?id=ExampleStudio";
		}
		return msg;
	}

	@Override
	protected void onPostExecute(String result) {
		// Runs on the UI thread after doInBackground, so dismissing the dialog and updating the
		// activity are done there.
		progressDialog.dismiss();
		activity.showStatus(result);
	};

	@Override
	protected void onProgressUpdate(final Float... values) {
		// Fractions become percent for the dialog, whose max is 100: 0.05 shows 5.
		final int pct = Math.round(values[0] * 100);
		progressDialog.setProgress(pct);
	}

	public String fetchEulaText(Activity activity) {
		InputStream inputStream = null;
		BufferedReader reader = null;
		HttpURLConnection urlConnection = null;
		try {
			// Progress goes 5% before connecting, 10% after, then one point per line read. A
			// 20-line body ends at 30% before finally reports 100%.
			int steps = 5;
			publishProgress(steps / 100.0f);
			URL url = new URL("https://studio.example/EULA_AND_COOKIES_TEXT.html");

			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.connect();
			steps = 10;
			publishProgress(steps / 100.0f);

			final StringBuilder bufferBracket = new StringBuilder();
			inputStream = urlConnection.getInputStream();
			reader = new BufferedReader(new InputStreamReader(inputStream));

			String line;
			// the hosting provider appends its own markup after this marker
			while ((line = reader.readLine()) != null) {
				if (line.indexOf("miarroba") >= 0)
					break;
				bufferBracket.append(line + "\n");
				steps++;
				publishProgress(steps / 100.0f);
			}

			// A body of 382 characters or fewer is treated as unusable and replaced with the
			// built-in text.
			if (bufferBracket.length() > 382) {
				return bufferBracket.toString();
			} else {
				return "By downloading any application from Example Studio, installing or using this application or any portion thereof (\"Applicacion\"), you agree to the following terms and conditions and you consent to our use of cookies in accordance with the terms of our policy. More information: http://studio.example/EULA_AND_COOKIES.html and https://play.google.com/store/apps/developer?id=ExampleStudio";
			}
		} catch (MalformedURLException ex) {
			Log.d("Eula", "MalformedURLException::" + ex);
			return "By downloading any application from Example Studio, installing or using this application or any portion thereof (\"Applicacion\"), you agree to the following terms and conditions and you consent to our use of cookies in accordance with the terms of our policy. More information: http://studio.example/EULA_AND_COOKIES.html and https://play.google.com/store/apps/developer?id=ExampleStudio";
		} catch (ProtocolException ex) {
			Log.d("Eula", "ProtocolException::" + ex);
			return "By downloading any application from Example Studio, installing or using this application or any portion thereof (\"Applicacion\"), you agree to the following terms and conditions and you consent to our use of cookies in accordance with the terms of our policy. More information: http://studio.example/EULA_AND_COOKIES.html and https://play.google.com/store/apps/developer?id=ExampleStudio";
		} catch (IOException ex) {			
			Log.d("Eula", "IOException::" + ex);
			return "By downloading any application from Example Studio, installing or using this application or any portion thereof (\"Applicacion\"), you agree to the following terms and conditions and you consent to our use of cookies in accordance with the terms of our policy. More information: http://studio.example/EULA_AND_COOKIES.html and https://play.google.com/store/apps/developer?id=ExampleStudio";
		} catch (Exception ex) {
			Log.d("Eula", "Exception::" + ex);
			return "By downloading any application from Example Studio, installing or using this application or any portion thereof (\"Applicacion\"), you agree to the following terms and conditions and you consent to our use of cookies in accordance with the terms of our policy. More information: http://studio.example/EULA_AND_COOKIES.html and https://play.google.com/store/apps/developer?id=ExampleStudio";
		} finally {
			// Runs after any return above, so the bar always reaches 100% before onPostExecute.
			closeQuietly(inputStream);
			publishProgress(1.0f);
		}
	}

	@Override
	protected void onPreExecute() {
		// Resets the bar before show() so a reused dialog starts from zero.
		progressDialog.setProgress(0);
		progressDialog.setMax(100);
		progressDialog.show();
	}
}
