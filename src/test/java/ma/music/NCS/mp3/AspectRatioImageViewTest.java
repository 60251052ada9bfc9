/*
 * Checks with Robolectric how AspectRatioImageView measures itself. Each case builds the view
 * around a 200x100 drawable inside a 400x400 ancestor, measures it under given specs, and compares
 * the result with the drawable's 2:1 ratio. The cases vary the anchor, viewId and widthRatio
 * attributes along with the measure specs.
 */
package ma.music.NCS.mp3;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).get();

	/** A view with a 200x100 drawable, measured in the given specs. */
	private AspectRatioImageView measure(AttributeSet attrs, int widthSpec, int heightSpec) {
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		// The ancestor carries android.R.id.list so a viewId attribute can name it; its 400 layout
		// width is the size the capped case relates to.
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(android.R.id.list);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		ancestor.addView(view);
		view.measure(widthSpec, heightSpec);
		return view;
	}

	private static int exactly(int size) {
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
	}

	private static int atMost(int size) {
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
	}

	@Test
	public void sizesEachSideFromTheDrawablesRatio() {
		// Width anchored at exactly 300: the 2:1 ratio gives 300 / 2 = 150 for the height.
		AspectRatioImageView width = measure(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.anchor, "width").build(), exactly(300), atMost(1000));
		assertEquals(300, width.getMeasuredWidth());
		assertEquals(150, width.getMeasuredHeight());

		// Height anchored at exactly 100 gives 100 * 2 = 200 wide, within the 1000 limit.
		AspectRatioImageView height = measure(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.anchor, "height").build(), atMost(1000), exactly(100));
		assertEquals(200, height.getMeasuredWidth());
		assertEquals(100, height.getMeasuredHeight());

		// With both anchors and at most 300 each way, the expected 300x150 keeps the ratio inside
		// both limits.
		AspectRatioImageView both = measure(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.anchor, "width|height").build(), atMost(300), atMost(300));
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(150, both.getMeasuredHeight());
	}

	@Test
	public void anAncestorCapsTheSize() {
		// The expected 100 is 0.25 of the ancestor's 400 width; the height follows the ratio to
		// 50.
		AspectRatioImageView capped = measure(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.anchor, "width|height")
				.addAttribute(R.attr.viewId, "@android:id/list")
				.addAttribute(R.attr.widthRatio, "0.25").build(), atMost(300), atMost(300));
		assertEquals(100, capped.getMeasuredWidth());
		assertEquals(50, capped.getMeasuredHeight());
	}
}
