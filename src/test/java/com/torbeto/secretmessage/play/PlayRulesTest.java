/*
 * Checks the word search's rules on single-player messages, which need no server. Each grid comes
 * from PlayJobsTest.play. step verifies that a placed word lies in a straight run of squares
 * spelling it and returns that run's direction, so tests can collect the directions used. The
 * rules covered are shaped grids, grid growth, the directions each difficulty allows, which drags
 * count as finding a word, multi-touch, and how the text is masked and revealed.
 */
package com.torbeto.secretmessage.play;

import static com.torbeto.secretmessage.play.PlayJobsTest.drag;
import static com.torbeto.secretmessage.play.PlayJobsTest.play;
import static com.torbeto.secretmessage.play.PlayJobsTest.squaresOf;
import static com.torbeto.secretmessage.play.PlayJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.torbeto.secretmessage.AppTestBase;
import com.torbeto.secretmessage.R;
import com.torbeto.secretmessage.models.GridReference;
import com.torbeto.secretmessage.models.Message;
import com.torbeto.secretmessage.models.ShapeFactory;
import com.torbeto.secretmessage.models.ShapeType;
import com.torbeto.secretmessage.models.Word;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The word search's rules: grid shape and size, word placement, selection, and the text's masking. */
public class PlayRulesTest extends AppTestBase {

	/**
	 * Marked single-player, so play takes its JSON straight from toJSON and the server plays no
	 * part.
	 */
	private static Message message(String text, double difficulty, ShapeType shape) {
		Message message = new Message();
		message.singlePlayerMessage = true;
		message.timeLimit = 0;
		message.difficulty = difficulty;
		message.shape = ShapeFactory.getShape(shape);
		message.setMessageText(text, RuntimeEnvironment.getApplication());
		return message;
	}

	private static ActivityPlay play(Message message) throws Exception {
		return PlayJobsTest.play(message.toJSON());
	}

	/** Checks the word lies in a straight line of squares spelling it, and gives its step. */
	private static String step(PlaySurface surface, Word word) {
		// The direction comes from the first two squares, so a word needs at least two letters.
		// Every later square must be the first plus i steps, and its letter must equal character i
		// of the upper-case word. For example, WORD placed from (2, 5) to (5, 2) returns "1,-1".
		GridReference a = word.gridReferenceAtIndex(0), b = word.gridReferenceAtIndex(1);
		int dRow = b.row - a.row, dColumn = b.column - a.column;
		assertEquals(word.wordString.length(), word.numGridReferences());
		for (int i = 0; i < word.numGridReferences(); i++) {
			GridReference square = word.gridReferenceAtIndex(i);
			assertEquals(new GridReference(a.row + i * dRow, a.column + i * dColumn), square);
			assertEquals(word.wordString.charAt(i), surface.letters[square.row][square.column].letter);
		}
		return dRow + "," + dColumn;
	}

	@Test
	public void shapeClearsTheSquaresOutsideIt() throws Exception {
		ActivityPlay activity = play(message("Round robin", 1.0, ShapeType.SHAPE_CIRCLE));
		PlaySurface surface = activity.surface;
		// A circle's corners lie outside it, so they hold a blank. The middle square holds a
		// letter, and every word must still pass step.
		int last = surface.numRows - 1, middle = surface.numRows / 2;
		for (int[] corner : new int[][] {{0, 0}, {0, last}, {last, 0}, {last, last}})
			assertEquals(' ', surface.letters[corner[0]][corner[1]].letter);
		assertTrue(Character.isLetter(surface.letters[middle][middle].letter));
		for (Word word : surface.words) step(surface, word);
	}

	@Test
	public void gridGrowsUntilTheLongestWordFits() throws Exception {
		Message message = message("Butterflies", 1.0, ShapeType.SHAPE_SQUARE);
		// 7 is the size Message proposes. BUTTERFLIES has 11 letters, so the surface ends at 11 by
		// 11, the first size its length fits.
		assertEquals(7, message.gridSizeForMessage());
		ActivityPlay activity = play(message);
		assertEquals(11, activity.surface.numRows);
		assertEquals(11, activity.surface.numCols);
		step(activity.surface, activity.surface.words.get(0));

		// After ten attempts the last grid is kept: a word that never fits leaves the grid as
		// built (7 grown nine times), not a size larger than its letters.
		PlaySurface surface = play(message("Incomprehensibilities", 1.0, ShapeType.SHAPE_SQUARE)).surface;
		assertEquals(16, surface.numRows);
		assertEquals(16, surface.letters.length);
	}

	@Test
	public void difficultySetsTheDirectionsAndHardReversesWords() throws Exception {
		String text = "Every brave knight rides north under grey winter skies past quiet frozen lakes";
		// One screen is built, and its surface is reinitialised for each message, so all the
		// builds share that surface.
		ActivityPlay activity = play(message("Warm up", 1.0, ShapeType.SHAPE_SQUARE));
		List<String> forwards = Arrays.asList("1,0", "0,1", "1,1", "1,-1");
		List<String> reversed = Arrays.asList("-1,0", "0,-1", "-1,-1", "-1,1");
		// Expected directions: 1.0 allows only "1,0" and "0,1", 1.5 adds both diagonals, and 2.0
		// adds the reverse of all four.
		double[] difficulties = {1.0, 1.5, 2.0};
		List<Set<String>> expected = Arrays.asList(new HashSet<String>(forwards.subList(0, 2)), new HashSet<String>(forwards), new HashSet<String>(forwards));
		expected.get(2).addAll(reversed);
		for (int d = 0; d < difficulties.length; d++) {
			Set<String> steps = new HashSet<String>();
			// The sets must match exactly. Each allowed direction has to appear somewhere among
			// ten builds of the thirteen words, 130 placements in all, and no other direction may
			// appear.
			for (int build = 0; build < 10; build++) {
				Message message = message(text, difficulties[d], ShapeType.SHAPE_SQUARE);
				activity.surface.initWithMessage(message, activity);
				assertEquals(message.words.size(), activity.surface.words.size());
				for (Word word : message.words) steps.add(step(activity.surface, word));
			}
			assertEquals("difficulty " + difficulties[d], expected.get(d), steps);
		}
	}

	@Test
	public void onlyThePlacedWordCountsInEitherDirection() throws Exception {
		ActivityPlay activity = play(message("Cat", 1.0, ShapeType.SHAPE_SQUARE));
		PlaySurface surface = activity.surface;
		Word cat = surface.words.get(0);
		List<GridReference> placed = squaresOf(cat, false);
		// The same letters written elsewhere on the grid, in a row clear of the placed word.
		List<GridReference> decoy = null;
		// Scans columns from 0 for three vertically adjacent squares that the placed word does not
		// touch. It writes C, A and T into them, so the decoy spells the word without being its
		// placement.
		for (int column = 0; decoy == null; column++)
			for (int row = 0; row + 2 < surface.numRows && decoy == null; row++) {
				List<GridReference> line = Arrays.asList(new GridReference(row, column), new GridReference(row + 1, column), new GridReference(row + 2, column));
				if (Collections.disjoint(line, placed)) decoy = line;
			}
		for (int i = 0; i < 3; i++) surface.letters[decoy.get(i).row][decoy.get(i).column].letter = "CAT".charAt(i);

		drag(surface, decoy);
		assertFalse(cat.found);
		assertEquals("___", text(activity));

		drag(surface, squaresOf(cat, true));
		assertTrue(cat.found);
		assertEquals("Cat", text(activity));

		// A word whose reverse is also hidden (WAS, SAW): the later one is still found.
		activity = play(message("Was saw", 1.0, ShapeType.SHAPE_SQUARE));
		Word later = activity.surface.words.get(1);
		drag(activity.surface, squaresOf(later, false));
		assertTrue(later.found);
	}

	@Test
	public void aSecondFingerLeftOnTheGridIsIgnored() throws Exception {
		PlaySurface surface = play(message("Cat", 1.0, ShapeType.SHAPE_SQUARE)).surface;
		Word cat = surface.words.get(0);
		float cell = PlayJobsTest.SURFACE * 0.9f / surface.numRows, offset = PlayJobsTest.SURFACE * 0.05f;
		GridReference first = cat.gridReferenceAtIndex(0);
		float x = offset + (first.row + 0.5f) * cell, y = offset + (first.column + 0.5f) * cell;
		int shift = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		fingers(surface, MotionEvent.ACTION_DOWN, x, y, 0);
		// Finger 1 comes down as pointer index 1. ACTION_POINTER_UP with no index bits lifts
		// pointer index 0, which is finger 0. That leaves finger 1 to move one square diagonally
		// and lift; this drag must not find the word.
		fingers(surface, MotionEvent.ACTION_POINTER_DOWN | (1 << shift), x, y, 0, 1);
		fingers(surface, MotionEvent.ACTION_POINTER_UP, x, y, 0, 1);
		fingers(surface, MotionEvent.ACTION_MOVE, x + cell, y + cell, 1);
		fingers(surface, MotionEvent.ACTION_UP, x + cell, y + cell, 1);
		assertFalse(cat.found);
	}

	/**
	 * Builds one event that carries every listed pointer at the same x and y. Unlike touch, it
	 * does not run the main looper afterwards.
	 */
	private static void fingers(PlaySurface surface, int action, float x, float y, int... ids) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = ids[i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = x;
			coords[i].y = y;
		}
		MotionEvent event = MotionEvent.obtain(0, 0, action, ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		surface.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void textHidesUnfoundWholeWordsOnly() throws Exception {
		ActivityPlay activity = play(message("Scatter, bobcat: the cat 3cat", 1.0, ShapeType.SHAPE_SQUARE));
		// The words are SCATTER, BOBCAT, THE and CAT. 3cat yields CAT once its digit is split off.
		// The 'cat' inside scatter and bobcat is masked only as part of those longer words.
		assertEquals("_______, ______: ___ ___ 3___", text(activity));
		click(activity, R.id.ap_reveal_button);
		click(activity, R.id.ap_reveal_button);
		// Two reveals uncover the first two words, SCATTER and BOBCAT, and leave THE and both cats
		// hidden.
		assertEquals("Scatter, bobcat: ___ ___ 3___", text(activity));

		// A letter whose capital is two letters (ß, SS) shifts nothing.
		assertEquals("Maße ___", text(play(message("Maße cat", 1.0, ShapeType.SHAPE_SQUARE))));
	}
}
