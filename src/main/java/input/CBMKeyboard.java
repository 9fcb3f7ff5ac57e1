/*
 * Emulates the 8×8 keyboard matrix of the machine and also types stored text into the machine's
 * keyboard buffer. get_key sends each host key event to a custom joystick, the built-in numpad
 * joystick or the matrix. Matrix keys clear bits in PA, which is indexed by row, and in its
 * transpose PAr, which is indexed by column. port0 and port1 combine each port's read value with
 * those arrays for every line the other port drives low, and hold left shift down while caps lock
 * is on. autoPetscii stores the codes, and at CPU idle keyboardInput copies them into RAM whenever
 * the buffer count there is zero, until none remain.
 */
package input;

import config.ConfigConstants;
import config.ConfigManager;

import gameloop.GameLoopController;
import gameloop.Scheduler;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import pcb.ComputerPLA;

public abstract class CBMKeyboard extends Keyboard
{
  // for auto Petscii entry
  private boolean limitSpeed;
  
  /**
   * Set once the remaining codes fit in the buffer. The next pass with an empty buffer then writes
   * the final code on its own and stops idle execution.
   */
  private boolean endOfInput;
  
  /**
   * True from autoPetscii(…, true) until keyboardInput first runs or the timeout fires. Whichever
   * comes first clears it, so only one of cancelling the timer and requesting a hard reset
   * happens.
   */
  private boolean pending;
  
  protected boolean update;	
  
  private char[][] matrix; 	
  
  /**
   * Matrix state indexed by row (key[0]), with one bit per column (key[1]). A 0 bit is a pressed
   * key, so 255 means no key in that row is held.
   */
  protected final int[] PA = { 255, 255, 255, 255, 255, 255, 255, 255 };
  
  /**
   * Transpose of PA, indexed by column with one bit per row. update_ports keeps it in step so that
   * port0 can look keys up by column.
   */
  private final int[] PAr = { 255, 255, 255, 255, 255, 255, 255, 255 };
  
  private int[] shift_mapping = new int[6];
   
  /**
   * Set by get_key for the shifted extra keys, so that update_ports presses or releases left shift
   * together with the mapped key. It is cleared at the start of each get_key.
   */
  private boolean includeshift = false;
  
  private final ComputerPLA pla;
  
  /**
   * The two lambdas capture pla and this instance's flags. They run later, from CPU idle execution
   * and from the scheduler timer.
   */
  protected CBMKeyboard(final ComputerPLA pla, CustomJoystick customJoy[])
  {
    this.pla = pla;
    this.customJoy = customJoy;
    
    keyboardInput = () -> 
    {
      // On the first run after a timed request, the timer is cancelled so that timeOut can no
      // longer force a hard reset.
      if (pending)
      {
        GameLoopController.scheduler.cancelTTL();
        pending = false;
      }
      
      // Refills only after the machine has taken every waiting key; the byte at kbBufferSize()
      // holds that count. Example: with a capacity of 10 and 25 codes left, 10 codes are written
      // and the count is set to 10.
      if(pla.getRAM(kbBufferSize()) == 0)
      {
        int address = kbBufferLocation();
        int bufferSize = 0;
        
        if (endOfInput)
        {
          pla.updateRAM(address, getNextKey());
          bufferSize = 1;
          
          pla.cpu.disableExecuteAtIdle();
          GameLoopController.setTempWarpMode(false);
        }
        else
        {        
          // By default the loop fills up to the capacity stored in RAM at kbBufferMaxSize().
          int endOfBuffer = address + pla.getRAM(kbBufferMaxSize());
          
          // When the rest fits, one code fewer is written and the last is kept for the final pass.
          // Example: with 3 left and a capacity of 10, endOfBuffer is address+2, so two codes go
          // in and endOfInput becomes true; the third follows at the next empty buffer.
          if (getRemainKeyNumber() <= pla.getRAM(kbBufferMaxSize()))
          {
            endOfBuffer = address + getRemainKeyNumber() - 1;
            endOfInput = true;
          }
          
          for (; address < endOfBuffer; address++)
          {
            pla.updateRAM(address, getNextKey());
            bufferSize++;
          }
        }

        // Writing the count tells the machine how many keys to take from the buffer.
        pla.updateRAM(kbBufferSize(), bufferSize);
      }
    };
    
    timeOut = () -> 
    {
      // If the request is still pending, keyboardInput never ran before the timer fired, so a hard
      // reset is requested through the config action flags.
      if (pending)
      {
        pending = false;
        ConfigManager.getConfig(pla.hostID).setActionFlagMask(ConfigConstants.HARDRESET);
      }
    };
  }
  
  /**
   * Address of the RAM byte that holds the number of keys waiting in the machine's buffer.
   */
  protected abstract int kbBufferSize();
  
  /**
   * Address of the first byte of the keyboard buffer in RAM.
   */
  protected abstract int kbBufferLocation();
  
  /**
   * Address of the RAM byte that holds the buffer's capacity, which keyboardInput reads on each
   * pass.
   */
  protected abstract int kbBufferMaxSize();
  
  /**
   * Only stores the layout. initialise() must be called afterwards to apply it; called before
   * this, it would hand convertMatrix a null matrix.
   */
  @Override
  public void initialise(char[][] matrix)
  {
    this.matrix = matrix;
  }
  
  @Override
  public void initialise()
  {
    convertMatrix(matrix);
  }
  
  /**
   * Needs at least 8×8 cells, and each cell's character names the key at that position.
   */
  private static void convertMatrix(char[][] matrix)
  {
    for (int row = 0; row < 8; row++)
    {
      for (int column = 0; column < 8; column++)
      {       	
        key_setup(matrix[row][column], row, column);
      } 
    }
  }
  
  @Override
  public void reset_keyboard()
  {
    for (int k = 0; k < 8; k++)
    {
      PA[k] = 0xff;
      PAr[k] = 0xff;
    }
    restoreON =  false;
    alt_on = false;
  }
  
  /**
   * get_key checks these before any matrix key, so an enabled custom joystick takes the keys it
   * shares with the matrix.
   */
  final CustomJoystick customJoy[];
  
  /**
   * One constant per matrix key. keyboard_mapping is the host key code that get_key compares,
   * location is the AWT key location (1 standard, 2 left, 3 right), and key holds the row and
   * column after key_setup. Enum constants exist once per JVM, so these fields are shared by every
   * keyboard instance.
   */
  public enum KEYBOARD_KEY 
  {
    kb_0, kb_1, kb_2, kb_3, kb_4, kb_5, kb_6, kb_7, kb_8, kb_9, kb_a, kb_b, kb_c, kb_d, kb_e, kb_f,
    kb_g, kb_h, kb_i, kb_j, kb_k, kb_l, kb_m, kb_n, kb_o, kb_p, kb_q, kb_r, kb_s, kb_t, kb_u, kb_v,
    kb_w, kb_x, kb_y, kb_z, leftward_arrow, plus, minus, kb_at, asterix, equal, colon, semicolon, comma, period, forward_slash, space,
    inst_del, control, crsr_u_d, kb_return, clr_home, pound, f1_f2, f3_f4, f5_f6, f7_f8, crsr_l_r, l_shift, r_shift, upward_arrow, cbm, run_stop;
          
    public int keyboard_mapping;
    public int location = 1;
    
    final int[] key = new int[2];
  }
    
  /**
   * Host keys that are sent as an existing matrix key with left shift held down. They are matched
   * only at the standard location.
   */
  public enum shifted_extra_keyboard_keys
  {
    f2(KEYBOARD_KEY.f1_f2, 113),
    f4(KEYBOARD_KEY.f3_f4, 115),
    f6(KEYBOARD_KEY.f5_f6, 117),
    f8(KEYBOARD_KEY.f7_f8, 119),
    up(KEYBOARD_KEY.crsr_u_d, 38),
    right(KEYBOARD_KEY.crsr_l_r, 37);
    
    final int keyboard_mapping;
    final int location = 1;
    final KEYBOARD_KEY key;
           
    private shifted_extra_keyboard_keys(KEYBOARD_KEY key, int mapping) 
    {
      this.key = key;
      keyboard_mapping = mapping;
    }    
  }
   
  /**
   * Every character not listed falls to run_stop, so each unmatched cell overwrites run_stop's
   * position and the last one read is kept. A character that appears twice likewise keeps its last
   * position.
   */
  private static void key_setup(char c, int row, int column)
  {
    KEYBOARD_KEY key;
    
    switch(c)
    {
      case '0':
        key = KEYBOARD_KEY.kb_0;
        break;

      case '1':
        key = KEYBOARD_KEY.kb_1;
        break;

      case '2':
        key = KEYBOARD_KEY.kb_2;
        break;

      case '3':
        key = KEYBOARD_KEY.kb_3;
        break;

      case '4':
        key = KEYBOARD_KEY.kb_4;
        break;

      case '5':
        key = KEYBOARD_KEY.kb_5;
        break;

      case '6':
        key = KEYBOARD_KEY.kb_6;
        break;

      case '7':
        key = KEYBOARD_KEY.kb_7;
        break;

      case '8':
        key = KEYBOARD_KEY.kb_8;
        break;

      case '9':
        key = KEYBOARD_KEY.kb_9;
        break;

      case 'a':
        key = KEYBOARD_KEY.kb_a;
        break;

      case 'b':
        key = KEYBOARD_KEY.kb_b;
        break;

      case 'c':
        key = KEYBOARD_KEY.kb_c;
        break;

      case 'd':
        key = KEYBOARD_KEY.kb_d;
        break;

      case 'e':
        key = KEYBOARD_KEY.kb_e;
        break;

      case 'f':
        key = KEYBOARD_KEY.kb_f;
        break;

      case 'g':
        key = KEYBOARD_KEY.kb_g;
        break;

      case 'h':
        key = KEYBOARD_KEY.kb_h;
        break;

      case 'i':
        key = KEYBOARD_KEY.kb_i;
        break;

      case 'j':
        key = KEYBOARD_KEY.kb_j;
        break;

      case 'k':
        key = KEYBOARD_KEY.kb_k;
        break;

      case 'l':
        key = KEYBOARD_KEY.kb_l;
        break;

      case 'm':
        key = KEYBOARD_KEY.kb_m;
        break;

      case 'n':
        key = KEYBOARD_KEY.kb_n;
        break;

      case 'o':
        key = KEYBOARD_KEY.kb_o;
        break;

      case 'p':
        key = KEYBOARD_KEY.kb_p;
        break;

      case 'q':
        key = KEYBOARD_KEY.kb_q;
        break;

      case 'r':
        key = KEYBOARD_KEY.kb_r;
        break;

      case 's':
        key = KEYBOARD_KEY.kb_s;
        break;

      case 't':
        key = KEYBOARD_KEY.kb_t;
        break;

      case 'u':
        key = KEYBOARD_KEY.kb_u;
        break;

      case 'v':
        key = KEYBOARD_KEY.kb_v;
        break;

      case 'w':
        key = KEYBOARD_KEY.kb_w;
        break;

      case 'x':
        key = KEYBOARD_KEY.kb_x;
        break;

      case 'y':
        key = KEYBOARD_KEY.kb_y;
        break;

      case 'z':
        key = KEYBOARD_KEY.kb_z;
        break;

      case '-':
        key = KEYBOARD_KEY.plus;
        break;

      case '=':
        key = KEYBOARD_KEY.minus;
        break;

      case '[':
        key = KEYBOARD_KEY.kb_at;
        break;

      case ']':
        key = KEYBOARD_KEY.asterix;
        break;

      case '|':
        key = KEYBOARD_KEY.equal;
        break;

      case ';':
        key = KEYBOARD_KEY.colon;
        break;

      case '\'':
        key = KEYBOARD_KEY.semicolon;
        break;

      case ',':
        key = KEYBOARD_KEY.comma;
        break;

      case '.':
        key = KEYBOARD_KEY.period;
        break;

      case '/':
        key = KEYBOARD_KEY.forward_slash;
        break;

      case ' ':
        key = KEYBOARD_KEY.space;
        break;

      case 'B':
        key = KEYBOARD_KEY.inst_del;
        break;

      case 'C':
        key = KEYBOARD_KEY.control;
        break;

      case 'D':
        key = KEYBOARD_KEY.crsr_u_d;
        break;

      case 'E':
        key =KEYBOARD_KEY.kb_return;
        break;

      case 'H':
        key = KEYBOARD_KEY.clr_home;
        break;

      case 'L':
        key = KEYBOARD_KEY.pound;
        break;

      case 'M':
        key = KEYBOARD_KEY.f1_f2;
        break;

      case 'N':
        key = KEYBOARD_KEY.f3_f4;
        break;

      case 'O':
        key = KEYBOARD_KEY.f5_f6;
        break;

      case 'P':
        key = KEYBOARD_KEY.f7_f8;
        break;

      case 'R':
        key = KEYBOARD_KEY.crsr_l_r;
        break;

      // AWT reports both shift keys with the same key code, so the location tells left from right.
      case 'S':
        key = KEYBOARD_KEY.l_shift;
        key.location = 2;
        break;

      case 'T':
        key = KEYBOARD_KEY.r_shift;
        key.location = 3;
        break;

      case 'U':
        key = KEYBOARD_KEY.upward_arrow;
        break;

      case 'V':
        key = KEYBOARD_KEY.cbm;
        key.location = 2;
        break;

      case '`':
        key = KEYBOARD_KEY.leftward_arrow;
        break;

      default:
        key = KEYBOARD_KEY.run_stop;
    }
    
    // Stored inverted: row 0, column 0 becomes key[0]=7, key[1]=7, and row 2, column 5 becomes 5,
    // 2.
    key.key[0] = 7 - row;
    key.key[1] = 7 - column;
  }

  /**
   * Hook for subclasses, reached only while extra_keys_on is set. Returning true makes get_key
   * consume the event and stop.
   */
  protected boolean check_extra(KeyEvent e, boolean key_pressed)
  {
    //
    // check for extra keys
    // 
    return false;
  }
  
  /**
   * keyCodes are in the order up, down, left, right, fire, giving bits 1, 2, 4, 8 and 16. A press
   * clears the bit and a release sets it; example: pressing the third code with value 0xff gives
   * 0xfb. Any other code returns false and changes nothing.
   */
  private boolean customJoystick(InputDevice joystick, int[] keyCodes, int keyCode, boolean key_pressed)
  {     
    int joy = -1;
    
    if (keyCode == keyCodes[0])
    {
      joy = 1;
    }
    else if  (keyCode == keyCodes[1])
    {
      joy = 2;
    }
    else if  (keyCode == keyCodes[2])
    {
      joy = 4;
    }
    else if  (keyCode == keyCodes[3])
    {
      joy = 8;
    }
    else if  (keyCode == keyCodes[4])
    {
      joy = 16;
    }
    
    if (joy > 0)
    {
      int value = joystick.getValue();
  
      if (key_pressed)
      {
        value &= ~joy;
      }
      else
      {
        value |= joy;
      }

      joystick.value = value;
      return true;
    }
    
    return false;
  }
  
  @Override 
  protected void get_key(KeyEvent e, boolean key_pressed) 
  {	
    includeshift = false;
    
    final int keyCode = e.getKeyCode();

		// ALT releases every matrix key through reset_keyboard, records its own state and skips
		// all further routing. The event is not consumed.
		if (e.getKeyCode() == KeyEvent.VK_ALT)
		{
			reset_keyboard();
	    alt_on = key_pressed;
	    alt_command = -1;
	    return;
		}
		else if(e.getKeyCode() == KeyEvent.VK_CONTROL)
		{
		  CTRL = key_pressed;
		}
		
		for (CustomJoystick joy : customJoy)
    {
      if (joy.enabled
        && customJoystick(joy.joystick, joy.keyCodes, keyCode, key_pressed))
      {
        e.consume();
        
        return;
      }
    }
		  
		if (extra_keys_on && check_extra(e, key_pressed))
		{
	    e.consume();
	    
			return;
		}
		
		for (KEYBOARD_KEY key : KEYBOARD_KEY.values() )
		{
		  // When AWT reports key code 0 (VK_UNDEFINED), the extended key code is compared instead.
		  // The location must also match, so a left-location key does not match a standard one.
		  if ((e.getKeyCode() == key.keyboard_mapping
		      || (e.getKeyCode() == 0 && e.getExtendedKeyCode() == key.keyboard_mapping))
		      && e.getKeyLocation() == key.location)
		  {	
		    update_ports(key, key_pressed);
		    e.consume();

		    return;
		  }
		}
		
		for (shifted_extra_keyboard_keys key : shifted_extra_keyboard_keys.values())
		{
		  if (e.getKeyCode() == key.keyboard_mapping && e.getKeyLocation() == key.location)
		  {
		    includeshift = true;
		    update_ports(key.key, key_pressed);
		    e.consume();
		    return;
		  }
		}
		  

		// AWT location values: 4 is the numeric keypad and 3 is the right-hand key.
		final int keyEventLocationNumPad = 4;
		final int keyEventLocationCtrlRight = 3;
		
		// Bits are as in customJoystick, and diagonals are sums. Example: PAGE_UP or numpad 9 is
		// 1+8 (up and right), and END or numpad 1 is 2+4 (down and left).
		int joy = -1;

		if (e.getKeyCode() == KeyEvent.VK_CONTROL
		    && e.getKeyLocation() == keyEventLocationCtrlRight)
		{
			joy = 16;
		}
		else if (e.getKeyLocation() == keyEventLocationNumPad)
		{
			switch (e.getKeyCode())
			{
			case KeyEvent.VK_PAGE_UP:
				joy = 9;
				break;

			case KeyEvent.VK_PAGE_DOWN:
				joy = 10;
				break;

			case KeyEvent.VK_END:
				joy = 6;
				break;

			case KeyEvent.VK_HOME:
				joy = 5;
				break;

			case KeyEvent.VK_LEFT:
				joy = 4;
				break;

			case KeyEvent.VK_UP:
				joy = 1;
				break;

			case KeyEvent.VK_RIGHT:
				joy = 8;
				break;

			case KeyEvent.VK_DOWN:
				joy = 2;
				break;
				
			case KeyEvent.VK_NUMPAD0:	
				joy = 16;
				break;

			case KeyEvent.VK_NUMPAD1:
				joy = 6;
				break;
				
			case KeyEvent.VK_NUMPAD2:
				joy = 2;
				break;
				
			case KeyEvent.VK_NUMPAD3:
				joy = 10;
				break;

			case KeyEvent.VK_NUMPAD4:
				joy = 4;
				break;

			case KeyEvent.VK_NUMPAD6:	
				joy = 8;
				break;

			case KeyEvent.VK_NUMPAD7:
				joy = 5;
				break;
				
			case KeyEvent.VK_NUMPAD8:
				joy = 1;
				break;
				
			case KeyEvent.VK_NUMPAD9:
				joy = 9;
				break;

			case KeyEvent.VK_INSERT:
				joy = 16;
				break;
			}		
		}
		
		// Active-low, like the custom joysticks. Keys that matched nothing arrive here with joy -1
		// and are left unconsumed.
		if (joy > 0)
		{
			final int value = joystick.getValue();
			
			if (key_pressed)
			{
				joystick.value = (value & ~joy);
			}
			else
			{
				joystick.value = (value | joy);
			}
			e.consume();
		}
	}
	
	// override if joystick keys need to be ignored
	public boolean processKey(int key, boolean pressed)
	{
	  return true;
	}
	  
	/**
	 * Example: pressing a key with key[0]=1 and key[1]=4 from idle makes PA[1] 0xef and PAr[4]
	 * 0xfd. Releasing it sets both bits back.
	 */
	protected void update_ports(KEYBOARD_KEY key, boolean pressed)
	{
		if (pressed)
		{
			PA[key.key[0]] &= ~(1 << key.key[1]);
			PAr[key.key[1]] &= ~(1 << key.key[0]);
			
			if (includeshift)
			{
			  PA[KEYBOARD_KEY.l_shift.key[0]] &=  ~(1 << KEYBOARD_KEY.l_shift.key[1]);
			  PAr[KEYBOARD_KEY.l_shift.key[1]] &=  ~(1 << KEYBOARD_KEY.l_shift.key[0]);
			}
		}
		else
		{
			PA[key.key[0]] |= 1 << key.key[1];
			PAr[key.key[1]] |= 1 << key.key[0];
			
			if (includeshift)
			{
        PA[KEYBOARD_KEY.l_shift.key[0]] |= 1 << KEYBOARD_KEY.l_shift.key[1];
        PAr[KEYBOARD_KEY.l_shift.key[1]] |= 1 << KEYBOARD_KEY.l_shift.key[0];
			}
		}
		refresh();
	}
	
	private void refresh()
	{
	}
	
	private int shiftLockMask = 0xff;
	
	private final int[] saved_l_shift = new int[2];
	
  /**
   * Saves left shift's byte in both arrays. If caps lock is on, it then holds left shift down and
   * zeroes shiftLockMask. reset_shift_lock must follow to restore them, and port0 and port1 call
   * the pair around each read.
   */
  protected void check_shift_lock()
  {
    saved_l_shift[0] = PA[KEYBOARD_KEY.l_shift.key[0]];
    saved_l_shift[1] = PAr[KEYBOARD_KEY.l_shift.key[1]];
    
    if (Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK))
    {      
      PA[KEYBOARD_KEY.l_shift.key[0]] &= ~(1 << KEYBOARD_KEY.l_shift.key[1]);
      PAr[KEYBOARD_KEY.l_shift.key[1]] &= ~(1 << KEYBOARD_KEY.l_shift.key[0]);
      
      shiftLockMask = 0;
    }
  }
	
  /**
   * Restores only while caps lock is on, the same test check_shift_lock used, so the held shift
   * lasts only for the read.
   */
  protected void reset_shift_lock()
  {
    if (Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK))
    {
      PA[KEYBOARD_KEY.l_shift.key[0]] = saved_l_shift[0];
      PAr[KEYBOARD_KEY.l_shift.key[1]] = saved_l_shift[1];
      
      shiftLockMask = 0xff;
    }
  }
  
  @Override
  public boolean getLineState(int pin) 
  {
    // Example: pin 3 tests bit 0x08 in each row.
    pin = 1 << pin;
    
    // A single pressed key in any row at this bit pulls the line low.
    for (int i = 0; i < 8; i++)
    {
      // return logical line state
      
      if ( (PA[i] & pin) == 0 )
      {
        return false;
      } 
    }
    
    return true;
  }
	
  @Override
  public int port0()
  {
    check_shift_lock();
    
    // For each line of port 1 read low, the row bits of that column from PAr are ANDed in.
    // Example: if port 1 reads 0xfe, only loop 0 applies and ret &= PAr[0].
    int ret = port[0].read();
    
    final int tst = port[1].read(); 
    int tst_pos = tst;
    
    for (int loop = 0; loop <= 7; loop++)
    {
      if ((tst_pos & 0x01) == 0)
      {
        // attempt to write a 0
        
        ret &= PAr[loop];
      }
      tst_pos = tst_pos >> 1;
    }
    
    reset_shift_lock();
    
    return ret;
  }
    
  @Override
  public int port1()
  { 
    check_shift_lock();

    // The same scan in the other direction: each low line of port 0 selects a row of PA.
    int ret = port[1].read();
    
    final int tst = port[0].read(); 
    int tst_pos = tst;
    
    for (int loop = 0; loop <= 7; loop++)
    {		  
      if ((tst_pos & 0x01) == 0)
      {
        // attempt to write a 0
        
        ret &= PA[loop];
      }
      tst_pos = tst_pos >> 1;
    }
    
    // merge the output latch, masked off while shift lock is active
    
    ret |= (port[1].output & shiftLockMask) & port[1].mask;

    reset_shift_lock();

    return ret;
  }
  
  // PETSCII 
  
  private final Runnable keyboardInput;
  private final Runnable timeOut;
  private int[] petscii;
  private int autoposition;
   
  /**
   * The fields are reset before execute_at_idle registers keyboardInput, because that callback
   * reads them. Warp mode stays on until the final pass. When to is set, the scheduler runs
   * timeOut unless keyboardInput cancels it first.
   */
  @Override
  public void autoPetscii(int[] petscii, boolean to)
  {
    this.petscii = petscii;
    autoposition = 0;
    endOfInput = false;
    pending = to;
    
    GameLoopController.setTempWarpMode(true);
    
    if (to)
    {
      GameLoopController.scheduler.set_TTL(40000L, timeOut);
    }
    
    limitSpeed = Scheduler.limit_speed;
    
    pla.cpu.execute_at_idle(keyboardInput, false);
  }
  
  /**
   * Returns -1 once every code has been used.
   */
  private int getNextKey()
  {
    if (autoposition < petscii.length)
    {
      return petscii[autoposition++];
    }
    
    return -1;
  }
  
  private int getRemainKeyNumber()
  {
    return petscii.length - autoposition; 
  }
  
  /**
   * Example: "Run" contains lowercase, so every letter swaps case, giving the codes for "rUN",
   * while "RUN" is left as it is. A newline 0x0a becomes 0x0d, and an empty string gives an empty
   * array.
   */
  public static int[] asciiToPetscii(String src)
  {
    // auto apply caseInversion for lower case entry
    
    boolean lowercase = false;
    
    // A single lowercase letter turns on case swapping for the whole string.
    for (int pos = 0; pos < src.length(); pos++)
    {
      char c = src.charAt(pos);
      
      if (c >= 0x61 && c <= 0x7a)
      {
        lowercase = true;
        break;
      }
    }
       
    int[] output = new int[src.length()];

    for (int pos = 0; pos < src.length(); pos++)
    {
      int c = src.charAt(pos);
      
      if (c == 0x0a) c = 0x0d;
      else if (lowercase)
      {
        if (c >= 0x61 && c <= 0x7a) c &=  0xdf;
        else if (c >= 0x41 && c <= 0x5a) c |=  0x20;
      }
      
      // Only the low byte of each char is kept, so chars above 255 wrap.
      output[pos] = c & 0xff;
    }
     
    return output;
  }
}
