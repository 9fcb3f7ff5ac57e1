/*
 * Holds the five host key codes that drive one keyboard-controlled joystick, in the order up,
 * down, left, right, fire, together with the InputDevice whose value CBMKeyboard changes.
 * createPanel builds one read-only field per direction. Clicking a field arms capture for it, and
 * the next key pressed there is stored through updateCustomJoy, which swaps out any direction
 * already using that key.
 */
package input;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTextField;

import ui.JLabelGroup;

public class CustomJoystick 
{
  public final InputDevice joystick = new InputDevice();
  
  public boolean enabled = false;
  
  /**
   * Index of the field waiting for a key, or -1. All five fields share this one value, so only one
   * field captures at a time.
   */
  int selected = -1;
  
  /**
   * Needs at least five entries. The array passed in is kept as given, not copied.
   */
  public final int[] keyCodes;
      
  private static final String[] labels = { "UP","DOWN","LEFT","RIGHT","FIRE"};

  JLabelGroup group = new JLabelGroup();
  
  final JTextField[] field = new JTextField[5];
  
  {
    // Runs before either constructor, so all fields exist before any label is written.
    for (int i = 0; i < 5; i++)
    {
      field[i] = new JTextField(10);
    }
  }
    
  public CustomJoystick()
  {
    keyCodes  = new int[] { KeyEvent.VK_W,KeyEvent.VK_S,KeyEvent.VK_A,KeyEvent.VK_D,KeyEvent.VK_SPACE};
  }
  
  public CustomJoystick(int[] keycodes)
  {
    keyCodes = keycodes;
  }
  
  public JPanel createPanel(String title)
  {
    final JPanel container = new JPanel(new BorderLayout());
    

    
    final JPanel panel = new JPanel();
    
    panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
    
    for (int i = 0; i < 5; i++)
    {
      JPanel row = new JPanel(new FlowLayout());
        
      row.add(group.getLabel(labels[i]));
      
      JTextField f = field[i];
      
      f.setEditable(false);
        
      f.setBackground(Color.WHITE);
        
      final int id = i;
        
      f.addMouseListener(new MouseAdapter()
      {
        @Override
          public void mouseClicked(final MouseEvent e)
          {
            // Redrawing first clears a prompt left in another field.
            updateLabels();
  
            if (selected != id)
            {
              // start Capture
              selected = id;
              f.setText("** Press new key **");
            }
            else
            {
              // cancel
              selected = -1;
            }
          }
      });
       
      f.addKeyListener(new KeyAdapter()
      {
        @Override 
          public void keyPressed(KeyEvent e)
          {
            e.consume();
            
            if (id == selected)
            {
              selected = -1;                 
              int key_value = e.getKeyCode();
              
              // Keys without a virtual key code fall back to the extended key code, the same check
              // get_key makes.
              if (key_value == KeyEvent.VK_UNDEFINED)
              {
                key_value = e.getExtendedKeyCode();
              }
              
              updateCustomJoy(id, key_value);
  
              updateLabels();
            }
          }	                 
      });
      
      row.add(field[i]);
      
      panel.add(row);
    }
    
    panel.setBorder(BorderFactory.createTitledBorder(title));
    
    container.add(panel, BorderLayout.NORTH);

    updateLabels();
    
    return container;
  }
  
  /**
   * Example: with codes W, S, A, D, space and S assigned to UP, S's old slot gets W, giving S, W,
   * A, D, space. Assigning a key to its own slot changes nothing.
   */
  public void updateCustomJoy(int number, int newKeyCode)
  {
    for (int i = 0; i < keyCodes.length; i++)
    {
      if (keyCodes[i] == newKeyCode)
      { 
        keyCodes[i] = keyCodes[number];
        break;
      }
    }
    keyCodes[number] = newKeyCode;
    updateLabels();
  }
  
  public void updateLabels()
  {
    for (int i = 0; i < 5; i++)
    {
      String t = KeyEvent.getKeyText(keyCodes[i]); 
      
      // Codes that AWT cannot name are shown as their number.
      if (t.toLowerCase().startsWith("unknown"))
      {
        t = "" + keyCodes[i];
      }
    
      field[i].setText(t);
    }
  }
}
