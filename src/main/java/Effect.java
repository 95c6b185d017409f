/*
 * Plays one animation sequence from the shared Game.animations table, drawn either at a map
 * position shifted by the camera or at an offset from a base point the caller supplies. Each draw
 * call advances the two-entry frame cursor in frameData, renders the current frame, and counts
 * loops down each time the animation reports a wrap. The cursor is passed to the Animation
 * methods, which read it.
 */
import javax.microedition.lcdui.Graphics;

public final class Effect {
   public short[] frameData;
   public short spriteId;
   public short sequence;
   public int posX;
   public int posY;
   public int groupId;
   public boolean onMap;
   public int offsetX;
   public int offsetY;
   public int loops;

   public Effect(short spriteId, short sequence, int posX, int posY, int offsetX, int offsetY, boolean onMap, int loops, int groupId, Actor owner) {
      this.frameData = new short[2];
      this.spriteId = 0;
      this.sequence = 0;
      this.posX = -100;
      this.posY = -100;
      this.groupId = 0;
      this.offsetX = 0;
      this.offsetY = 0;
      this.spriteId = spriteId;
      this.sequence = sequence;
      this.reset();
      this.posX = posX;
      this.posY = posY;
      this.offsetX = offsetX;
      this.offsetY = offsetY;
      this.onMap = onMap;
      this.loops = loops;
      this.groupId = groupId;
   }

   /**
    * Only effects whose groupId equals group are advanced and drawn, and any other group returns
    * false untouched. With loops at 2, the first wrap leaves 1 and the second returns true. An
    * effect made with loops 0 or less never reaches zero here, so it keeps returning false.
    */
   public final boolean draw(Graphics g, int baseX, int baseY, int group) {
      boolean finished = false;
      if(this.groupId == group) {
         this.advanceFrame();
         // Lookup or drawing errors are printed and swallowed, so the loop countdown below still
         // runs.
         try {
            Animation animation = Game.animations[this.spriteId];
            // Map effects use world coordinates minus the camera, while others ignore posX and
            // posY and use baseX plus offsetX.
            if(this.onMap) {
               animation.drawFrame(g, this.sequence, this.frameData[0], this.posX - Game.cameraX, this.posY - Game.cameraY, false);
            } else {
               animation.drawFrame(g, this.sequence, this.frameData[0], baseX + this.offsetX, baseY + this.offsetY, false);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         if(this.hasLooped()) {
            --this.loops;
            if(this.loops == 0) {
               finished = true;
            }
         }

         return finished;
      } else {
         return finished;
      }
   }

   /**
    * frameData[0] is the frame index handed to drawFrame, and zeroing both entries restarts the
    * sequence.
    */
   public final void reset() {
      this.frameData[1] = 0;
      this.frameData[0] = 0;
   }

   public final boolean hasLooped() {
      return Game.animations[this.spriteId].hasLooped(this.sequence, this.frameData);
   }

   public final boolean isEnded() {
      boolean frameEnd = Game.animations[this.spriteId].isFrameEnd(this.sequence, this.frameData[0]);
      // True only when the second cursor entry is zero and the animation marks the current frame
      // as an end frame.
      return this.frameData[1] == 0 && frameEnd;
   }

   public final boolean isRunning() {
      return this.loops > 0;
   }

   public final boolean isComplete() {
      int flag = Game.animations[this.spriteId].frameFlag(this.sequence, this.frameData[0]);
      // As in isEnded, but the test uses frameFlag being nonzero for the current frame.
      return this.frameData[1] == 0 && flag != 0;
   }

   public final void advanceFrame() {
      Animation animation;
      (animation = Game.animations[this.spriteId]).advance(this.sequence, this.frameData);
   }
}
