package com.torbeto.secretmessage.play;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.torbeto.secretmessage.R;
import com.torbeto.secretmessage.models.GridReference;
import com.torbeto.secretmessage.models.Letter;
import com.torbeto.secretmessage.models.LetterState;
import com.torbeto.secretmessage.models.Message;
import com.torbeto.secretmessage.models.Word;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * Holds the letter grid, builds the word search for a message, and turns single-finger drags into
 * word selections.
 */
public class PlaySurface extends SurfaceView implements SurfaceHolder.Callback
{
	SurfaceHolder holder;
	//Variables used for word search generation.
	public int numRows = 5, numCols = 5;
	//Objects used in the word search generation process.
	private ArrayList<SelectionView> correctSelections = new ArrayList<SelectionView>();
	ArrayList<Word> words = new ArrayList<Word>();
	private Random rand = new Random();
	//All colors that we can draw selected letters in. We'll cycle through them as letters are correctly chosen by the player.
	private int[] selectionColors = {Color.rgb(255,79,79), Color.rgb(100,255,87), Color.rgb(194,178,101), Color.rgb(101,116,255), Color.rgb(255, 150, 100)};
	private int currentSelectionColor = 0;
	//The preview tile that shows the selected word near your finger while you touch the screen.
	private SelectionPreviewView previewView;
	private boolean fingerDown=false;
	GridSquare[][] gridSquares;
	Letter[][] letters;
	private SelectionView currentSelectionView;

	//Variables used for word selection.
	private GridSquare firstGridSelected, lastGridSelected;
	//Variables used for handling touches. Only the first finger's pointer id is tracked.
	private int touchOneId;
	private int lastTouchX, lastTouchY;
	//Position statistics about the grid, used for fast a calculation of if a touch is within the grid.
	private float size, xOffset, yOffset;
	//Whether the surface has been changed and is ready for drawing.
	private boolean surfaceReady;
	private ActivityPlay activity;
	
	public PlaySurface(Context context) {
		super(context);
		constructorHelper(context);
	}
	public PlaySurface(Context context, AttributeSet attrs) {
		super(context, attrs);
		constructorHelper(context);
	}
	public PlaySurface(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		constructorHelper(context);
	}
	
	private void constructorHelper(Context context)
	{
		holder = getHolder();
		holder.addCallback(this);
		previewView = new SelectionPreviewView(context);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The width spec is passed for both dimensions, which makes the view square.
		// createGridSquares relies on this because it uses only the width.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		this.surfaceReady = true;
		// Rebuilding the squares reads letters, so initWithMessage must already have run.
		createGridSquares(width);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		this.surfaceReady = false;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		this.surfaceReady = false;
	}
	
	/**
	 * Event for touch movement.
	 */
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getActionMasked();
		
		switch(action)
		{
		case MotionEvent.ACTION_DOWN:
			int index = event.getActionIndex();
			touchOneId = event.getPointerId(index);
			GridSquare downGridSquare = findGridSquare(event.getX(index), event.getY(index));
			//We have to check that the selection was a valid grid position and not a space between squares.
			if(downGridSquare.letter.letter != this.clearChar())
			{
				fingerDown = true;
				lastTouchX = (int)event.getX(index);
				lastTouchY = (int)event.getY(index);
				firstGridSelected = downGridSquare;
				firstGridSelected.setHighlighted(true);
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			break;
			
		case MotionEvent.ACTION_UP:
			fingerDown = false;
			// Highlights must be read before clearSelections wipes them.
			ArrayList<GridSquare> selectedSquares = this.getSelectedGridSquares();
			this.handleWordSelection(selectedSquares);
			clearSelections();
			firstGridSelected = null;
			lastGridSelected = null;
			
			break;
		case MotionEvent.ACTION_POINTER_UP:
			break;
			
		case MotionEvent.ACTION_MOVE:
			//We'll only care about one finger for the time being. Only the finger that first touched is allowed to affect anything.
			index = event.findPointerIndex(touchOneId);
			// The first finger has lifted while another stays down.
			if (index == -1) break;
			// If the press landed on a cleared square, the selection starts at the first move over
			// a letter.
			if (firstGridSelected == null)
			{
				downGridSquare = findGridSquare(event.getX(index), event.getY(index));
				//We have to check that the selection was a valid grid position and not a space between squares.
				if(downGridSquare.letter.letter != this.clearChar())
				{
					fingerDown = true;
					lastTouchX = (int)event.getX(index);
					lastTouchY = (int)event.getY(index);
					firstGridSelected = downGridSquare;
					firstGridSelected.setHighlighted(true);
				}
			}
			
			if (firstGridSelected != null)
			{
				lastTouchX = (int)event.getX(index);
				lastTouchY = (int)event.getY(index);
			
				// The selection is rebuilt from the start square on every move, so dragging back
				// shortens it.
				clearSelections();
				setSelectedGridsUpTo(event.getX(index), event.getY(index));
			}
			break;
		}
		
		drawCanvas();
		return true;
	}
	
	public void initWithMessage(Message message, ActivityPlay activity)
	{
		this.activity = activity;
		// The grid is always square.
		this.numRows = this.numCols = message.gridSizeForMessage();
		int numIterations = 0;
		boolean success;
		// Up to 10 attempts, and the grid grows by one after each failure. For example, 5x5 can
		// reach 14x14. If every attempt fails, the last grid is kept and still filled.
		do
		{
			// The grid is reset before shaping because the shaper marks cells with clearLetterAt.
			hardResetGrid();
			Bitmap shapeImage = BitmapFactory.decodeResource(activity.getResources(),message.shape.calculationImageResId);
			GridShaper.shapeGridSurface(this, shapeImage);
			//Now that the grid is shaped, place the message's words and fill the rest with random letters.
			success = addMessageToGrid(message);
			populateGrid();
			if (!success && numIterations < 9)
			{
				numRows++;
				numCols++;
			}
			numIterations ++;
		}
		while(!success && numIterations<10);
	}
		
	
	private void hardResetGrid()
	{
		letters = new Letter[numRows][numCols];

		for (int i=0; i<numRows; i++)
		{
			for (int j=0; j<numCols; j++)
			{
				letters[i][j] = new Letter(blankChar(), this.activity);
			}
		}
	}
	
	private void populateGrid()
	{
		char blankChar = blankChar();
		for (int i=0; i<numRows; i++)
		{
			for (int j=0; j<numCols; j++)
			{
				Letter thisLetter = letters[i][j];
				// Only blanks are filled. Cleared cells and placed word letters are kept.
				if (thisLetter.letter == blankChar)
				{
					letters[i][j] = new Letter(randomLetter(), this.activity);
				}
			}
		}
	}
	
	private char randomLetter()
	{
		// 0..25 plus 65 gives 'A'..'Z'.
		char letter = (char) rand.nextInt(26);
		return (char) (letter+65);
	}
	
	private boolean addMessageToGrid(Message message)
	{
		ArrayList<Word> newWords = message.words;
		boolean sentenceSuccess;
		// Every try starts from a soft reset, so a failed try leaves no letters behind.
		int numTries = 100;
		for(int i=0; i<numTries; i++)
		{
			softReset();
			Collections.shuffle(words);
			sentenceSuccess = true;
			
			for (Word word : newWords)
			{
				boolean wordSuccess;
				//Set to true if there is no word (aka it's a space or linebreak).
				if (word.wordString.length() == 0)
				{
					wordSuccess = true;
				}
				else
				{
					wordSuccess = false;
				}
				
				// An empty word counts as placed. A word longer than both dimensions keeps
				// wordSuccess false, which fails this try.
				if (word.wordString.length() <= 0 || (word.wordString.length() > numRows && word.wordString.length() > numCols))
				{
					//Ignore the word if it doesn't fit in the grid horizontally or vertically.
				}
				else
				{
					wordSuccess = this.addWordToGrid(word, message);
				}
				
				sentenceSuccess = sentenceSuccess && wordSuccess;
				
				// One unplaced word fails the whole message attempt.
				if(!wordSuccess)
				{
					break;
				}
			}
			if (sentenceSuccess)
			{
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Resets all letters that are part of the grid to blanks and clears the placed words.
	 */
	private void softReset()
	{
		//Reset all of the characters.
		for (int i=0; i<numRows; i++)
		{
			for (int j=0; j<numCols; j++)
			{
				Letter currentLetter = letters[i][j];
				// Cleared cells stay cleared. Everything else goes back to blank.
				if (currentLetter.letter != clearChar())
				{
					letters[i][j] = new Letter(blankChar(), activity);
				}
			}
		}
		words.clear();
	}
	
	private void clearSelections()
	{
		//Unhighlight all squares.
		for(int x=0; x<gridSquares.length; x++)
		{
			for(int y=0; y<gridSquares[0].length; y++)
			{
				gridSquares[x][y].setHighlighted(false);
			}
		}
	}

	/**
	 * Used to initialize all of the grid squares. All values are calculated based on the screen size (so this only works after the PlaySurface exists).
	 * @param canvasSize The size of the square canvas area.
	 */
	void createGridSquares(int canvasSize)
	{
		gridSquares = new GridSquare[numRows][numCols];//Instantiate the grid squares.
		// 90% of the width is split across the cells, leaving a 5% margin on each side. For
		// example, 1000 px with 5 rows gives 180 px cells and a 50 px offset.
		size = (canvasSize*0.9f)/gridSquares.length;
		xOffset = canvasSize*0.05f;
		yOffset = xOffset;
		
		float densityScaleFactor = this.getResources().getDisplayMetrics().density;
		//Initialize all of the grid squares.
		for(int y=0; y<gridSquares.length; y++)
		{
			for(int x=0; x<gridSquares[y].length; x++)
			{
				// Squares share the Letter objects in letters, so marking a letter found changes
				// how its square draws.
				Letter letter = letters[x][y];
				gridSquares[x][y] = new GridSquare(letter, this.size, x,y, densityScaleFactor);
			}
		}
		
		drawCanvas();
	}
	
	
	
	/**
	 * Attempts to add a word to the grid in a random direction at a random start position, trying up to 100 start positions.
	 * @param word The word to add.
	 * @param message The message whose difficulty decides the allowed directions and reversal.
	 * @return Whether the word was placed.
	 */
	public boolean addWordToGrid(Word word, Message message)
	{
		boolean success = false;
		int wordLength = word.wordString.length();
		
		//Generate horizontal, vertical, and diagonal directions.
		int numDirections;
		// Only the first two WordDirection values are used unless difficulty exceeds 1.25, which
		// allows the first four.
		if (message.difficulty > 1.25)
		{
			numDirections = 4;
		}
		else
		{
			numDirections = 2;
		}
		
		//Pick a starting direction.
		Random rand = new Random();
		WordDirection direction;
		do
		{
			// Redraws until the direction fits. Non-vertical words need length <= numRows and
			// non-horizontal ones need length <= numCols. A word that fits no drawn direction
			// keeps this looping.
			direction = WordDirection.values()[rand.nextInt(numDirections)];
		}
		while ((direction!=WordDirection.DIRECTION_VERTICAL && wordLength>this.numRows) || (direction!=WordDirection.DIRECTION_HORIZONTAL && wordLength>this.numCols));
		
		int startRowLowerBound = 0;
		int startRowUpperBound = this.numRows-1;
		int startColumnLowerBound = 0;
		int startColumnUpperBound = this.numCols-1;
		int rowIncrement = 0;
		int columnIncrement = 0;
		//Prevent words from starting too close to the edge they run towards.
		if (direction != WordDirection.DIRECTION_VERTICAL)
		{
			rowIncrement=1;
			// Rows advance for every non-vertical direction and columns for every non-horizontal
			// one. For example, length 3 with 5 rows allows start rows 0..2.
			startRowUpperBound = this.numRows-wordLength;
		}
		if (direction != WordDirection.DIRECTION_HORIZONTAL)
		{
			columnIncrement=1;
			startColumnUpperBound = this.numCols-wordLength;
		}
		//Up diagonal words run towards decreasing columns, so they must start far enough from column 0.
		if (direction == WordDirection.DIRECTION_UP_DIAGONAL)
		{
			// For length 3 in 5 columns, starts are 2..4 and the word ends in columns 0..2.
			startColumnLowerBound = this.numCols-1;
			startColumnUpperBound = wordLength-1;
			columnIncrement=-1;
		}
		
		//If we're on a harder setting (too hard for a circle), any of the word directions could be backwards. We'll flip for the first and last letter at random.
		if (message.difficulty>1.75)
		{
			boolean flipOnReverse = rand.nextInt(2)==0;
			if (flipOnReverse)
			{
				// Mirroring a bound b to n-1-b and negating the increments runs the word from the
				// other end. For example, rows 0..2 become 4..2 with step -1.
				startRowLowerBound = this.numRows-startRowLowerBound-1; 
				startRowUpperBound = this.numRows-startRowUpperBound-1; 
				startColumnLowerBound = this.numCols-startColumnLowerBound-1;
				startColumnUpperBound = this.numCols-startColumnUpperBound-1;
				rowIncrement*=-1;
				columnIncrement*=-1;
			}
		}
		

		// After mirroring or the up diagonal, lower can exceed upper, so the range is normalised.
		int biggestRowBound = Math.max(startRowUpperBound, startRowLowerBound);
		int smallestRowBound = Math.min(startRowUpperBound, startRowLowerBound);
		int biggestColumnBound = Math.max(startColumnUpperBound, startColumnLowerBound);
		int smallestColumnBound = Math.min(startColumnUpperBound, startColumnLowerBound);
		
		//Letters are placed into a copy of the grid, which only replaces the real grid once the whole word fits.
		Letter[][] tempGrid;
			
		//try up to 100 times to add the word to the grid in the previously set direction.
		int numTries = 100;
		for (int i=0; i<numTries && !success; i++)
		{
			//Choose a random starting coordinate within the bounds.
			int startRow = smallestRowBound + rand.nextInt((biggestRowBound-smallestRowBound+1));
			int startColumn = smallestColumnBound + rand.nextInt((biggestColumnBound-smallestColumnBound+1));
			
			int row;
			int column;
			Letter existingLetter;
			// Shallow copy. Letters from a failed try are discarded together with the word's
			// references.
			tempGrid = tempGrid();
			word.clearGridReferences();
			
			for (int j=0; j<wordLength; j++)
			{
				row = (startRow+j*rowIncrement);
				column = (startColumn+j*columnIncrement);
				existingLetter = letters[row][column];
				Letter wordsLetter = word.letterAtIndex(j);
					
				//end for loop if a letter doesn't fit. Otherwise, if we're on the last letter of the word, it was a success and we can add the grid to the grid map.
				if ((existingLetter.letter == blankChar() || existingLetter.letter==wordsLetter.letter) && existingLetter.letter != clearChar())
				{
					tempGrid[row][column] = wordsLetter;
					word.addGridReference(new GridReference(row, column));
					if (j==wordLength-1)
					{
						success = true;
						words.add(word);
						// The real grid is replaced only once the last letter fits.
						letters = tempGrid;
					}
				}
				else
				{
					break;
				}
			}
		}
		
		this.invalidate();
		
		return success;
	}
	
	/**
	 * The character marking a square that is cleared out of the grid shape.
	 * @return The clear character.
	 */
	private char clearChar()
	{
		return ' ';
	}

	/**
	 * The character marking an empty square. This value is replaced with a random letter on word fill.
	 * @return The blank character.
	 */
	private char blankChar()
	{
		return '-';
	}
	
	private Letter[][] tempGrid()
	{
		Letter[][] tempGrid = new Letter[letters.length][letters[0].length];
		for(int y=0; y<letters.length; y++)
		{
			for(int x=0; x<letters[y].length; x++)
			{
				// Only the array is new. Letter objects are shared with the real grid.
				tempGrid[x][y] = letters[x][y];
			}
		}
		
		return tempGrid;
	}
	
	/**
	 * Draws the SurfaceView area on the screen.
	 */
	void drawCanvas()
	{
		// lockCanvas returns null when the surface is not available, and the frame is then
		// skipped.
		Canvas canvas = holder.lockCanvas();
		if (canvas != null)
		{
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			canvas.save();
			// Squares draw relative to the grid's top-left, so the margin is applied once here.
			canvas.translate(this.xOffset, this.yOffset);
			//Draw all of the letters.
			for(int y=0; y<gridSquares.length; y++)
			{
				for(int x=0; x<gridSquares[y].length; x++)
				{
					GridSquare gridSquare = gridSquares[x][y];
					if (gridSquare.letter.letter!=this.clearChar())
					{
						gridSquare.draw(canvas);
					}
				}
			}
		
			for (SelectionView pastSelections : correctSelections)
			{
				pastSelections.draw(canvas);
			}

	
			if (firstGridSelected != null && lastGridSelected!=null)
			{
				// This is rebuilt every frame, and handleWordSelection stores the latest one when
				// a word is found.
				currentSelectionView = new SelectionView(activity, firstGridSelected, lastGridSelected, selectionColors[currentSelectionColor]);
				currentSelectionView.draw(canvas);
			}
			
			// The translation is undone so the preview uses raw touch coordinates.
			canvas.translate(-this.xOffset, -this.yOffset);
			if (fingerDown)
			{
				ArrayList<GridSquare> selectedSquares = this.getSelectedGridSquares();
				String selection = this.getWordFromSelection(selectedSquares);
				previewView.drawPreview(canvas, selection, lastTouchX, lastTouchY-(int)getResources().getDimension(R.dimen.selection_text_y_offset), this.activity);
			}
			
			canvas.restore();
			
			holder.unlockCanvasAndPost(canvas);
		}
	}
	
	
	/**
	 * Returns the GridSquare at specific x and y position.
	 * @param xPos X-position to check in.
	 * @param yPos Y-position to check in.
	 * @return GridSquare object at the specific x y.
	 */
	private GridSquare findGridSquare(float xPos, float yPos)
	{
		//Look at the x and y position relative to the top left corner of the canvas area.
		float xRel = xPos-xOffset;
		float yRel = yPos-yOffset;
		// floor maps a negative value to -1 instead of 0, so the margin clamps to the edge square
		// consistently.
		int xIndex = (int)Math.floor(xRel/this.size);
		int yIndex = (int)Math.floor(yRel/this.size);
		
		//Constrain the indexes to being in bounds AKA don't break things if out of bounds.
		if (xIndex<0)
		{
			xIndex = 0;
		}
		if (xIndex>=gridSquares.length)
		{
			xIndex = gridSquares.length-1;
		}
		if (yIndex<0)
		{
			yIndex = 0;
		}
		if (yIndex>=gridSquares[0].length)
		{
			yIndex = gridSquares[0].length-1;
		}
		
		return gridSquares[xIndex][yIndex];
	}
	
	
	/**
	 * Highlights all of the grid squares linearly from the selected touch ID first selected grid square to the position passed in. Uses minimum x or y to avoid selecting negative positions.
	 * @param xTouchPos X-position of the current touch position in pixels.
	 * @param yTouchPos Y-position of the current touch in pixels.
	 */
	private void setSelectedGridsUpTo(float xTouchPos, float yTouchPos)
	{
		//Look at the x and y position relative to the top left corner of the canvas area.
		float xRel = xTouchPos-xOffset;
		float yRel = yTouchPos-yOffset;
		//Find the grid index the positions correspond to.
		int xTouch = (int)Math.floor(xRel/this.size);
		xTouch = clamp(xTouch, 0, gridSquares.length-1);
		int yTouch = (int)Math.floor(yRel/this.size);
		yTouch = clamp(yTouch, 0, gridSquares[xTouch].length-1);
		
		//Get the original finger down a grid square so we know the direction to travel.
		int xDown = firstGridSelected.getXIndex();
		int yDown = firstGridSelected.getYIndex();
		//If our indexes are not the same as the first selected square, try constraining in the right direction.
		if (!(xTouch==xDown && yTouch==yDown))
		{
			//Default to right and down directions.
			int xStep = 1;
			int yStep = 1;
			if (xTouch < xDown)
			{
				xStep = -1;
			}
			
			if (yTouch < yDown)
			{
				yStep = -1;
			}

			//Convert the coordinates into polar angle coordinates to get the angle from the origin and the distance.
			float yDiff = (yRel-(yDown*size + size/2)); //We take the center point of the square and subtract the respective coordinate from it.
			float xDiff = (xRel-(xDown*size + size/2));
			double angle = Math.atan2(yDiff, xDiff)*180/Math.PI;
			
			//Constrain each direction to either horizontal, vertical, or exact diagonal.
			if ((angle > -22.5 && angle < 22.5) || (angle > 157.5 || angle < -157.5))
			{
				for (int i=0; i<(Math.abs(xDown-xTouch)+1); i++)
				{
					int xIndex = (xDown + xStep*i);
					// Cleared cells are skipped without stopping, so lastGridSelected is the
					// farthest non-cleared square.
					if (xIndex < this.numRows && xIndex>=0)
					{
						GridSquare gridSquare = gridSquares[xIndex][yDown];
						if (gridSquare.letter.letter != this.clearChar())
						{
							lastGridSelected = gridSquare;
							lastGridSelected.setHighlighted(true);
						}
					}
					else
					{
						break;
					}
				}
			}
			else if((angle > 67.5 && angle < 112.5) || (angle < -67.5 && angle > -112.5))
			{
				for (int i=0; i<(Math.abs(yDown-yTouch)+1); i++)
				{
					int yIndex = (yDown + yStep*i);
					if (yIndex < this.numCols && yIndex>=0)
					{
						GridSquare gridSquare = gridSquares[xDown][yIndex];
						if (gridSquare.letter.letter != this.clearChar())
						{
							lastGridSelected = gridSquare;
							lastGridSelected.setHighlighted(true);
						}
					}
					else
					{
						break;
					}
				}
			}
			else
			{
				// Steps through the larger of the two distances, stopping at the grid edge.
				for (int i=0; i<(Math.abs(xDown-xTouch)+1) || i<(Math.abs(yDown-yTouch)+1); i++)
				{
					int xIndex = (xDown + xStep*i);
					if (xIndex<this.numRows && xIndex>=0)
					{
						int yIndex = (yDown + yStep*i);
						if (yIndex<this.numCols && yIndex>=0)
						{
							GridSquare gridSquare = gridSquares[xIndex][yIndex];
							if (gridSquare.letter.letter != this.clearChar())
							{
								lastGridSelected = gridSquare;
								lastGridSelected.setHighlighted(true);
							}
						}
						else
						{
							break;
						}
					}
					else
					{
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Returns the GridSquare objects that are currently highlighted.
	 * @return Array of GridSquares.
	 */
	private ArrayList<GridSquare> getSelectedGridSquares()
	{
		// Squares come in index order, not drag order, so the selection may read backwards.
		ArrayList<GridSquare> squares = new ArrayList<GridSquare>();
		
		//Collect all highlighted squares.
		for(int i=0; i<numRows; i++)
		{
			for(int j=0; j<numCols; j++)
			{
				GridSquare gridSquare = gridSquares[i][j];
				if (gridSquare.isHighlighted())
				{
					squares.add(gridSquare);
				}
			}
		}
		
		return squares;
	}
	
	/**
	 * Returns the string for the grid squares selected.
	 * @param squares GridSquares to convert to a string.
	 * @return The letters for the GridSquares.
	 */
	private String getWordFromSelection(ArrayList<GridSquare> squares)
	{
		String returnString = "";
		for (GridSquare gridSquare : squares)
		{
			if(gridSquare.isHighlighted())
			{
				returnString += gridSquare.letter.letter;
			}
		}
		
		return returnString;
	}
	
	
	/**
	 * Handles a word selection by highlighting correct letters. Requires a string without spaces.
	 * @param selectedSquares The current set of highlighted grid squares.
	 */
	private void handleWordSelection(ArrayList<GridSquare> selectedSquares)
	{
		String selectionString = this.getWordFromSelection(selectedSquares);
		String reverseString = new StringBuilder(selectionString).reverse().toString();
		//TODO: handle spaces in secret message words...
		words:
		for(Word word : words)
		{
			String wordString = word.wordString;
			//If the selected squares correspond to a word not found yet...
			if (!word.found && (selectionString.equalsIgnoreCase(wordString) || reverseString.equalsIgnoreCase(wordString)))
			{
				//Ensure the grid squares exactly correspond. Otherwise, if the same letters are selected twice, you could score the word twice.
				int i;
				// String equality guarantees one square per word letter. A mismatch moves on to
				// the next word, e.g. SAW selected where WAS is also hidden.
				for(i=0; i<selectedSquares.size(); i++)
				{
					GridReference forwardGridRef = new GridReference(selectedSquares.get(i));
					GridReference reverseGridRef = new GridReference(selectedSquares.get(selectedSquares.size()-1-i));
					
					GridReference wordGridRef = word.gridReferenceAtIndex(i);
					//If neither the forwards or reverse grid coordinate comparisons match, it's a different word from the stored word.
					if (!wordGridRef.equals(forwardGridRef) && !wordGridRef.equals(reverseGridRef))
					{
						continue words;
					}
				}
				
				//Highlight each letter.
				for(i=0; i<selectedSquares.size(); i++)
				{
					GridReference wordGridRef = word.gridReferenceAtIndex(i);
					Letter letter = letters[wordGridRef.row][wordGridRef.column];
					// This is the same Letter the square draws, so it switches to the selected
					// font.
					letter.state = LetterState.LETTER_SELECTED;
				}
				
				//Mark the word as found so it's not used again.
				word.found = true;
				word.revealed = true;
				activity.foundWord(word);
				
				correctSelections.add(currentSelectionView);
				
				//Increase the correct selection color so the next selection has a different color.
				currentSelectionColor++;
				// The five colors are cycled.
				if (currentSelectionColor>=selectionColors.length)
				{
					currentSelectionColor=0;
				}
			}
		}
	}
	
	
	/**
	 * Bounds a value by a min and a max.
	 * @param value Value to bound.
	 * @param min The minimum value of the bound. Inclusive.
	 * @param max The maximum value of the bound. Inclusive.
	 * @return The bounded value.
	 */
	private int clamp(int value, int min, int max)
	{
		if (value<min)
		{
			return min;
		}
		else if (value>max)
		{
			return max;
		}
		else
		{
			return value;
		}
	}


	public void clearLetterAt(int x, int y) {
		// Cleared letters are built with the view's context, not the activity.
		this.letters[x][y]=new Letter(this.clearChar(), this.getContext());
	}
	
}
