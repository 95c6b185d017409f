public final class TriggerArea extends Actor
{
	private boolean activated;
	
	public final void initState() {}
	public final byte[][] getFrames() 
	{
		return new byte[][] {ATTACK_TYPES, new byte[0] };
	}
	public final void onStateChanged() {}
	
	public final void activate() { activated = true;}

	public final byte updateState()
	{
		// Once this area holds the dialog it does nothing; the area also does nothing while the
		// hero is frozen.
		if (Game.activeActor == this)
			return 0;
		Hero hero = Game.player;
		Actor actor = hero;
		
		if (hero.isFrozen())
			return 0;

		// attrs 8 and 9 are the hero's position; once activate() is called the area fires
		// regardless of position.
		short rect[] = getHitBox();
		// fires when activated, or when the hero's position lies inside this area's hitbox
		if (activated || 
		ElementUtil.isInRect(actor.attrs[8],	actor.attrs[9], rect[0], rect[1], rect[2], rect[3]))
		{
			// release the actor that currently holds the dialog, unless it is this area
			if (Game.activeActor != null && Game.activeActor != this)
			{	
				Game.activeActor.pathId = -1;
				Game.activeActor.addFlags(256);
				Game.activeActor.removeFlags(8);
				Game.activeActor.removeFlags(16);
			}
			// attrs[1] selects the event to run.
			Game.activeEvent = Game.getEvent(attrs[1]);	
		
			Game.activeActor = this; 
		}

		return 0;
	}

	public final void playAnim(int id) {}
	public final void setLevel(int level, boolean fromZero) {}
}
