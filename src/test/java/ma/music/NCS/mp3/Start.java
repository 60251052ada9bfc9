package ma.music.NCS.mp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The start command: starts the stub server and the app at its launcher and writes a PNG of what it shows to
 * target/screens/; given a screen's title (-Dscreen=...), it taps that title and writes that screen
 * too. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		StubServer server = StubServer.start(StubServer.PORT);
		try {
			show(System.getProperty("screen", ""));
		} finally {
			server.stop();
		}
	}

	private void show(String title) throws Exception {
		Activity root = Robolectric.buildActivity(MainActivity.class).setup().get();
		writePng(root, "root");
		if (title.isEmpty()) {
			return;
		}
		ListView list = (ListView) ((ViewGroup) root.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (title.equals(((TextView) row).getText().toString())) {
				list.performItemClick(row, i, i);
				Intent intent = shadowOf(root).getNextStartedActivity();
				Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class);
				// The system's part: the services the screen binds and starts (its playlist manager) do their work.
				ServiceRunner runner = new ServiceRunner();
				runner.bindable(AudioService.class, new Intent("ma.music.NCS.mp3.audio.action.START", null, root, AudioService.class));
				runner.bindable(AudioService.class, new Intent(root, AudioService.class));
				runner.bindable(AudioCacheService.class, new Intent(root, AudioCacheService.class));
				Activity shown = Robolectric.buildActivity(screen, intent).setup().get();
				runner.deliverStarts();
				writePng(shown, screen.getSimpleName());
				return;
			}
		}
		throw new IllegalArgumentException("No screen titled " + title);
	}

	private static void writePng(Activity activity, String name) throws IOException {
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote " + file);
	}
}
