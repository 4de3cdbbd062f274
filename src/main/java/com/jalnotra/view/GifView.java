package com.jalnotra.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.View;

import com.jalnotra.utils.AdUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows a picture stream: an animated GIF plays, a still picture stands. The picture is drawn
 * at the scale size in the top left corner of the show size, or with ScaleType.COVER scaled to
 * cover the show size, centred.
 */
public class GifView extends View {
	public enum ScaleType {
		COVER
	}

	private Movie movie = null;
	private Bitmap bitmap = null;
	private ScaleType scaleType = null;
	private int showWidth = 0;
	private int showHeight = 0;
	private int scaleWidth = 0;
	private int scaleHeight = 0;
	private long startTime = 0;

	public GifView(Context context) {
		super(context);
	}

	public void setScaleType(ScaleType scaleType) {
		this.scaleType = scaleType;
	}

	/** The size of the view. */
	public void setShowSize(int width, int height) {
		showWidth = width;
		showHeight = height;
	}

	/** The size the picture is drawn at, without ScaleType.COVER. */
	public void setScaleSize(int width, int height) {
		scaleWidth = width;
		scaleHeight = height;
	}

	/** Reads the whole stream and closes it. */
	public void setStream(InputStream is) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			AdUtils.copy(is, out);
			byte[] data = out.toByteArray();
			movie = Movie.decodeByteArray(data, 0, data.length);
			if (movie != null && movie.duration() <= 0) {
				movie = null;
			}
			bitmap = movie == null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null;
			startTime = SystemClock.uptimeMillis();
		} catch (IOException e) {
			e.printStackTrace();
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(showWidth, widthMeasureSpec), resolveSize(showHeight, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = movie != null ? movie.width() : bitmap != null ? bitmap.getWidth() : 0;
		int height = movie != null ? movie.height() : bitmap != null ? bitmap.getHeight() : 0;
		if (width <= 0 || height <= 0) {
			return;
		}
		canvas.save();
		if (scaleType == ScaleType.COVER) {
			float scale = Math.max((float) getWidth() / width, (float) getHeight() / height);
			canvas.translate((getWidth() - width * scale) / 2, (getHeight() - height * scale) / 2);
			canvas.scale(scale, scale);
		} else {
			canvas.scale((float) scaleWidth / width, (float) scaleHeight / height);
		}
		if (movie != null) {
			movie.setTime((int) ((SystemClock.uptimeMillis() - startTime) % movie.duration()));
			movie.draw(canvas, 0, 0);
			invalidate();
		} else {
			canvas.drawBitmap(bitmap, 0, 0, null);
		}
		canvas.restore();
	}
}
