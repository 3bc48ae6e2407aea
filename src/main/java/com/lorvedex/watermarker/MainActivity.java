/*
 * Lets the user pick an image, tiles a diagonal text watermark across it and saves the result as a
 * JPEG in the device's DCIM folder. onActivityResult decodes the chosen image into oriMap and
 * clears markerMap. The toolbar buttons and the menu items, which the popup menu also routes into
 * onOptionsItemSelected, change font_size, inter_size or trans and then call mark(). mark()
 * rebuilds markerMap from oriMap through getMarkTextBitmap1 and shows it. save() needs both
 * bitmaps and runs either at once when write permission is held or after permission request 1 is
 * granted.
 */
package com.lorvedex.watermarker;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 	水印图片制作
 * 
 *	实现功能：
 *	1.打开图片
 *	2.制作模糊水印
 *	3.支持更改文字样式
 *	4.支持保存图片到系统相册
 */
public class MainActivity extends Activity implements
		android.view.View.OnClickListener, PopupMenu.OnMenuItemClickListener {

	private EditText edit;
	private PhotoView imageView;
	/**
	 * The decoded picked image; it stays untouched so each mark() starts again from a clean copy.
	 */
	private Bitmap oriMap;
	/**
	 * The watermarked copy; it is null until mark() succeeds, is reset when a new image is opened,
	 * and is null again if building it ran out of memory.
	 */
	private Bitmap markerMap;

	/**
	 * Text size in sp, kept at 2 or more by the shrink actions.
	 */
	private int font_size;
	/**
	 * Alpha of the watermark text, from 0 (invisible) to 255 (opaque); the "tb"/"tansbig" actions
	 * lower it, so they make the text fainter.
	 */
	private int trans;
	/**
	 * Gap between watermark texts in dp, kept at 2 or more; it is used both between columns and
	 * between rows.
	 */
	private int inter_size;

	private ImageButton bfb;
	private ImageButton bfs;
	private ImageButton bib;
	private ImageButton bis;
	private ImageButton btb;
	private ImageButton bts;
	private Button btMark;
	private Button btMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		edit = findViewById(R.id.editMarker);

		imageView = findViewById(R.id.imageView);

		bfb = findViewById(R.id.fb);
		bfs = findViewById(R.id.fs);
		bib = findViewById(R.id.ib);
		bis = findViewById(R.id.is);
		btb = findViewById(R.id.tb);
		bts = findViewById(R.id.ts);

		// Makes each button's background fully transparent so only its icon shows.
		bfb.getBackground().setAlpha(0);
		bfs.getBackground().setAlpha(0);
		bib.getBackground().setAlpha(0);
		bis.getBackground().setAlpha(0);
		btb.getBackground().setAlpha(0);
		bts.getBackground().setAlpha(0);

		btMark = findViewById(R.id.btmark);
		btMenu = findViewById(R.id.btmenu);

		bfb.setOnClickListener(this);
		bfs.setOnClickListener(this);
		bib.setOnClickListener(this);
		bis.setOnClickListener(this);
		btb.setOnClickListener(this);
		bts.setOnClickListener(this);
		btMark.setOnClickListener(this);
		btMenu.setOnClickListener(this);

		oriMap = null;
		markerMap = null;

		// Defaults: 18 sp text, 18 dp spacing and alpha 70, which draws faint black text.
		font_size = 18;
		inter_size = 18;
		trans = 70;

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * 保存处理过的图片
	 */
	void save() {

		// Both bitmaps are required, so a freshly opened image that has never been marked cannot
		// be saved.
		if ((oriMap != null) && (markerMap != null)) {

			String filename = "maker.jpg";
			String basedir;
			// For one device brand the file goes into DCIM/Camera; on all others it goes straight
			// into DCIM.
			if (Build.BRAND.equals("Xiaomi")) { // 小米手机
				basedir = Environment.getExternalStorageDirectory().getPath()
						+ "/DCIM/Camera/";
			} else {
				basedir = Environment.getExternalStorageDirectory().getPath()
						+ "/DCIM/";
			}

			String filepath = basedir + filename;

			File f = new File(filepath);
			// The file name is fixed, so each save replaces the previous one.
			if (f.exists()) {
				f.delete();
			}

			boolean saved = false;
			try {
				FileOutputStream out = new FileOutputStream(f);
				if (markerMap
						.compress(Bitmap.CompressFormat.JPEG, 90, out) == true) {
					out.flush();
					out.close();

					// Also inserts the written file into the media store so that it appears in the
					// gallery.
					MediaStore.Images.Media.insertImage(getContentResolver(),
							f.getAbsolutePath(), filepath, null);
					saved = true;

				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// The scan broadcast is sent even when saving failed.
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
					Uri.parse("file://" + filepath)));

			String pathstr = saved ? "保存成功，请到系统相册查看" : "保存失败";
			Toast toast = Toast.makeText(this, pathstr, 3);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();

		} else {

			String pathstr = "先打开图片加水印";
			Toast toast = Toast.makeText(this, pathstr, 3);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();

		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		// Code 1 matches the request made from the save menu action.
		if (requestCode == 1) { // 权限
			// 请求被中断时结果数组为空，按未授权处理
			boolean status = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
			if (status == false) { // false 没有权限
				String pathstr = "没有存储权限，无法保存水印图片.";
				Toast toast = Toast.makeText(this, pathstr, 3);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else { // true有权限
				save();
			}
		}
	}

	//
	// ITEM
	//
	// 1.open 打开图片。
	// 2.Save 保存图片。
	// 3.Mark 生成水印
	// 4.Character (文字选项)
	// 4.1 Font Size 变大，变小。
	// 4.2 Font Interla 变大，变小
	// 4.3 Transparency 变大，变小
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent intent;
		switch (item.getItemId()) {
		case R.id.open:
			intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			// onActivityResult ignores the request code and handles any successful result as a
			// picked image.
			startActivityForResult(intent, 1);
			break;
		case R.id.save:
			String[] PERMISSIONS = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
			int permission = ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// Without permission the request is asynchronous, and saving continues in
			// onRequestPermissionsResult once it is granted.
			if (permission != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
			} else { // 有权限
				save();
			}
			break;
		case R.id.mark:
			mark();
			break;
		case R.id.fontbig:
			// Sizes change only once an image is loaded, but the clamps below always run; for
			// example, from font_size 4 two shrinks give 2 and then 0, which is clamped back to 2.
			if (oriMap != null)
				font_size += 2;
			mark();
			break;
		case R.id.fontsmall:
			if (oriMap != null)
				font_size -= 2;
			if (font_size <= 2)
				font_size = 2;
			mark();
			break;
		case R.id.interbig:
			if (oriMap != null)
				inter_size += 2;
			mark();
			break;
		case R.id.intersmall:
			if (oriMap != null)
				inter_size -= 2;
			if (inter_size <= 2)
				inter_size = 2;
			mark();
			break;
		case R.id.tansbig:
			// Each step moves alpha by 10; starting from 70, seven presses reach 0.
			if (oriMap != null)
				trans -= 10;
			if (trans <= 0)
				trans = 0;
			mark();
			break;
		case R.id.tanssmall:
			if (oriMap != null)
				trans += 10;
			if (trans >= 255)
				trans = 255;
			mark();
			break;
		case R.id.about:
			Intent intentAbout = new Intent(this, AboutActivity.class);
			this.startActivity(intentAbout);
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * 加水印
	 */
	private void mark() {
		if (oriMap == null) {
			String pathstr = "请先点击右上方菜单打开图片.";
			Toast toast = Toast.makeText(this, pathstr, 3);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			// The image's own dimensions are passed so the watermark is cropped back to that size.
			markerMap = this.getMarkTextBitmap1(this, oriMap, edit.getText()
					.toString(), oriMap.getWidth(), oriMap.getHeight());
			// A null result (out of memory) falls back to showing the unmarked image.
			imageView.setImageBitmap(markerMap != null ? markerMap : oriMap);
		}
	}

	/**
	 * 打开图片
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {

			Uri fileuri = data.getData();

			ContentResolver cr = this.getContentResolver();
			Bitmap bm;
			try {
				InputStream in = cr.openInputStream(fileuri);
				// decodeStream returns null for data it cannot decode, which leaves oriMap null,
				// so mark() will ask for an image again.
				bm = BitmapFactory.decodeStream(in);
				in.close();

				oriMap = bm;
				markerMap = null;
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setImageBitmap(oriMap);

			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 生成图片此前，先计算一下文字的大小，然后再计算一下图片的大小，总是能覆盖图片的
	 */
	private Bitmap getMarkTextBitmap1(Context gContext, Bitmap ori,
			String gText, int width, int height) {
		// Font size is in sp and the spacing in dp. Both are converted to pixels for the current
		// display.
		// get pixels
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
				font_size, gContext.getResources().getDisplayMetrics());
		// Spacing is converted from dp to pixels for the current screen density.
		float inter = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				inter_size, gContext.getResources().getDisplayMetrics());

		// :计算大小
		int sideLength;
		if (width > height) {
			// The canvas is a square whose side is the diagonal of a square built on the longer
			// image side, so the text grid still covers the image after being rotated by 45°; for
			// 1000x600 the side is sqrt(2,000,000), about 1414.
			sideLength = (int) (Math.sqrt(2 * width * width));
		} else {
			sideLength = (int) (Math.sqrt(2 * height * height));
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Rect rect = new Rect();
		paint.setTextSize(textSize);// 字体大小
		paint.getTextBounds(gText, 0, gText.length(), rect);// 得到文字的宽带、高度
		int strwid = rect.width();
		int strhei = rect.height();

		Bitmap markBitmap = null;
		try {
			markBitmap = Bitmap
					.createBitmap(sideLength, sideLength, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(markBitmap);

			// 将原图水平居中画到水印图上
			canvas.drawBitmap(ori, (sideLength - width) / 2, 0, paint);

			canvas.drawColor(Color.TRANSPARENT);// 设置画布背景为透明
			paint.setColor(Color.BLACK); // //////////////////////字体颜色
			paint.setAlpha(trans); // //////////////////////透明度
			paint.setDither(true);
			paint.setFilterBitmap(true);
			if (width > height) {
				// Moves the origin so the rotated grid starts outside the image area; for 1000x600
				// the shift is (-414 - inter, 414 + inter).
				canvas.translate(width - sideLength - inter, sideLength - width
						+ inter);
			} else {
				canvas.translate(height - sideLength - inter, sideLength
						- height + inter);
			}
			canvas.rotate(-45);// 旋转45度，文字斜向排列
			int offset_x = 0;
			int offset_y = 0;

			int count = 0;
			// Columns advance by text width plus spacing and rows by text height plus spacing;
			// each odd row is shifted right by half a text width, giving a staggered pattern.
			for (int i = 0; i <= sideLength; i = (int) (i + strwid + inter)) {
				count = 0;
				for (int j = 0; j <= sideLength; j = (int) (j + inter + strhei)) {
					if (count % 2 == 0) {
						canvas.drawText(gText, i, j, paint);// 设置起点位置
					} else {
						offset_x = strwid / 2;
						offset_y = 0;
						canvas.drawText(gText, i + offset_x, j + offset_y, paint);// 奇数行错开半个文字宽度
					}
					count++;
				}
			}

			canvas.save(Canvas.ALL_SAVE_FLAG);
		} catch (OutOfMemoryError e) {
			if ((null != markBitmap) && (!markBitmap.isRecycled())) {
				markBitmap.recycle();
				markBitmap = null;
			}
			return null;
		}
		// Crops back at the same offset the image was drawn at, so the output matches the original
		// size and text outside it is discarded.
		return Bitmap.createBitmap(markBitmap, (sideLength - width) / 2, 0,
				width, height, null, false);
	}

	@Override
	public void onClick(View v) {
		// The toolbar buttons repeat the menu's size and alpha actions, with the same guards and
		// clamps.
		switch (v.getId()) {
		case R.id.fb:
			if (oriMap != null)
				font_size += 2;
			mark();
			break;
		case R.id.fs:
			if (oriMap != null)
				font_size -= 2;
			if (font_size <= 2)
				font_size = 2;
			mark();
			break;
		case R.id.ib:
			if (oriMap != null)
				inter_size += 2;
			mark();
			break;
		case R.id.is:
			if (oriMap != null)
				inter_size -= 2;
			if (inter_size <= 2)
				inter_size = 2;
			mark();
			break;
		case R.id.tb:
			if (oriMap != null)
				trans -= 10;
			if (trans <= 0)
				trans = 0;
			mark();
			break;
		case R.id.ts:
			if (oriMap != null)
				trans += 10;
			if (trans >= 255)
				trans = 255;
			mark();

			break;
		case R.id.btmark:
			mark();
			break;
		case R.id.btmenu:
			// The popup uses the same menu resource as the options menu, so its choices run
			// through onOptionsItemSelected.
			PopupMenu popup = new PopupMenu(this, v);
			MenuInflater inflater = popup.getMenuInflater();
			inflater.inflate(R.menu.main, popup.getMenu());
			popup.setOnMenuItemClickListener(this);
			popup.show();

			break;
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		return onOptionsItemSelected(item);
	}

}
