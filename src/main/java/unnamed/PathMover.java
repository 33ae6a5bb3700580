package unnamed;

public class PathMover{
	public int posX;
	public int posY;
	public int baseFrame;
	public int length;
	public int offset;
	public int delay;
	public int delayLeft;
	public int mode;
	public int step;
	public int timer;
	public int kind;
	public int loops;
	public int facingShift = 0;

	//returns true if finished
	public boolean step(){
		if(length == 0) return true;
		if(delayLeft > 0){
			delayLeft--;
			return false;
		}
		// A timer of -1 never holds. A timer of 0 freezes the current frame. A positive timer
		// allows that many more advances.
		if(timer >= 0){
			if(timer == 0) return false;
			timer--;
		}
		delayLeft = delay;
		offset += step;
		if(offset < 0 || offset >= length){
			switch(mode&7){
				case 0: //end
				return true;
				
				case 1: //wrap around
				if(offset < 0) offset = length-1;
				else offset = 0;
				break;
				
				case 2: //step back and hold
				offset -= step;
				timer = 0;
				break;

				case 3: //restart and hold
				offset = 0;
				timer = 0;
				break;
				
				case 4: //wrap around until the loops run out
				if(--loops < 1) return true;
				else if(offset < 0) offset = length-1;
				else offset = 0;
				break;
				
				case 5: //reverse direction
				// This undoes the advance and one more. With length 4 and step 1, offset 4 becomes
				// 2 and then runs back down.
				offset -= step+step;
				step *= -1;
				break;
				
				case 6:
				break;
				
				case 7: //wrap around until the loops run out, then hold
				if(--loops < 1){
					offset -= step;
					timer = 0;
				}else if(offset < 0) offset = length-1;
				else offset = 0;
				break;
			}
		}
		return false;
	}
	
	public void init(int x, int y, int baseFrame, int length, int delay, int mode){
		posX = x;
		posY = y;
		this.baseFrame = baseFrame;
		this.length = length;
		offset = 0;
		this.delay = delay;
		delayLeft = delay;
		this.mode = mode;
		// Mode bits 0-2 pick the end behaviour. Bit 16 starts on the last frame running backwards,
		// and bit 32 starts frozen. Bits 8-11 give kind, so 513 gives 2.
		timer = (mode & 32) == 0 ? -1 : 0;
		kind = (mode >> 8) & 15;
		if((mode & 16) == 0) step = 1;
		else{
			step = -1;
			offset = length-1;
		}
	}
	
	public void place(int baseFrame, int length, int delay, int mode){
		init(posX, posY, baseFrame, length, delay, mode);
	}
}
