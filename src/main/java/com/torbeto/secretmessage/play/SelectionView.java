package com.torbeto.secretmessage.play;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.torbeto.secretmessage.R;

/**
 * Draws the highlight for a word as a tinted strip of tiles running from one grid square to
 * another. Drawing may swap first and last so that first is the left or top end.
 */
public class SelectionView extends View {

	GridSquare first;
	GridSquare last;

	/* draw */
	int selectionColor;
	Paint colorPaint;

	/**
	 * Shared by every instance and loaded once. A null top means none are loaded yet, so top must
	 * keep being assigned in the same block as the others.
	 */
	static BitmapDrawable top = null;
	static BitmapDrawable midVertical;
	static BitmapDrawable bottom;
	static BitmapDrawable left;
	static BitmapDrawable midHorizontal;
	static BitmapDrawable right;
	static BitmapDrawable diagonalLeft;
	static BitmapDrawable diagonalMid;
	static BitmapDrawable diagonalRight;

	/**
	 * Constructs a Selection View
	 * 
	 * @param context
	 *            - The application's context
	 * @param first_
	 *            - The first grid square in the selection.
	 * @param last_
	 *            - The last grid square in the selection.
	 * @param color
	 *            - The selection color.
	 */
	public SelectionView(Context context, GridSquare first_, GridSquare last_, int color) {
		super(context);
		first = first_;
		last = last_;
		colorPaint = new Paint();
		// Multiplies each tile channel by the color and adds nothing. A white tile therefore comes
		// out in exactly the selection color.
		colorPaint.setColorFilter(new LightingColorFilter(color, 0));
		// The drawables are shared, so each draw sets the bounds just before drawing rather than
		// relying on bounds left from an earlier call.
		if (top == null) {
			top = (BitmapDrawable) getResources().getDrawable(R.drawable.word_selection_tile_top);
			midVertical = (BitmapDrawable) getResources().getDrawable(R.drawable.word_selection_tile_middle_vertical);
			bottom = (BitmapDrawable) getResources().getDrawable(R.drawable.word_selection_tile_bottom);

			left = (BitmapDrawable) getResources().getDrawable(R.drawable.word_selection_tile_left);
			midHorizontal = (BitmapDrawable) getResources().getDrawable(R.drawable.word_selection_tile_middle);
			right = (BitmapDrawable) getResources().getDrawable(R.drawable.word_selection_tile_right);

			diagonalLeft = (BitmapDrawable) getResources().getDrawable(R.drawable.word_selection_tile_left_diagonal);
			diagonalMid = (BitmapDrawable) getResources().getDrawable(R.drawable.word_selection_tile_middle_diagonal);
			diagonalRight = (BitmapDrawable) getResources().getDrawable(R.drawable.word_selection_tile_right_diagonal);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (isInEditMode()) {

			super.onDraw(canvas);
		} else {

			/* Sort first and last so first is left or top. */
			if (first.getXPos() > last.getXPos()) {
				GridSquare temp = first;
				first = last;
				last = temp;
			}

			// The equal-X check comes first, so a single-square selection counts as vertical.
			if (first.getXPos() == last.getXPos()) {
				drawVertical(canvas);
			} else if (first.getYPos() == last.getYPos()) {
				drawHorizontal(canvas);
			} else {
				// Once first is the leftmost square, a larger first Y means the word rises to the
				// right, because screen Y grows downward.
				if (first.getYPos() > last.getYPos()) {
					drawDiagonalUp(canvas);
				} else {
					drawDiagonalDown(canvas);
				}

			}
		}
	}

	private void drawVertical(Canvas canvas) {

		/* Sort so first is top. */
		if (first.getYPos() > last.getYPos()) {
			GridSquare temp = first;
			first = last;
			last = temp;
		}
		int s = (int) first.getSize();
		// The strip covers one cap square above first and one below last. With s=40, first at 80
		// and last at 200, height is 200+120-80=240, which is six tiles.
		int height = (int) (last.getYPos() + (s * 3) - first.getYPos());
		int x = (int) first.getXPos();
		int width = (int) (first.getXPos() + s) - x;
		int y = (int) first.getYPos() - s;

		// Rounding up lets a partial tile fill any remainder. With the numbers above, (240-80)/40
		// gives 4 middle tiles.
		int numMidSections = (int) Math.ceil(((float) (height - s * 2)) / s);
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);

		/* Top. */
		top.setBounds(0, 0, width, s);
		top.draw(c);

		/* Middle. */
		for (int i = 0; i < numMidSections; i++) {
			// These locals hide the static drawables for the loop only. After the loop, the names
			// refer to the drawables again.
			int top = s + (s * i);
			int bottom = top + s;
			// Clamps the last middle tile so it never overlaps the bottom cap.
			if (bottom > height - s)
				bottom = height - s;
			midVertical.setBounds(0, top, width, bottom);
			midVertical.draw(c);
		}

		/* Bottom. */
		bottom.setBounds(0, height - s, width, height);
		bottom.draw(c);

		// Placed one square above first so the top cap falls outside the selected squares.
		canvas.drawBitmap(b, x, y, colorPaint);
	}

	private void drawHorizontal(Canvas canvas) {

		int s = (int) first.getSize();
		// The horizontal case mirrors the vertical one: a cap square past each end, and x starts
		// one square left of first.
		int width = (int) (last.getXPos() + (s * 3) - first.getXPos());
		int y = (int) first.getYPos();
		int height = (int) (first.getYPos() + s) - y;
		int x = (int) first.getXPos() - s;

		int numMidSections = (int) Math.ceil(((float) (width - s * 2)) / s);
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);

		/* left. */
		left.setBounds(0, 0, s, height);
		left.draw(c);

		/* Middle. */
		for (int i = 0; i < numMidSections; i++) {
			int left = s + (s * i);
			int right = left + s;
			if (right > width - s)
				right = width - s;
			midHorizontal.setBounds(left, 0, right, height);
			midHorizontal.draw(c);
		}

		/* right. */
		right.setBounds(width - s, 0, width, height);
		right.draw(c);

		canvas.drawBitmap(b, x, y, colorPaint);
	}

	private void drawDiagonalDown(Canvas canvas) {

		/*
		 * The diagonal selection is being drawn on a square bitmap with a
		 * dimensions of the Pythagorean Theorem for cath of one of the grid
		 * squares to accommodate any angle. The bitmap is then rotated and
		 * positioned into place in the canvas.
		 */

		int s = (int) first.getSize();

		/* The size of the bitmap that is used to accommodate the rotation. */
		int bitmapWidth = (int) (last.getXPos() + (s * 3) - first.getXPos());

		/* The size of a single grid square pre-rotation. */
		int sq = (int) (s * 1.41421356237);
		int sqPost = bitmapWidth;

		/* The height of the selection. */
		int height = (int) (first.getYPos() + s) - (int) first.getYPos();

		/* The diagonal bitmap before the translation to canvas. */
		Bitmap b = getDiagonalBitmapPreRotation();
		Bitmap bitmapRotated = Bitmap.createBitmap(sqPost, sqPost, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmapRotated);

		/* Draw the bitmap rotated in the correct position. */
		Matrix matrix = new Matrix();
		// The rotation is set first and the translation added after it, so the shift is applied in
		// rotated canvas space. Swapping the two calls moves the strip.
		matrix.setRotate(45.0f, sq * 1.5f, height / 2);
		matrix.postTranslate(-s * 0.5f, s * 0.5f);
		c.drawBitmap(b, matrix, null);

		/* Translation values. */
		int x = (int) first.getXPos() - s;
		// Raised by the extra height that a diagonal tile has over a plain square.
		int y = (int) first.getYPos() - (sq - s);

		/* Draw bitmap on screen. */
		canvas.drawBitmap(bitmapRotated, x, y, colorPaint);
	}

	private void drawDiagonalUp(Canvas canvas) {

		/*
		 * The diagonal selection is being drawn on a square bitmap with a
		 * dimensions of the Pythagorean Theorem for cath of one of the grid
		 * squares to accommodate any angle. The bitmap is then rotated and
		 * positioned into place in the canvas.
		 */

		int s = (int) first.getSize();

		/* The size of the bitmap that is used to accommodate the rotation. */
		int bitmapWidth = (int) (last.getXPos() + (s * 3) - first.getXPos());

		/* The size of a single grid square. */
		int sq = (int) (s * 1.41421356237);

		/* The length of the selection before rotation. */
		int sqPost = (int) (bitmapWidth * 1.41421356237);

		/* The height of the selection. */
		int height = (int) (first.getYPos() + s) - (int) first.getYPos();

		/* The diagonal bitmap before the translation to canvas. */
		Bitmap b = getDiagonalBitmapPreRotation();
		Bitmap bitmapRotated = Bitmap.createBitmap(bitmapWidth, bitmapWidth, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmapRotated);

		/* Draw the bitmap rotated in the correct position. */
		Matrix matrix = new Matrix();
		matrix.setRotate(-45.0f, sqPost - sq * 1.5f, height / 2);
		// Shifts left by however much the unrotated strip is longer than the square bitmap, so the
		// strip's far end lands inside it.
		matrix.postTranslate(s * 0.5f - (sqPost - bitmapWidth), s * 0.5f);
		c.drawBitmap(b, matrix, null);

		/* Translation values. */
		int x = (int) first.getXPos() - s;
		// For an upward diagonal, last is the topmost square, so the placement uses its Y.
		float y = last.getYPos() - (sq - s);

		/* Draw bitmap on screen. */
		canvas.drawBitmap(bitmapRotated, x, y, colorPaint);
	}

	private Bitmap getDiagonalBitmapPreRotation() {
		/*
		 * Builds the unrotated selection strip that the diagonal draws
		 * rotate into place.
		 */
		int s = (int) first.getSize();

		/* The length of the selection, scaled for the diagonal. */
		int bitmapWidth = (int) (last.getXPos() + (s * 3) - first.getXPos());

		/* The size of a single grid square. */
		int sq = (int) (s * 1.41421356237);
		// The span is stretched by about √2 so it still covers the squares after a 45° turn. With
		// s=40 and last 80 to the right of first, 200 becomes 282. That gives ceil((282-112)/56)=4
		// middle tiles, with the last one clamped.
		bitmapWidth = (int) (bitmapWidth * 1.41421356237);

		int height = (int) (first.getYPos() + s) - (int) first.getYPos();

		int numMidSections = (int) Math.ceil(((float) (bitmapWidth - sq * 2)) / sq);
		// Height equals one square, s.
		Bitmap b = Bitmap.createBitmap(bitmapWidth, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);

		/* left. */
		diagonalLeft.setBounds(0, 0, sq, height);
		diagonalLeft.draw(c);

		/* Middle. */
		for (int i = 0; i < numMidSections; i++) {
			int left = sq + (sq * i);
			int right = left + sq;
			if (right > bitmapWidth - sq)
				right = bitmapWidth - sq;
			diagonalMid.setBounds(left, 0, right, height);
			diagonalMid.draw(c);
		}

		/* right. */
		diagonalRight.setBounds(bitmapWidth - sq, 0, bitmapWidth, height);
		diagonalRight.draw(c);

		return b;
	}
}
