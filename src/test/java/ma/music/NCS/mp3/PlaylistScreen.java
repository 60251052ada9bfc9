package ma.music.NCS.mp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * A playlist screen as a user works it: taps rows and controls, long-presses rows and picks menu
 * entries; after each step the ServiceRunner lets the services do what the screen asked.
 */
class PlaylistScreen<A extends Activity> {

	final ActivityController<A> controller;
	A activity;
	private final ServiceRunner runner;

	PlaylistScreen(Class<A> type, ServiceRunner runner) {
		this.runner = runner;
		controller = Robolectric.buildActivity(type).setup();
		activity = controller.get();
		runner.deliverStarts();
	}

	void close() {
		controller.pause().stop().destroy();
	}

	/** Turns the device: the screen is made anew from the state it saved. */
	void recreate() {
		activity = controller.recreate().get();
		runner.deliverStarts();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	RecyclerView list() {
		idle();
		return activity.findViewById(R.id.recycler);
	}

	View row(int position) {
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	private TextView rowTitle(int position) {
		return row(position).findViewById(R.id.row_title);
	}

	/** The playing track's row is marked: activated, which shows in its background. */
	boolean marked(int position) {
		return row(position).isActivated();
	}

	List<String> titles() {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
			titles.add(rowTitle(i).getText().toString());
		}
		return titles;
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	void tapRow(int position) {
		row(position).performClick();
		runner.deliverStarts();
	}

	void tap(int id) {
		activity.findViewById(id).performClick();
		runner.deliverStarts();
	}

	void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		runner.deliverStarts();
	}

	/** The entries of the context menu a long press on the row opens. */
	List<String> contextMenu(int position) {
		AlertDialog menu = longPress(position);
		List<String> entries = new ArrayList<String>();
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			entries.add(menu.getListView().getItemAtPosition(i).toString());
		}
		menu.dismiss();
		return entries;
	}

	void pick(int position, String entry) {
		AlertDialog menu = longPress(position);
		ListView entries = menu.getListView();
		for (int i = 0; i < entries.getCount(); i++) {
			if (entry.equals(entries.getItemAtPosition(i).toString())) {
				shadowOf(menu).clickOnItem(i);
				runner.deliverStarts();
				return;
			}
		}
		throw new AssertionError(entry + " is not in the menu");
	}

	private AlertDialog longPress(int position) {
		row(position).performLongClick();
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Waits up to five seconds for a shown dialog holding the view, while the screen's tasks run. */
	Dialog waitForDialogWith(int viewId) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			runner.settle();
			idle();
			Dialog latest = ShadowDialog.getLatestDialog();
			if (latest != null && latest.isShowing() && latest.findViewById(viewId) != null) {
				return latest;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog");
	}

	/** A dialog's text, or null while the view is hidden. */
	static String shownText(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/** The user's answer on the system's screen that lets an app change the settings. */
	static void allowWriteSettings(Context app, boolean allowed) {
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}
}
