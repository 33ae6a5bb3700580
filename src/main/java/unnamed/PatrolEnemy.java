package unnamed;

import UnderWorld.Game;

public class PatrolEnemy extends PathMover{
	public int state;
	public int phase;
	public int dir;
	public int timer2;
	public int index;
	public int index2;
	public int attackMode;
	public int lives;
	public boolean finished;
	public boolean turning;
	public boolean hidden;
	
	private final Game game;
	
	public PatrolEnemy(Game game){
		this.game = game;
		state = 0;
		dir = 1;
		index = 0;
		lives = 3;
		finished = false;
		turning = false;
		hidden = false;
	}
	
	public boolean step(){
		if(state < 80){
			//idle while outside the area around the camera
			hidden = !game.overlaps(posX, posY, 44, 44, game.canvas.cameraX-32, game.canvas.cameraY-24, game.canvas.viewWidth+64, game.canvas.viewHeight+48);
			if(hidden) return false;
			
			if(turning){
				turning = false;
				recoil();
				return false;
			}
			//on screen and in front of the player: candidate target
			if(game.overlaps(posX, posY, 44, 44, game.canvas.cameraX, game.canvas.cameraY, game.canvas.viewWidth, game.canvas.viewHeight) &&
			   ((game.facing == 1 && posX-game.playerX > 0) || (game.facing == -1 && posX-game.playerX < 0))){
				game.targetFound = true;
				int dist = Math.abs(posX-game.playerX) + Math.abs(posY-game.playerY);
				// The comparison is strict, so on equal Manhattan distance the enemy checked first
				// keeps the target.
				if(game.bestDistance > dist){
					game.bestDistance = dist;
					game.targetX = this.posX;
					game.targetY = this.posY+22;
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
			
			case 3:
			watch();
			break;
			
			case 7:
			recover();
			break;
			
			case 70:
			knockBack();
			break;
			
			case 80:
			die();
			break;
		}
		facingShift = (dir == 1) ? 0 : 10;
		if(finished) return true;
		return super.step();
	}
	
	//free space ahead and ground below it
	public boolean canStep(int off){
		if(game.anyTileFlags(posX+12 + off, posY+0, 15, 43, 3) == 0 && game.allTileFlags(posX+12 + off, posY+44, 15, 0, 3) != 0){
			return true;
		}
		return false;
	}
	
	//AI
	//Initialize
	public void reset(){
		// Mode 513 loops three frames with kind 2. timer2 then counts down to a wait.
		this.place(0, 3, 1, 513);
		this.timer2 = 50 + game.nextRandom(80);
		this.state = 0;
	}
	
	//state 0: Patrol.
	public void patrol(){
		// The > 0 guard makes startRecover fire once. After that timer2 stays at 0.
		if(this.timer2 > 0){ if(--this.timer2 == 0){ startRecover(30, game.nextRandom(2)); } }
		if(game.checkTouch(posX+12, posY+14, 16, 14)){       //Check sensor
			game.strikeLanded = true;
			recoil();
			return;
		}
		if(game.playerState < 10){
			if(posY > game.playerY-10 && posY < game.playerY+10){ //and on same row
				if(dir == 1  &&  game.playerX > posX   &&  game.playerX - posX < game.canvas.viewWidth>>1){ //player ahead and close
					startDelay();
					return;
				}else if(dir == -1 && game.playerX < posX && posX - game.playerX < game.canvas.viewWidth>>1){
					startDelay();
					return;
				}
			}
		}
		int offset = dir * 2;
		if(canStep(offset)){
			posX += offset;
		}else{
			// When blocked, the enemy only turns this frame and moves on the next.
			dir = -dir;
		} 
	}
	
	//state 7 setup
	public void startRecover(int delay, int mode){
		this.attackMode = mode; //1: turn around when complete
		this.timer2 = delay;
		// Mode 545 has bit 32 set, so the animation stays on its first frame while waiting.
		this.place(0, 3, 1, 545);
		this.state = 7;
	}
	
	//state 7: wait, then resume patrolling.
	public void recover(){
		if(game.checkTouch(posX+12, posY+14, 16, 14)){
			game.strikeLanded = true;
			recoil();
			return;
		}
		if(game.playerState < 10){
			if(posY > game.playerY-10 && posY < game.playerY+10){ //and on same row
				if(dir == 1  &&  game.playerX > posX &&  game.playerX - posX < game.canvas.viewWidth>>1){ //player ahead and close
					startDelay();
					return;
				}else if(dir == -1 && game.playerX < posX && posX - game.playerX < game.canvas.viewWidth>>1){
					startDelay();
					return;
				}
			}
		}
		if(timer2 > 0) timer2--;
		else{
			switch(attackMode){
				case 1:
				dir = -dir;
				break;
			}
			reset();
		}
	}
	
	//Lose a life; the last one starts the death sequence.
	public void recoil(){
		if(--lives == 0) startDeath();
		else{
			this.place(5, 1, 1, 513);
			// Here -dir equals game.facing, so knockBack pushes the enemy the way the player faces.
			dir = game.facing * -1;
			index = 0;
			state = 70;
		}
	}
	
	//state 70: pushed back
	public void knockBack(){
		int offset = game.recoilTable[index] * (dir * -1);
		if(canStep(offset)) posX += offset;
		// index advances even when a step was blocked, so the push always lasts recoilTable.length
		// frames.
		if(++index == game.recoilTable.length)
			reset();
	}
	
	public void startDelay(){
		this.place(3, 2, 1, 513);
		this.timer2 = 10;
		this.state = 3;
	}

	//state 3: fire while the player is on the same row, then turn around
	public void watch(){
		if(this.timer2 > 0){ if(--this.timer2 == 0){ this.dir = -this.dir; reset();  return; } }
		// hurtPlayer is called on every frame the rows overlap during the 10-frame window, not just
		// once.
		if(posY+14 > game.playerY+ 1 && posY+15 < game.playerY + 1 + 39){ //fires a projectile
			game.hurtPlayer(dir * -1);
		}
	}
	
	public void startDeath(){
		place(5,4,2,514);
		dir = -game.facing;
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
			// Both tables hold on their last entry, so the fall keeps its final speed until
			// landing.
			if(++index2 == game.recoilTable.length) index2--;
			if(game.anyTileFlags(posX+12+offset, posY+0, 15, 43, 3) == 0){
				posX += offset;
			}
			posY += game.fallTable[index];
			if(++index == game.fallTable.length) index--;
			if(game.anyTileFlags(posX+12, posY+0+44, 15, 0, 3) != 0){
				// This rounds the feet down to a multiple of 8. posY 101 gives 145, then 144, so
				// posY becomes 100.
				posY = (((posY+0+44)>>3)<<3)-44; //snap to the tile grid
				phase++;
				timer2 = 50;
			}
			break;
			
			case 1: //lie still
			if(timer2>0) if(--timer2 == 0){ timer2 = 30; phase++; }
			break;
			
			case 2: //flash
			// kind alternates between 2 and 15 every frame for the 30 frames of this phase.
			kind = (timer2 & 1)==0 ? 2 : 15;
			if(timer2>0) if(--timer2 == 0) phase++;
			break;
			
			case 3:
			finished = true;
			break;
		}
	}
}
