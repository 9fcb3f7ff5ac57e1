/*
 * Holds a device's bit value, starting at 0xff, and reads its two IO ports by index.
 */
package input;

import pcb.signal.IO;

public class InputDevice
{
  public boolean enabled = true;

  public int value = 0xff;
  
  public IO[] port;
  
  public int port0()
  {
    return port[0].read();
  }
  
  public int port1()
  {
    return port[1].read();
  }
  
  public int getValue()
  {
    return value;
  }
}
