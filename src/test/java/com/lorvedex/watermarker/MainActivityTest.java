/*
 * Robolectric tests that drive MainActivity the way a user does and check what it shows and saves.
 * Every test works on the shared activity field, and the helpers must run in order: pick opens a
 * picture through the open item's result, mark types "Mark" and presses the mark button, and shown
 * reads the bitmap back from the PhotoView. The test pictures are plain white PNGs, so ink
 * measures only what the mark adds. The save tests read the written file, the toasts, the
 * content-resolver inserts and the broadcasts from Robolectric's shadows.
 */
package com.lorvedex.watermarker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * These are all the items that both the options menu and the button's popup must hold, as
	 * checked by assertHoldsAllItems.
	 */
	private static final int[] MENU_ITEMS = { R.id.open, R.id.save, R.id.subOp, R.id.mark,
			R.id.fontbig, R.id.fontsmall, R.id.interbig, R.id.intersmall, R.id.tansbig,
			R.id.tanssmall, R.id.about };
	/**
	 * This toast is expected whenever a control is used before any picture is shown.
	 */
	private static final String PROMPT = "请先点击右上方菜单打开图片.";
	/**
	 * This toast is expected when the write permission comes back denied, or with an empty result.
	 */
	private static final String NO_PERMISSION = "没有存储权限，无法保存水印图片.";

	private MainActivity activity;
	/**
	 * This is the DCIM folder under Robolectric's external storage, where save is expected to
	 * write maker.jpg.
	 */
	private File dcim;

	@Before
	public void setUp() {
		// The folder is created before the activity is built, so a save in any test has somewhere
		// to write.
		dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
		dcim.mkdirs();
		// setup() runs the activity through create, start and resume, so its views exist when each
		// test begins.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void startShowsControlsAndMenu() {
		assertTrue(activity.findViewById(R.id.editMarker) instanceof EditText);
		assertTrue(activity.findViewById(R.id.btmark) instanceof Button);
		assertTrue(activity.findViewById(R.id.btmenu) instanceof Button);
		for (int id : new int[] { R.id.fb, R.id.fs, R.id.ib, R.id.is, R.id.tb, R.id.ts }) {
			assertTrue(activity.findViewById(id) instanceof ImageButton);
		}
		assertTrue(activity.findViewById(R.id.imageView) instanceof PhotoView);
		// A PopupMenu supplies an empty Menu to inflate into, because onCreateOptionsMenu needs a
		// real Menu instance.
		Menu menu = new PopupMenu(activity, activity.findViewById(R.id.btmenu)).getMenu();
		activity.onCreateOptionsMenu(menu);
		assertHoldsAllItems(menu);
	}

	@Test
	public void openShowsThePickedPicture() throws IOException {
		pick(picture(200, 120));
		assertEquals(200, shown().getWidth());
		assertEquals(120, shown().getHeight());
	}

	@Test
	public void markDrawsTheTextOverThePicture() throws IOException {
		pick(picture(200, 120));
		mark();
		assertEquals(200, shown().getWidth());
		assertEquals(120, shown().getHeight());
		// The loops split 200x120 into four 100x60 quarters, at x 0 and 100 and y 0 and 60, and
		// each quarter must hold ink, so the mark has to reach every part of the picture, not just
		// one spot.
		for (int x = 0; x < 200; x += 100) {
			for (int y = 0; y < 120; y += 60) {
				assertTrue(ink(Bitmap.createBitmap(shown(), x, y, 100, 60)) > 0);
			}
		}
	}

	@Test
	public void eachStyleControlChangesTheMarkItsWay() throws IOException {
		pick(picture(300, 300));
		mark();
		// +1: more ink after the step, -1: less.
		int[][] steps = { { R.id.fb, 1 }, { R.id.fontbig, 1 }, { R.id.fs, -1 }, { R.id.fontsmall, -1 },
				{ R.id.ib, -1 }, { R.id.interbig, -1 }, { R.id.is, 1 }, { R.id.intersmall, 1 },
				{ R.id.tb, -1 }, { R.id.tansbig, -1 }, { R.id.ts, 1 }, { R.id.tanssmall, 1 } };
		// The steps run one after another on the same mark, so each step starts from the values
		// the step before it left.
		for (int[] step : steps) {
			long before = ink(shown());
			press(step[0], 1);
			// The entry name, such as "fb", names the failing control. Long.signum turns the
			// change into -1, 0 or 1, so a press that changes nothing fails whichever direction is
			// expected.
			assertEquals(activity.getResources().getResourceEntryName(step[0]), step[1],
					Long.signum(ink(shown()) - before));
		}
	}

	@Test
	public void withoutPictureEveryControlPromptsAndKeepsTheValues() throws IOException {
		for (int id : new int[] { R.id.btmark, R.id.mark, R.id.fb, R.id.fontbig, R.id.fs,
				R.id.fontsmall, R.id.ib, R.id.interbig, R.id.is, R.id.intersmall, R.id.tb,
				R.id.tansbig, R.id.ts, R.id.tanssmall }) {
			// Resetting first means a press that shows no toast reads as null, not as the prompt
			// left by the press before it.
			ShadowToast.reset();
			press(id, 1);
			assertEquals(PROMPT, ShadowToast.getTextOfLatestToast());
		}
		File picture = picture(200, 120);
		pick(picture);
		mark();
		Bitmap marked = shown();

		// A fresh activity starts from the default values. The same picture and text must then
		// give identical pixels, which proves that the presses made without a picture changed
		// nothing.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		pick(picture);
		mark();
		assertTrue(marked.sameAs(shown()));
	}

	@Test
	public void fontSizeSpacingAndTransparencyStayInTheirBounds() throws IOException {
		File picture = picture(300, 300);
		// The two rows list the image buttons and the matching menu items in the same order:
		// smaller font, bigger font, more transparent, less transparent, tighter spacing, wider
		// spacing.
		for (int[] c : new int[][] { { R.id.fs, R.id.fb, R.id.tb, R.id.ts, R.id.is, R.id.ib },
				{ R.id.fontsmall, R.id.fontbig, R.id.tansbig, R.id.tanssmall, R.id.intersmall, R.id.interbig } }) {
			// Each row gets a fresh activity, so the menu row starts from the defaults and not
			// from the bounds the button row reached.
			activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			pick(picture);
			mark();
			// Font size 18 down to its floor of 2, alpha 70 down to 0, then 10 up to 255, spacing 18
			// down to 2: one step past the bound and back must draw as the step back from it did.
			for (int[] bound : new int[][] { { c[0], 8, c[1] }, { c[2], 7, c[3] }, { c[3], 25, c[2] },
					{ c[4], 8, c[5] } }) {
				// For the font row: fs eight times reaches the floor, and fb once steps back up.
				// Then fs twice goes down to the floor and stays there, and fb once steps back up
				// again. If the floor were not held, the second round would end one step lower and
				// differ from back.
				press(bound[0], bound[1]);
				press(bound[2], 1);
				Bitmap back = shown();
				press(bound[0], 2);
				press(bound[2], 1);
				assertTrue(back.sameAs(shown()));
			}
		}
	}

	@Test
	public void aFileThatIsNoPictureLeavesNothingToMark() throws IOException {
		File text = File.createTempFile("notes", ".txt");
		try (FileOutputStream out = new FileOutputStream(text)) {
			out.write("no picture".getBytes("UTF-8"));
		}
		// The picked file decodes to no picture, so the view holds no drawable and shown gives
		// null.
		pick(text);
		assertNull(shown());
		mark();
		assertEquals(PROMPT, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void saveWritesTheMarkedPictureToTheGallery() throws IOException {
		pick(picture(200, 120));
		mark();
		// Granting the permission up front lets save write straight away instead of asking for it.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(activity).clickMenuItem(R.id.save);

		File saved = new File(dcim, "maker.jpg");
		// The file must decode at the picked picture's 200x120 size.
		Bitmap jpeg = BitmapFactory.decodeStream(new FileInputStream(saved));
		assertEquals(200, jpeg.getWidth());
		assertEquals(120, jpeg.getHeight());
		assertEquals("保存成功，请到系统相册查看", ShadowToast.getTextOfLatestToast());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri());
		// The first broadcast is the media scan for this save, pointing at the written file.
		Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.parse("file://" + saved.getPath()), scan.getData());

		// With this brand, save fails while DCIM/Camera is missing and writes maker.jpg there once
		// the folder exists.
		ShadowBuild.setBrand("Xiaomi");
		shadowOf(activity).clickMenuItem(R.id.save);
		assertEquals("保存失败", ShadowToast.getTextOfLatestToast());
		File camera = new File(dcim, "Camera");
		camera.mkdirs();
		shadowOf(activity).clickMenuItem(R.id.save);
		assertTrue(new File(camera, "maker.jpg").exists());
	}

	@Test
	public void saveAsksForThePermissionAndNeedsAMarkedPicture() throws IOException {
		pick(picture(200, 120));
		// The permission is not granted here, so save asks for it with request code 1 instead of
		// writing.
		shadowOf(activity).clickMenuItem(R.id.save);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(1, request.requestCode);
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				request.requestedPermissions);
		int[] granted = { PackageManager.PERMISSION_GRANTED };
		// The permission is granted, but no mark has been drawn yet, so nothing is saved and the
		// "mark first" toast appears.
		activity.onRequestPermissionsResult(1, request.requestedPermissions, granted);
		assertEquals("先打开图片加水印", ShadowToast.getTextOfLatestToast());

		mark();
		activity.onRequestPermissionsResult(1, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals(NO_PERMISSION, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// An empty result, as when the request is cancelled, must also count as no permission. The
		// reset above ensures this toast came from this call.
		activity.onRequestPermissionsResult(1, new String[0], new int[0]);
		assertEquals(NO_PERMISSION, ShadowToast.getTextOfLatestToast());
		File saved = new File(dcim, "maker.jpg");
		assertFalse(saved.exists());

		// The same grant after a mark writes the file, so the grant result itself triggers the
		// save.
		activity.onRequestPermissionsResult(1, request.requestedPermissions, granted);
		assertTrue(saved.exists());
		// Opening a new picture discards the mark, so the next grant falls back to the "mark
		// first" toast.
		pick(picture(100, 100));
		activity.onRequestPermissionsResult(1, request.requestedPermissions, granted);
		assertEquals("先打开图片加水印", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void popupHoldsTheMenuAndActsOnItsItems() throws IOException {
		activity.findViewById(R.id.btmenu).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		assertHoldsAllItems(popup.getMenu());
		pick(picture(200, 120));
		((EditText) activity.findViewById(R.id.editMarker)).setText("Mark");
		// The popup's own click listener must draw the mark, just as the button does.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.mark));
		assertTrue(ink(shown()) > 0);
	}

	@Test
	public void aboutOpensFromTheMenuAndOkSendsTheTaskBack() {
		shadowOf(activity).clickMenuItem(R.id.about);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());

		// The about screen is built from the very intent that the menu started.
		Activity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		assertEquals(about.getString(R.string.app_ver), text(about, R.id.textView1));
		assertEquals(about.getString(R.string.about_string), text(about, R.id.aboutText));
		assertEquals(about.getString(R.string.email), text(about, R.id.textEmail));
		assertNotNull(about.findViewById(R.id.aboutImageView));
		about.findViewById(R.id.aboutOK).performClick();
		// Pressing OK moves the task to the back and does not just finish the about screen.
		assertTrue(shadowOf(about).isTaskMovedToBack());
	}

	/**
	 * This checks presence only. The order of the items and any extra items are not checked.
	 */
	private static void assertHoldsAllItems(Menu menu) {
		for (int id : MENU_ITEMS) {
			assertNotNull(menu.findItem(id));
		}
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Picks the file as the answer to the open item's ACTION_GET_CONTENT. */
	private void pick(File file) {
		shadowOf(activity).clickMenuItem(R.id.open);
		Intent request = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
		assertEquals("image/*", request.getType());
		// The file URI returned as the result's data is what the activity is expected to load and
		// show.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	private void mark() {
		((EditText) activity.findViewById(R.id.editMarker)).setText("Mark");
		activity.findViewById(R.id.btmark).performClick();
	}

	/** Clicks the view with this id, or else the menu item. */
	private void press(int id, int times) {
		for (int i = 0; i < times; i++) {
			// Menu ids have no view, so findViewById gives null for them and the press goes to the
			// menu item instead.
			if (activity.findViewById(id) != null) {
				activity.findViewById(id).performClick();
			} else {
				shadowOf(activity).clickMenuItem(id);
			}
		}
	}

	private Bitmap shown() {
		PhotoView view = activity.findViewById(R.id.imageView);
		// The result is null when nothing has been set. The cast assumes the activity always sets
		// a BitmapDrawable.
		return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	/** How much darker than white the picture is, summed over its pixels. */
	private static long ink(Bitmap bitmap) {
		long sum = 0;
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				// Only the red channel is read: white adds 0 and black adds 255. This works
				// because the pictures start white.
				sum += 255 - Color.red(bitmap.getPixel(x, y));
			}
		}
		return sum;
	}

	private static File picture(int width, int height) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// An all-white picture makes ink zero before marking, so any ink afterwards comes from the
		// mark.
		bitmap.eraseColor(Color.WHITE);
		// Temp files give each call a new path, so several pictures in one test never collide.
		File file = File.createTempFile("picture", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
