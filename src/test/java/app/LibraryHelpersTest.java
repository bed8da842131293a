/*
 * Robolectric tests of the library helpers: theme overlay wrapping, the colour state list cache,
 * the button's background and padding, the bottom sheet listeners, the suggestion filter and the
 * content commit listener. Each test builds its own activity. The filter test uses a small cursor
 * adapter and a polling helper that drives the main looper until results arrive.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ClipDescription;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.RemoteException;
import android.view.View;
import android.view.inputmethod.InputContentInfo;
import android.widget.Filter;
import android.widget.FrameLayout;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import com.cyvatix.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.button.MaterialButtonHelper;
import app.resources.ResourcesCompatHelper;
import app.search.SuggestionFilter;
import app.sheet.SheetAnimatorListener;
import app.sheet.SheetStateClickListener;
import app.theme.ThemeOverlayUtils;
import inputcontent.ViewCommitListener;

@RunWith(RobolectricTestRunner.class)
public class LibraryHelpersTest {

	/**
	 * setup runs the activity through create, start and resume, so views can be built on it with
	 * its theme.
	 */
	static Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void themeOverlayWrapsOnce() {
		Context context = activity();
		// With a zero style the context comes back unchanged.
		assertSame(context, ThemeOverlayUtils.wrapWithOverlay(context, null, 0, 0));
		Context wrapped = ThemeOverlayUtils.wrapWithOverlay(context, null, 0,
				R.style.Widget_MaterialComponents_BottomAppBar_Colored);
		assertEquals(R.style.ThemeOverlay_MaterialComponents_BottomAppBar_Primary,
				((ContextThemeWrapper) wrapped).getThemeResId());
		// A context already wrapped with the overlay is not wrapped a second time.
		assertSame(wrapped, ThemeOverlayUtils.wrapWithOverlay(wrapped, null, 0,
				R.style.Widget_MaterialComponents_BottomAppBar_Colored));
	}

	@Test
	public void colorStateListIsCached() {
		Context context = activity();
		ColorStateList first = ResourcesCompatHelper.loadColorStateList(context, R.color.abc_primary_text_material_dark);
		assertTrue(first.isStateful());
		// Getting the same instance on the second load shows the lookup came from the cache rather
		// than a fresh inflate.
		assertSame(first, ResourcesCompatHelper.loadColorStateList(context, R.color.abc_primary_text_material_dark));
		assertEquals(0x99000000, ResourcesCompatHelper.loadColorStateList(context, R.color.dimm_color).getDefaultColor());
		assertNotNull(ResourcesCompatHelper.loadDrawable(context, R.drawable.sun));
	}

	@Test
	public void buttonBackgroundLayersFollowTheShape() {
		// Only created, not resumed; the app theme is set before the button is built so the button
		// is made under it.
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		activity.setTheme(R.style.AppTheme);
		MaterialButton button = new MaterialButton(activity);
		MaterialButtonHelper helper = new MaterialButtonHelper(button,
				ShapeAppearanceModel.builder().setAllCornerSizes(4f).build());
		helper.strokeWidth = 3;
		button.setPadding(10, 10, 10, 10);
		helper.updatePadding(4, 6);
		assertTrue(button.getBackground() instanceof RippleDrawable);
		// The expected values are the existing padding plus the given insets: 10 + 4 = 14 on top
		// and 10 + 6 = 16 at the bottom.
		assertEquals(14, button.getPaddingTop());
		assertEquals(16, button.getPaddingBottom());
		MaterialShapeDrawable background = helper.getBackgroundShape();
		assertEquals(3f, background.getStrokeWidth(), 0f);
		ShapeAppearanceModel rounder = ShapeAppearanceModel.builder().setAllCornerSizes(20f).build();
		helper.updateShapeAppearance(rounder);
		// A new shape must reach both the background layer and the stroke layer, and the test
		// checks this by identity.
		assertSame(rounder, background.getShapeAppearanceModel());
		assertSame(rounder, helper.getStrokeShape().getShapeAppearanceModel());
	}

	@Test
	public void sheetListenersMoveTheBehaviour() {
		Activity activity = activity();
		activity.setTheme(R.style.AppTheme);
		BottomSheetBehavior<View> behavior = new BottomSheetBehavior<>(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.shapeAppearance, "@style/ShapeAppearance.MaterialComponents.LargeComponent").build());
		CoordinatorLayout parent = new CoordinatorLayout(activity);
		View sheet = new FrameLayout(activity);
		CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(200, 300);
		params.setBehavior(behavior);
		parent.addView(sheet, params);
		// The sheet is laid out in a 400 by 600 parent before its background is read as a
		// MaterialShapeDrawable.
		parent.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		parent.layout(0, 0, 400, 600);
		MaterialShapeDrawable background = (MaterialShapeDrawable) sheet.getBackground();
		// perform returns true and moves the behaviour to the expanded state the listener was
		// built with.
		assertTrue(new SheetStateClickListener(behavior, BottomSheetBehavior.STATE_EXPANDED).perform(sheet, null));
		assertEquals(BottomSheetBehavior.STATE_EXPANDED, behavior.getState());
		// Start and end are both 0.25, so the animated value is 0.25 whatever the play time, and
		// the listener should pass it to the background's interpolation.
		ValueAnimator animator = ValueAnimator.ofFloat(0.25f, 0.25f);
		animator.setCurrentPlayTime(0);
		new SheetAnimatorListener(behavior).onAnimationUpdate(animator);
		assertEquals(0.25f, background.getInterpolation(), 0f);
	}

	/**
	 * Suggestion source for the filter: it matches the names whose lower-cased form starts with
	 * the constraint and converts a row to its name column.
	 */
	static class Suggestions extends CursorAdapter implements SuggestionFilter.SuggestionSource {
		Suggestions(Context context) {
			super(context, null, 0);
		}

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "name"});
			String[] names = {"Mars", "Mercury", "Venus"};
			for (int i = 0; i < names.length; i++) {
				if (names[i].toLowerCase().startsWith(constraint.toString())) {
					cursor.addRow(new Object[] {i, names[i]});
				}
			}
			return cursor;
		}

		@Override
		public CharSequence convertToString(Cursor cursor) {
			return cursor.getString(1);
		}

		@Override
		public View newView(Context context, Cursor cursor, android.view.ViewGroup parent) {
			return new View(context);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
		}
	}

	/**
	 * Starts filtering and polls up to 250 times, 20 ms apart (about 5 seconds), idling the main
	 * looper so the published count can arrive. Returns -1 if it never does.
	 */
	static int filter(Filter filter, String constraint) throws InterruptedException {
		int[] count = {-1};
		filter.filter(constraint, n -> count[0] = n);
		for (int i = 0; i < 250 && count[0] < 0; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return count[0];
	}

	@Test
	public void filterQueriesAndPublishesToItsOwner() throws Exception {
		Suggestions owner = new Suggestions(activity());
		SuggestionFilter filter = new SuggestionFilter(owner);
		// "m" matches Mars and Mercury but not Venus, so the count is 2, and the owner's cursor
		// then holds those rows.
		assertEquals(2, filter(filter, "m"));
		assertEquals(2, owner.getCursor().getCount());
		owner.getCursor().moveToFirst();
		assertEquals("Mars", filter.convertResultToString(owner.getCursor()));
		// A null constraint yields all three names.
		assertEquals(3, filter(filter, null));
		assertEquals(3, owner.getCursor().getCount());
	}

	@Test
	public void commitListenerHandsContentToTheView() throws Exception {
		View view = new View(activity());
		List<ContentInfoCompat> received = new ArrayList<>();
		// The receive-content listener records each payload and returns null, meaning it consumed
		// all of it.
		ViewCompat.setOnReceiveContentListener(view, new String[] {"image/*"}, (v, content) -> {
			received.add(content);
			return null;
		});
		Uri uri = Uri.parse("content://com.example/image.png");
		InputContentInfoCompat info = new InputContentInfoCompat(uri,
				new ClipDescription("image", new String[] {"image/png"}), Uri.parse("https://example.com/"));
		ViewCommitListener listener = new ViewCommitListener(view);
		// The listener hands the content URI, the link URI and the input-method source on to the
		// view.
		assertTrue(listener.onCommitContent(info, 1, null));
		assertEquals(uri, received.get(0).getClip().getItemAt(0).getUri());
		assertEquals(Uri.parse("https://example.com/"), received.get(0).getLinkUri());
		assertEquals(ContentInfoCompat.SOURCE_INPUT_METHOD, received.get(0).getSource());
		// the permission request fails: nothing reaches the view
		Class<?> token = Class.forName("com.android.internal.inputmethod.IInputContentUriToken");
		InputContentInfo failing = (InputContentInfo) info.unwrap();
		// The token proxy throws RemoteException from every call, so asking for the URI permission
		// fails.
		InputContentInfo.class.getMethod("setUriToken", token).invoke(failing, Proxy.newProxyInstance(
				token.getClassLoader(), new Class<?>[] {token}, (proxy, method, args) -> {
					throw new RemoteException("revoked");
				}));
		// On that failure onCommitContent returns false and the view receives nothing more, so one
		// payload remains.
		assertFalse(listener.onCommitContent(InputContentInfoCompat.wrap(failing), 1, null));
		assertEquals(1, received.size());
	}
}
