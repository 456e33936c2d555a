/*
 * Runs the game as a MIDlet. A splash canvas loads four settings from the record store and
 * prepares looping MIDI music, then a key press leads to the logo screen and from there to the
 * main menu. The menu opens the game canvas, the settings form, the help and about alerts, or
 * exits. The settings bot_count, showkomp, podskazka and sound are public fields shared by every
 * screen, and are saved as one twelve-digit string in the record store named saving. Both the
 * settings form and the game canvas rewrite that store, while the shared Player p is replaced on
 * each splash repaint and started or stopped by the other screens.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Realtor extends MIDlet
{

	private Display display;

	private GameCanvas game;

	/**
	 * 1 means music on and any other value off; every screen tests for 1 before starting or
	 * stopping p.
	 */
	public int sound = 0;
	
	public int lev;
	
	/**
	 * Passed to the engine as delayTicks; it starts at 50 and drops by 5 after each finished
	 * round, never below 1.
	 */
	public int bot_count;
	
	/**
	 * 1 or 0, set from the second choice group of the settings form and passed to the engine as
	 * showRival.
	 */
	public int showkomp;
	
	/**
	 * 2, 1 or 0 for the first, second and third difficulty option, passed to the engine as level.
	 */
	public int podskazka;
	
	// Screens
	private LogoScreen logoScreen;

	private Canvas splashScreen;

	private MainMenu menu;
	
	/**
	 * Replaced whenever a save deletes and recreates the store, so code reaches it through
	 * getRecordStore instead of keeping its own reference.
	 */
	private RecordStore recordStore;
	
	/**
	 * Assigned each time the settings entry is chosen; constructing the listener is what builds
	 * and shows the form.
	 */
	public CommandListener prop;
	/**
	 * Null until the splash screen first paints, which is why each start or stop elsewhere is
	 * wrapped in a catch-all.
	 */
	public Player p;
	
	public int vist[]=new int[5];

	/**
	 * Opens the store, creating it if absent, so a store failure aborts construction of the
	 * MIDlet.
	 */
	public Realtor() throws RecordStoreException
	{
		recordStore = RecordStore.openRecordStore("saving", true);
		
	  	 // Defaults used until loadSettings reads a stored record: bot_count feeds
	  	 // GameBoard.delayTicks, showkomp feeds showRival, podskazka feeds level and sound feeds
	  	 // GameBoard.sound.
	  	 bot_count=50;
	  	 showkomp=1;
	  	 podskazka=2;
	  	 sound=1;
	   
	}

	
	/**
	 * Builds and shows the splash canvas; the rest of the startup chain continues only through its
	 * key handler.
	 */
	public void startApp()
	{
		// Set current display
		display = Display.getDisplay(this);

		// Set current displayable
		splashScreen = new Canvas()
		{
			private Image image;

			private int width;

			private int height;
		
			{
				
				// Full-screen mode is set before the size is read, so width and height cover the
				// whole display.
				setFullScreenMode(true);
				width = getWidth();
				height = getHeight();
				try
				{
					// A missing image leaves image null; the error is only printed.
					image = Image.createImage("/zast.png");
				}
				catch (IOException e)
				{
					System.out.println(e.getMessage());
				}

			}


			public void keyReleased(int keyCode)
			{
				
				// Any key release leaves the splash for a new logo screen, kept on the MIDlet
				// through setLogoScreen.
				setLogoScreen(new LogoScreen(Realtor.this));
				display.setCurrent(getLogoScreen());
			}

			public void paint(Graphics g)
			{

				if (height < this.getHeight())
					height = this.getHeight();
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, width, height);
				g.drawImage(image, width / 2, height / 2, Graphics.HCENTER
						| Graphics.VCENTER);
				
				// The player is created and prefetched on every repaint, closing and replacing the
				// previous one in p; it is only started later, from the logo screen, the menu or
				// the settings form.
				try
				{
					// The previous player is closed before its replacement is created, so only one
					// player is held at a time.
					if (p != null)
						p.close();
					p = Manager.createPlayer(this.getClass()
							.getResourceAsStream("/s.res"), "audio/midi");
					// A loop count of -1 makes playback repeat indefinitely once started.
					p.setLoopCount(-1);
					// Realizing and prefetching here lets later start calls begin playback without
					// loading the resource again.
					p.realize();
					p.prefetch();
				}
				catch (MediaException e)
				{
					System.out.println("ERROR=" + e);
				}
				catch (IOException e)
				{
					System.out.println("ERROR=" + e);
				}
				
				
				// Runs on every repaint, overwriting the shared setting fields from the stored
				// record each time.
				loadSettings();
				
			}
		
		// Reads every record and keeps the string of the last one read. A string of exactly twelve
		// characters is split into four three-digit fields, otherwise the defaults are restored;
		// for example 050001002001 gives bot_count 50, showkomp 1, podskazka 2 and sound 1.
		private void loadSettings()
		{
			String settings="";
			try
			{
				RecordEnumeration re;
				// An empty store skips the loop and leaves settings empty, which selects the
				// defaults below.
				if ((re = getRecordStore().enumerateRecords(null, null, false)).numRecords() > 0)
				{
					byte[] data = null;
					ByteArrayInputStream bais = null;
					DataInputStream dis = null;
					while (re.hasNextElement())
					{
						int rid = re.nextRecordId();
						data = getRecordStore().getRecord(rid);
						bais = new ByteArrayInputStream(data);
						dis = new DataInputStream(bais);
						
						// A record that fails to decode leaves settings holding whatever the
						// previous record gave.
						try {
							settings=dis.readUTF();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}	
			} catch (RecordStoreException rse){}
			
			
			// Only the exact length written by encodeSettings is accepted; a field value of 1000
			// or more would lengthen the string and send the whole record to the defaults.
			if (settings.length()==12)
			{
	  			 bot_count=Integer.parseInt(settings.substring(0, 3));
	  			 showkomp=Integer.parseInt(settings.substring(3, 6));
	  			 podskazka=Integer.parseInt(settings.substring(6, 9));
	  			 sound=Integer.parseInt(settings.substring(9, 12));
			}
			else
			{
	   			 bot_count=50;
	   			 showkomp=1;
	   			 podskazka=2;
	   			 sound=1;
			}
			
			
		}
		};

		display.setCurrent(splashScreen);

	}

	public void pauseApp()
	{
	}

	/**
	 * Called by the application management software to indicate that the
	 * application is about to be destroyed.
	 */
	public void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}

	protected void setMenu(MainMenu menu)
	{
		this.menu = menu;
	}
	
	protected MainMenu getMenu()
	{
		return menu;
	}
	
	protected Display getDisplay()
	{
		return display;
	}
	
	public RecordStore getRecordStore()
	{
		return recordStore;
	}
	
	protected RecordStore setRecordStore(RecordStore recordStore)
	{
		return this.recordStore = recordStore;
	}
		
	protected void setGame(GameCanvas game)
	{
		this.game = game;
	}

	protected GameCanvas getGame()
	{
		return game;
	}
	
	protected void setLogoScreen(LogoScreen logoScreen)
	{
		this.logoScreen = logoScreen;
	}

	protected LogoScreen getLogoScreen()
	{
		return logoScreen;
	}

	/**
	 * An implicit list whose six entries are matched by position in commandAction, so the append
	 * order below and the switch cases must change together.
	 */
	public final class MainMenu extends List implements CommandListener
	{

		private String aboutText;
		private String helpText;

		private Image continueIcon;

		private Image newGameIcon;

		private Image settingsIcon;

		private Image helpIcon;

		private Image aboutIcon;

		private Image exitIcon;

		public MainMenu()
		{
			super("Риэлтор", List.IMPLICIT);
			aboutText = "Copyright © 2007 Acme Soft.  All rights reserved.\n"
            +"«Риэлтор» - это игра на внимательность и быстроту реакции.\n"
			+" Деньги должны приносить деньги - эта аксиома была известна издревле. А лучше всего в наше время их зарабатывать на недвижимости.  \n"

            +"В игре в Вашем распоряжении будет небольшая сумма денег и цель - играя на разнице стоимости зданий увеличить ее в несколько раз. Но рядом с Вами действует конкурент, и обойти его является делом архиважным. С каждым разом Ваш оппонент будет все более умнее и быстрее, а если Вы проиграете эту гонку Вас просто уволят. \n"
				  			            
		    +"Остальные наши игры можно найти на сайте games.example\n";


			helpText = "Движение курсора:\n"
        	+"«Влево» - кнопка ВЛЕВО или «4»\n"
        	+"«Вправо» - кнопка ВПРАВО или «6»\n"
        	+"«Вверх» - кнопка ВВЕРХ или «2»\n"
        	+"«Вниз» - кнопка ВНИЗ или «8»\n"
        	+"«Купить или продать» - кнопка FIRE или «5»\n";

			// If one icon fails to load, that icon and the ones after it stay null, and those
			// entries show text only.
			try
			{
				continueIcon = Image.createImage("/beg.png");
				newGameIcon = Image.createImage("/next.png");
				settingsIcon = Image.createImage("/prop.png");
				helpIcon = Image.createImage("/faq.png");
				aboutIcon = Image.createImage("/about.png");
				exitIcon = Image.createImage("/exit.png");

			}
			catch (IOException e)
			{
				System.out.println(e.getMessage());
			}

			setCommandListener(this);
			this.append("  Продолжить игру", continueIcon);
			this.append("  Новая игра", newGameIcon);
			this.append("  Настройки", settingsIcon);
			this.append("  Помощь", helpIcon);
			this.append("  Об игре", aboutIcon);
			this.append("  Выход", exitIcon);

		}

		public void commandAction(Command c, Displayable d)
		{
			// Only the implicit select command is handled, and the selection is read from getMenu,
			// the menu currently set on the MIDlet.
			if (c == List.SELECT_COMMAND)
			{
				
				switch (getMenu().getSelectedIndex())
				{
				// Continue stops the music and starts a new GameCanvas from the current settings,
				// so only the stored speed carries over, not the board.
				case 0:{
					if (sound==1)
					{
						try{
							p.stop();
						  }catch (Exception e) {
							}
					  }
					setGame(new GameCanvas());
					getDisplay().setCurrent(getGame());
						return;}
	
				// New game resets bot_count, showkomp and podskazka in memory only; nothing is
				// saved here and sound is left unchanged.
				case 1:{
					if (sound==1)
					{
						try{
							p.stop();
						  }catch (Exception e) {
							}
					  }

					bot_count=50;
					showkomp=1;
					podskazka=2;
					setGame(new GameCanvas());
					getDisplay().setCurrent(getGame());
					}
					return;
				case 2:{

						// The anonymous listener's initializer builds the form, preselects the
						// current values and makes it current, so no further call is needed here.
						prop=new CommandListener()
						{
		                    private Command okCommand;
		                   
		                    private String soundStrings[] = {"Звук включен", "Звук выключен"};
		                    private String difficultyStrings[] = {"Низкая", "Средняя", "Высокая"};
		                    private String opponentStrings[] = {"Показывать", "Не показывать"};

		                    public ChoiceGroup soundChoice;
		                    public ChoiceGroup difficultyChoice;
		                    public ChoiceGroup opponentChoice;

		                    {
		                    soundChoice = new ChoiceGroup("Звук", ChoiceGroup.EXCLUSIVE, soundStrings, null);
		                    difficultyChoice = new ChoiceGroup("Сложность", ChoiceGroup.EXCLUSIVE, difficultyStrings, null);
		                    opponentChoice = new ChoiceGroup("Действия соперника", ChoiceGroup.EXCLUSIVE, opponentStrings, null);
		                    // The choices open on the current settings, mapped as Ok maps them back.
		                    difficultyChoice.setSelectedIndex(podskazka == 2 ? 0 : podskazka == 1 ? 1 : 2, true);
		                    opponentChoice.setSelectedIndex(showkomp == 1 ? 0 : 1, true);
		                    soundChoice.setSelectedIndex(sound == 1 ? 0 : 1, true);
		                    Form form = new Form("Настройки");
		                    form.append(difficultyChoice);
		                    form.append(opponentChoice);
		                    form.append(soundChoice);
		                    okCommand = new Command("Ok", Command.SCREEN, 1);
		                    form.addCommand(okCommand);
		                    form.setCommandListener(this);
		                    getDisplay().setCurrent(form);

		                    }

		                         public void commandAction(Command c, Displayable s){
		                             // Each selection is mapped back by comparing its label:
		                             // difficulty options one to three give podskazka 2, 1, 0, the
		                             // first opponent option gives showkomp 1 and any other 0, and
		                             // the first sound option gives 1 and the other 0.
		                             if (c == okCommand){
		                                 String str = difficultyStrings[difficultyChoice.getSelectedIndex()];
		             					
		                            	if (str.equals("Низкая"))
			                            {
		                            		podskazka=2;
			                            }
				                            else
				                            if (str.equals("Средняя"))
				                            {
				                            	podskazka=1;
				                            }
				                            else
				                            {
				                            	podskazka=0;
				                            }

		                            		 String str2 = opponentStrings[opponentChoice.getSelectedIndex()];
				                             
		                                	if (str2.equals("Показывать"))
		  		                            {
		                                		showkomp=1;
		  		                            }
		  			                            else
		  			                            {
		  			                            	showkomp=0;
		  			                            }
		                                	
		                 					String str3 = soundStrings[soundChoice.getSelectedIndex()];
	                            		
	                                    	if (str3.equals("Звук включен"))
			                            {
	                          		sound = 1;
	                                    	}
		                            else
		                          	  sound = 0;
	                                    	
		                            	// Music restarts from the beginning when sound is on and
		                            	// stops when it is off; a null player is absorbed by the
		                            	// catch-all.
		                            	if (sound==1)
		                            	{
		                                    try{
		                						p.setMediaTime(0);
		                						p.start();
		                					  }catch (Exception e) {
		                						}
		                                    
		                            	}
		                            	
		                            	if (sound==0)
		                            	{
		                                    try{
			                					p.stop();
			                					  }catch (Exception e) {
			                						}	                                    
		                            	}


		                            // Saving comes after all four fields are updated because
		                            // encodeSettings reads the fields directly.
		                            encodeSettings();
		                            setMenu(new MainMenu());
		                            getDisplay().setCurrent(getMenu());
		                             }
		                         }
					
		                        // Keeps the store to a single record: it deletes and recreates the
		                        // store, clears any records left over, then adds one record
		                        // holding the writeUTF form of settings. Store errors are swallowed
		                        // at each step, so a failed save leaves no notice.
		                        private void saveRecord(String settings)
		                        {

		                        	try
			                		{
				                		getRecordStore().closeRecordStore ();
				                	    RecordStore.deleteRecordStore("saving");
				                	    setRecordStore(RecordStore.openRecordStore("saving", true));
			                		}
		                        	catch (RecordStoreException rse){}
		                        	
			                		try
			                		{
				                		// This pass deletes whatever the store still holds, so the
				                		// add below leaves a single record.
				                		RecordEnumeration re = getRecordStore().enumerateRecords(null, null, false);
				                    	while (re.hasNextElement())
				                    	{
				                    	    int i = re.nextRecordId();
				                    	    System.out.println("Record id = " + i);
				                    	    getRecordStore().deleteRecord(i);
				                    	}
			                		}
			                		catch (RecordStoreException rse) {}
				              		
			                		ByteArrayOutputStream baos = new ByteArrayOutputStream();
			                		DataOutputStream dos = new DataOutputStream(baos);
			                		try {
			                			dos.writeUTF(settings);
			                		} catch (IOException e) {
			                			e.printStackTrace();
			                		}

			                		try
			                		{
				                		// Both toByteArray calls return the same bytes, so offset
				                		// 0 and the length describe the whole encoded string.
				                		int num = getRecordStore().addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
				                    	System.out.println("Record id = " + num);
				                	} catch (RecordStoreException rse)
			                		{
			                		}

		                        }
		                         
		                         
		                        // Zero-pads each field to three digits and joins them in the order
		                        // bot_count, showkomp, podskazka, sound, the order loadSettings
		                        // splits; the defaults give 050001002001.
		                        private void encodeSettings()
		                        {
		                        	String t="";
		                        	String st_d="";

		                            st_d=Integer.toString(bot_count);
		                            
		                            while(st_d.length()<3)
		                            st_d="0"+st_d;

		                            
		                            t=t+st_d;
		                            
		                            st_d=Integer.toString(showkomp);
		                            
		                            while(st_d.length()<3)
		                            st_d="0"+st_d;

		                            
		                            t=t+st_d;
		                            
		                            st_d=Integer.toString(podskazka);
		                            
		                            while(st_d.length()<3)
		                            st_d="0"+st_d;

		                            
		                            t=t+st_d;
	                              
		                            st_d=Integer.toString(sound);
		                            
		                            while(st_d.length()<3)
		                            st_d="0"+st_d;

		                            
		                            t=t+st_d;
	                              
		                            saveRecord(t);
		                            
		                        }
						};
			
					}
					return;
				// With a FOREVER timeout the alert stays until dismissed, and the display then
				// returns to the menu that was current.
				case 3:{
					Alert about = new Alert("Help");
					about.setTimeout(Alert.FOREVER);
					about.setString(helpText);
					getDisplay().setCurrent(about);
				 	}
					return;
				case 4:{
			
						Alert about = new Alert("About Game");
						about.setTimeout(Alert.FOREVER);
						about.setString(aboutText);
						getDisplay().setCurrent(about);
					 	}
				return;
				
				// Exit goes through destroyApp, which calls notifyDestroyed.
				case 5:
					destroyApp(true);
					return;
				}
			}
		}

	}

	/**
	 * Hosts a GameBoard engine running on its own thread, passes key presses to it as direction
	 * and action flags, and paints by delegating to it.
	 */
	private final class GameCanvas extends Canvas implements CommandListener
	{

		private int width;

		private int height;

		private Command menuCommand;
		
		private Command restartCommand;
		
		public GameBoard engine;
		
		public GameCanvas()
		{
			setFullScreenMode(true);
			width = getWidth();
			height = getHeight();

			menuCommand = new Command("В меню", Command.SCREEN, 1);
			restartCommand = new Command("Сначала", Command.SCREEN, 2);
			addCommand(menuCommand);
			addCommand(restartCommand);
			setCommandListener(this);
			// Every engine field is set before its thread starts, so the engine never runs with
			// unset settings; later changes reach it only through delayTicks.
			engine = new GameBoard(GameCanvas.this);
			engine.sound = sound;
			engine.delayTicks = bot_count;
			engine.showRival = showkomp;
			engine.level = podskazka;
			engine.screenWidth = width;
			engine.screenHeight = height;
			new Thread (engine).start();
		}

		public void commandAction(Command c, Displayable d)
		{
			if (c == menuCommand)
			{
				// state 100: the round is over
				if (engine.state == 100)
				{
					bot_count-=5;
					if (bot_count<=0)
						bot_count=1;
					engine.delayTicks = bot_count;
		            encodeSettings();
				}
				if (sound==1)
			{
				try{
					p.setMediaTime(0);
					p.start();
				  }catch (Exception e) {
					}
			  }
				// A new menu is built each time rather than reusing the previous one.
				setMenu(new MainMenu());
				getDisplay().setCurrent(getMenu());
			}
			
			// Restart applies the same round-end lowering of bot_count, then puts the engine into
			// state 1, the state FIRE also sets after a round.
			if (c == restartCommand)
			{
				if (engine.state == 100)
				{
					bot_count-=5;
					if (bot_count<=0)
						bot_count=1;
					engine.delayTicks = bot_count;
		            encodeSettings();
				}
				engine.state = 1;
			}
		}

	    /**
	     * A direction is stored only while moveDir is 0, so at most one move waits at a time: UP
	     * gives 1, RIGHT 2, DOWN 3 and LEFT 4.
	     */
	    public void keyPressed(int keyCode)
	    {
	        // Game actions: 1 up, 2 left, 5 right, 6 down, 8 fire
	        int gameAction = getGameAction(keyCode);
	        switch (gameAction)
	        {
	        case UP:
	            if (engine.moveDir == 0)
	            {
	                engine.moveDir = 1;
	                return;
	            }
	            break;

	        case LEFT:
	            if (engine.moveDir == 0)
	            {
	                engine.moveDir = 4;
	                return;
	            }
	            break;

	        case RIGHT:
	            if (engine.moveDir == 0)
	            {
	                engine.moveDir = 2;
	                return;
	            }
	            break;

	        case DOWN:
	            if (engine.moveDir == 0)
	            {
	                engine.moveDir = 3;
	                return;
	            }
	            break;

	        // FIRE sets actionPressed and also moves state 100 (with the bot_count lowering and
	        // save) or state 10 into state 1.
	        case FIRE:
	            if (engine.actionPressed == 0)
	                engine.actionPressed = 1;
	            
	            if (engine.state == 100)
	            {
					bot_count-=5;
					if (bot_count<=0)
						bot_count=1;
					engine.delayTicks = bot_count;
		            encodeSettings();
	            	engine.state = 1;
	            }
	            if (engine.state == 10)
	            	engine.state = 1;
	            break;
	        }
	    }
	    
		public void paint(Graphics g)
		{
            // Keeps engine.screenHeight in step when the canvas grows after construction.
            if (height < getHeight()) {
                height = getHeight();
                engine.screenHeight = height;
            }
			
			engine.paint(g);
		}
		
        /**
         * Rewrites the store the same way as the settings form's saveRecord: recreate it, clear
         * it, then add one record, with store errors ignored.
         */
        private void saveRecord(String settings)
        {
        	try
       		{
        		getRecordStore().closeRecordStore ();
        	    RecordStore.deleteRecordStore("saving");
        	    setRecordStore(RecordStore.openRecordStore("saving", true));
       		}
       	catch (RecordStoreException rse){}
       	
        	try
        	{
            	RecordEnumeration re = getRecordStore().enumerateRecords(null, null, false);
                while (re.hasNextElement())
                {
                    int i = re.nextRecordId();
                    System.out.println("Record id = " + i);
                    getRecordStore().deleteRecord(i);
                }
        	}
        	catch (RecordStoreException rse) {}
	      		
        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        	DataOutputStream dos = new DataOutputStream(baos);
        	try {
        		dos.writeUTF(settings);
        	} catch (IOException e) {
        		e.printStackTrace();
        	}

        	try
        	{
            	int num = getRecordStore().addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
               	System.out.println("Record id = " + num);
            } catch (RecordStoreException rse)
        	{
        	}
        }
        
       /**
        * Builds the same twelve-digit string as the settings form's version, so both writers stay
        * readable by loadSettings; bot_count 45 with the other defaults gives 045001002001.
        */
       private void encodeSettings()
       {
       	String t="";
    	String st_d="";

          st_d=Integer.toString(bot_count);
          
          while(st_d.length()<3)
          st_d="0"+st_d;

          
          t=t+st_d;
          
          st_d=Integer.toString(showkomp);
          
          while(st_d.length()<3)
          st_d="0"+st_d;

          
          t=t+st_d;
          
          st_d=Integer.toString(podskazka);
          
          while(st_d.length()<3)
          st_d="0"+st_d;

          
          t=t+st_d;
        
          st_d=Integer.toString(sound);
          
          while(st_d.length()<3)
          st_d="0"+st_d;

          
          t=t+st_d;
        
          saveRecord(t);
          
       }
	}
}
