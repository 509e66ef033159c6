// Stand-in for the AppLovin SDK (obfuscated build names): c is the native ad service. Its ads have
// images in the app's cache dir (file:// URLs) and impression/click URLs on the server that
// bbb.mediation.url names (paths /applovin/impression and /applovin/click).
package com.applovin.b;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.applovin.c.n;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class c {
	private final n sdk;

	public c(n sdk) {
		this.sdk = sdk;
	}

	/** Loads count native ads; a failure to write the images or to build the URLs is reported as failedToLoad. */
	public void a(int count, b_2 listener) {
		new Handler(Looper.getMainLooper()).post(() -> {
			List<a_2> ads = new ArrayList<>();
			try {
				URL server = new URL(System.getProperty("bbb.mediation.url"));
				String image = image("applovin_main.png", 64, 32, Color.BLUE);
				String icon = image("applovin_icon.png", 16, 16, Color.RED);
				for (int i = 0; i < count; i++)
					ads.add(new a_2(image, icon, new URL(server, "/applovin/impression").toString(), new URL(server, "/applovin/click").toString()));
			} catch (Exception e) {
				listener.onNativeAdsFailedToLoad(-1);
				return;
			}
			listener.onNativeAdsLoaded(ads);
		});
	}

	private String image(String name, int width, int height, int color) throws Exception {
		File file = new File(sdk.context.getCacheDir(), name);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(file).toString();
	}
}
