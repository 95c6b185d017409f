import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Sequence memorizing code challenge
 */
public final class CodeChallenge extends Actor
{
	public static CodeChallenge instance = new CodeChallenge();
	public static boolean active;
	
	public short steps[];
	public short stepCount;
	public Effect stepViews[];
	public short hintIndex;
	public boolean strict, solved, showHint;	
	public byte viewCount;
	public int sequencePos, currentStep = 0, sequence[], solvedTicks;
	public static int highlightColor = 0x2FF6EF, blinkCounter = 0;
	
	public final void initState() 
	{
		// Config layout in attrs: 15 hint flag, 16 strict flag, 17 step count, 18 end hint string
		// index, then three values per step starting at 19.
		strict = attrs[16] == 1;
		showHint = attrs[15] == 1;
		stepCount = attrs[17];
		stepViews = new Effect[stepCount];
		hintIndex = attrs[18];

		// Steps are packed three per step, so step i's values are at 3*i, 3*i+1 and 3*i+2.
		steps = new short[3 * stepCount];		
		
 		// per step: text index, code text index, effect animation
		for (int i = 0; i < stepCount; i++)
		{
			steps[0 + 3 * i] = attrs[19 + 3 * i];
			steps[1 + 3 * i] = attrs[20 + 3 * i];
			steps[2 + 3 * i] = attrs[21 + 3 * i];

			// Only steps with a positive animation id get an effect, and effects fill slots in
			// order; viewCount counts how many were added.
			if (steps[2 + 3 * i] > 0) {
				addEffect(Game.effectSetId, steps[2 + 3 * i], 0, 0, 0, 0, false, (byte)-1, 100);
				viewCount += 1;
			}	
		}
		
	}
	
	/**
	 * Always returns slot 0, not the new effect; when every slot is taken nothing is added.
	 */
	public final Effect addEffect(short spriteId, short seq, int x,
		int y, int offsetX, int offsetY,
		boolean onMap, byte loops, int groupId)
	{
		for (int i = 0; i < stepViews.length; i++)
		{
			if (stepViews[i] == null)
			{		
				// Slot entry in first free slot.
				stepViews[i] = new Effect(spriteId, seq, x,
						y, offsetX, offsetY,
						onMap, loops, groupId, this);

				break;
			}
		}
			
		// return first effect slot.
		return stepViews[0];
	}

	/* Removes effect in given slot */
	public final void removeEffect(int slot)
	{
		if (stepViews[slot] != null)
		{
			// Clear the slot
			stepViews[slot] = null;
		}
	}
	
	/* Remove all effects */
	public final void clearEffects()
	{
		int i;
		for (i = stepViews.length; --i > 0;)
			removeEffect(i);				
		
		stepViews = null;
	}	
	
	public final void onStateChanged() {}

	public final void activate() {
		
		// Ends the challenge once every step has been entered, like finish() but keeping the
		// effects.
		if (currentStep >= stepCount)
		{
			active = false;
			addFlags(256);
			removeFlags(8);
		}		
	}
	
	public final void paintHint(Graphics g)
	{
		if (showHint)
		{
			// The hint bar sits at the top (y 15) in game state 7 and near the bottom (y 230)
			// otherwise.
			final int hint_y = (Game.gameState == 7) ? 15 : 230;
			
			// calculate blinking color
			if (blinkCounter++ > 5)
			{
				blinkCounter = 0;

				if (highlightColor == 0x2FF6EF)
					highlightColor = 0xFFFFFFFF;
				else
					highlightColor = 0x2FF6EF;
			}

			// 0xAC000000 is ARGB, a translucent black, which fillQuad passes on to DirectGraphics.
			ElementUtil.fillQuad(g, 0, hint_y, 240, 22, 0xAC000000);
			StringBuffer buff = new StringBuffer();

			// draw hint
			if (solved)
			{
				// shows the end hint for a few frames before finishing
				if (++solvedTicks > 10)
				{
					finish();
					return;
				}				
				buff.append(Game.strings[hintIndex]);
				TextRenderer.drawText(g, buff.toString(), 120, hint_y + 5,
						Graphics.TOP | Graphics.HCENTER, highlightColor);
			}
			else
			{
				buff.append(Game.strings[steps[0 + 3 * currentStep]]);
				TextRenderer.drawText(g, buff.toString(), 120, hint_y + 5,
						Graphics.TOP | Graphics.HCENTER, highlightColor);
			}
		}
		else
		{
			// animated hint sequence
			
			// all done?
			if (solved)
			{
				if (viewCount >= stepViews.length || stepViews[viewCount] == null) 	{
					finish();
					return;
				}
				stepViews[viewCount].draw(g, 120, 160, 100);

				if (stepViews[viewCount].isComplete())
				{
					finish();
					return;
				}				
			}
			else
			{			
				// show step until correctly entered
	
				// active step animation
				if (stepViews[currentStep] != null)
					stepViews[currentStep].draw(g, 120, 90, 100);
				
				String txt = Game.strings[steps[0 + 3 * currentStep]];
				
				// The bar's top is 320 - 280 = 40 in game state 41 and 320 - 52 = 268 otherwise;
				// it is 30 px tall with double lines at each edge.
				int h = Game.gameState == 41 ? 280 : 52;
				g.setColor(0xF1B272);
				g.fillRect(0, h = 320 - h, 240, 30);
				
				// top border
				g.setColor(0x8A402D);
				g.drawLine(0, h, 240, h);
				g.drawLine(0, h+2, 240, h+2);
				// bottom border
				g.drawLine(0, h + 30, 240, h + 30);
				g.drawLine(0, h + 28, 240, h + 28);
				
				// Width is estimated at 12 px per char: 18 chars (216 px) are drawn centred, 19
				// chars (228 px) scroll in a 232 px box.
				if (txt.length() * 12 < 220)
				{
					TextRenderer.drawText(g, txt, 120,
							h+9, Graphics.TOP | Graphics.HCENTER, 0x3139CD);
					
					
				}
				else
				{
					g.setColor(0x3139CD);
					ElementUtil.drawScrollingText(g, txt, 4, h + 9,
						232, 30);
				}				
			}			
		}
	}

	public final void attach(Actor a)
	{
		// The shared instance is replaced on every attach, but the key sequence is loaded only
		// when the challenge is not already running.
		instance = (CodeChallenge) a;
		
		// start the mini-game as soon as we see it
		if (active == false)
		{
			active = true;
			loadSequence();
		}
	}

	public final void playAnim(int id) {}
	public final void setLevel(int level, boolean fromZero) {}
	
	public final byte[][] getFrames() { return null; }

	public final void loadSequence() {
		// get solution code for step by char and convert to key presses
		sequence = buildSequence();
	}
	
	/** Builds the expected key sequence for the current step */
	public final int[] buildSequence()
	{
		// Other chars keep their char code, which matches the number keys: '2' is 50, the same as
		// Canvas.KEY_NUM2.
		final int[] sequence = new int[Game.strings[steps[1 + 3 * currentStep]].length()];
		for (int i = 0; i < sequence.length; i++)
		{
			sequence[i] = Game.strings[steps[1 + 3 * currentStep]].charAt(i);
			
			// 'a' and 'b' stand for the codes 6 and 7
			if (sequence[i] == 'a')
				sequence[i] = 6;
		
			if (sequence[i] == 'b')
				sequence[i] = 7;
		}
		return sequence;
	}

	public final boolean handleKey(int code)
	{
		// Keys are not consumed while a battle scene exists outside state 5, unless a message is
		// showing.
		if ( (BattleScene.current != null && BattleScene.state != 5) &&
				!GameScreens.messageShowing) 
			return false;
		
		if (solved)
		{
			// input is swallowed once the challenge is solved
			return true;
		}

		//map to key codes
		switch(code) {
			case 1: code = Canvas.KEY_NUM2; break;
			case 2: code = Canvas.KEY_NUM8; break;
			case 3: code = Canvas.KEY_NUM4; break;
			case 4: code = Canvas.KEY_NUM6; break;
			case 5: code = Canvas.KEY_NUM5; break;
		}
		
		
		// try the code!
		if (code == sequence[sequencePos])
		{
			sequencePos++;
			
			// step complete
			if (sequencePos == sequence.length)
			{
				sequencePos = 0;
				// After the last step, solved lets paintHint show the end state and call finish().
				currentStep++;
				
				// challenge complete		
				if (currentStep >= stepCount)
					solved = true;
				else
					loadSequence();
			}
		}
		else if (strict)
		{
			return false;
		}
				
		return true;
	}
	
	public final void finish() 
	{
		active = false;
		addFlags(256);
		removeFlags(8);
		clearEffects();					
	}	
}
