/*
 * Runs a full-screen, staged control-panel display driven by a serial-connected board, with the
 * port name read from com.txt at setup. Until a handshake succeeds, draw() connects and waits for
 * a "start" line. After that, each frame renders the stage held in level and advances it. Level 0
 * advances when all six percentages reach 100, level 1 when the parameter signal and three yes/no
 * answers have arrived, and level 2 through three timed steps. The fields level, level2step,
 * delay, now and questCount are shared state that draw() and the input helpers update between
 * frames.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.serial.Serial;

public class myBar extends PApplet  { 

	PFont font;             
	PImage background;
	
	String portName;
	Serial myPort;
	int level;
	int level2step;
	int values [] = new int[6];
	int textSize = 50;
	int portSelected = -1;
	int red = color(255, 0, 28);
	int yellow = color(177,254,71);
	String names [] = new String[6];
	float scrW, scrH, startTextLeftBlockX, startTextRightBlockX, startTextBothBlockY;
	float textHeight = 40;
	boolean shParamsSetFlag = false;
	boolean delay = false;
	boolean game = false;	
	boolean connected = false;
	String questions[];
	String digits = "0123456789";
	int questCount = 0; 
	long now;
	Minim minim; 
	AudioPlayer fullReactorMusic;
	

  public void setup() {
	String [] comportConfig = loadStrings("com.txt");
	
	// Keeps the text after the first double quote, minus the last two characters; for a line like
	// port = "COM3"; this yields COM3.
	portName = comportConfig[0].substring(comportConfig[0].indexOf("\"")+1,comportConfig[0].length() - 2);
	println(portName);
	
	level = 0;
	level2step = 0;
	fill(255);
	stroke(50);
	font = createFont ("Arial Bold", 14);
    textFont(font);
    background = loadImage("background_main.jpg");
    
    names[0] = "ALPHA: ";
    names[1] = "BETA: ";
    names[2] = "GAMMA: ";
    names[3] = "DELTA: ";
    names[4] = "EPSILON: ";
    names[5] = "ZETA: ";
	
	background(0);
	scrW = width;
	scrH = height;
	startTextLeftBlockX = scrW/15;
	startTextRightBlockX = 11*scrW/15;
	startTextBothBlockY = scrH/6;	
	//audio
	minim = new Minim(this);
	// Kept loaded here and started once, at the moment level 0 completes.
	fullReactorMusic = minim.loadFile("1.mp3");				
	 
	//questions
	questions = new String[4];
	questions[0] = "LOAD \"X4544\" PROTOCOL? (Y/N)";
	questions[1] = "INITIATE EXTRA X-RAY PROTECTION? (Y/N)";
	questions[2] = "BLOCK MODULE #102-4? (Y/N)";
	questions[3] =  "PLEASE WAIT, LOADING...";
	// Reset again at each stage change, so every timer below measures from the moment its stage
	// began.
	now = millis();
  }
    

	
	



public void draw()
{	
		
	if (game)
	{	
		background(0);
		drawBackground();
		
		if (level == 0)
		{
			
			showHeader("PLEASE CORRECT POWER LEVEL IN ALL REACTORS", 255);
			showRFIDValues(level);
			if (delay)
			{
				// delay is set by showRFIDValues once all six values read 100; waiting 2000 ms
				// lets the completed readings stay on screen before the stage changes.
				if (millis() - now > 2000) 
				{
					level++;
					delay = false;					
					fullReactorMusic.play();
					myPort.write("next");
				}				
			}
		}
		else if (level == 1)
		{
			//RFIDS
			showHeader("REACTORS ARE READY", color(203, 240, 137));
			
			showRFIDValues(level);

			
			textAlign(CENTER);
			fill(100,100,100,100);
			rect(0, (height-100)/2, width ,110);
			fill(255);
			// Leading is reduced to 65% of an estimated normal spacing so the two-line prompt
			// below stays inside the 110-pixel band.
			float standardLeading = (textAscent() + textDescent()) * 1.275f;
			textLeading(standardLeading * 0.65f);

			if (shParamsSetFlag)
			{
				getAnswersForQuestions();
				fill(color(203, 240, 137));
				text("SH PARAMETERS ARE OK!", width/2, height/2+textSize/2);
				
								
				// Answered questions are drawn grey and the current one white; when questCount
				// reaches 3 the fourth entry, the loading line, is shown too, so the index never
				// passes 3.
				for (int q = 0; q <= questCount; ++q)
				{	
						fill(100,100,100,100);
						rect(0, height/2+(q+1)*80, width, 70);
						if (q < questCount) fill(120);
						else fill(255);
						text(questions[q], width/2, height/2+ textSize+ (1+q)*80);						
				}
				if (questCount == 3) 
				{
					// Only the first frame with three answers starts the timer; later frames keep
					// the original start time.
					if (!delay)
					{
						now = millis();
						delay = true;
					}
				}
				
					if (delay)
					{
						if (millis() - now > 2000) 
						{
							level++;
							background = loadImage("background2.jpg");
							delay = false;
							now = millis();
							println("level1 passed");
						}				
					}
				
				
				// Returning here skips the set-up prompt and the parameter polling below.
				return;				
			}
			text("PLEASE SET UP SH PARAMETERS FOR\nALL REACTORS USING EXTERNAL CONTROLS", width/2, height/2);
			getPotentiometersState();
			
		}
		else if (level == 2)
		{
			// Each of the three steps lasts 3000 ms, and now is reset at every step so the next
			// one is timed from its own start.
			if (level2step == 0)
			{
				fill(100,100,100,100);
				rect(0,0,width,height/9);
				textAlign(CENTER);
				fill(color(203, 240, 137));
				text("MAIN REACTOR IS HEATING UP...",width/2, height/18+20);
				if (millis() - now > 3000) 
				{
						level2step++;
						now = millis();									
				}				
			}
			else if (level2step == 1)
			{
				fill(100,100,100,100);
				rect(0,0,width,height/9);
				textAlign(CENTER);
				fill(color(203, 240, 137));
				text("MAIN REACTOR IS READY",width/2, height/18+20);
				fill(100,100,100,100);
				rect(0,height/9+10,width,height/10);
				fill(255);
				text("SAMPLE IS MIXING...",width/2, height/9+10+height/20+20);
				if (millis() - now > 3000) 
				{
						level2step++;
						now = millis();									
				}		
				
			}
			else if (level2step == 2)
			{
				textSize(textSize);
				fill(100,100,100,100);
				rect(0,0,width,height/9);
				textAlign(CENTER);
				fill(color(255,0,0));
				text("MALFUNCTION!!!",width/2, height/18+20);
				fill(100,100,100,100);
				rect(0,height/9+10,width,height/10);
				fill(color(255,0,0));
				text("MIXER MALFUNCTION!!!",width/2, height/9+10+height/20+20);
				fill(255);
				rect(0,11*height/18,width,height - 12*height/18);
				textSize(100);
				fill(color(255,0,0));
				text("WARNING!!!",width/2, 6*height/18+height/2);
				
				if (millis() - now > 3000) 
				{
						level++;				
						this.now = millis();		
				}		
				
			}
							
		}
		
		

		else if(level == 3)
		{
			background(53,53,54);
			textSize(200);
			fill(255,0,26);
			text("SYSTEM",width/2,height/2 - 100);
			text("SHUTDOWN", width/2,height/2+200);
		}
				
	}
	else
	{		
		
		textAlign(CENTER);
		fill(255);
		// An empty portName means the connection failed, so the restart message below is shown
		// instead.
		if (portName.length() != 0)
		{
			try
			{
				myPort = new Serial(this, portName , 9600);
			}
			catch (RuntimeException e)
			{
				// No board on the named port: from the next frame on, show the message below.
				println(e.getMessage());
				portName = "";
				return;
			}
			boolean connected = false;
				
			// draw() does not return until a line starting with "start" arrives; the handshake is
			// resent every second. The local flag ends the loop.
			while (!connected)
			{
				myPort.write("letsgame\n");
					
				// wait one second for the board to answer
				long now = millis();
				while (millis() - now < 1000);
				String input = getInput();
					
				if ((input.length() > 4) && (input.substring(0,5).equals("start")))
				{
					game = true;
					connected = true;
				}						
			}							
			return;
		}
		textSize(textSize);
		text("CONNECT ARDUINO TO PC AND RESTART", width/2, height/2 - 20);
		text("(PRESS ESC TO EXIT)",width/2,height/2+70);
	}
	
}


public void drawBackground() {
    float backW = background.width;
    float backH = background.height;
    float sizeX, sizeY, backX, backY;
    // Scales the image to cover one screen dimension, keeping its aspect ratio, and centres it on
    // the other. For a 1920x1080 screen and a 1024x768 image the screen is wider, so sizeX =
    // 1024*1080/768 = 1440 and backX = (1920-1440)/2 = 240.
    if (scrW / scrH > backW / backH) {
      sizeX = backW * (height / backH);
      sizeY = height;
      backX = (width - sizeX) / 2;
      backY = 0;
    } 
    else {
      sizeX = width;
      sizeY = backH * (width / backW);
      backX = 0;
      backY = (height - sizeY) / 2;
    }
    image(background, backX, backY, sizeX, sizeY);
  }


public void showHeader(String txt, int col) {
	fill(100,100,100,100);
	rect(0,0,width,height/10);
	textSize(textSize);
	textAlign(CENTER);
	fill(col);
	text(txt,width/2, height/20+textSize/2);
}


public void showRFIDValues(int _level)
{
	strokeWeight(2);
	textAlign(LEFT);
	textSize(40);
	float startY = startTextBothBlockY;
	int checkCount = 0;
	String input = "";
	if (_level == 0)
	{
		input = getInput();
	}
	if (_level > 0)
	{
		// At later stages a fixed all-100 string keeps the panel green without reading the port,
		// which leaves incoming lines for the parameter and answer handlers.
		input = "VV,100,100,100,100,100,100,";
	}

	
	if ((input.length() > 6) && (input.substring(0,2).equals("VV")))
	{
		// Skips "VV," and parses the comma-separated values in order; the loop below reads only
		// the first six.
		values = PApplet.parseInt(split(input.substring(3,input.length()),','));		
	}
	for (int i = 0; i < 6; ++i)
	{
		if (values[i] == 100)
		{
			fill(yellow);
			checkCount++;
		}
		else fill(red);
			
		text(names[i]+values[i]+" %",startTextLeftBlockX,startY + textHeight * i);
		// After the third value, drawing moves to the right column, and startY drops by three rows
		// so that value 3 lines up with value 0.
		if (i == 2)
		{
			startTextLeftBlockX = startTextRightBlockX;
			startY = startTextBothBlockY - 3 * textHeight;
		}		
	}
	
	// Restores the left column position that the loop changed on the shared field.
	startTextLeftBlockX = scrW/15;
	// The level check keeps the fixed level-1 input from restarting the timer.
	if ((checkCount == 6) && (!delay) && (level == 0))
	{
		delay = true;
		now = millis();
	} 
	
}

 

public String getInput()
{
	
	String inp;
	
	// Returns a single space when no complete line is waiting. Callers' length checks then fail
	// without a null test.
	if (myPort.available() > 0)
	{			
		inp = myPort.readStringUntil('\n');
		if (inp != null) 
		{
			if (inp.length() > 1) println(inp);
			return inp;
		}
		else return " ";
	}
	else return " ";
}

public void getPotentiometersState()
{	
	String in = getInput();	
	if ((in.length() > 3) && (in.substring(0,4).equals("P-OK")))
	{
		shParamsSetFlag = true;
		myPort.write("next");
	}
}

public void getAnswersForQuestions()
{
	String input = getInput();
	if (input.length() > 2)
	{
		if (input.substring(0,2).equals("QQ"))
		{
			
			if (questCount < 3)
			{
				boolean answerIsYes = false; 
				// The character right after the first colon is the answer, and "1" means yes, as
				// in "QQ:1".
				if (input.substring(input.indexOf(":")+1,input.indexOf(":")+2).equals("1"))
				{
					answerIsYes = true;	
				}				
				 
				// Replaces the "(Y/N)" prompt with the recorded answer, so each question is
				// changed only once.
				questions[questCount] = questions[questCount].substring(0,questions[questCount].indexOf("(Y/N)"));					
				
				
				if (answerIsYes)			
				{
					questions[questCount] += " YES";			
				}
				else questions[questCount] += " NO";				
				
				questCount++;
			}
			
			
		}
	}
}

public void keyPressed()
{
	// indexOf gives -1 for any key that is not a digit, so the range test keeps only 0-9.
	int keyVal = digits.indexOf(key);
	if (!game)
	{
		if ((keyVal <= 9) && (keyVal>=0))
		{
			portSelected = keyVal;
			
		}
	}
			
	println(keyVal);	
}

public void settings() { fullScreen(); }

static public void main(String[] passedArgs) {
    // Any command-line arguments are appended after the sketch class name.
    String[] appletArgs = new String[] { "myBar" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
