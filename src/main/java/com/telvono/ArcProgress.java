package com.telvono;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The settings screen's battery gauge: an arc filled to its progress out of 100, with the number
 * inside.
 */
public class ArcProgress extends View {
	final static float ARC_ANGLE = 270f;
	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	final RectF arcBounds = new RectF();
	int progress;

	public ArcProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float strokeWidth = getWidth() / 12f;
		arcBounds.set(strokeWidth, strokeWidth, getWidth() - strokeWidth, getHeight() - strokeWidth);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		paint.setColor(Color.GRAY);
		canvas.drawArc(arcBounds, 135f, ARC_ANGLE, false, paint);
		// The overshooting animation can pass 100 for a moment; the arc stops full.
		paint.setColor(Color.GREEN);
		canvas.drawArc(arcBounds, 135f, ARC_ANGLE * Math.min(progress, 100) / 100f, false, paint);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		paint.setTextSize(getHeight() / 4f);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(progress + "%", getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
	}
}
