/*
 * Picks the computer's move in a five-in-a-row game on a 15x15 byte board, where 0 is empty, 1 is
 * the computer and 2 is the user. run tries every empty cell touching a stone on a copy of the
 * board and scores each with dynamicEval. It moves the equally best moves to the front with
 * sortFirstGroup and plays one of them at random. dynamicEval is a negamax search that keeps the
 * two best replies at each level and, at depth zero, calls staticEval, which matches text patterns
 * along the eight directions through the new stone. The board array is shared with BoardCanvas,
 * whose side field tells whose turn it is.
 */
package igs;

import java.util.Random;
import java.util.Vector;

public class ThinkThread extends Thread{
	/**
	 * The live game board, shared with the canvas; run writes its chosen stone straight into it,
	 * while the search works on a copy.
	 */
	byte[][] board;
	BoardCanvas boardCanvas;
	static Random rand = new Random();
	/**
	 * Side codes are 1 and 2, so 3 - side always gives the other player.
	 */
	static byte computerSide = 1;
	static byte userSide = 2;
	/**
	 * Indexed [open ends][run length] with length capped at 6, so a run of five scores
	 * Short.MAX_VALUE and an overline of six the opposite; only staticEval0 reads these tables.
	 */
	static final int [] dValuesWhen2SidesSelf = {0,1,8,16,1024,Short.MAX_VALUE,-Short.MAX_VALUE};
	static final int [] dValuesWhen1SideSelf = {0,0,4,8,16,Short.MAX_VALUE,-Short.MAX_VALUE};
	static final int [] dValuesWhen0SideSelf = {0,0,0,0,0,Short.MAX_VALUE,-Short.MAX_VALUE};
	static final int [][] dValuesSelf = {dValuesWhen0SideSelf,dValuesWhen1SideSelf,dValuesWhen2SidesSelf};
	static final int [] dValuesWhen2SidesEnemy = {0,0,-4,-8,-512,-Short.MAX_VALUE,Short.MAX_VALUE};
	static final int [] dValuesWhen1SideEnemy = {0,0,-2,-4,-6,-Short.MAX_VALUE,Short.MAX_VALUE};
	static final int [] dValuesWhen0SideEnemy = {0,0,0,0,0,-Short.MAX_VALUE,Short.MAX_VALUE};
	static final int [][] dValuesEnemy = {dValuesWhen0SideEnemy,dValuesWhen1SideEnemy,dValuesWhen2SidesEnemy};
	
	/**
	 * Each string is searched with indexOf in the 12-cell window built by staticEval1, where X is
	 * off-board, '.' empty, W a stone of the side passed in, M the other side and O the evaluated
	 * point; each pattern adds its value at most once per direction. The six-stone rows cancel the
	 * five-stone rows they contain, e.g. OMMMMM matches both OMMMM (+16384) and itself (-16384).
	 */
	static Pattern [] patterns = new Pattern[]{
			//O-form
			new Pattern("WOM.",1),
			new Pattern("WMO.",1),
			new Pattern("WOMM.",2),
			new Pattern("WMOM.",2),
			new Pattern("WMMO.",2),
			new Pattern("WOMMM.",8),
			new Pattern("WMOMM.",8),
			new Pattern("WMMOM.",8),
			new Pattern("WMMMO.",8),
			new Pattern("WOMMMM.",16384),
			new Pattern("WMOMMM.",16384),
			new Pattern("WMMOMM.",16384),
			new Pattern("WMMMOM.",16384),
			new Pattern("WMMMMO.",16384),
			//XO-form:
			new Pattern("XOM.",1),
			new Pattern("XMO.",1),
			new Pattern("XOMM.",2),
			new Pattern("XMOM.",2),
			new Pattern("XMMO.",2),
			new Pattern("XOMMM.",8),
			new Pattern("XMOMM.",8),
			new Pattern("XMMOM.",8),
			new Pattern("XMMMO.",8),
			new Pattern("OMMMM",16384),
			new Pattern("MOMMM",16384),
			new Pattern("MMOMM",16384),
			new Pattern("MMMOM",16384),
			new Pattern("MMMMO",16384),
			new Pattern(".OM.",1),
			new Pattern(".MO.",1),
			new Pattern(".OMM.",2),
			new Pattern(".MOM.",2),
			new Pattern(".MMO.",2),
			new Pattern(".OMMM.",8),
			new Pattern(".MOMM.",8),
			new Pattern(".MMOM.",8),
			new Pattern(".MMMO.",8),
			new Pattern("OMMMMM",-16384),
			new Pattern("MOMMMM",-16384),
			new Pattern("MMOMMM",-16384),
			new Pattern("MMMOMM",-16384),
			new Pattern("MMMMOM",-16384),
			new Pattern("MMMMMO",-16384),
			new Pattern(".OMMMM.",16384),
			new Pattern(".MOMMM.",16384),
			new Pattern(".MMOMM.",16384),
			new Pattern(".MMMOM.",16384),
			new Pattern(".MMMMO.",16384),
			//MW form
			new Pattern("MWO.",1),
			new Pattern("MWWO.",1),
			new Pattern("MWWWO.",2),
			new Pattern("MWOW.",1),
			new Pattern("MWWOW.",2),
			new Pattern("MWOWW.",2),
			//WO form:
			new Pattern("WOWWW",0x100),
			new Pattern("WWOWW",0x100),
			new Pattern("WWWOW",0x100),
			new Pattern("WWWWO",0x100),
			new Pattern("WWOWWW.",0x100),
			new Pattern("WWWOWW.",0x100),
			new Pattern("WWWWOW.",0x100),
			//WWOW form:
			new Pattern(".WWO.",4),
			new Pattern(".WOW.",4),
			new Pattern(".WWOW.",32),
			new Pattern(".WWWO.",32),
			
	
	};
		
	/**
	 * The eight unit steps, with each direction's opposite four entries later, so every line
	 * through a point is read both ways.
	 */
	static final int dxs[] = {1,1,0,-1,-1,-1,0,1};
	static final int dys[] = {0,1,1,1,0,-1,-1,-1};
	public ThinkThread(byte [][] board, BoardCanvas boardCanvas){
		this.board = board;
		this.boardCanvas = boardCanvas;
	}
	/**
	 * Checks the 3x3 block around (x, y), clipped to 0..14, including the cell itself; callers add
	 * board[i][j] == 0, so a hit means a neighbouring stone.
	 */
	static boolean nearToExistedStones(int x, int y, byte [][] board){
		for(int i = Math.max(0,x-1); i<=Math.min(14,x+1);i++){
			for(int j = Math.max(0,y-1); j<=Math.min(14,y+1);j++){
				if(board[i][j] != 0) return true;
			}
		}
		return false;
	}
	public void run(){
		// Does nothing unless it is the computer's turn, so a stray start cannot move twice.
		if(boardCanvas.side != computerSide){
			return;
		}
		// The search places and removes trial stones, so it works on this copy and leaves the
		// shared board untouched until the final move.
		byte[][] tboard = new byte[15][];
		for(int i = 0 ; i<15;i++){
			tboard[i] = new byte[15];
		}
		
		for(int i = 0 ; i<15;i++){
			for(int j = 0 ; j<15;j++){
				tboard[i][j]=board[i][j];
			}
		}
		Vector candidates= new Vector();
		for(int i = 0; i<15; i++){
			for(int j = 0 ; j<15; j++){
				if(nearToExistedStones(i,j,board) && board[i][j] == 0){
					OneStep oneStep = new OneStep();
					oneStep.x = i;
					oneStep.y = j;
					tboard[i][j]=computerSide;
					// At depth 0 this is -staticEval(tboard, userSide, i, j); there M marks the
					// computer's stones, and the double negation leaves higher values better for
					// the computer.
					oneStep.value=-dynamicEval(tboard,userSide,i,j,0);
					tboard[i][j]=0;
					candidates.addElement(oneStep);
				}
			}
		}
		// Only the leading group of equal best values needs to be sorted, because the loop below
		// reads just that group.
		sortFirstGroup(candidates);
		int maxValue = ((OneStep)candidates.elementAt(0)).value;
		int maxCnt =0;
		// count the leading candidates sharing the best value
		for (maxCnt = 0 ; maxCnt < candidates.size(); maxCnt++){
			if(maxValue != ((OneStep)candidates.elementAt(maxCnt)).value) {
				break;
			}
		}
		// maxCnt is at least 1 because element 0 always equals maxValue, so this picks one of the
		// tied best moves at random.
		int moveId = Math.abs(rand.nextInt()) % maxCnt;
		OneStep oneStep = (OneStep)candidates.elementAt(moveId);
		// The stone is written and drawn before the win check, and the turn goes to the user only
		// as the last step.
		board[oneStep.x][oneStep.y] = computerSide;
		boardCanvas.cursorX = oneStep.x; boardCanvas.cursorY = oneStep.y;
		boardCanvas.repaint();
		boardCanvas.checkWin(board, oneStep.x, oneStep.y);
		boardCanvas.side = userSide;
	}
	/**
	 * Prints row by row with y down the screen: '.' for empty, 'O' for side 1 and '*' for side 2.
	 */
	void printBoard(byte [][] board){
		char [] cc ={'.','O','*'};

		for(int y = 0; y<15; y++){
			for(int x = 0; x<15; x++){
				System.out.print(cc[board[x][y]]);
			}
			System.out.println();
		}
	}
	/**
	 * Negamax: side is the player to move, dp the remaining depth. Each level places side's stone,
	 * negates the child's score and keeps the maximum, restoring every trial cell before
	 * returning.
	 */
	int dynamicEval(byte [][] board, int side, int x, int y, int dp){
		try{
			if(dp == 0){
				return staticEval(board,(byte)side,x,y);
			}else{
				// Returned as is when no empty cell touches a stone.
				int maxValue = -65535;
				Vector candidates= new Vector();
				for(int i = 0; i<15; i++){
					for(int j = 0 ; j<15; j++){
						if(nearToExistedStones(i,j,board) && board[i][j] == 0 ){
							OneStep oneStep = new OneStep();
							oneStep.x = i;
							oneStep.y = j;
							board[i][j]=(byte)side;
							// Each reply is pre-scored from the opponent's view and negated, so
							// higher means better for side.
							oneStep.value=-staticEval(board,(byte)(3-side),i,j);
							board[i][j]=0;
							candidates.addElement(oneStep);
						}
					}
				}

				// Beam width of two: only the two best pre-scored replies are searched deeper,
				// which keeps the cost linear in depth.
				int maxCnt = Math.min(candidates.size(),2);
				sort(candidates,maxCnt);
				for(int i = 0 ; i <maxCnt; i++){
					OneStep oneStep = (OneStep)candidates.elementAt(i);
					int i1 = oneStep.x; 
					int j1 = oneStep.y;
					board[i1][j1]=(byte)side;
					int value=-dynamicEval(board,3-side,i1,j1,dp-1);
					board[i1][j1]=0;
					oneStep.value = value;
					if(maxValue<value){
						maxValue = value;
					}
				}
				return maxValue;
			}
		}catch(Exception e){
			e.printStackTrace();
			return 0;
		}
	}
	int staticEval(byte [][] board, byte side, int x, int y){
		return staticEval1(board,side,x,y);
	}
	/**
	 * Scores whole-board runs in rows, columns and both diagonals, adding table values for each
	 * run when the cell after it ends it.
	 */
	int staticEval0(byte [][] board, byte side){
		
		try{
			int res = 0;
			for(int i = 0 ; i <15; i++){
				int len = 1;byte a1,a2=0;

				for(int j = 0 ; j <15; j++){
					a1=board[i][j];
					// a2 holds the previous cell, so len counts a run of equal non-empty stones;
					// an empty cell followed by a stone just starts a new run.
					if(a1 != 0 && a1 == a2){
						len++;
					}else if(a1 != a2 && a2 != 0){
						if(len>6) len =6;
						int openSides = 0;
						// The run occupies j-len .. j-1, so j-(len+1) is the cell before it and j
						// the cell after; each empty one is an open end.
						if(j-(len+1)>=0 && board[i][j-(len+1)] == 0) openSides++;
						if(board [i][j] == 0) openSides++;
						if(a2 == side) {
							res += dValuesSelf[openSides][len];
						}else{
							res += dValuesEnemy[openSides][len];
						}
						len=1;
					}
					a2=a1;
				}
			}
			for(int i = 0 ; i <15; i++){
				int len = 1;byte a1,a2=0;

				for(int j = 0 ; j <15; j++){
					a1=board[j][i];
					if(a1 != 0 && a1 == a2){
						len++;
					}else if(a1 != a2 && a2 != 0){
						if(len>6) len =6;
						int openSides = 0;
						if(j-(len+1)>=0 && board[j-(len+1)][i] == 0) openSides++;
						if(board [j][i] == 0) openSides++;
						if(a2 == side) {
							res += dValuesSelf[openSides][len];
						}else{
							res += dValuesEnemy[openSides][len];
						}
						len=1;
					}
					a2=a1;
				}
			}
			for(int i0 = 0 ; i0 <15; i0++){
				int len = 1;byte a1,a2=0;

				for (int j = 0, i2 = i0; j <15&& i2<15; j++,i2++){
					a1=board[i2][j];
					if(a1 != 0 && a1 == a2){
						len++;
					}else if(a1 != a2 && a2 != 0){
						if(len>6) len =6;
						int openSides = 0;
						if(j-(len+1)>=0 && i2-(len+1)>=0 && board[i2-(len+1)][j-(len+1)] == 0) openSides++;
						if(board [i2][j] == 0) openSides++;
						if(a2 == side) {
							res += dValuesSelf[openSides][len];
						}else{
							res += dValuesEnemy[openSides][len];
						}
						len=1;
					}
					a2=a1;
				}
			}
			for(int i0 = 0 ; i0 <15; i0++){
				int len = 1;byte a1,a2=0;

				for (int j = i0, i2 = 0; j <15&& i2<15; j++,i2++){
					a1=board[i2][j];
					if(a1 != 0 && a1 == a2){
						len++;
					}else if(a1 != a2 && a2 != 0){
						if(len>6) len =6;
						int openSides = 0;
						if(j-(len+1)>=0 && i2-(len+1)>=0 && board[i2-(len+1)][j-(len+1)] == 0) openSides++;
						if(board [i2][j] == 0) openSides++;
						if(a2 == side) {
							res += dValuesSelf[openSides][len];
						}else{
							res += dValuesEnemy[openSides][len];
						}
						len=1;
					}
					a2=a1;
				}
			}
			// Anti-diagonals: j falls while i2 rises, so the cell before a run lies at i2-(len+1),
			// j+(len+1).
			for(int i0 = 0 ; i0 <15; i0++){
				int len = 1;byte a1,a2=0;
				for (int j = 14, i2 = i0; j >=0&& i2<15; j--,i2++){
					a1=board[i2][j];
					if(a1 != 0 && a1 == a2){
						len++;
					}else if(a1 != a2 && a2 != 0){
						if(len>6) len =6;
						int openSides = 0;
						if(j+(len+1)>=0 && i2-(len+1)>=0 && board[i2-(len+1)][j+(len+1)] == 0) openSides++;
						if(board [i2][j] == 0) openSides++;
						if(a2 == side) {
							res += dValuesSelf[openSides][len];
						}else{
							res += dValuesEnemy[openSides][len];
						}
						len=1;
					}
					a2=a1;
				}
			}
			for(int i0 = 14 ; i0 >=0; i0--){
				int len = 1;byte a1,a2=0;
				for (int j = i0, i2 = 0; j >=0&& i2<15; j--,i2++){
					a1=board[i2][j];
					if(a1 != 0 && a1 == a2){
						len++;
					}else if(a1 != a2 && a2 != 0){
						if(len>6) len =6;
						int openSides = 0;
						if(j+(len+1)>=0 && i2-(len+1)>=0 && board[i2-(len+1)][j+(len+1)] == 0) openSides++;
						if(board [i2][j] == 0) openSides++;
						if(a2 == side) {
							res += dValuesSelf[openSides][len];
						}else{
							res += dValuesEnemy[openSides][len];
						}
						len=1;
					}
					a2=a1;
				}
			}
			
			
			return res;
		}catch(Throwable e){
			e.printStackTrace();
			return 0;
		}
	}
	/**
	 * Builds one 12-character window per direction, covering offsets -6 to +5 from (x, y), and
	 * sums the values of the matching patterns.
	 */
	int staticEval1(byte [][] board, byte side, int x, int y){
		
		byte enemySide=(byte)(3-side);
		int res = 0;
		for(int dir = 0; dir<dxs.length; dir++){
			int dx = dxs[dir];
			int dy = dys[dir];
			StringBuffer patternBuf=new StringBuffer();
			int xx=x-dx*6;
			int yy=y-dy*6;
			for(int i = 0 ; i< 12; i++){
				char ch ='X';
				if(xx >= 0 && xx <15 && yy >=0 && yy <15){
					if(board[xx][yy]==0){
						ch='.';
					}else if(board[xx][yy]==enemySide){
						ch='M';
					}else if(board[xx][yy]==3-enemySide){
						ch='W';
					}
					
				}
				// The evaluated cell is always marked O, whatever stone the caller placed there.
				if(xx == x && yy == y) ch='O';
				patternBuf.append(ch);
				xx +=dx;
				yy += dy;
			}
			String pat = patternBuf.toString();
			for(int i = 0 ; i<patterns.length;i++){
				if(pat.indexOf(patterns[i].pattern)>=0){
					res += patterns[i].value;
				}
				
			}
		}		
		
		// Negated because the patterns reward M, the opponent of side; for run's call M is the
		// computer, whose stone sits at O.
		return -res;
	}
	
	/**
	 * Partial selection sort: only positions 0 .. maxCnt-1 get the largest values, in descending
	 * order; the rest stay unordered.
	 */
	void sort(Vector v, int maxCnt){
		for (int i = 0 ;i < Math.min(maxCnt,v.size()-1); i++){
			int maxid = i;
			int maxvalue = ((OneStep)v.elementAt(i)).value;
			for( int j = i + 1 ; j<v.size(); j++){
				int value = ((OneStep)v.elementAt(j)).value;
				if(value >maxvalue){
					maxvalue = value;
					maxid = j;
				}
			}

			Object tmp = v.elementAt(i);
			v.setElementAt(v.elementAt(maxid),i);
			v.setElementAt(tmp,maxid);
		}
	}
	/**
	 * Selection sort in descending order that stops after the first position whose value differs
	 * from the one before it. For example, values 3,7,7,2 become 7,7,3,2 and it stops at i=2, so
	 * the tied best values are contiguous at the front.
	 */
	void sortFirstGroup(Vector v){
		for (int i = 0 ;i < v.size()-1; i++){
			int maxid = i;
			int maxvalue = ((OneStep)v.elementAt(i)).value;
			for( int j = i + 1 ; j<v.size(); j++){
				int value = ((OneStep)v.elementAt(j)).value;
				if(value >maxvalue){
					maxvalue = value;
					maxid = j;
				}
			}

			Object tmp = v.elementAt(i);
			v.setElementAt(v.elementAt(maxid),i);
			v.setElementAt(tmp,maxid);
			// stop once the best-valued group is complete
			if(i > 0){
				if( ((OneStep)v.elementAt(i)).value != ((OneStep)v.elementAt(i-1)).value) {
					break;
				}
			}
		}
	}
}
