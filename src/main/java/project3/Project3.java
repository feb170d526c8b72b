package project3;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Scanner;

import pwgk.gk;
import pwgk.gkApp;
import pwgk.gkCoord;
import pwgk.gkFont;
import pwgk.gkImage;
import pwgk.gkInput;
import pwgk.gkSound;

/**
 * Game with a title, rules, play, pause and end screen, driven by game_state. update_game_state
 * advances one frame of logic and redraw paints the same state, so each state has a matching
 * update and draw method.
 */
public class Project3 extends gkApp
{
	private static Random rand = new Random();
	
	public static final int STATE_INIT = 0;
	public static final int STATE_PAUSE = 1;
	public static final int STATE_RULES = 2;
	public static final int STATE_GAME = 3;
	public static final int STATE_ERROR = 4;
	public static final int STATE_END = 5;
	/**
	 * save_state and save_bg hold the state and background that were active when P was pressed, so
	 * Continue can restore both exactly.
	 */
	int game_state, save_state;
	
	int clickX, clickY;
	
	double fieldx, fieldx_max; // game field/cube x coordinates
	double fieldy, fieldy_max; // game field/cube y coordinates
	double fieldz, fieldz_max; // game field/cube z coordinates
	double paddle_size; // paddle size - in terms of a square radius of X number of pixels - used in collision detection
	double paddler;
	double paddlex, paddley, paddlez;
	double gravity; // vertical acceleration
	double ballx; // coordinate fields for the ball
	double bally;
	double ballz;
	int drawballx = 0; // coordinate fields for the ball's image
	int drawbally = 0;
	int drawshadowy = 0;
	double speedx; // speed fields for the ball
	double speedy;
	double speedz;
	double vaddrx; // added speed fields for the paddle
	double vaddry;
	double vaddrz;
	double paddle_effect; // paddle effect multiplier
	double ball_size; // square size of ball bounding box
	double ballr;
	double ball_scale; // adjusts size of ball artwork based on z coordinate
	double wall_addv; // speed loss(or increase) applied when ball hits a wall(or ceiling or the floor)
	int score;
	int sw, sh; // screen width and height
	boolean timeout; // signifies if the game is in a timeout state
	
	int rect_color = 0xFFFF0000; // color of the playing field
	boolean tophit = false; // screen flashing variables
	boolean floorhit = false;
	boolean righthit = false;
	boolean lefthit = false;
	boolean backhit = false;
	
	private gkImage draw_obj;
	private gkImage Flion_Img;
	private gkImage Flion_Av;
	private gkImage ball; // image of the ball artwork
	private gkImage ball2; // image of the ball artwork
	private gkImage shadow; // image of the ball shadow
	private gkImage paddle; // image of the paddle
	
	private gkCoord draw_pos; // main image draw object properties
	private int background = 0xffffffff;
	private int save_bg; // saves the background during pause screen
	private double scale;
	private boolean flicker = false; // determines if the ball is flickering
	private boolean grow_flag = true; // determines if the image is growing or shrinking
	private boolean title1 = false; // determines if the first part of the title is drawn
	private boolean title2 = false; // determines if the game name second portion of the...
	// ...title is drawn (delays so that the screen won't get too cluttered)
	private String titleStr1 = "Blue Heron Studio"; // strings used for text on screen
	private String titleStr2 = "presents:";
	private String titleStr3 = "RETROBALL";
	private String rulesStr1 = "To play, block the ball with your paddle.";
	private String rulesStr2 = "If the ball connects while your right mouse button is pressed,";
	private String rulesStr3 = "the ball will speed up.";
	private String rulesStr4 = "If the ball connects while your left mouse button is pressed,";
	private String rulesStr5 = "the ball will slow down.";
	private String rulesStr6 = "+/- changes the music volume.";
	private String rulesStr7 = "[P] gives you the pause menu and [Esc] ends the program.";
	private String rulesStr8 = "Press any key to continue.";
	private String pauseStr1 = "Game Paused";
	private String pauseStr2 = "(C)ontinue, (R)estart, (I)nstructions, or (Q)uit?";
	private String scoreStr = "SCORE: ";
	private String endStr = "Thanks for playing!";
	private String errorStr = "Error Occurred: Program Exiting";
	
	private int titleDelay = 0; // delay counter control variable
	
	private gkSound StartTime; // start up/title screen music
	private gkSound Jibboom; // in-game music
	private gkSound smack; // sound produced when the paddle hits the ball
	private gkSound miss; // sound produced when the paddle misses the ball
	private gkSound bounce; // sound produces when the ball hits a wall and bounces - (since the walls are visual only)
	
	private int tick = 1; // used to time delays
	private int cycles; // number of cycles to wait
	
	private gkFont systemfnt; // font used for all displayed text
	
	private int msg = 0;
	
	private gkCoord center; // center of screen used for various drawing purposes
	
	// game box drawing variables
	private gkCoord vertexftr;
	private gkCoord vertexftl;
	private gkCoord vertexfbr;
	private gkCoord vertexfbl;
	private gkCoord vertexrtr;
	private gkCoord vertexrtl;
	private gkCoord vertexrbr;
	private gkCoord vertexrbl;
	private gkCoord rectsizef;
	private gkCoord rectsizer;
	
	@Override
	public void init()
	{
		Flion_Img = new gkImage("/res/Flion Background.jpg");
		Flion_Img.set_handle(5);
		Flion_Av = new gkImage("/res/flionav2.png");
		Flion_Av.set_handle(5);
		
		// Must run before anything below. The sounds, the ball, shadow and paddle images, the
		// screen size, the field size and the paddle and ball sizes all come from this file, and
		// later lines read them.
		init_resources_from_file("../data/res/resourcedata.txt");
		if (game_state == STATE_ERROR) { systemfnt = new gkFont("/res/font_system16.png", false); return; }
		
		StartTime.set_repeat(true);
		Jibboom.set_repeat(true);
		smack.set_repeat(false);
		miss.set_repeat(false);
		bounce.set_repeat(false);
		
		center = new gkCoord(400d,300d); // for screen size

		game_state = STATE_INIT;
		
		scale = 0;
		draw_pos = center; // main image draw object properties
		draw_obj = Flion_Img; // loads draw object at runtime
		
		fieldx = 0; // game coordinates
		fieldy = 0;
		fieldz = 0;
		
		// Derived only after the file has set paddle_size. For example, a paddle size of 40 gives
		// a half-width of 20.
		paddler = paddle_size / 2d; // radius of paddle square
		score = 0; // initializes score variable
		
		// Like paddler, this depends on ball_size from the file. For example, a size of 16 gives a
		// radius of 8.
		ballr = ball_size / 2d; // radius of ball square
		// used to initialize ball all over again
		ballx = fieldx_max / 2d;
		bally = fieldy_max / 2d;
		// The ball starts on the near plane, so z grows toward the back wall.
		ballz = fieldz + ballr; // sets ball z axis location to the near side
		speedx = rand.nextDouble() * 6d - 3d; // initially ranges between -3 and 3
		speedy = rand.nextDouble() * 6d - 3d;
		speedz = rand.nextDouble() * 2d + 4d; // initially ranges between 4 and 6
		
		// The ball waits cycles - 1 frames before it moves, because tick starts at 1 and is
		// compared for equality.
		timeout = true; // sets timeout to true so continuing game is more "elegant"
		
		// defines handle location for images used
		ball.set_handle(5);
		ball2.set_handle(5);
		shadow.set_handle(5);
		paddle.set_handle(5);
		
		// game box drawing variables: front face corners
		vertexftl = new gkCoord((int)((sw - fieldx_max)/2d + fieldx), (int)((sh - fieldy_max)/2d + fieldy));
		vertexfbl = new gkCoord((int)((sw - fieldx_max)/2d + fieldx), (int)((sh - fieldy_max)/2d + fieldy_max));
		vertexftr = new gkCoord((int)((sw - fieldx_max)/2d + fieldx_max), (int)((sh - fieldy_max)/2d + fieldy));
		vertexfbr = new gkCoord((int)((sw - fieldx_max)/2d + fieldx_max), (int)((sh - fieldy_max)/2d + fieldy_max));
		
		// rear face corners
		vertexrtl = new gkCoord((int)((sw - fieldx_max)/2d + fieldx_max * 0.25), (int)((sh - fieldy_max)/2d + fieldy_max * 0.25));
		vertexrbl = new gkCoord((int)((sw - fieldx_max)/2d + fieldx_max * 0.25), (int)((sh - fieldy_max)/2d + fieldy_max * 0.75));
		vertexrtr = new gkCoord((int)((sw - fieldx_max)/2d + fieldx_max * 0.75), (int)((sh - fieldy_max)/2d + fieldy_max * 0.25));
		vertexrbr = new gkCoord((int)((sw - fieldx_max)/2d + fieldx_max * 0.75), (int)((sh - fieldy_max)/2d + fieldy_max * 0.75));
		
		rectsizef = new gkCoord((int)(fieldx_max),(int)(fieldy_max));
		rectsizer = new gkCoord((int)(fieldx_max/2d),(int)(fieldy_max/2d));
		
		systemfnt = new gkFont("/res/font_system16.png", false);
	}

	public void init_resources_from_file(String filename)
	{

		try
		{
		  Scanner file_scan = new Scanner (
		    new FileInputStream(filename));

		  while (file_scan.hasNextLine())
		  {
		    // Read line, trim , and ignore comment and empty lines
		    String line_str = file_scan.nextLine().trim();
		    // A blank line trims to "", which gives a line Scanner with no tokens, so it is
		    // skipped without a special case.
		    if (line_str.startsWith("#"))
		    {
		      continue;
		    }

		    // Pad : with spaces so Scanner can tokenize correctly
		    line_str = line_str.replaceAll(":", " : ");

		    // Same as parsing a string.  One line at a time
		    Scanner line_scan = new Scanner(line_str);
		  while (line_scan.hasNext())
		  {
		    String key = line_scan.next();
		    // The first token of a line selects how every pair after it is read: as a path, an
		    // int, or a double.
		    if (key.equals("resource"))	//resources are images and sounds
		    {
		      // Read any number of name:value pairs
		      // There can be multiple resources on a single line
		      String name = null;
		      String value = null;
		      while (line_scan.hasNext())
		      {
		        // Go through key:value pairs
		        name = line_scan.next();
		        line_scan.next(":");	// eat the : token
		        value = line_scan.next();
		        if (name.equals("paddle"))
		        	paddle = new gkImage(value);
		        else
		        	if (name.equals("ball"))
		        		ball = new gkImage(value); // set the ball image
		        	else
		        		if (name.equals("ballx"))
		        			ball2 = new gkImage(value); // set the flickering ball image
		        	else
		        		if (name.equals("shadow"))
		        			shadow = new gkImage(value);
		        else
		        	if (name.equals("theme"))
		        		Jibboom = new gkSound(value, true);
		        else
		        	if (name.equals("intro"))
		        		StartTime = new gkSound(value, true);
		        else
		        	if (name.equals("bounce"))
		        		bounce = new gkSound(value, true);
		        else
		        	if (name.equals("smack"))
		        		smack = new gkSound(value, true);
		        else
		        	if (name.equals("miss"))
		        		miss = new gkSound(value, true);
		        else	// unknown name/value
		          gk.trace("Unknown name/value: " + name + "/" + value);
		      }
		    }
		    else
		      if (key.equals("param"))	//params are integers
		      {
		        // Read any number of name:value pairs
		        // There can be multiple resources on a single line
		        String name = null;
		        int value = 0;
		        while (line_scan.hasNext())
		        {
		          // Go through key:value pairs
		          name = line_scan.next();
		          line_scan.next(":");	// eat the : token
		          // An integer param whose value is not an integer makes nextInt throw
		          // InputMismatchException. That is not an IOException.
		          value = line_scan.nextInt();
		        if (name.equals("delay"))
		        	cycles = value;
		        else
		        	if (name.equals("screenh"))
		        		sh = value;
		        else
		        	if (name.equals("screenw"))
		        		sw = value;
		        else	// unknown name/value
  		          gk.trace("Unknown name/value: " + name + "/" + value);
		        }
		      }
		      else
		        if (key.equals("dparam"))	//dparams are double
		        {
		          // Read any number of name:value pairs
		          // There can be multiple resources on a single line
		          String name = null;
		          double value = 0;
		          while (line_scan.hasNext())
		          {
		            // Go through key:value pairs
		            name = line_scan.next();
		            line_scan.next(":");	// eat the : token
		            value = line_scan.nextDouble();
		          if (name.equals("fieldw"))
		           	fieldx_max = value;
		          else
		        	 if (name.equals("fieldh"))
		        		 fieldy_max = value;
		          else
		           	 if (name.equals("fieldd"))
		        		 fieldz_max = value;
		           else
		        	 if (name.equals("paddlesize"))
		        	 	paddle_size = value;
		           else
		        	 if (name.equals("paddlex"))
		        		 paddlex = value;
		           else
		        	 if (name.equals("paddley"))
		        		 paddley = value;
		           else
		           	 if (name.equals("paddlez"))
		           		 paddlez = value;
		           else
		        	 if (name.equals("gravity"))
		        		 gravity = value;
		           else
		        	 if (name.equals("wall_friction"))
		        		 wall_addv = value;
		           else
		            	 if (name.equals("paddle_effect"))
		            		 paddle_effect = value;
		           else
		        	 if (name.equals("ballsize"))
		        		 ball_size = value;
		           else
		        	 if (name.equals("ball_scale"))
			        		 ball_scale = value;
		           else	// unknown name/value
	  		          gk.trace("Unknown name/value: " + name + "/" + value);
		          }
		        }
		        else
		          gk.trace("Unknown cmd: " + key);
		  }
		  }
		  file_scan.close();
		}
		catch(IOException some_exception)
		{
		  // Only I/O failures land here. The game cannot start without the file, so it goes to the
		  // error state.
		  gk.trace("Error reading file");
		  game_state = STATE_ERROR;
		}
	} //end init_resources_from_file
	
	@Override
	public String get_title()
	{
		return "CS 499-2 Project 3 by Sam Example"; // Title
	}

	@Override
	public void update_game_state()
	{
		// This is the game logic
		switch(game_state)
		{
			case STATE_INIT:
				update_init_state();
				break;
			case STATE_PAUSE:
				update_pause_state();
				break;
			case STATE_RULES:
				update_rules_state();
				break;
			case STATE_GAME:
				update_mygame_state();
				break;
			case STATE_END:
				update_end_state();
				break;
			// STATE_ERROR and any unknown value both go to the error screen, which exits after the
			// tick delay.
			case STATE_ERROR:
			default:
				error_state();
				break;
		}
	} //end update_game_state

	@Override
	public void redraw()
	{
		// This is the display of the game state
		switch(game_state)
		{
			case STATE_INIT:
				draw_init_state();
				break;
			case STATE_PAUSE:
				draw_pause_state();
				break;
			case STATE_RULES:
				draw_rules_state();
				break;
			case STATE_GAME:
				draw_mygame_state();
				break;	
			case STATE_END:
				draw_end_state();
				break;
			default:
				gk.gfx.cls(background);
				systemfnt.draw("Unknown game state.  How did that happen?",40,20);
				// An unknown state ends the program straight from the draw pass.
				end_program();	// Crash and burn!
				break;						
		}		
	} //end redraw
	
	@Override
	public void mouse_clicked(gkInput.Event event)
	{
		// A click advances only title to rules, and rules to game. Clicks in other states do
		// nothing here.
		if (game_state == STATE_INIT)
		{
			background = 0xffffff00;	// Set background Yellow pressed
			game_state = STATE_RULES;
		}
		else if (game_state == STATE_RULES)
		{
			background = 0xff000000;	// Set background Black pressed
			game_state = STATE_GAME;
		}
	} //end mouse_clicked
	
	@Override
	public void key_typed(gkInput.Event event)
	{
		if ((gk.input.key_pressed(13)) || (gk.input.key_pressed(78)))	// = or keypad + raises the volume
		{
			if (StartTime.volume <= 0.99d) { StartTime.set_volume(StartTime.volume + 0.01); }
			if (Jibboom.volume <= 0.99d) { Jibboom.set_volume(Jibboom.volume + 0.01); }
		}
		else if ((gk.input.key_pressed(12)) || (gk.input.key_pressed(74)))	// - or keypad - lowers the volume
		{
			if (StartTime.volume >= 0.01d) { StartTime.set_volume(StartTime.volume - 0.01); }
			if (Jibboom.volume >= 0.01d) { Jibboom.set_volume(Jibboom.volume - 0.01); }
		}
		else
		{
			// The state check keeps a second P from overwriting save_state with STATE_PAUSE.
			// Otherwise Continue would return to the pause screen.
			if (gk.input.key_pressed(25) && game_state != STATE_PAUSE)	// P
			{
				save_state = game_state;
				save_bg = background;
				game_state = STATE_PAUSE; // pressing P brings up the pause state
				background = 0xff00ffff;	// Set background Cyan pressed
			}
			else if (gk.input.key_pressed(1))	// Escape
			{
				background = 0xffffff00;	// Set background Yellow pressed
				scale = 1.5;
				draw_pos = center;
				draw_obj = Flion_Av;
				game_state = STATE_END;
			}
			
			if (game_state == STATE_INIT)
			{
				background = 0xffffff00;	// Set background Yellow pressed
				game_state = STATE_RULES;
			}
			else if (game_state == STATE_PAUSE)
			{
				if (gk.input.key_pressed(46))	// C
				{
					background = save_bg;
					game_state = save_state;
				}
				else if (gk.input.key_pressed(19))	// R
				{
					background = 0xffffffff;	// Set background White pressed
					game_state = STATE_INIT; // rerun beginning of program
					scale = 0;
					draw_pos = center;
					draw_obj = Flion_Img;
					grow_flag = true;
					title1 = false; // the title texts wait for the picture again
					title2 = false;
					titleDelay = 0;
					// used to initialize ball all over again
					ballx = fieldx_max / 2d;
					bally = fieldy_max / 2d;
					ballz = fieldz + ballr; // sets ball z axis location to the near side
					ball_scale = 1;
					speedx = rand.nextDouble() * 6d - 3d; // initially ranges between -3 and 3
					speedy = rand.nextDouble() * 6d - 3d;
					speedz = rand.nextDouble() * 2d + 4d; // initially ranges between 4 and 6
					
					timeout = true; // sets timeout to true so reset game is more "elegant"
					
					score = 0; //rerun game from zero
				}
				else if (gk.input.key_pressed(23))	// I
				{
					background = 0xffffff00;	// Set background Yellow pressed
					game_state = STATE_RULES; // show the rules again
				}
				else if (gk.input.key_pressed(16))	// Q
				{
					background = 0xffffff00;	// Set background Yellow pressed
					scale = 1.5;
					draw_pos = center;
					draw_obj = Flion_Av;
					game_state = STATE_END;
				}
			}
			else if (game_state == STATE_RULES)
			{
				background = 0xff000000;	// Set background Black pressed
				game_state = STATE_GAME;
			}
		}
	} //end key_typed
	
	public void update_init_state()
	{
		// The title image grows by 0.01 per frame up to 1, then shrinks to 0.5. That is about 150
		// frames before title1 appears, and title2 appears 30 frames after that.
		if ((scale < 1) &&(grow_flag)) { scale += 0.01; }
		if (scale >= 1d) { grow_flag = false; }
		if ((scale > 0.5) && (!grow_flag)) { scale -= 0.01; }
		if ((scale <= 0.5) && (!grow_flag)) { title1 = true; }
		
		if (title1) 
		{ 
			if (titleDelay >= 30) { title2 = true; }
			else { titleDelay++; }
		}
		
		if (Jibboom.is_playing()) { Jibboom.stop(); }
		if (!StartTime.is_playing()) { StartTime.play(0.5); }
	} //end update_init_state
	
	public void update_pause_state()
	{		
	} //end update_pause_state
	
	public void update_rules_state()
	{
		if (Jibboom.is_playing()) { Jibboom.stop(); }
		if (!StartTime.is_playing()) { StartTime.play(0.5); }
	} //end update_rules_state
	
	public void update_mygame_state()
	{
		if (StartTime.is_playing()) { StartTime.stop(); }
		if (!Jibboom.is_playing()) { Jibboom.play(0.5); }			
		
		// paddle follows cursor	
		int mouse_x = gk.input.mouse_x; //set at the beginning
		int mouse_y = gk.input.mouse_y; //set at the beginning
		
		// keeps the paddle within fixed screen bounds
		if (mouse_x < 100) { paddlex = 100d; }
		else if (mouse_x > 699) { paddlex = 699d; }
		else { paddlex = mouse_x; }
		if (mouse_y < 100) { paddley = 100d; }
		else if (mouse_y > 499) { paddley = 499d; }
		else { paddley = mouse_y; }
		
		if (timeout)
		{
			// tick is shared with the end and error countdowns. cycles must be at least 1 or tick
			// never matches and the timeout never ends.
			if (tick == cycles) //don't pause the game during this time window
			{
				tick = 1;
				timeout = false;
			}
			else { tick++; }
		}
		else
		{
			//ball moving
			ballx += speedx; // moves the ball by applying a speed amount to the ball position
			ballz += speedz;
			bally += speedy;
			
			// Gravity is spread over six parts per frame. For example, a gravity of 0.6 adds 0.1
			// to speedy each frame.
			speedy += gravity / 6d;
			
			//ball hits the back wall
			if (ballz + ballr > fieldz_max) 
			{ 
				// Each wall check first clamps the ball back inside and then reverses the speed.
				// Without the clamp, the ball could stay past the wall and flip direction again
				// next frame.
				ballz = fieldz_max - ballr;
				// wall_addv is added to the speed's magnitude on the back wall, floor and right
				// wall, and subtracted from the already-negative speed on the ceiling and left
				// wall, so it acts the same on every wall. For example, speedz 5 with wall_addv
				// -0.5 gives -4.5.
				speedz = (0 - (speedz + wall_addv));
				backhit = true;
				bounce.play();
			}
			//ball hits the ceiling
			if (bally - ballr < fieldy) 
			{ 
				bally = fieldy + ballr;
				speedy = (0 - (speedy - wall_addv));
				tophit = true;
				bounce.play();
			}
			//ball hits the floor
			if (bally + ballr > fieldy_max) 
			{ 
				bally = fieldy_max - ballr;
				speedy = (0 - (speedy + wall_addv)); //multiplies by -1 to reset direction
				floorhit = true;
				bounce.play();
			}
			//ball hits the left
			if (ballx - ballr < fieldx) 
			{ 
				ballx = fieldx + ballr;
				speedx = (0 - (speedx - wall_addv));
				lefthit = true;
				bounce.play();
			}
			//ball hits the right
			if (ballx + ballr > fieldx_max) 
			{ 
				ballx = fieldx_max - ballr;
				speedx = (0 - (speedx + wall_addv));
				righthit = true;
				bounce.play();
			}
			if (ballz - ballr < fieldz) //collision detection - between screen and paddle
			{
				// The ball is pushed a full diameter off the near plane, so the same hit is not
				// tested again next frame. On a miss, this is also where the respawned ball starts
				// in z.
				ballz = fieldz + ballr * 2d;
			  if (((ballx + (sw - fieldx_max)/2d) >= (paddlex - paddler - ballr * 1d)) && ((ballx + (sw - fieldx_max)/2d) <= (paddlex + paddler + ballr * 1d)) &&
				  ((bally + (sh - fieldy_max)/2d) >= (paddley - paddler - ballr * 1d)) && ((bally + (sh - fieldy_max)/2d) <= (paddley + paddler + ballr * 1d)))
			  {
				//if the ball hits the paddle, bounce off
				// further distance from center means more velocity is imparted to ball
				vaddrx = (ballx + (sw - fieldx_max)/2d - paddlex) * paddle_effect;
				vaddry = (bally + (sh - fieldy_max)/2d - paddley) * paddle_effect;
				// The extra depth speed is the mean of the two sideways kicks, so a centred hit
				// adds nothing.
				vaddrz = (Math.abs(vaddry) + Math.abs(vaddrx)) / 2;
				
				if (gk.input.mouse_pressed(1)) //right button: speed up the ball
				{
				  speedx += vaddrx * 2d;
				  speedy += vaddry * 2d;
				  speedz = (0 - speedz + vaddrz * 2d + wall_addv);
				}
				else
				if (gk.input.mouse_pressed(0)) //left button: slow the ball down
				{	
				  speedx -= vaddrx * 2d;
				  speedy -= vaddry * 2d;
				  // If the slowdown would cancel or reverse the depth speed, speedz is set to
				  // wall_addv instead.
				  if (vaddrz >= Math.abs(speedz)) { speedz = wall_addv; } // keeps the slowdown from sending the ball back at the paddle
				  else { speedz = (0 - speedz - vaddrz + wall_addv); }
				}
				else //no acceleration or deacceleration
				{
				  speedx += vaddrx;
				  speedy += vaddry;
				  speedz = (0 - (speedz - wall_addv));
				}
				smack.play();
			
				score++;
			  }
			  else //ball was missed - timeout the game
			  {
				miss.play();
				//used to initialize ball all over again
				ballx = fieldx_max / 2d;
				bally = fieldy_max / 2d;
				// Reset for completeness. draw_mygame_state recomputes ball_scale from ballz every
				// frame.
				ball_scale = 1; //controls ball size
				speedx = rand.nextDouble() * 6d - 3d; // initially ranges between -3 and 3
				speedy = rand.nextDouble() * 6d - 3d;
				speedz = rand.nextDouble() * 2d + 4d; // initially ranges between 4 and 6
				
				timeout = true;
				
				//starts all rect_frame fills
				tophit = true;
				floorhit = true;
				lefthit = true;
				righthit = true;
				backhit = true;
				                                                
				// A miss costs two points, so the score can go negative.
				score -= 2; // subtracts two points for a miss
			  }
			 }
		}
	} //end update_mygame_state
	
	public void update_end_state()
	{
		if (StartTime.is_playing()) { StartTime.stop(); }
		if (Jibboom.is_playing()) { Jibboom.stop(); }
		
		// This countdown runs cycles - 1 frames before the program ends. It needs cycles >= 1, as
		// the timeout does.
		if (tick == cycles)
		{
			tick = 1; 	// resets tick counter
			end_program();
		}
		else
		{
			tick++;
		}
	} //end update_end_state
	
	public void draw_init_state()
	{
		gk.gfx.cls(background);
		draw_obj.draw_scale(draw_pos, scale);
		
		if (title1)
		{
			// draw text here
			systemfnt.set_color(0xFF00FF00);
			systemfnt.set_scale(3);
			systemfnt.draw_center(titleStr1,400,20);
		}
		if (title2)
		{
			systemfnt.set_color(0xff000000);
			systemfnt.set_scale(1.5);
			systemfnt.draw_center(titleStr2,400,80);
			
			systemfnt.set_color(0xFFFF0000);
			systemfnt.set_scale(7);
			systemfnt.draw_center(titleStr3,400,460);
		}
	} //end draw_init_state
	
	public void draw_rules_state()
	{
		gk.gfx.cls(background);
		
		systemfnt.set_color(0xFF0000FF);
		systemfnt.set_scale(1.5);
		systemfnt.draw(rulesStr1,30,140);
		systemfnt.draw(rulesStr2,30,170);
		systemfnt.draw(rulesStr3,30,200);
		systemfnt.draw(rulesStr4,30,230);
		systemfnt.draw(rulesStr5,30,260);
		systemfnt.draw(rulesStr6,30,290);
		systemfnt.draw(rulesStr7,30,320);
		systemfnt.draw(rulesStr8,30,350);
	} //end draw_rules_state
	
	public void draw_mygame_state()
	{
		gk.gfx.cls(background);
		
		//controls ball size
		ball_scale = 1 - 0.5 * ballz / fieldz_max;
		// The ball is placed inside a face that shrinks toward the rear. For example, sw 800,
		// fieldx_max 600, ballz at half depth and ballx 300 give 100 + 75 + 225 = 400, the screen
		// centre.
		drawballx = (int) (((sw - fieldx_max)/2d + fieldx_max * 0.25 * (ballz / fieldz_max)) + (ball_scale * ballx));
		drawbally = (int) (((sh - fieldy_max)/2d + fieldy_max * 0.25 * (ballz / fieldz_max)) + (ball_scale * bally));
		// The shadow uses the same projection with y fixed at the floor, so it tracks the ball's x
		// and depth on the floor.
		drawshadowy = (int) (((sh - fieldy_max)/2d + fieldy_max * 0.25 * (ballz / fieldz_max)) + (ball_scale * fieldy_max));
		
		shadow.draw(drawballx,drawshadowy,ball_scale);
		
		//drawing the game field lines
		gk.gfx.rect_frame(vertexftl, rectsizef, rect_color);
		//distant corner
		gk.gfx.line(vertexftl,vertexrtl,rect_color);
		gk.gfx.line(vertexftr,vertexrtr,rect_color);
		gk.gfx.line(vertexfbl,vertexrbl,rect_color);
		gk.gfx.line(vertexfbr,vertexrbr,rect_color);
		
		// Each hit flag is cleared once it is drawn, so a wall flash lasts exactly one frame.
		if (backhit) { gk.gfx.rect_fill(vertexrtl, rectsizer, rect_color); backhit = false; } 
		else { gk.gfx.rect_frame(vertexrtl, rectsizer, rect_color); }
		if (tophit) 
		{ 
			gk.gfx.quad_fill((int)vertexftl.get_x(),(int)vertexftl.get_y(),(int)vertexftr.get_x(),(int)vertexftr.get_y(),
				(int)vertexrtr.get_x(),(int)vertexrtr.get_y(),(int)vertexrtl.get_x(),(int)vertexrtl.get_y(),rect_color); 
			tophit = false; 
		}
		if (floorhit) 
		{ 
			gk.gfx.quad_fill((int)vertexfbl.get_x(),(int)vertexfbl.get_y(),(int)vertexfbr.get_x(),(int)vertexfbr.get_y(),
					(int)vertexrbr.get_x(),(int)vertexrbr.get_y(),(int)vertexrbl.get_x(),(int)vertexrbl.get_y(),rect_color); 
			floorhit = false; 
		}
		if (lefthit) 
		{ 
			gk.gfx.quad_fill((int)vertexftl.get_x(),(int)vertexftl.get_y(),(int)vertexfbl.get_x(),(int)vertexfbl.get_y(),
					(int)vertexrbl.get_x(),(int)vertexrbl.get_y(),(int)vertexrtl.get_x(),(int)vertexrtl.get_y(),rect_color); 
			lefthit = false; 
		}
		if (righthit) 
		{ 
			gk.gfx.quad_fill((int)vertexfbr.get_x(),(int)vertexfbr.get_y(),(int)vertexftr.get_x(),(int)vertexftr.get_y(),
					(int)vertexrtr.get_x(),(int)vertexrtr.get_y(),(int)vertexrbr.get_x(),(int)vertexrbr.get_y(),rect_color); 
			righthit = false; 
		}
		
		if (flicker == true)
		{
			// decides when the ball will flicker
			if (rand.nextInt(10) == 5) { flicker = false; }	
		}
		else
		{
			// decides when the ball will flicker
			if (rand.nextInt(10) == 5) { flicker = true; }
		}
		
		// draws the flickering or non flickering ball as decided above
		if (flicker) { ball2.draw(drawballx,drawbally,ball_scale); }
		else { ball.draw(drawballx,drawbally,ball_scale); }
		
		paddle.draw((int)paddlex,(int)paddley,4d);
		
		systemfnt.set_color(rect_color);
		systemfnt.set_scale(1.5);
		systemfnt.draw(scoreStr+score,50,570);
	} //end draw_mygame_state
	
	public void draw_end_state()
	{
		gk.gfx.cls(background);
		
		draw_obj.draw_scale(draw_pos, scale);
		
		systemfnt.set_color(0xFF0000FF);
		systemfnt.set_scale(3);
		systemfnt.draw_center(endStr,400,400);
	} //end draw_end_state
	
	public void draw_pause_state()
	{
		gk.gfx.cls(background);
		
		systemfnt.set_color(0xFF0000FF);
		systemfnt.set_scale(1);
		systemfnt.draw_center(pauseStr1,400,300);
		systemfnt.draw_center(pauseStr2,400,330);
	} //end draw_pause_state
	
	public void error_state()
	{
		// The countdown and the drawing both happen in the update pass, because redraw has no
		// error case and draws the unknown-state message instead.
		if (tick == cycles)
		{
			tick = 1; 	// resets tick counter
			end_program();
		}
		else
		{
			tick++;
		}
		
		gk.gfx.cls(0xFF0000FF);
		systemfnt.set_color(0xff000000);
		systemfnt.set_scale(1);
		systemfnt.draw_center(errorStr,400,300);
	} // end error_state
} // end Project3
