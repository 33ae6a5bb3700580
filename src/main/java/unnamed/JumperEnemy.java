package unnamed;

import UnderWorld.Game;

public class JumperEnemy extends PathMover{
	public int state;
	public int phase;
	public int dir;
	public int timer3;
	public int index;
	public int index2;
	public int param;
	public int lives;
	public boolean finished;
	public boolean hit;
	public boolean turning;
	public short offscreenTimer;
	public int splashSprite;
	
	private final Game game;
	
	public JumperEnemy(Game game){
		this.game = game;
		state = 0;
		dir = 1;
		index = 0;
		lives = 4;
		this.turning = false;
		this.offscreenTimer = 25;
		this.splashSprite = -1;         
	}
	
	public boolean step(){
		if(state < 80){
			//removed after staying out of the area around the camera for a while
			if(!game.overlaps(posX, posY, 40, 40, game.canvas.cameraX-32, game.canvas.cameraY-24, game.canvas.viewWidth+64, game.canvas.viewHeight+48)){
				// The timer starts at 25, so removal comes on the 26th frame in a row outside. Any
				// held sprite is released first.
				if(--offscreenTimer < 0){
					if(splashSprite != -1) game.releaseSprite(splashSprite);
					return true;
				}
			}else offscreenTimer = 25;
			
			if(turning){
				turning = false;
				takeHit(1);
				return false;
			}
			//on screen and in front of the player: candidate target
			if(game.overlaps(posX, posY, 40, 40, game.canvas.cameraX, game.canvas.cameraY, game.canvas.viewWidth, game.canvas.viewHeight) &&
			   ((game.facing == 1 && posX-game.playerX > 0) || (game.facing == -1 && posX-game.playerX < 0))){
				game.targetFound = true;
				int dist = Math.abs(posX-game.playerX) + Math.abs(posY-game.playerY);
				if(game.bestDistance > dist){
					game.bestDistance = dist;
					game.targetX = this.posX;
					// On the ceiling (state 8) the aim point sits near the top of the body instead
					// of lower.
					game.targetY = (state != 8) ? this.posY+28 : this.posY+4;
					game.currentTarget = this;
				}
			}
		}
		switch(state){
			default:
			break;
			
			case 0:
			patrol();
			break;
			
			case 1:
			ascend();
			break;
			
			case 2:
			drift();
			break;
			
			case 3:
			waitSignal();
			break;
			
			case 5:
			knockBack();
			break;
			
			case 7:
			recover();
			break;
			
			case 8:
			dive();
			break;
			
			case 80:
			die();
			break;
		}
		
		// -1 means no sprite is held. This is refreshed before the finished check, so finishing
		// releases the current slot.
		splashSprite = game.updateSplash(posX, posY+16, 24, splashSprite, true);
		if(finished){
			if(splashSprite != -1) game.releaseSprite(splashSprite);
			return true;
		}
		facingShift = (dir == 1) ? 0 : 20;
		return super.step();
	}
	
	public boolean canStep(int off){
		// Unlike PatrolEnemy.canStep, this checks only free space and not ground.
		if(game.anyTileFlags(posX+6 + off, posY+16, 27, 23, 1) == 0){
			return true;
		}
		return false;
	}
	
	//AI
	
	//Initialize
	public void land(){
		// With posY 93, 133 rounds down to 128, so posY becomes 88.
		posY = ((((posY+40)>>3)<<3)-40); //snap to the tile grid
		this.place(0, 4, 1, 257);
		this.timer3 = 0;
		this.state = 0;
	}
	
	//state 0: walk, climb single steps, turn at walls and towards the player every 16 frames.
	public void patrol(){
		if(game.anyTileFlags(posX+6, posY+40, 27, 0, 3) == 0){ //no ground
			descend();
			return;
		}
		if(hit && game.playerX - 64 < posX && game.playerX + 64 > posX){
			hit = false;
			startJump();
			return;
		}
		if(game.checkTouch(posX+6, posY+13, 28, 13)){       //Check sensor
			game.strikeLanded = true;
			takeHit(0);
			return;
		}
		
		if(game.playerState < 10 &&
			game.overlaps(posX+6 + (dir == 1 ? 14 : 0), posY+16, 14, 24, game.playerX+12 + 8, game.playerY+1, 2, 39)){ //player in front
				startStrike();
				return; 
		}
		int offset = dir * 4;
		if(canStep(offset)) posX += offset;
		else{
			// Blocked at foot level: if the space 8 px higher is also solid, turn. Otherwise climb
			// the step.
			if(game.anyTileFlags(posX+6 + offset, posY+16 - 8, 27, 23, 1) != 0){
				dir = -dir;
				return;
			}
			posX += dir * 4;
			posY -= 8;
		}
		// After 16 moving frames the enemy faces the player again. Turning at a wall returns
		// before this count.
		if(++timer3 > 15){
			timer3 = 0;
			dir = ((game.playerX - posX) < 0) ? -1 : 1;
		}
	}
	
	public void startJump(){
		this.place(1, 3, 1, 290);
		this.index = 0;
		this.state = 1;
	}
	
	//state 1: jump up, then fall
	public void ascend(){
		// The -1 biases the drift left: dir 1 gives 3 px and dir -1 gives -5 px.
		int offset = (dir << 2) - 1;
		if(canStep(offset)) posX += offset;
		posY += game.jumpSteps[index];
		if(++index == game.jumpSteps.length){
			descend();
			return;
		}
		if(game.anyTileFlags(posX+6, posY+16, 27, 23, 1) != 0){
			descend();
		}
	}
	
	public void descend(){
		this.place(2, 1, 1, 290);
		this.index = 0;
		this.state = 2;
	}
	
	//state 2: fall until landing
	public void drift(){
		int offset = dir;
		if(canStep(offset)) posX += offset;
		posY += game.fallSteps[index];
		// The index stays on the last entry, so the fall keeps its final speed.
		if(++index == game.fallSteps.length) index--;
		if(game.anyTileFlags(posX+6, posY+40, 27, 0, 3) != 0) land();
	}
	
	public void startDive(){
		this.place(15, 4, 1, 257);
		this.timer3 = 0;
		this.state = 8;
	}
	
	//state 8: move along the ceiling, drop when the player is below.
	public void dive(){
		// This is a 20x80 column 40 px ahead in dir, reaching down from the enemy. The player
		// inside it starts the drop.
		if(game.overlaps(posX+20 + 40 * dir, posY, 20, 80, game.playerX+12, game.playerY+1, 16, 39)){
			descend();
			return;
		}
		if(game.allTileFlags(posX+6 + (dir << 2), posY - 4, 27, 0, 16) != 0){ //ceiling ahead
			posX += dir << 2;
		}else dir = -dir;
		
		if(game.checkTouch(posX+6, posY+13, 28, 13)){       //Check sensor
			game.strikeLanded = true;
			takeHit(1);
		}
	}
	
	//state 7 setup
	public void startRecover(int delay, int param){
		this.param = param;
		this.timer3 = delay;
		this.state = 7;
	}
	
	//state 7: wait, then resume patrolling.
	public void recover(){
		if(game.checkTouch(posX+6, posY+13, 28, 13)){       //Check sensor
			game.strikeLanded = true;
			takeHit(0);
			return;
		}
		// Touch is checked even while waiting. The strike check comes only after the delay.
		if(this.timer3 > 0){ this.timer3--; return; }
		if(game.playerState < 10 &&
			game.overlaps(posX+6 + (dir == 1 ? 14 : 0), posY+16, 14, 24, game.playerX+12 + 8, game.playerY+1, 2, 39)){ //player in front
				startStrike();
				return; 
		}
		switch(this.param){
			case 1:
			dir = -dir;
			break;
		}
		this.land();
	}
	
	//Lose a life; the last one starts the death sequence.
	public void takeHit(int variant){
		if(--lives == 0){
			startDeath();
			return;
		}
		// variant is added to the baseFrame argument, giving 10 or 11.
		this.place(10 + variant, 1, 1, 257);
		// With dir set to -game.facing, knockBack moves by recoilTable times game.facing.
		dir = game.facing * -1;
		index = 0;
		state = 5;
	}
	
	//state 5: pushed back, then fall, jump or turn around
	public void knockBack(){
		int offset = game.recoilTable[index] * (dir * -1);
		if(canStep(offset)) posX += offset;
		if(++index == game.recoilTable.length){
			if(game.anyTileFlags(posX+6, posY+40, 27, 0, 3) == 0){
				descend();
				return;
			}
			// After landing, the enemy jumps half the time and otherwise turns around and walks.
			if(game.nextRandom(2) == 0){
				startJump();
				return;
			}
			dir = -dir;
			land();
		}
	}
	
	public void startStrike(){
		// Mode 258 runs three frames with a two-frame delay. Past the end it holds the last frame
		// with timer 0.
		this.place(5, 3, 2, 258);
		this.state = 3;
	}
	
	//state 3: fire at the player on the second frame, recover when the animation holds
	public void waitSignal(){
		// delayLeft 0 marks the frame on which PathMover.step advances, so the shot fires once, as
		// frame 1 turns into 2. game.facing is overwritten as well.
		if(offset == 1 && delayLeft == 0){
			game.facing = dir * -1;
			game.hurtPlayer(dir * -1);
		}
		// This is reached only after the mode 2 hold has also counted its delay down to 0.
		if(timer == 0 && delayLeft == 0){
			this.place(0, 4, 1, 289);
			startRecover(10, 1);
			return;
		}
	}
	
	public void startDeath(){
		this.place(10, 5, 2, 258);
		dir = game.facing * -1;
		index = 0;
		index2 = 0;
		phase = 0;
		state = 80;
	}
	
	//state 80: fall, flash and finish
	public void die(){
		switch(phase){
			case 0: //fall until landing
			int offset = game.recoilTable[index2]*(dir*-1);
			if(++index2 == game.recoilTable.length) index2--;
			if(canStep(offset)) posX += offset;
			posY += game.fallTable[index];
			if(++index == game.fallTable.length) index--;
			if(game.anyTileFlags(posX+6, posY+16+24, 27, 0, 3) != 0){
				// This is the same rounding as land(): the foot line posY+40 snaps down to a
				// multiple of 8.
				posY = (((posY+16+24)>>3)<<3)-40; //snap to the tile grid
				phase++;
				timer3 = 50;
				return;
			}
			break;
			
			case 1: //lie still
			if(timer3>0) if(--timer3 == 0){ timer3 = 30; phase++; return; }
			break;
			
			case 2: //flash
			kind = (timer3 & 1)==0 ? 1 : 15;
			if(timer3>0) if(--timer3 == 0){ phase++; return; }
			break;
			
			case 3:
			finished = true;
			break;
		}
	}
}
