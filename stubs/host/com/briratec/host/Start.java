// The start command (README): launches the app under Robolectric through the host, against the stub server,
// prints the texts its first screen shows and writes that screen as target/start.png.
package com.briratec.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@BeforeClass
	public static void serve() {
		Host.serve();
	}

	@Test
	public void start() throws Exception {
		Host host = new Host();
		host.launch();
		host.waitFor(() -> host.top() != null && texts(host.top().getWindow().getDecorView(), new StringBuilder()).length() > 0);
		Activity top = host.top();
		View root = top.getWindow().getDecorView();
		System.out.println("First screen: " + top.getClass().getSimpleName());
		System.out.println(texts(root, new StringBuilder()));
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/start.png");
	}

	static StringBuilder texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) return out;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append("  ").append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
		}
		return out;
	}
}
